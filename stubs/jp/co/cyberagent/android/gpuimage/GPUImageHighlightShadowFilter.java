// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage): the real renderer needs OpenGL ES 2.0,
// which the Robolectric host lacks. Filters only keep their values; nothing is drawn with them.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageHighlightShadowFilter extends GPUImageFilter {
    private float highlights;
    private float shadows;

    public void setHighlights(float highlights) {
        this.highlights = highlights;
    }

    public void setShadows(float shadows) {
        this.shadows = shadows;
    }
}
