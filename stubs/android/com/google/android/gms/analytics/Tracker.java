/*
 * Stand-in for Google Play services' analytics Tracker (analytics service, not rebuilt here):
 * each hit is written to the log under the tag "GAv4".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("GAv4", mTrackingId + " " + params);
    }
}
