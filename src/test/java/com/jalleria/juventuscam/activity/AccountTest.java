/*
 * Robolectric tests that drive the splash routing, login, registration, Facebook sign-in, account
 * deletion and device registration against the running backend. Each test starts from reset, which
 * leaves no stored user, the terms not accepted and fresh client and editor singletons, and ends
 * with settle, so that no request still running can reach the views of the next test. Outcomes are
 * checked three ways: through the stored ASRUser, through the activity that was started, and
 * through raw requests to the backend with TestSupport.request.
 */
package com.jalleria.juventuscam.activity;

import static com.jalleria.juventuscam.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.belvadex.library.utils.ApplicationUtils;
import com.facebook.Session;
import com.jalleria.juventuscam.R;
import com.jalleria.juventuscam.network.ASRClient;
import com.jalleria.juventuscam.network.model.ASRResources;
import com.jalleria.juventuscam.network.model.ASRUser;
import com.jalleria.juventuscam.util.GCMUtil;
import com.jalleria.juventuscam.util.Settings;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Splash routing, login, register, Facebook sign-in, account deletion and push registration. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so no test depends on the stored user, the accepted terms or the
        // singletons another test left behind.
        reset();
    }

    @After
    public void tearDown() throws Exception {
        // Waits until the client's pool is idle and flushes the main looper, so late callbacks run
        // inside this test.
        settle();
    }

    @Test
    public void splashCachesResourcesAndRoutesByStoredState() {
        // commit is synchronous, so the cache is already empty when the splash runs and it has to
        // load the resources from the backend.
        ApplicationUtils.getApplication().getSharedPreferences("asr_resources", 0).edit().clear().commit();
        // Terms not yet accepted send the splash to the terms screen, and the loaded resources are
        // cached on the way.
        assertEquals(TOSActivity.class.getName(), routeFromSplash());
        assertNotNull(ASRResources.getCurrent());

        Settings.setPrivacyPolicyAccepted(true);
        // With the terms accepted but no stored user, the splash goes to login; once a user is
        // stored, it goes to the main screen.
        assertEquals(LoginActivity.class.getName(), routeFromSplash());
        newUser().save();
        assertEquals(MainActivity.class.getName(), routeFromSplash());

        // Backend down: the cached resources still let it go on; without them it closes.
        ReflectionHelpers.setField(ASRClient.getInstance(), "mBaseUrl", "http://localhost:1/");
        // Nothing listens on port 1, so the resources request fails, yet the copy cached above
        // still lets the splash route to the main screen.
        assertEquals(MainActivity.class.getName(), routeFromSplash());
        ApplicationUtils.getApplication().getSharedPreferences("asr_resources", 0).edit().clear().commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With the cache cleared and the backend unreachable, the splash finishes and starts no
        // activity at all.
        await(splash::isFinishing);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    private static String routeFromSplash() {
        // Waits until the splash has started something, checks that it finished itself, and
        // returns the started class name, consuming that intent.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(splash.isFinishing());
        return nextStarted(splash);
    }

    @Test
    public void loginStoresTheUserOrAlerts() {
        ASRUser user = newUser();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.action_login).performClick();
        activity.findViewById(R.id.action_login).performClick();
        // Empty fields give the all_fields_required alert.
        awaitAlert(R.string.all_fields_required);

        ((EditText) activity.findViewById(R.id.login_email)).setText(user.username);
        ((EditText) activity.findViewById(R.id.login_password)).setText("wrong");
        activity.findViewById(R.id.action_login).performClick();
        // The backend refuses the wrong password: an alert appears and no user is stored.
        awaitAlert(R.string.error_occurred_try_again);
        assertNull(ASRUser.getCurrent());

        ((EditText) activity.findViewById(R.id.login_password)).setText(user.password);
        activity.findViewById(R.id.action_login).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        // The stored user's id and token must match those the backend gave at registration.
        assertEquals(user.id, ASRUser.getCurrent().id);
        assertEquals(user.token, ASRUser.getCurrent().token);
    }

    @Test
    public void registerCreatesTheUserOrAlerts() throws Exception {
        String email = UUID.randomUUID() + "@example.com";
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.action_register).performClick();
        ((EditText) activity.findViewById(R.id.register_email)).setText(email);
        ((EditText) activity.findViewById(R.id.register_password)).setText("secret");
        ((EditText) activity.findViewById(R.id.register_confirm_password)).setText("other");
        activity.findViewById(R.id.action_register).performClick();
        // A confirmation that differs from the password gives the password_mismatch alert.
        awaitAlert(R.string.password_mismatch);

        ((EditText) activity.findViewById(R.id.register_confirm_password)).setText("secret");
        activity.findViewById(R.id.action_register).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        assertEquals(email, ASRUser.getCurrent().email);
        // A raw login with the same credentials shows the account exists on the backend under the
        // id the app stored.
        String login = request("POST", "api/login", "{\"username\":\"" + email + "\",\"password\":\"secret\"}");
        assertTrue(login, login.contains("\"id\":" + ASRUser.getCurrent().id));
    }

    @Test
    public void facebookProfileIsRegisteredOrLoginRefusedAlerts() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.action_facebook).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", login.getComponent().getPackageName());
        // A cancelled sign-in result must end in the generic error alert.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        awaitAlert(R.string.error_occurred_try_again);

        // nanoTime gives each run a fresh id, so the registration cannot collide with an account
        // left by an earlier run.
        String id = String.valueOf(System.nanoTime());
        String profile = "{\"id\":\"" + id + "\",\"first_name\":\"Anna\",\"last_name\":\"Rossi\",\"email\":\"anna@example.com\","
                + "\"birthday\":\"04/25/1990\",\"gender\":\"female\",\"hometown\":{\"id\":\"1\",\"name\":\"Turin\"}}";
        activity.findViewById(R.id.action_facebook).performClick();
        login = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra(Session.EXTRA_PROFILE, profile));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(activity));

        // The account is expected to use the profile id as both username and password.
        String registered = request("POST", "api/login", "{\"username\":\"" + id + "\",\"password\":\"" + id + "\"}");
        // Expected conversions: birthday 04/25/1990 is stored as 1990-04-25, gender female as f,
        // and the hometown name as city.
        for (String field : new String[] {"\"first_name\":\"Anna\"", "\"last_name\":\"Rossi\"", "\"email\":\"anna@example.com\"",
                "\"birth\":\"1990-04-25\"", "\"gender\":\"f\"", "\"city\":\"Turin\""}) {
            assertTrue(registered, registered.contains(field));
        }
        assertEquals(id, ASRUser.getCurrent().username);
    }

    @Test
    public void deleteAccountRemovesItOnTheBackendOrAlerts() throws Exception {
        MainActivity activity = startMain();
        ASRUser user = ASRUser.getCurrent();
        String token = user.token;
        // A token the backend rejects makes the deletion fail with the unknown_error alert, and
        // the stored user is kept.
        user.token = "stale";
        user.save();
        confirmDelete(activity);
        awaitAlert(R.string.unknown_error);
        assertNotNull(ASRUser.getCurrent());

        user.token = token;
        user.save();
        confirmDelete(activity);
        // With the real token restored, the deletion clears the stored user and returns to login.
        await(() -> ASRUser.getCurrent() == null);
        assertEquals(LoginActivity.class.getName(), nextStarted(activity));
        // TestSupport.request returns "HTTP " plus the code for any status of 300 or more, so this
        // shows the backend no longer accepts the account.
        assertEquals("HTTP 401", request("POST", "api/login", "{\"username\":\"" + user.username + "\",\"password\":\"secret\"}"));
    }

    private static void confirmDelete(MainActivity activity) {
        activity.findViewById(R.id.delete_account).performClick();
        // Presses the positive button of the confirmation dialog that the delete click opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work posted by the click, so the request is actually issued before
        // the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startingMainSendsTheDeviceIdForTheStoredUser() throws Exception {
        AtomicReference<String> registrationId = new AtomicReference<>();
        // Registered before startMain so that the broadcast carrying the registration id cannot be
        // missed.
        LocalBroadcastManager.getInstance(ApplicationUtils.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                registrationId.set(intent.getStringExtra("extra_device_registered_id"));
            }
        }, new IntentFilter(GCMUtil.DEVICE_REGISTERED));

        startMain();
        await(() -> registrationId.get() != null);
        ASRUser user = ASRUser.getCurrent();
        String login = "{\"username\":\"" + user.username + "\",\"password\":\"secret\"}";
        // The device is sent to the backend asynchronously, so the login response is polled until
        // it contains the registration id.
        await(() -> {
            try {
                return request("POST", "api/login", login).contains(registrationId.get());
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so request failures are
                // rethrown as assertion errors.
                throw new AssertionError(e);
            }
        });
    }
}
