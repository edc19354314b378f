package com.ixtevel.sdk.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtevel.sdk.model.OfferConfig;
import com.google.gson.Gson;

/**
 * Storage of the app's values, kept in shared preferences.
 */
public class PreferenceStore {

    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static PreferenceStore instance;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private PreferenceStore() {
    }

    private PreferenceStore(Context context) {
        this.initPrefs(context);
    }

    /**
     * @param context application context.
     * @return application's store of values
     */
    public static PreferenceStore getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored once the instance
        // exists.
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    /**
     * The editor is opened once and reused by every setter, each of which calls apply itself.
     */
    @SuppressLint("CommitPrefEdits")
    private void initPrefs(Context context) {
        // Every key in this class lives in this one file, so clearAll removes exactly these
        // values.
        prefs = context.getSharedPreferences("ixtevel_sdk_preferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Wipes out the application's store of values.
     *
     * @return the store of values
     */
    public PreferenceStore clearAll() {
        // apply writes to disk asynchronously; returning this lets calls be chained.
        editor.clear().apply();
        return this;
    }

    /**
     * Sets whether the SDK user should be called with onVideoWatchedAndClosed.
     */
    public PreferenceStore setShouldCallOnVideoWatchedAndClosed(boolean shouldCallVideoWatchedAndClosedDelegateOnNextResume) {
        // This key must match the getter's string exactly, or the getter falls back to false.
        editor.putBoolean("should call onVideoWatchedAndClosed", shouldCallVideoWatchedAndClosedDelegateOnNextResume);
        editor.apply();

        return this;
    }

    /**
     * @return whether the SDK user should be called with onVideoWatchedAndClosed; false if never set.
     */
    public boolean getShouldCallOnVideoWatchedAndClosed() {
        return prefs.getBoolean("should call onVideoWatchedAndClosed", false);
    }

    /**
     * @return the stored data, or null if none is stored.
     */
    public OfferConfig getData() {
        // The config is stored as a JSON string; a missing key gives null rather than an empty
        // config.
        String dataJSONString = prefs.getString("data json", null);

        if (dataJSONString == null) {
            return null;
        }

        Gson gson = new Gson();
        // Gson builds a new OfferConfig on every call, and malformed JSON makes it throw.
        return gson.fromJson(dataJSONString, OfferConfig.class);
    }
}
