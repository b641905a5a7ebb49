/*
 * Shows the terms of service and lets the user accept them once a single checkbox is ticked.
 * Tapping the privacy view opens the terms URL from ASRClient in another app and logs an analytics
 * event. Tapping accept either shows an error dialog or stores acceptance in Settings and replaces
 * this screen with LoginActivity. SplashActivity reads the same Settings flag to decide whether to
 * show this screen.
 */
package com.jalleria.juventuscam.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CheckBox;

import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectLayout;
import com.belvadex.library.inject.annotations.InjectView;
import com.belvadex.library.utils.AlertDialogUtils;
import com.belvadex.library.utils.IntentUtils;
import com.jalleria.juventuscam.R;
import com.jalleria.juventuscam.network.ASRClient;
import com.jalleria.juventuscam.util.GAUtil;
import com.jalleria.juventuscam.util.Settings;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * TOSActivity - Activity that show terms of service for the user.
 */
@InjectLayout(R.layout.activity_tos)
public class TOSActivity extends ActionBarActivity {

    // ============================================================================================
    // INJECT WIDGETS SECTION
    // ============================================================================================
    @InjectView(R.id.policy_1_check)
    CheckBox mPolicyCheck1;

    // ============================================================================================
    // LISTENERS SECTION
    // ============================================================================================

    private View.OnClickListener mOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Views other than the two registered in onCreate are ignored.
            switch (view.getId()) {
                case R.id.privacy:
                    TOSActivity.this.onPrivacy();
                    break;

                case R.id.accept_button:
                    TOSActivity.this.onAccept();
                    break;
            }
        }
    };

    // ============================================================================================
    // OVERRIDEN METHODS SECTION
    // ============================================================================================
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context for the Calligraphy library so its font handling applies to this
        // activity's views.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inject view attributes from annotations
        Injector.inject(this);

        // Set listeners.
        Injector.findViewById(this, R.id.privacy).setOnClickListener(mOnClick);
        // Both buttons share mOnClick, which dispatches by view id. These lookups, and the
        // mPolicyCheck1 field read in onAccept, depend on Injector.inject having run above.
        Injector.findViewById(this, R.id.accept_button).setOnClickListener(mOnClick);
    }

    // ============================================================================================
    // CALLBACK METHODS SECTION
    // ============================================================================================

    protected void onPrivacy() {
        // Any failure while building or starting the URL intent, such as no app able to open it,
        // is caught and dropped, so the analytics event below is still sent.
        try {
            Intent intent = IntentUtils.openUrl(ASRClient.getInstance().getTOSUrl());
            startActivity(intent);

        } catch (Throwable e) {
            // Throw nothing.
        }

        GAUtil.sendEvent("Start", "View", "Terms of Service", null);
    }

    protected void onAccept() {
        // While the box is unchecked nothing is stored and the user remains on this screen behind
        // the error dialog.
        if (!mPolicyCheck1.isChecked()) {
            AlertDialogUtils.showErrorAlertDialog(this, this
                    .getString(R.string.alert_privacy));

        } else {

            // Storing the flag is what lets SplashActivity skip this screen on later launches, and
            // finish() removes it so back from LoginActivity does not return here.
            Settings.setPrivacyPolicyAccepted(true);

            finish();

            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }
}
