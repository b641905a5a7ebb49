/*
 * Stand-in for GPUImage's GPUImageSaturationFilter (OpenGL renderer, not rebuilt here: there is no
 * OpenGL under Robolectric). It records the saturation.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {

    private final float mSaturation;

    public GPUImageSaturationFilter(float saturation) {
        mSaturation = saturation;
    }
}
