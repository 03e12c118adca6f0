package com.valtavik.utils;

/**
 * Android's log under the game's tag.
 */
public abstract class Log {
    public static void e(String message) {
        // Every line goes out at error level under the tag "Unity".
        android.util.Log.e("Unity", message);
    }
}
