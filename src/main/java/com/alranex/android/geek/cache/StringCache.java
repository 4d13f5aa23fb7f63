/*
 * A string store in one private SharedPreferences file that is opened through a static application
 * context. BooleanCache shares prefs() with this class, so both depend on init having run.
 */
package com.alranex.android.geek.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the SharedPreferences file "geek_cache". {@link #init(Context)} must run
 * first (the Application does it).
 */
public class StringCache {
    static final String NAME = "geek_cache";
    /**
     * Until init runs this field is null, and every method here, as well as in BooleanCache,
     * fails.
     */
    static Context context;

    protected StringCache() {
    }

    public static void init(Context context) {
        // Keeps the application context rather than the context passed in, so no activity is held
        // by this static field.
        StringCache.context = context.getApplicationContext();
    }

    static SharedPreferences prefs() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, String value) {
        // apply() does not report failure, unlike remove, which uses commit() and returns whether
        // the write succeeded.
        prefs().edit().putString(key, value).apply();
    }

    /** The stored value, or null when the key is missing. */
    public static String get(String key) {
        return prefs().getString(key, null);
    }

    /** Removes the key; true when the change was written. */
    public static boolean remove(String key) {
        return prefs().edit().remove(key).commit();
    }
}
