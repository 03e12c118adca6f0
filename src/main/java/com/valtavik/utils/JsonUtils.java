package com.valtavik.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lenient reads of push JSON.
 */
public abstract class JsonUtils {
    /**
     * The parsed object, or null for null, empty or unreadable text.
     */
    public static JSONObject parseString(String json) {
        // Empty text would throw. It is turned away before parsing, without a log line.
        if (null == json || json.isEmpty()) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.e("Unreadable JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads numbers and numeric strings (pushes carry strings); anything else gives the fallback.
     */
    public static int getInt(JSONObject obj, String key, int fallback) {
        // Decimal values are truncated: "3.9" reads as 3.
        return obj.optInt(key, fallback);
    }

    public static String getString(JSONObject obj, String key, String fallback) {
        return obj.optString(key, fallback);
    }
}
