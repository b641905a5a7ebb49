/*
 * Shows a splash layout while resources are requested through ASRClient, then sends the user on to
 * the next screen. The resources callback hands any fetched resources to ASREditorManager. It
 * closes the app if ASRResources.getCurrent() is still null afterwards. Otherwise it waits
 * SPLASH_DURATION milliseconds and opens the terms screen, the main screen or the login screen,
 * depending on Settings and ASRUser.getCurrent(). A back press during that wait sets a flag, and
 * the delayed task then finishes without opening anything.
 */
package com.jalleria.juventuscam.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.belvadex.library.utils.ApplicationUtils;
import com.jalleria.juventuscam.R;
import com.jalleria.juventuscam.controller.ASREditorManager;
import com.jalleria.juventuscam.network.ASRClient;
import com.jalleria.juventuscam.network.model.ASRResources;
import com.jalleria.juventuscam.network.model.ASRUser;
import com.jalleria.juventuscam.util.Settings;

public class SplashActivity extends Activity {
    // ============================================================================================
    // CONSTANTS SECTION
    // ============================================================================================

    private static final int SPLASH_DURATION = ApplicationUtils.isDEBUG() ? 100 : 100;

    // ============================================================================================
    // PRIVATE VARS SECTION
    // ============================================================================================

    private boolean mIsBackButtonPressed;

    // ============================================================================================
    // OVERRIDEN METHODS SECTION
    // ============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Load resources
        ASRClient.getInstance().resources(this, new ASRClient.OnResourcesCompleted() {

            @Override
            public void onResourcesCompleted(Exception exception, ASRResources resources) {
                // A null result, with or without an exception, skips this block, but the app still
                // continues if ASRResources.getCurrent() returns non-null anyway.
                if (resources != null)
                {
                    ASREditorManager.getManager().setResources(resources);

                    if(ApplicationUtils.isDEBUG())
                        Toast.makeText(SplashActivity.this, "Resources loaded from network.", Toast.LENGTH_SHORT).show();
                }

                if (ASRResources.getCurrent() == null)
                {
                    if(ApplicationUtils.isDEBUG())
                        Toast.makeText(SplashActivity.this, "Resources not loaded.", Toast.LENGTH_SHORT).show();

                    // Close application
                    finish();
                }
                else
                {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // finish() runs first in every case, so pressing back from the next
                            // screen does not return to the splash.
                            finish();

                            if (!mIsBackButtonPressed) {
                                SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                                // Unaccepted privacy policy goes to TOSActivity, which itself
                                // leads to LoginActivity. With the policy accepted, a stored
                                // current user goes straight to MainActivity, and without one to
                                // LoginActivity.
                                if (!Settings.isPrivacyPolicyAccepted()) {
                                    Intent intent = new Intent(SplashActivity.this, TOSActivity.class);
                                    SplashActivity.this.startActivity(intent);

                                } else {

                                    if (ASRUser.getCurrent() != null) {
                                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                        SplashActivity.this.startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                        SplashActivity.this.startActivity(intent);
                                    }
                                }
                            }
                        }
                    }, SPLASH_DURATION);
                }
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        mIsBackButtonPressed = true;
        super.onBackPressed();
    }
}
