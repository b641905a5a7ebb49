package com.belvadex.library.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Utility class for building intents.
 */
public final class IntentUtils {

    /**
     * Constructor.
     */
    private IntentUtils() {
    }

    /**
     * @param url The URL to open.
     * @return an <code>ACTION_VIEW</code> intent for the URL.
     */
    public static Intent openUrl(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
