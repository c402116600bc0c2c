// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage): the real renderer needs OpenGL ES 2.0,
// which the Robolectric host lacks. Filters only keep their values; nothing is drawn with them.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSharpenFilter extends GPUImageFilter {
    private float sharpness;

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }
}
