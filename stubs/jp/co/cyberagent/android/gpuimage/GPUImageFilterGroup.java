// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage): the real renderer needs OpenGL ES 2.0,
// which the Robolectric host lacks. Filters only keep their values; nothing is drawn with them.
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters = new ArrayList<>();

    public void addFilter(GPUImageFilter filter) {
        filters.add(filter);
    }
}
