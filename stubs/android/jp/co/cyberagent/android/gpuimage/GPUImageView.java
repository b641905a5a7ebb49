/*
 * Stand-in for GPUImage's GPUImageView (OpenGL renderer, not rebuilt here: there is no OpenGL
 * under Robolectric). The view shows the image it is given and hands the image and the filter to
 * its GPUImage.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GPUImageView extends ImageView {

    private final GPUImage mGPUImage;

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGPUImage = new GPUImage(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * No surface stands behind this view, so there is nothing to order.
     */
    public void setZOrderOnTop(boolean onTop) {
    }

    public void setImage(Bitmap bitmap) {
        mGPUImage.setImage(bitmap);
        setImageBitmap(bitmap);
    }

    public void setFilter(GPUImageFilter filter) {
        mGPUImage.setFilter(filter);
    }

    public GPUImage getGPUImage() {
        return mGPUImage;
    }
}
