// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage): the real renderer needs OpenGL ES 2.0,
// which the Robolectric host lacks. Filters only keep their values; nothing is drawn with them.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {
    private float exposure;

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }
}
