package com.jalleria.juventuscam.util;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalleria.juventuscam.R;

import java.io.IOException;

/**
 * Registers the device for push messages. The registration id is broadcast locally with the
 * DEVICE_REGISTERED action.
 */
public final class GCMUtil {

    public static final String DEVICE_REGISTERED = "com.jalleria.juventuscam.DEVICE_REGISTERED";
    public static final String EXTRA_DEVICE_REGISTERED_ID = "extra_device_registered_id";

    private static final String TAG = "GCMUtil";

    private GCMUtil() {
    }

    /**
     * Gets a registration id off the main thread and broadcasts it.
     *
     * @param application The application.
     */
    public static void register(final Application application) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String regId = GoogleCloudMessaging.getInstance(application)
                            .register(application.getString(R.string.gcm_sender_id));

                    Intent intent = new Intent(DEVICE_REGISTERED);
                    intent.putExtra(EXTRA_DEVICE_REGISTERED_ID, regId);
                    LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
                } catch (IOException e) {
                    Log.e(TAG, "Device registration failed", e);
                }
            }
        }).start();
    }

    /**
     * Releases the GCM resources.
     *
     * @param application The application.
     */
    public static void onDestroy(Application application) {
        GoogleCloudMessaging.getInstance(application).close();
    }
}
