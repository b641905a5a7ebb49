package com.jalleria.juventuscam.network.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvadex.library.utils.ApplicationUtils;
import com.google.gson.Gson;

import java.util.List;

/**
 * The editor resources of the backend. The last loaded copy is cached in the shared preferences.
 */
public class ASRResources {

    private static final String PREFERENCES = "asr_resources";
    private static final String KEY_RESOURCES = "resources";

    /**
     * One resource; type is compared with ASREditorManager.ASREditorType values.
     */
    public static class Data {
        public int type;
        public String small_resolution;
        public String full_resolution;
    }

    public List<Data> data;

    /**
     * @return the cached resources, or null when none were ever loaded.
     */
    public static ASRResources getCurrent() {
        String json = getPreferences().getString(KEY_RESOURCES, null);
        return json == null ? null : new Gson().fromJson(json, ASRResources.class);
    }

    /**
     * Caches these resources.
     */
    public void save() {
        getPreferences().edit().putString(KEY_RESOURCES, new Gson().toJson(this)).apply();
    }

    private static SharedPreferences getPreferences() {
        return ApplicationUtils.getApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
