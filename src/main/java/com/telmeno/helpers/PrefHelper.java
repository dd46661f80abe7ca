/*
 * Static getters and setters over one private SharedPreferences file. Strings and booleans are
 * read and written by key, a null string removes its key, and the scoped boolean getter builds its
 * key from the scope.
 */
package com.telmeno.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in one SharedPreferences file. A scoped key is stored as
 * "scope:key".
 */
public final class PrefHelper {

    /**
     * File name shared by every call here.
     */
    static final String FILE = "naosdk_prefs";

    private PrefHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        // Opened on each call; Android returns the same cached instance for the same name.
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Stores the value; null removes the key. */
    public static void put(Context context, String key, String value) {
        // Removing the key makes later get calls return their default.
        if (value == null) {
            prefs(context).edit().remove(key).apply();
        } else {
            // apply makes the value visible in memory at once and writes it to disk in the
            // background.
            prefs(context).edit().putString(key, value).apply();
        }
    }

    public static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String get(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static boolean get(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    /**
     * Example: key "x" with scope "site" reads the boolean stored under "site:x".
     */
    public static boolean get(Context context, String key, String scope, boolean def) {
        return prefs(context).getBoolean(scope + ":" + key, def);
    }
}
