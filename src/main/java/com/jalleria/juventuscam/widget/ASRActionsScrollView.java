/*
 * Shows a horizontally scrolling row of tool buttons: a single inner LinearLayout holds one
 * ASRActionView per editor tool action. setActionItems rebuilds that row and links each button
 * back to this container, so a tap on a button toggles its own selection and then calls
 * onSelectActionView. That method applies the selection rules for the tool's type and then tells
 * the registered listener. selectAction runs the same path from code, by child index.
 */
package com.jalleria.juventuscam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.belvadex.library.utils.DisplayUnitsConverter;
import com.jalleria.juventuscam.controller.ASREditorManager;
import com.jalleria.juventuscam.controller.ASREditorToolAction;

import java.util.List;

public class ASRActionsScrollView extends HorizontalScrollView {

    /**
     * The only child of the scroll view, added in init; ASRActionView.getTag reads getChildAt(0)
     * as a ViewGroup to find its own index, so this layout has to stay the first child.
     */
    private LinearLayout mLayout;
    private OnActionViewClickedListener mListener;

    public ASRActionsScrollView(Context context) {
        super(context);
        init();
    }

    public ASRActionsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ASRActionsScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        mLayout = new LinearLayout(getContext());
        mLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        mLayout.setOrientation(LinearLayout.HORIZONTAL);
        mLayout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) DisplayUnitsConverter.dpToPx(8);
        mLayout.setPadding(padding, padding, 0, padding);
        addView(mLayout);
    }

    /**
     * Reached after the button has already flipped its own selected state. Background and filter
     * tools end with at most one selected button; other types keep the toggled state as it is.
     * Example with four buttons where button 1 is selected: tapping filter button 3 leaves only 3
     * selected, but if button 3 is a camera or roll action, button 1 is reselected and 3 stays
     * off.
     */
    protected void onSelectActionView(ASRActionView actionView) {

        // Backgrounds and filters allow a single selected action view

        if (actionView.getAction().getType() == ASREditorManager.ASREditorType.ASREditorTypeBackgrounds ||
                actionView.getAction().getType() == ASREditorManager.ASREditorType.ASREditorTypeFilters) {

            int previousSelected = -1;
            int size = mLayout.getChildCount();

            for (int i = 0; i < size; i++) {

                View view = mLayout.getChildAt(i);
                // The tapped view is skipped so that its just-toggled state is not taken for an
                // earlier selection.
                if (view.isSelected() && view != actionView) {

                    previousSelected = i;
                }
                view.setSelected(false);
            }

            // Camera and roll actions keep the previous selection, if any

            if (actionView.getAction().getAction() == ASREditorManager.ASREditorAction.ASREditorActionCamera ||
                    actionView.getAction().getAction() == ASREditorManager.ASREditorAction.ASREditorActionRoll) {

                if (previousSelected >= 0) {
                    mLayout.getChildAt(previousSelected).setSelected(true);
                }

            } else {

                actionView.setSelected(true);
            }
        }

        // The listener is told about every tap, whatever the tool type and whether the selection
        // changed.
        if (mListener != null) {

            mListener.onActionViewClicked(this, actionView);
        }
    }

    public void setOnActionItemSelectedListener(OnActionViewClickedListener listener) {

        mListener = listener;
    }

    public OnActionViewClickedListener getOnActionItemSelectedListener() {

        return mListener;
    }

    public void setActionItems(List<ASREditorToolAction> actions) {

        mLayout.removeAllViews();
        System.gc();

        for (ASREditorToolAction action: actions) {

            ASRActionView actionView = new ASRActionView(getContext());
            // The back link has to be set for the tap handler to reach onSelectActionView and for
            // getTag to compute an index.
            actionView.setASRActionsScrollView(this);
            actionView.setAction(action);
            mLayout.addView(actionView);
        }

        scrollTo(0, 0);
    }

    /**
     * An index outside 0..count-1 deselects every button and calls neither onSelectActionView nor
     * the listener.
     */
    public void selectAction(int index) {

        int size = mLayout.getChildCount();

        for (int i = 0; i < size; i++) {

            View view = mLayout.getChildAt(i);
            view.setSelected(index == i);

            if (index == i) {

                onSelectActionView((ASRActionView) view);
            }
        }
    }

    public interface OnActionViewClickedListener {
        void onActionViewClicked(ASRActionsScrollView actionsScrollView, ASRActionView actionView);
    }

}
