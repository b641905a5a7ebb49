/*
 * Stand-in for GPUImage's GPUImageFilter (OpenGL renderer, not rebuilt here: there is no OpenGL
 * under Robolectric). A filter only records its settings; nothing is drawn.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    public GPUImageFilter() {
    }
}
