// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage): the real renderer needs OpenGL ES 2.0,
// which the Robolectric host lacks. Filters only keep their values; nothing is drawn with them.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageLookupFilter extends GPUImageFilter {
    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
