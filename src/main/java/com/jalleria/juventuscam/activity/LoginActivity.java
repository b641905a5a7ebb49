/*
 * Runs the sign-in screen: after the first layout the logo shrinks and slides to the top, and then
 * the action buttons appear. The first tap on the login or register button cross-fades its field
 * panel into view through swipePanels, which records the shown panel in mShowPanel. A second tap
 * on the same button submits that panel through ASRClient. The Facebook button opens a Facebook
 * session, maps the returned profile to an ASRUser and registers it the same way. All three flows
 * share one modal progress dialog, save the returned user and hand off to MainActivity through
 * loginDone.
 */
package com.jalleria.juventuscam.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectLayout;
import com.belvadex.library.inject.annotations.InjectView;
import com.belvadex.library.utils.AlertDialogUtils;
import com.belvadex.library.utils.BuildUtils;
import com.belvadex.library.utils.DisplayUnitsConverter;
import com.belvadex.library.utils.IntentUtils;
import com.jalleria.juventuscam.R;
import com.jalleria.juventuscam.network.ASRClient;
import com.jalleria.juventuscam.network.model.ASRUser;
import com.jalleria.juventuscam.util.GAUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * onCreate makes no setContentView call of its own; the layout id is given here, beside the view
 * annotations read by Injector.
 */
@InjectLayout(R.layout.activity_login)
public class LoginActivity extends FragmentActivity {

    /**
     * Values for mShowPanel, where -1 means no panel has been chosen yet.
     */
    private static final int LOGIN_PANEL = 1;
    private static final int REGISTER_PANEL = 2;
    
    @InjectView(R.id.logo)
    ImageView mLogo;
    @InjectView(R.id.actions_container)
    View mActionsContainer;
    @InjectView(R.id.action_facebook)
    View mActionFacebook;
    @InjectView(R.id.action_login)
    View mActionLogin;
    @InjectView(R.id.action_register)
    View mActionRegister;

    @InjectView(R.id.fields_login)
    View mFieldsLogin;
    @InjectView(R.id.login_email)
    EditText mLoginEmail;
    @InjectView(R.id.login_password)
    EditText mLoginPassword;
    @InjectView(R.id.login_reset)
    Button mLoginReset;

    @InjectView(R.id.fields_register)
    View mFieldsRegister;
    @InjectView(R.id.register_email)
    EditText mRegisterEmail;
    @InjectView(R.id.register_password)
    EditText mRegisterPassword;
    @InjectView(R.id.register_confirm_password)
    EditText mRegisterConfirmPassword;
    @InjectView(R.id.register_tos)
    Button mRegisterTOS;
    
    /**
     * The login and register buttons read this to choose between switching panels and submitting
     * the visible one.
     */
    private int mShowPanel = -1;
    /**
     * One dialog is shared by all three sign-in flows; it is shown before each request and
     * dismissed in that request's callback.
     */
    private ProgressDialog mProgress;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before onCreate inflates anything, lets the Calligraphy wrapper apply its
        // font handling to this activity's views.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The annotated fields are not assigned anywhere else, so this must run before any of them
        // is used.
        Injector.inject(this);        

        mProgress = new ProgressDialog(this);
        mProgress.setIndeterminate(true);
        // Not cancelable: back presses and outside taps do not close it, so only the flow
        // callbacks dismiss it.
        mProgress.setCancelable(false);
        mProgress.setMessage(getString(R.string.loading));

        // The logo's y position only has meaning after layout, so the intro animation waits for
        // the first global layout pass.
        ViewTreeObserver observer = mLogo.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onGlobalLayout() {
                    // The listener removes itself on its first call so the intro plays once rather
                    // than on every later layout pass.
                    ViewTreeObserver observer = mLogo.getViewTreeObserver();
                    if (observer != null) {
                        // removeOnGlobalLayoutListener exists from API 16; older releases only
                        // have the deprecated removeGlobalOnLayoutListener.
                        if (BuildUtils.isAtLeast(BuildUtils.ApiLevel.API_LEVEL_16)) {
                            observer.removeOnGlobalLayoutListener(this);
                        } else {
                            // noinspection deprecation
                            observer.removeGlobalOnLayoutListener(this);
                        }
                    }

                    // dpToPx(0) is 0 px on any density, so the logo slides to the very top while
                    // it shrinks to 80% of its size.
                    float top = DisplayUnitsConverter.dpToPx(0);

                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(
                            ObjectAnimator.ofFloat(mLogo, "scaleY", 1.0f, 0.8f),
                            ObjectAnimator.ofFloat(mLogo, "scaleX", 1.0f, 0.8f),
                            ObjectAnimator.ofFloat(mLogo, "y", mLogo.getY(), top)
                    );
                    set.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The buttons are made visible only when the intro animation ends.
                            mActionsContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    // The scale and the slide run together over 1000 ms.
                    set.setDuration(1000).start();
                }
            });
        }

        mLoginReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword();
            }
        });

        mRegisterTOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tos();
            }
        });

        mActionLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap opens the login panel; a tap while that panel is already shown
                // submits the credentials.
                if (mShowPanel == LOGIN_PANEL) nativeLogin();
                else swipePanels(LOGIN_PANEL);
            }
        });

        mActionRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration follows the same two steps: the first tap switches to the panel and
                // the next tap submits it.
                if (mShowPanel == REGISTER_PANEL) register();
                else swipePanels(REGISTER_PANEL);
            }
        });

        mActionFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facebookLogin();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so the Facebook session opened in facebookLogin can complete its
        // login and reach its status callback.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Cross-fades to the requested panel and, when the choice changes, moves the two action
     * buttons; the keyboard is hidden first so it does not cover the fields.
     */
    private void swipePanels(final int panel) {

        hideKeyboard();

        // The logo fades out on the first switch only; once it is GONE it no longer takes layout
        // space, and later calls skip this step.
        if (mLogo.getVisibility() == View.VISIBLE) {
            Animator anim = ObjectAnimator.ofFloat(mLogo, "alpha", 1.0f, 0.0f);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mLogo.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            anim.setDuration(500).start();
        }

        if (panel == LOGIN_PANEL) {
            AnimatorSet set = new AnimatorSet();
            // Each panel fades from its current alpha rather than a fixed value, so the fade stays
            // continuous from whatever state the panels are in.
            set.playTogether(
                    ObjectAnimator.ofFloat(
                            mFieldsLogin,
                            "alpha",
                            mFieldsLogin.getAlpha(),
                            1.0f),
                    ObjectAnimator.ofFloat(
                            mFieldsRegister,
                            "alpha",
                            mFieldsRegister.getAlpha(),
                            0.0f)
            );
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The incoming panel is made visible at the start so its fade-in can be seen.
                    mFieldsLogin.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The outgoing panel becomes INVISIBLE only after it has faded; it keeps its
                    // layout space, so the other panel does not shift.
                    mFieldsRegister.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            set.setDuration(500).start();
        } else if (panel == REGISTER_PANEL) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(
                            mFieldsLogin,
                            "alpha",
                            mFieldsLogin.getAlpha(),
                            0.0f),
                    ObjectAnimator.ofFloat(
                            mFieldsRegister,
                            "alpha",
                            mFieldsRegister.getAlpha(),
                            1.0f)
            );
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    mFieldsRegister.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mFieldsLogin.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            set.setDuration(500).start();
        }

        if (mShowPanel != panel) {
            // Both branches record the new panel. The very first switch to login skips the button
            // move because the buttons are still at their resting translation of 0.
            if (mShowPanel == -1 && panel == LOGIN_PANEL) {
                mShowPanel = panel;
            } else {
                mShowPanel = panel;

                // Going back to login returns both buttons to translation 0, which undoes any
                // register offset.
                if (panel == LOGIN_PANEL) {
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(
                            ObjectAnimator.ofFloat(
                                    mActionLogin,
                                    "translationY",
                                    mActionLogin.getTranslationY(),
                                    0.0f),
                            ObjectAnimator.ofFloat(
                                    mActionRegister,
                                    "translationY",
                                    mActionRegister.getTranslationY(),
                                    0.0f)
                    );
                    set.setDuration(500).start();
                } else if (panel == REGISTER_PANEL) {
                    AnimatorSet set = new AnimatorSet();
                    // For register, the login button moves down 55 dp and the register button
                    // moves up 55 dp; on a 320 dpi screen that is 55 * 2 = 110 px each way.
                    set.playTogether(
                            ObjectAnimator.ofFloat(
                                    mActionLogin,
                                    "translationY",
                                    mActionLogin.getTranslationY(),
                                    DisplayUnitsConverter.dpToPx(55.0f)),
                            ObjectAnimator.ofFloat(
                                    mActionRegister,
                                    "translationY",
                                    mActionRegister.getTranslationY(),
                                    DisplayUnitsConverter.dpToPx(-55.0f))
                    );
                    set.setDuration(500).start();
                }
            }
        }
    }

    private void hideKeyboard() {
        // With no focused view there is no window token to pass, and getCurrentFocus would return
        // null.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void resetPassword() {
        // Any failure while building or starting the URL intent is swallowed, and the analytics
        // event below is sent either way.
        try {
            Intent intent = IntentUtils.openUrl(ASRClient.getInstance().getResetPasswordUrl());
            startActivity(intent);
        } catch (Throwable ignored) { }

        GAUtil.sendEvent("Start", "View", "Password Lost", null);
    }

    /**
     * Same pattern as resetPassword, using the terms-of-service URL.
     */
    private void tos() {
        try {
            Intent intent = IntentUtils.openUrl(ASRClient.getInstance().getTOSUrl());
            startActivity(intent);
        } catch (Throwable ignored) { }

        GAUtil.sendEvent("Start", "View", "Terms of Service", null);
    }

    private void nativeLogin() {
        final String email = mLoginEmail.getText().toString();
        String password = mLoginPassword.getText().toString();

        // Only the length is checked, so input made only of spaces, such as "  ", passes and goes
        // to the server.
        if (email.length() == 0 || password.length() == 0) {
            AlertDialogUtils.showErrorAlertDialog(this, getString(R.string.all_fields_required));
        } else {

            hideKeyboard();

            // Shown before the request so it covers the wait; the callback dismisses it whatever
            // the outcome.
            mProgress.show();

            ASRClient.getInstance().login(
                    this,
                    email,
                    password,
                    new ASRClient.OnUserLoginCompleted() {
                        @Override
                        public void onUserLoginCompleted(Exception ex, ASRUser u) {
                            // Checked first so a dialog that is already closed is not dismissed
                            // again.
                            if (mProgress.isShowing())
                                mProgress.dismiss();

                            // Success is decided by the returned user alone; on success the user
                            // is saved before loginDone leaves this screen.
                            if (u != null) {
                                u.save();
                                loginDone();
                            } else {
                                AlertDialogUtils.showErrorAlertDialog(LoginActivity.this, getString(R.string.error_occurred_try_again));
                            }
                        }
                    }
            );

            // Logged as soon as the request is sent, before its outcome is known.
            GAUtil.sendEvent("Start", "Login", "Login", null);
        }
    }

    private void register() {
        String email = mRegisterEmail.getText().toString();
        String password = mRegisterPassword.getText().toString();
        String passwordConfirm = mRegisterConfirmPassword.getText().toString();

        // Empty fields are reported before the passwords are compared, so a blank confirmation
        // gives the required-fields message rather than a mismatch.
        if (email.length() == 0 || password.length() == 0 || passwordConfirm.length() == 0) {
            AlertDialogUtils.showErrorAlertDialog(this, getString(R.string.all_fields_required));
        } else {

            if (!password.equals(passwordConfirm)) {
                AlertDialogUtils.showErrorAlertDialog(this, getString(R.string.password_mismatch));
            } else {

                hideKeyboard();

                mProgress.show();

                ASRUser u = new ASRUser();
                // For standard registration the email doubles as the username.
                u.username = email;
                u.email = email;
                u.password = password;
                ASRClient.getInstance().register(
                        this,
                        u,
                        new ASRClient.OnUserRegisterCompleted() {
                            @Override
                            public void onUserRegisterCompleted(Exception ex, ASRUser u) {
                                if (mProgress.isShowing())
                                    mProgress.dismiss();

                                if (u != null) {
                                    u.save();
                                    loginDone();
                                } else {
                                    AlertDialogUtils.showErrorAlertDialog(LoginActivity.this, getString(R.string.error_occurred_try_again));
                                }
                            }
                        }
                );

                GAUtil.sendEvent("Start", "Register", "Standard", null);
            }
        }
    }

    /**
     * Starts a Facebook read login. Once the session opens, it loads the user's profile, maps it
     * to an ASRUser and registers it with ASRClient.
     */
    private void facebookLogin() {
        hideKeyboard();

        mProgress.show();

        // Read permissions requested from Facebook; each profile field read below is handled as
        // possibly absent.
        List<String> permissions = new ArrayList<String>();
        permissions.add("public_profile");
        permissions.add("user_about_me");
        permissions.add("user_birthday");
        permissions.add("email");
        permissions.add("user_hometown");

        Session.OpenRequest openRequest = new Session.OpenRequest(this)
                .setPermissions(permissions)
                .setCallback(new Session.StatusCallback() {
                    @Override
                    public void call(final Session session, SessionState state, Exception exception) {

                        // A failed login closes the dialog, shows the exception's message when one
                        // is given, and stops. States that are neither opened nor failed fall
                        // through without any action.
                        if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
                            if (mProgress.isShowing())
                                mProgress.dismiss();

                            if (exception != null) {
                                AlertDialogUtils.showErrorAlertDialog(LoginActivity.this, exception.getLocalizedMessage());
                            } else {
                                AlertDialogUtils.showErrorAlertDialog(LoginActivity.this, getString(R.string.error_occurred_try_again));
                            }

                            return;
                        }

                        if (session.isOpened()) {
                            // Fetches the signed-in user's profile asynchronously; the mapping and
                            // the registration run in its callback.
                            Request.newMeRequest(session, new Request.GraphUserCallback() {
                                @Override
                                public void onCompleted(GraphUser graphUser, Response response) {
                                    if (graphUser != null) {
                                        ASRUser u = new ASRUser();
                                        // The Facebook id fills both the username and the password
                                        // of the account registered below.
                                        u.username = graphUser.getId();
                                        u.password = graphUser.getId();
                                        u.first_name = graphUser.getFirstName();
                                        u.last_name = graphUser.getLastName();

                                        // A missing email property becomes an empty string rather
                                        // than null.
                                        u.email = graphUser.getProperty("email") == null ? "" : graphUser.getProperty("email").toString();

                                        String date_string;

                                        try {
                                            // Reformats the birthday from month/day/year to
                                            // year-month-day order; for example, "07/04/1990"
                                            // becomes "1990-07-04".
                                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                                            date_string = graphUser.getProperty("birthday").toString();
                                            Date date = sdf.parse(date_string);
                                            sdf.applyPattern("yyyy-MM-dd");
                                            date_string = sdf.format(date);
                                        } catch (Exception e) {
                                            // A missing birthday (toString on null) or one without
                                            // a full date, such as "07/04", ends up here and
                                            // leaves the birth date empty.
                                            e.printStackTrace();
                                            date_string = "";
                                        }

                                        u.profile = new ASRUser.Profile();
                                        u.profile.birth = date_string;

                                        if (graphUser.getProperty("gender") != null) {
                                            // Keeps only the first character, so "male" is stored
                                            // as "m".
                                            u.profile.gender = graphUser.getProperty("gender").toString().substring(0, 1);
                                        }

                                        if (graphUser.getProperty("hometown") != null) {
                                            // The hometown property is read as a JSON object;
                                            // optString gives "" when it has no name key.
                                            JSONObject jsonObject = (JSONObject) graphUser.getProperty("hometown");
                                            u.profile.city = jsonObject.optString("name");
                                        }

                                        // Registers the mapped user; its callback mirrors the
                                        // email flow, saving the user and calling loginDone on
                                        // success.
                                        ASRClient.getInstance().register(
                                                LoginActivity.this,
                                                u,
                                                new ASRClient.OnUserRegisterCompleted() {
                                                    @Override
                                                    public void onUserRegisterCompleted(Exception ex, ASRUser u) {
                                                        if (mProgress.isShowing())
                                                            mProgress.dismiss();

                                                        if (u != null) {
                                                            u.save();
                                                            loginDone();
                                                        } else {
                                                            AlertDialogUtils.showErrorAlertDialog(LoginActivity.this, getString(R.string.error_occurred_try_again));
                                                        }
                                                    }
                                                }
                                        );

                                        GAUtil.sendEvent("Start", "Register", "Facebook", null);
                                    } else {
                                        // No profile came back, so the dialog is closed here
                                        // because no registration callback will close it.
                                        if (mProgress.isShowing())
                                            mProgress.dismiss();

                                        AlertDialogUtils.showErrorAlertDialog(LoginActivity.this, getString(R.string.error_occurred_try_again));
                                    }

                                    // Runs right after the register call is issued, before its
                                    // result arrives, and also in the no-profile case.
                                    session.closeAndClearTokenInformation();
                                }
                            }).executeAsync();
                        }
                    }
                });

        // The session is made active before it opens so that onActivityResult can find it and pass
        // it the login result.
        Session session = new Session.Builder(this).build();
        Session.setActiveSession(session);
        // Opens with the request built above, so its permissions and status callback apply.
        session.openForRead(openRequest);
    }

    /**
     * Ends the sign-in screen once a user is saved; finish removes it from the back stack, and the
     * fade replaces the default transition.
     */
    private void loginDone() {
        hideKeyboard();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
