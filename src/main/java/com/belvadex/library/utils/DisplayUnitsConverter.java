package com.belvadex.library.utils;

import android.content.res.Resources;

/**
 * Utility class for converting display units.
 */
public final class DisplayUnitsConverter {

    /**
     * Constructor.
     */
    private DisplayUnitsConverter() {
    }

    /**
     * Converts dp to pixels.
     * @param dp DP value.
     * @return Pixels value.
     */
    public static float dpToPx(float dp) {
        Resources r = Resources.getSystem();
        return dp * (r.getDisplayMetrics().densityDpi / 160.0f);
    }

    /**
     * Converts pixels to dp.
     * @param px Pixels value.
     * @return DP value.
     */
    public static float pxToDp(float px) {
        Resources r = Resources.getSystem();
        return px / (r.getDisplayMetrics().densityDpi / 160.0f);
    }

    /**
     * Converts sp to pixels.
     * @param sp SP value.
     * @return Pixels value.
     */
    public static float spToPx(float sp) {
        Resources r = Resources.getSystem();
        return sp * r.getDisplayMetrics().scaledDensity;
    }

    /**
     * Converts pixels to sp.
     * @param px Pixels value.
     * @return SP value.
     */
    public static float pxToSp(float px) {
        Resources r = Resources.getSystem();
        return px / r.getDisplayMetrics().scaledDensity;
    }
}
