/*
 * Stand-in for the Facebook SDK's com.facebook.Session (sign-in service, not rebuilt here).
 * openForRead starts the Facebook app's login activity for a result; onActivityResult opens the
 * session when that activity answers RESULT_OK with the user's profile JSON in EXTRA_PROFILE, and
 * closes it with CLOSED_LOGIN_FAILED otherwise. Either way the status callback is called.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Session {

    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    public static final String EXTRA_PROFILE = "com.facebook.platform.extra.PROFILE";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {

        private final Activity mActivity;
        private StatusCallback mCallback;

        public OpenRequest(Activity activity) {
            mActivity = activity;
        }

        /**
         * The Facebook app stand-in grants every permission, so they are not kept.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    private static Session sActiveSession;

    private SessionState mState = SessionState.CREATED;
    private StatusCallback mCallback;
    private JSONObject mProfile;

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    JSONObject getProfile() {
        return mProfile;
    }

    /**
     * Starts the Facebook app's login activity, which answers through onActivityResult.
     */
    public void openForRead(OpenRequest request) {
        mCallback = request.mCallback;
        mState = SessionState.OPENING;

        Intent intent = new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        request.mActivity.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    /**
     * @return true when the result was the answer of the login activity.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || mState != SessionState.OPENING) {
            return false;
        }

        Exception exception = null;
        mState = SessionState.CLOSED_LOGIN_FAILED;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_PROFILE) != null) {
            try {
                mProfile = new JSONObject(data.getStringExtra(EXTRA_PROFILE));
                mState = SessionState.OPENED;
            } catch (JSONException e) {
                exception = e;
            }
        }

        if (mCallback != null) {
            mCallback.call(this, mState, exception);
        }
        return true;
    }

    public void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
        mProfile = null;
    }
}
