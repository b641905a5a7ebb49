package com.jalleria.juventuscam.util;

import com.belvadex.library.utils.ApplicationUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalleria.juventuscam.R;

/**
 * Sends Google Analytics hits.
 */
public final class GAUtil {

    private static Tracker sTracker;

    private GAUtil() {
    }

    /**
     * Sends an event hit.
     *
     * @param category Event category.
     * @param action Event action.
     * @param label Event label.
     * @param value Event value, or null for none.
     */
    public static synchronized void sendEvent(String category, String action, String label, Long value) {
        if (sTracker == null) {
            sTracker = GoogleAnalytics.getInstance(ApplicationUtils.getApplication())
                    .newTracker(ApplicationUtils.getApplication().getString(R.string.ga_tracking_id));
        }

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label);
        if (value != null) {
            builder.setValue(value);
        }
        sTracker.send(builder.build());
    }
}
