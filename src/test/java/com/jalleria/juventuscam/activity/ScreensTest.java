/*
 * Robolectric tests for the terms, login and main screens: terms acceptance, server pages with
 * their analytics hits, tool switching, reset, about, rate and logout. They check settings,
 * started intents, alerts and menu state. setUp only runs reset(), so each test builds the
 * activities it needs. menu() and stickers() are package-level helpers also used by EditorTest.
 */
package com.jalleria.juventuscam.activity;

import static com.jalleria.juventuscam.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalleria.juventuscam.R;
import com.jalleria.juventuscam.network.model.ASRUser;
import com.jalleria.juventuscam.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Terms, pages, tools, reset, about, rate and logout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    @Test
    public void acceptTermsNeedsTheTickThenOpensLogin() {
        TOSActivity activity = Robolectric.buildActivity(TOSActivity.class).setup().get();

        // Without the tick, accept shows the alert_privacy message, records nothing and leaves the
        // screen open.
        activity.findViewById(R.id.accept_button).performClick();
        assertEquals(activity.getString(R.string.alert_privacy), alertMessage());
        assertFalse(Settings.isPrivacyPolicyAccepted());
        assertFalse(activity.isFinishing());

        ((CheckBox) activity.findViewById(R.id.policy_1_check)).setChecked(true);
        // With the tick, acceptance is stored, LoginActivity is started and the terms screen
        // finishes.
        activity.findViewById(R.id.accept_button).performClick();
        assertTrue(Settings.isPrivacyPolicyAccepted());
        assertEquals(LoginActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesOpenTheBackendsUrlsAndAreTracked() {
        TOSActivity tos = Robolectric.buildActivity(TOSActivity.class).setup().get();
        tos.findViewById(R.id.privacy).performClick();
        Intent intent = shadowOf(tos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Page links are built from serverUrl() plus a fixed page name and opened as ACTION_VIEW.
        assertEquals(serverUrl() + "tos.html", intent.getDataString());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_reset).performClick();
        assertEquals(serverUrl() + "password-reset.html", shadowOf(login).getNextStartedActivity().getDataString());

        // Analytics hits are checked in the log output ShadowLog captured under the GAv4 tag. Both
        // page labels must appear.
        String hits = ShadowLog.getLogsForTag("GAv4").toString();
        assertTrue(hits, hits.contains("label=Terms of Service") && hits.contains("label=Password Lost"));
    }

    @Test
    public void toolButtonBringsItsStripToFront() {
        MainActivity activity = startMain();
        View filterButton = activity.findViewById(R.id.tool_filter);
        View filterStrip = activity.findViewById(R.id.tool_filter_items);
        ViewGroup strips = (ViewGroup) filterStrip.getParent();

        // The background tool starts disabled. Pressing filter disables that button, enables
        // background, and moves the filter strip to the last child, which a ViewGroup draws on
        // top.
        assertFalse(activity.findViewById(R.id.tool_background).isEnabled());
        filterButton.performClick();
        assertFalse(filterButton.isEnabled());
        assertTrue(activity.findViewById(R.id.tool_background).isEnabled());
        assertSame(filterStrip, strips.getChildAt(strips.getChildCount() - 1));
    }

    @Test
    public void resetShowsAfterAnEditAndRestoresTheEditor() {
        MainActivity activity = startMain();
        // Reset stays hidden until an edit has been made.
        assertFalse(menu(activity).findItem(R.id.action_reset).isVisible());

        ViewGroup objects = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tool_object_items)).getChildAt(0);
        objects.getChildAt(0).performClick();
        await(() -> stickers(activity) == 1);
        ViewGroup backgrounds = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tool_background_items)).getChildAt(0);
        backgrounds.getChildAt(3).performClick();
        assertTrue(menu(activity).findItem(R.id.action_reset).isVisible());

        // After reset: no stickers, slot 2 selected again, slot 3 and the object deselected, and
        // reset hidden. The background strip is looked up again rather than reusing the earlier
        // reference.
        MenuBuilder menu = menu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_reset));
        assertEquals(0, stickers(activity));
        backgrounds = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tool_background_items)).getChildAt(0);
        assertTrue(backgrounds.getChildAt(2).isSelected());
        assertFalse(backgrounds.getChildAt(3).isSelected());
        assertFalse(((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tool_object_items)).getChildAt(0)).getChildAt(0).isSelected());
        assertFalse(menu(activity).findItem(R.id.action_reset).isVisible());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        MainActivity main = startMain();
        // Robolectric records started intents but does not launch them, so AboutActivity is built
        // separately to check its title.
        main.findViewById(R.id.about_us).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted(main));

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.app_name) + " v.1.0", ((TextView) about.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void rateOpensTheMarketPage() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=com.jalleria.juventuscam", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void logoutAfterConfirmRemovesTheUser() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.logout).performClick();
        // Confirms the logout dialog, then idles the main looper so work posted by the confirm
        // runs before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(ASRUser.getCurrent());
        assertEquals(LoginActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    /**
     * A fresh MenuBuilder is filled by onCreateOptionsMenu, so item visibility reflects the
     * activity's state when called.
     */
    static MenuBuilder menu(MainActivity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Counts the sticker view's private mImages list by reflection.
     */
    static int stickers(MainActivity activity) {
        return ((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getField(activity.findViewById(R.id.stickersview), "mImages")).size();
    }
}
