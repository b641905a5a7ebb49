/*
 * Replacement for the MultiTouch Controller library's MultiTouchController, which no registry
 * serves, written from StickersImageView's calls. One finger drags the object under it; with two
 * fingers the object follows their midpoint, scales with their distance and turns with their angle.
 */
package org.metalev.multitouch.controller;

import android.view.MotionEvent;

public class MultiTouchController<T> {

    /**
     * The view whose objects are moved.
     */
    public interface MultiTouchObjectCanvas<T> {

        /**
         * @return the object under the touch point, or null.
         */
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        /**
         * @return false when the object refuses the new position.
         */
        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

        /**
         * Called with the touched object when a gesture starts, and with null when it ends.
         */
        void selectObject(T obj, PointInfo touchPoint);
    }

    /**
     * The touch: the point of one finger, or the midpoint, distance and angle of two.
     */
    public static class PointInfo {

        private int mCount;
        private float mX, mY, mSpan, mAngle;

        private void set(MotionEvent event) {
            int action = event.getActionMasked();
            int lifted = action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
                    ? event.getActionIndex() : -1;
            float[] xs = new float[2];
            float[] ys = new float[2];

            mCount = 0;
            for (int i = 0; i < event.getPointerCount() && mCount < 2; i++) {
                if (i != lifted) {
                    xs[mCount] = event.getX(i);
                    ys[mCount] = event.getY(i);
                    mCount++;
                }
            }

            if (mCount == 2) {
                mX = (xs[0] + xs[1]) / 2;
                mY = (ys[0] + ys[1]) / 2;
                mSpan = (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
                mAngle = (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
            } else {
                mX = xs[0];
                mY = ys[0];
                mSpan = 0;
                mAngle = 0;
            }
        }

        public float getX() {
            return mX;
        }

        public float getY() {
            return mY;
        }
    }

    /**
     * An object's centre, uniform scale and angle in radians. Separate X and Y scales are not
     * supported.
     */
    public static class PositionAndScale {

        private float mXOff, mYOff, mScale, mAngle;
        private boolean mUpdateScale, mUpdateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
                        float scaleX, float scaleY, boolean updateAngle, float angle) {
            mXOff = xOff;
            mYOff = yOff;
            mUpdateScale = updateScale;
            mScale = scale;
            mUpdateAngle = updateAngle;
            mAngle = angle;
        }

        public float getXOff() {
            return mXOff;
        }

        public float getYOff() {
            return mYOff;
        }

        public float getScale() {
            return mScale;
        }

        public float getAngle() {
            return mAngle;
        }
    }

    private final MultiTouchObjectCanvas<T> mObjectCanvas;
    private final PointInfo mPoint = new PointInfo();
    private final PositionAndScale mStart = new PositionAndScale();
    private final PositionAndScale mNew = new PositionAndScale();
    private final PointInfo mStartPoint = new PointInfo();
    private T mSelectedObject;

    public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
        mObjectCanvas = objectCanvas;
    }

    /**
     * @return true while an object is being moved.
     */
    public boolean onTouchEvent(MotionEvent event) {
        mPoint.set(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSelectedObject = mObjectCanvas.getDraggableObjectAtPoint(mPoint);
                mObjectCanvas.selectObject(mSelectedObject, mPoint);
                anchor();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The gesture goes on from here with the fingers now down.
                anchor();
                break;
            case MotionEvent.ACTION_MOVE:
                move();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSelectedObject != null) {
                    mSelectedObject = null;
                    mObjectCanvas.selectObject(null, mPoint);
                }
                return true;
        }
        return mSelectedObject != null;
    }

    private void anchor() {
        if (mSelectedObject != null) {
            mObjectCanvas.getPositionAndScale(mSelectedObject, mStart);
            mStartPoint.mCount = mPoint.mCount;
            mStartPoint.mX = mPoint.mX;
            mStartPoint.mY = mPoint.mY;
            mStartPoint.mSpan = mPoint.mSpan;
            mStartPoint.mAngle = mPoint.mAngle;
        }
    }

    private void move() {
        if (mSelectedObject == null) {
            return;
        }

        float scale = mStart.mScale;
        float angle = mStart.mAngle;
        if (mPoint.mCount == 2 && mStartPoint.mCount == 2 && mStartPoint.mSpan > 0) {
            if (mStart.mUpdateScale) {
                scale *= mPoint.mSpan / mStartPoint.mSpan;
            }
            if (mStart.mUpdateAngle) {
                angle += mPoint.mAngle - mStartPoint.mAngle;
            }
        }

        mNew.set(mStart.mXOff + mPoint.mX - mStartPoint.mX, mStart.mYOff + mPoint.mY - mStartPoint.mY,
                mStart.mUpdateScale, scale, false, scale, scale, mStart.mUpdateAngle, angle);
        mObjectCanvas.setPositionAndScale(mSelectedObject, mNew, mPoint);
    }
}
