package com.belvadex.library.inject;

import android.app.Activity;
import android.view.View;

import com.belvadex.library.inject.annotations.InjectLayout;
import com.belvadex.library.inject.annotations.InjectView;

import java.lang.reflect.Field;

/**
 * Injects layouts and views into an <code>Activity</code> from its annotations.
 */
public final class Injector {

    /**
     * Constructs a Injector object.
     */
    private Injector() {
    }

    /**
     * Sets the content view given by {@link InjectLayout}, if any, then assigns every field marked with {@link InjectView}.
     * @param activity The activity to inject.
     */
    public static void inject(Activity activity) {
        InjectLayout layout = activity.getClass().getAnnotation(InjectLayout.class);
        if (layout != null) {
            activity.setContentView(layout.value());
        }

        for (Field field : activity.getClass().getDeclaredFields()) {
            InjectView view = field.getAnnotation(InjectView.class);
            if (view != null) {
                try {
                    field.setAccessible(true);
                    field.set(activity, findViewById(activity, view.value()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot inject " + field.getName(), e);
                }
            }
        }
    }

    /**
     * Finds a view of an activity.
     * @param activity The activity.
     * @param id The view id.
     * @return the view, or <code>null</code> if there is none.
     */
    public static View findViewById(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
