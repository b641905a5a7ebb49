/*
 * Holds one editor tool entry: its type, its action kind, an icon and a source. Icon and source
 * are untyped because callers pass a Bitmap, a Drawable, an asset path, null or whatever the
 * resource data supplies.
 */
package com.jalleria.juventuscam.controller;

import android.graphics.Bitmap;

import com.jalleria.juventuscam.controller.ASREditorManager.ASREditorAction;
import com.jalleria.juventuscam.controller.ASREditorManager.ASREditorType;

public class ASREditorToolAction {

    private ASREditorType mType;
    private ASREditorAction mAction;
    private Object mIcon;
    private Object mSource;

    /**
     * Package-private, so only classes in this package create these.
     */
    ASREditorToolAction(ASREditorType type, ASREditorAction action, Object icon, Object source) {
        mType = type;
        mAction = action;
        mIcon = icon;
        mSource = source;
    }

    @Override
    public void finalize() {
        mIcon = null;

        // A Bitmap source, such as the one addUserImage stores, is recycled when the object is
        // finalized.
        if (mSource instanceof Bitmap) {
            ((Bitmap) mSource).recycle();
        }

        mSource = null;
    }

    public boolean isFilter() {
        return mType == ASREditorType.ASREditorTypeFilters;
    }

    public ASREditorType getType() {
        return mType;
    }

    public ASREditorAction getAction() {
        return mAction;
    }

    public Object getIcon() {
        return mIcon;
    }

    public Object getSource() {
        return mSource;
    }
}
