/*
 * Stores booleans in StringCache's preferences file, so StringCache.init must already have run.
 */
package com.alranex.android.geek.cache;

/**
 * Boolean values kept next to {@link StringCache}'s, in the same SharedPreferences file.
 */
public class BooleanCache {

    public static void put(String key, boolean value) {
        // apply() writes in the background and returns nothing, so a failed write is not reported.
        StringCache.prefs().edit().putBoolean(key, value).apply();
    }

    public static boolean get(String key, boolean defValue) {
        return StringCache.prefs().getBoolean(key, defValue);
    }
}
