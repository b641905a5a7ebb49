/*
 * Stand-in for GPUImage's GPUImageFilterGroup (OpenGL renderer, not rebuilt here: there is no
 * OpenGL under Robolectric). It holds the filters to apply one after another.
 */
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> mFilters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        mFilters = filters;
    }
}
