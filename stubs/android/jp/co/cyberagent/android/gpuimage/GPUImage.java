/*
 * Stand-in for GPUImage's GPUImage (OpenGL renderer, not rebuilt here: there is no OpenGL under
 * Robolectric). It holds the image and the filter; the filter is not drawn, so the filtered image
 * is the image itself.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

    private Bitmap mImage;
    private GPUImageFilter mFilter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        mImage = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
    }

    public Bitmap getBitmapWithFilterApplied() {
        return mImage;
    }
}
