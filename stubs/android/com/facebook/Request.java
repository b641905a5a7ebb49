/*
 * Stand-in for the Facebook SDK's com.facebook.Request (sign-in service, not rebuilt here): the
 * "me" request answers with the profile that the Facebook app returned when the session opened.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * Hands the profile to the callback on the main thread; a session that is not open gives a
     * null user.
     */
    public void executeAsync() {
        final JSONObject profile = mSession.isOpened() ? mSession.getProfile() : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(profile == null ? null : new JsonGraphUser(profile), new Response());
            }
        });
    }

    private static class JsonGraphUser implements GraphUser {

        private final JSONObject mJson;

        JsonGraphUser(JSONObject json) {
            mJson = json;
        }

        @Override
        public String getId() {
            return mJson.optString("id", null);
        }

        @Override
        public String getFirstName() {
            return mJson.optString("first_name", null);
        }

        @Override
        public String getLastName() {
            return mJson.optString("last_name", null);
        }

        @Override
        public Object getProperty(String propertyName) {
            return mJson.opt(propertyName);
        }
    }
}
