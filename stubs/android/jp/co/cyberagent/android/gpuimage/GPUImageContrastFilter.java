/*
 * Stand-in for GPUImage's GPUImageContrastFilter (OpenGL renderer, not rebuilt here: there is no
 * OpenGL under Robolectric). It records the contrast.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageContrastFilter extends GPUImageFilter {

    private final float mContrast;

    public GPUImageContrastFilter(float contrast) {
        mContrast = contrast;
    }
}
