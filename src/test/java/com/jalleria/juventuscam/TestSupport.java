package com.jalleria.juventuscam;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.belvadex.library.utils.ApplicationUtils;
import com.jalleria.juventuscam.activity.MainActivity;
import com.jalleria.juventuscam.controller.ASREditorManager;
import com.jalleria.juventuscam.network.ASRClient;
import com.jalleria.juventuscam.network.model.ASRResources;
import com.jalleria.juventuscam.network.model.ASRUser;
import com.jalleria.juventuscam.util.Settings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Starts the backend stand-in and resets the app's stored and static state between tests. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The server_url of the app, where stubs/server.js is started unless a server listens there. */
    public static String serverUrl() {
        return ApplicationUtils.getApplication().getString(R.string.server_url);
    }

    public static synchronized void startBackend() throws Exception {
        int port = URI.create(serverUrl()).getPort();
        if (listening(port)) {
            return;
        }
        final Process server = new ProcessBuilder("node", "stubs/server.js", String.valueOf(port)).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !listening(port); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Backend up, no user, terms not accepted, a new editor with the backend's resources. */
    public static void reset() throws Exception {
        startBackend();
        ReflectionHelpers.setStaticField(ASRClient.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ASREditorManager.class, "sInstance", null);
        ASRUser.remove();
        Settings.setPrivacyPolicyAccepted(false);

        AtomicReference<ASRResources> loaded = new AtomicReference<>();
        ASRClient.getInstance().resources(ApplicationUtils.getApplication(), (e, resources) -> loaded.set(resources));
        await(() -> loaded.get() != null);
        ASREditorManager.getManager().setResources(loaded.get());
    }

    /**
     * Lets the backend calls of a test end inside it, so that none touches its views in the next.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = ReflectionHelpers.getField(ASRClient.getInstance(), "mExecutor");
        for (int i = 0; i < 3; i++) {
            Thread.sleep(50);
            await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A new user registered on the backend, not stored. */
    public static ASRUser newUser() {
        ASRUser user = new ASRUser();
        user.username = UUID.randomUUID() + "@example.com";
        user.email = user.username;
        user.password = "secret";
        AtomicReference<ASRUser> registered = new AtomicReference<>();
        ASRClient.getInstance().register(ApplicationUtils.getApplication(), user, (e, u) -> registered.set(u));
        await(() -> registered.get() != null);
        registered.get().password = user.password;
        return registered.get();
    }

    /** MainActivity of a new stored user, once the first background is in the editor. */
    public static MainActivity startMain() {
        newUser().save();
        Settings.setPrivacyPolicyAccepted(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> editorImage(activity) != null);
        return activity;
    }

    public static android.graphics.Bitmap editorImage(MainActivity activity) {
        jp.co.cyberagent.android.gpuimage.GPUImageView view = activity.findViewById(R.id.filtered_image);
        return view.getGPUImage().getBitmapWithFilterApplied();
    }

    /** The message of the latest alert, or null. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    public static void awaitAlert(int message) {
        String expected = ApplicationUtils.getApplication().getString(message);
        await(() -> expected.equals(alertMessage()));
    }

    /** The component of the next activity started by the activity, consumed. */
    public static String nextStarted(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /** A raw request to the backend, for what the app does not read back; returns the body. */
    public static String request(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        if (connection.getResponseCode() >= 300) {
            return "HTTP " + connection.getResponseCode();
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
