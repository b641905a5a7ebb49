package com.jalleria.juventuscam.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvadex.library.utils.DisplayUnitsConverter;
import com.jalleria.juventuscam.R;
import com.jalleria.juventuscam.controller.ASREditorToolAction;
import com.jalleria.juventuscam.network.ASRClient;

/**
 * An image view representing a single editor tool.
 * <p/>
 * In addition to its superclass, it's action can be set. This helps identifying which tool this
 * view represents. See also {@link ASREditorToolAction} which actually contains the tool identity.
 * <p/>
 * This view is inserted as an "action item" view into an {@link ASRActionsScrollView}
 * view container.
 */

public class ASRActionView extends ImageView {

    private ASRActionsScrollView mASRActionsScrollView;
    private ASREditorToolAction mASREditorToolAction;
    private Paint mPaint = new Paint();

    public ASRActionView(Context context) {
        super(context);
        init();
    }

    public ASRActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ASRActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Each border side is stroked with that side's padding as its width, centred half a stroke
     * inward, so the frame fills exactly the padding band. With 4px padding the top line sits at y
     * = 2 and covers 0 to 4.
     */
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // The border colour follows the drawable state, so toggling selection on click redraws the
        // frame in the selector's colour for that state.
        ColorStateList csl = getResources().getColorStateList(R.color.tool_action_selector);
        int color = csl.getColorForState(getDrawableState(), getResources().getColor(R.color.asr_blue));
        int w = getWidth();
        int h = getHeight();
        mPaint.setColor(color);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(getPaddingTop());
        canvas.drawLine(0.0F, mPaint.getStrokeWidth() / 2, w, mPaint.getStrokeWidth() / 2, mPaint);
        mPaint.setStrokeWidth((getPaddingLeft()));
        canvas.drawLine(mPaint.getStrokeWidth() / 2, 0, mPaint.getStrokeWidth() / 2, h, mPaint);
        mPaint.setStrokeWidth(getPaddingRight());
        canvas.drawLine(w - mPaint.getStrokeWidth() / 2, 0, w - mPaint.getStrokeWidth() / 2, h, mPaint);
        mPaint.setStrokeWidth(getPaddingBottom());
        canvas.drawLine(0.0F, h - mPaint.getStrokeWidth() / 2, w, h - mPaint.getStrokeWidth() / 2, mPaint);
    }

    protected void finalize() {

        mASRActionsScrollView = null;
        mASREditorToolAction = null;
    }

    /**
     * Tags cannot be stored; getTag always computes one from the action and the position.
     */
    @Override
    public void setTag(Object tag) {

    }

    @Override
    public void setTag(int key, Object tag) {

    }

    /**
     * Requires a non-null action. The tag is type ordinal × 100 plus the index in the container's
     * row, e.g. ordinal 2 at index 5 gives 205. Values stay distinct per type only while the index
     * is below 100.
     */
    @Override
    public Object getTag() {

        int tag = (mASREditorToolAction.getType().ordinal()) * 100;

        // Tag is derived from the editor type and the position inside the container

        if (mASRActionsScrollView != null) {

            // Child 0 of the container is the LinearLayout that holds the action views.
            tag += ((ViewGroup) mASRActionsScrollView.getChildAt(0)).indexOfChild(this);

        } else {

            tag += 1;
        }

        return tag;
    }

    /**
     * The key is ignored; every key returns the computed tag.
     */
    @Override
    public Object getTag(int key) {
        return getTag();
    }

    /**
     * Every item is a 74dp square with an 8dp right margin. The 4dp padding is the band onDraw
     * paints as the border.
     */
    private void init() {

        // Specify the layout params for this view

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) DisplayUnitsConverter.dpToPx(74),
                (int) DisplayUnitsConverter.dpToPx(74)
        );

        lp.rightMargin = (int) DisplayUnitsConverter.dpToPx(8);

        // Set the layout params

        setLayoutParams(lp);

        // Set padding and background color

        int padding = (int) DisplayUnitsConverter.dpToPx(4);

        setPadding(padding, padding, padding, padding);
        setBackgroundColor(getResources().getColor(R.color.asr_red3));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Selection is toggled before the container is told, so the container can override
                // it.
                v.setSelected(!v.isSelected());

                if (mASRActionsScrollView != null) {

                    mASRActionsScrollView.onSelectActionView(ASRActionView.this);
                }
            }
        });
    }

    /**
     * Forces a square. An exact width wins, then an exact height, otherwise the smaller size, e.g.
     * AT_MOST 300 × 80 gives 80 × 80.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int size;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {

            size = widthSize;

        } else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {

            size = heightSize;

        } else {

            size = widthSize < heightSize ? widthSize : heightSize;
        }

        int finalMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);

        super.onMeasure(finalMeasureSpec, finalMeasureSpec);
    }

    /**
     * Set the super container view which contains this view.
     *
     * @param view The {@link com.jalleria.juventuscam.widget.ASRActionsScrollView} container.
     */

    protected void setASRActionsScrollView(ASRActionsScrollView view) {

        mASRActionsScrollView = view;
    }

    /**
     * Set the {@link ASREditorToolAction}, action,  for this view.
     *
     * @param action The new action for this view.
     */

    protected void setAction(ASREditorToolAction action) {

        mASREditorToolAction = action;

        if (mASREditorToolAction != null && mASREditorToolAction.getIcon() != null) {

            if (mASREditorToolAction.getIcon() instanceof Bitmap) {

                setImageBitmap((Bitmap) mASREditorToolAction.getIcon());

            } else if (mASREditorToolAction.getIcon() instanceof Drawable) {

                setImageDrawable((Drawable) mASREditorToolAction.getIcon());

            } else {

                // Any other icon type is cast to String and handed to downloadImage, so a
                // non-String icon fails the cast.
                ASRClient.getInstance().downloadImage(getContext(), this, (String) mASREditorToolAction.getIcon(), null);
            }

        } else {

            // A null action or null icon clears the image.
            setImageBitmap(null);
        }
    }

    /**
     * Get the current action for this view.
     *
     * @return The current action for this view.
     */

    public ASREditorToolAction getAction() {

        return mASREditorToolAction;
    }
}
