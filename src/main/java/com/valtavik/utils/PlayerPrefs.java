/*
 * Gets and puts strings in a package-specific SharedPreferences file. Every call looks the file up
 * again through the given Context, so any Context of the app reaches the same data.
 */
package com.valtavik.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the SharedPreferences file that the game's own PlayerPrefs use.
 */
public abstract class PlayerPrefs {
    private static SharedPreferences prefs(Context context) {
        // For example, package com.valtavik.external gives the file
        // com.valtavik.external.v2.playerprefs.
        return context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String fallback) {
        return prefs(context).getString(key, fallback);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background, but a read in the same process sees the new
        // value at once.
        prefs(context).edit().putString(key, value).apply();
    }
}
