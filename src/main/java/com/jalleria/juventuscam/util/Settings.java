/*
 * Keeps whether the privacy policy was accepted as one boolean in the application's private
 * "settings" preferences, reached through the application rather than through any context the
 * callers hold.
 */
package com.jalleria.juventuscam.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvadex.library.utils.ApplicationUtils;

/**
 * Application settings, kept in the shared preferences.
 */
public final class Settings {

    private static final String PREFERENCES = "settings";
    private static final String KEY_PRIVACY_POLICY_ACCEPTED = "privacy_policy_accepted";

    private Settings() {
    }

    public static boolean isPrivacyPolicyAccepted() {
        // Reads false until setPrivacyPolicyAccepted has been called.
        return getPreferences().getBoolean(KEY_PRIVACY_POLICY_ACCEPTED, false);
    }

    public static void setPrivacyPolicyAccepted(boolean accepted) {
        // apply writes to disk in the background, but the in-memory value changes at once, so the
        // next read already sees it.
        getPreferences().edit().putBoolean(KEY_PRIVACY_POLICY_ACCEPTED, accepted).apply();
    }

    private static SharedPreferences getPreferences() {
        return ApplicationUtils.getApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
