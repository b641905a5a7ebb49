package com.jalleria.juventuscam.network.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvadex.library.utils.ApplicationUtils;
import com.google.gson.Gson;

/**
 * A user of the backend. The logged in user is kept in the shared preferences.
 */
public class ASRUser {

    private static final String PREFERENCES = "asr_user";
    private static final String KEY_USER = "user";

    public static class Profile {
        public String birth;
        public String gender;
        public String city;
    }

    public int id;
    public String token;
    public String username;
    public String email;
    public String password;
    public String first_name;
    public String last_name;
    public Profile profile;

    /**
     * @return the stored user, or null when nobody is logged in.
     */
    public static ASRUser getCurrent() {
        String json = getPreferences().getString(KEY_USER, null);
        return json == null ? null : new Gson().fromJson(json, ASRUser.class);
    }

    /**
     * Stores this user as the logged in user.
     */
    public void save() {
        getPreferences().edit().putString(KEY_USER, new Gson().toJson(this)).apply();
    }

    /**
     * Removes the stored user.
     */
    public static void remove() {
        getPreferences().edit().remove(KEY_USER).apply();
    }

    private static SharedPreferences getPreferences() {
        return ApplicationUtils.getApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
