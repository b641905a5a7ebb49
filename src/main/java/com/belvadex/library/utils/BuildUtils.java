package com.belvadex.library.utils;

import android.os.Build;

/**
 * Utility class for checking the platform version.
 */
public final class BuildUtils {

    /**
     * API levels that can be checked.
     */
    public enum ApiLevel {
        API_LEVEL_16(16), API_LEVEL_19(19);

        private final int mValue;

        ApiLevel(int value) {
            mValue = value;
        }
    }

    /**
     * Constructor.
     */
    private BuildUtils() {
    }

    /**
     * @param level API level.
     * @return <code>true</code> if the device runs at least the given API level; <code>false</code> otherwise.
     */
    public static boolean isAtLeast(ApiLevel level) {
        return Build.VERSION.SDK_INT >= level.mValue;
    }
}
