/*
 * Keeps a list of drawable stickers over the view and lets the user drag, pinch-scale and rotate
 * them through a MultiTouchController, for which this view supplies the callbacks. On a touch, the
 * controller asks getDraggableObjectAtPoint for the topmost sticker under the finger and reads its
 * state via getPositionAndScale. It then pushes each new state through setPositionAndScale, which
 * redraws only when the sticker accepts it. selectObject moves the touched sticker to the end of
 * the list, and because onDraw paints in list order, that sticker shows on top. A sticker's view
 * port is the view's size at the moment addSticker runs.
 */
package com.jalleria.juventuscam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

public class StickersImageView extends View implements MultiTouchObjectCanvas<StickersImageView.Sticker> {

    /**
     * Holds one drawable with its center, scale and angle, plus the unrotated bounding box in view
     * coordinates that is cached by each accepted setPos.
     */
    class Sticker {

        /**
         * At least this many pixels of the unrotated box must stay inside each edge of the view
         * port.
         */
        private static final float MARGIN = 10.0f;
        private Drawable drawable;
        private Object tag;
        private int width, height, viewPortWidth, viewPortHeight;
        private float centerX, centerY, scaleX, scaleY, angle, minX, maxX, minY, maxY;

        public Sticker(Drawable drawable, Object tag, int viewPortWidth, int viewPortHeight) {
            this.drawable = drawable;
            this.tag = tag;

            this.width = drawable.getIntrinsicWidth();
            this.height = drawable.getIntrinsicHeight();
            this.viewPortWidth = viewPortWidth;
            this.viewPortHeight = viewPortHeight;

            // Integer division happens before the float conversion, so a 1081-pixel width gives
            // 540.
            float cx = this.viewPortWidth / 2;
            float cy = this.viewPortHeight / 2;
            // Fits the drawable's longer side to the view port's longer side. Example: a 200x100
            // drawable in a 1080x1920 view gives 1920/200 = 9.6, a 1920x960 box centered at (540,
            // 960).
            float sc = 1.0f * Math.max(this.viewPortWidth, this.viewPortHeight) / Math.max(this.width, this.height);

            setPos(cx, cy, sc, sc, 0.0f);
        }

        public Object getTag() {
            return tag;
        }

        public void unload() {
            this.drawable = null;
            this.tag = null;
        }

        /**
         * The controller supplies one uniform scale, so both axes get the same value.
         */
        public boolean setPos(PositionAndScale newPosAndScale) {
            return setPos(newPosAndScale.getXOff(), newPosAndScale.getYOff(),
                        newPosAndScale.getScale(), newPosAndScale.getScale(), newPosAndScale.getAngle());
        }

        private boolean setPos(float centerX, float centerY, float scaleX, float scaleY, float angle) {

            // width / 2 is integer division, so an odd width loses half a pixel before scaling.
            float ws = (width / 2) * scaleX;
            float hs = (height / 2) * scaleY;
            // Example with a view port 1080 wide: a new minX of 1075 exceeds 1070 and is rejected,
            // with nothing stored.
            float newMinX = centerX - ws;
            float newMinY = centerY - hs;
            float newMaxX = centerX + ws;
            float newMaxY = centerY + hs;

            // Reject positions that would move the sticker out of the view port
            if (newMinX > (viewPortWidth  - MARGIN) || newMaxX < MARGIN ||
                newMinY > (viewPortHeight - MARGIN) || newMaxY < MARGIN)
                return false;

            this.centerX = centerX;
            this.centerY = centerY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.angle = angle;

            this.minX = newMinX;
            this.minY = newMinY;

            this.maxX = newMaxX;
            this.maxY = newMaxY;

            return true;
        }

        /**
         * Tests against the unrotated box, so a rotated sticker's hit area differs from its drawn
         * shape.
         */
        public boolean containsPoint(float scrnX, float scrnY) {
            return (scrnX >= minX) && (scrnX <= maxX) && (scrnY >= minY) && (scrnY <= maxY);
        }

        public void draw(Canvas canvas) {

            canvas.save();
            float sc = 1;
            // Scaling applies only when both canvas dimensions differ from the view port. A
            // 2160x3840 canvas for a 1080x1920 view port gives sc = 2, so the same layout renders
            // at double size.
            if (canvas.getWidth() != viewPortWidth && canvas.getHeight() != viewPortHeight){
                sc = 1.0f * Math.max(canvas.getWidth(), canvas.getHeight()) / Math.max(viewPortWidth, viewPortHeight);
            }
            float dx = (maxX * sc + minX * sc) / 2.0f;
            float dy = (maxY * sc + minY * sc) / 2.0f;

            drawable.setBounds((int)(minX * sc), (int)(minY * sc), (int)(maxX * sc), (int)(maxY * sc));
            canvas.translate(dx, dy);
            // The angle is kept in radians and turned into degrees, with rotation about the scaled
            // box center.
            canvas.rotate(angle * 180.0f / (float) Math.PI);
            canvas.translate(-dx, -dy);
            drawable.draw(canvas);
            canvas.restore();
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }

        public float getMinX() {
            return minX;
        }

        public float getMaxX() {
            return maxX;
        }

        public float getMinY() {
            return minY;
        }

        public float getMaxY() {
            return maxY;
        }
    }

    private MultiTouchController<Sticker> multiTouchController = new MultiTouchController<Sticker>(this);
    /**
     * List order is drawing order; the last sticker is drawn on top and is hit first.
     */
    private ArrayList<Sticker> mImages = new ArrayList<Sticker>();

    public StickersImageView(Context context) {
        this(context, null);
    }

    public StickersImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickersImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Sticker img : mImages) {
            img.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return multiTouchController.onTouchEvent(event);
    }

    @Override
    public Sticker getDraggableObjectAtPoint(PointInfo touchPoint) {
        float x = touchPoint.getX();
        float y = touchPoint.getY();

        Sticker sticker = null;
        // Searches from the end of the list, so among overlapping stickers the one drawn on top
        // is returned.
        for (ListIterator<Sticker> iterator = mImages.listIterator(mImages.size()); iterator.hasPrevious(); ) {
            sticker = iterator.previous();
            if (sticker.containsPoint(x, y)) {
                return sticker;
            }
        }

        return null;
    }

    @Override
    public void getPositionAndScale(Sticker obj,
                                    PositionAndScale objPosAndScaleOut) {
        // Reports the mean of the two scales as the uniform scale; the flags turn on uniform
        // scaling and rotation but not separate x/y scaling.
        objPosAndScaleOut.set(obj.getCenterX(), obj.getCenterY(),
                true,
                (obj.getScaleX() + obj.getScaleY()) / 2,
                false,
                obj.getScaleX(), obj.getScaleY(),
                true,
                obj.getAngle());
    }

    @Override
    public boolean setPositionAndScale(Sticker obj,
                                       PositionAndScale newObjPosAndScale, PointInfo touchPoint) {
        boolean ok = obj.setPos(newObjPosAndScale);
        // A rejected move leaves the sticker unchanged and skips the redraw.
        if (ok)
            invalidate();
        return ok;
    }

    @Override
    public void selectObject(Sticker obj, PointInfo touchPoint) {
        // The controller can pass null when no sticker is involved, and then nothing changes.
        if (obj != null) {
            mImages.remove(obj);
            mImages.add(obj);

            invalidate();
        }
    }

    private void init(Context context) {
    }

    public void addSticker(final Drawable d, final Object tag) {
        mImages.add(new Sticker(d, tag, getWidth(), getHeight()));
        invalidate();
    }

    /**
     * Removes only the first sticker whose tag equals the given one, then stops.
     */
    public void removeStickerWithTag(final Object tag){
        for (Iterator<Sticker> iter = mImages.iterator(); iter.hasNext();) {
            Sticker s = iter.next();
            if (s.getTag().equals(tag)) {
                s.unload();
                iter.remove();
                invalidate();
                break;
            }
        }
    }

    /**
     * Each sticker drops its drawable and tag before leaving the list, and a single redraw follows
     * the loop.
     */
    public void removeStickers() {
        for (Iterator<Sticker> iter = mImages.iterator(); iter.hasNext();) {
            Sticker s = iter.next();
            s.unload();
            iter.remove();
        }
        invalidate();
    }

}
