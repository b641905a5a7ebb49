package com.belvadex.library.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Utility class for showing alert dialogs.
 */
public final class AlertDialogUtils {

    /**
     * Constructor.
     */
    private AlertDialogUtils() {
    }

    /**
     * Shows an error alert with an OK button.
     * @param context The context.
     * @param message The message.
     */
    public static void showErrorAlertDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
