/*
 * Reads a push's JSON once into final fields and hands them out through plain getters. The
 * constructor does all the work: it reads each scalar with a lenient fallback and takes the small
 * icon from the app itself. It then builds the collapsed and expanded NotificationContent through
 * readContent. readContent downloads each image URL with loadImage on the calling thread, so
 * constructing a PushPayload can block on the network. The NotificationContent objects are
 * mutable, and the getters return the same instances they hold.
 */
package com.valtavik.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.valtavik.utils.JsonUtils;
import com.valtavik.utils.Log;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * The fields of a push that a notification shows. Images are loaded once, here.
 */
public class PushPayload {
    private final int notificationId;
    private final boolean bigViewEnabled;
    private final int priority;
    private final String tickerText;
    private final int smallIcon;
    private final NotificationContent collapsedContent;
    private final NotificationContent expandedContent;

    public PushPayload(Context context, JSONObject pushData) {
        // Accepts a number or a numeric string. When absent or unreadable the id is 0.
        notificationId = JsonUtils.getInt(pushData, "push_id", 0);
        // With no fallback given, optBoolean gives false when the key is absent.
        bigViewEnabled = pushData.optBoolean("bigview_enabled");
        priority = JsonUtils.getInt(pushData, "priority", 0);
        tickerText = JsonUtils.getString(pushData, "tickerText", "");
        // The app's launcher icon resource id, whatever the push says.
        smallIcon = context.getApplicationInfo().icon;
        collapsedContent = readContent(pushData.optJSONObject("collapsed"));
        expandedContent = readContent(pushData.optJSONObject("expanded"));
    }

    /**
     * A missing object reads as empty.
     */
    private static NotificationContent readContent(JSONObject json) {
        // Also covers a collapsed or expanded value that is not an object, since optJSONObject
        // returns null for it. Every field below then takes its default.
        if (null == json) json = new JSONObject();

        NotificationContent content = new NotificationContent();
        content.title = JsonUtils.getString(json, "title", "");
        content.text = JsonUtils.getString(json, "text", "");
        content.icon = loadImage(JsonUtils.getString(json, "icon", ""));
        content.image = loadImage(JsonUtils.getString(json, "image", ""));
        // Defaults to true, so a custom layout is used only when the push sets this explicitly to
        // false.
        content.useStandardLayout = json.optBoolean("use_standard_layout", true);
        content.titleColor = readColor(json, "title_color", Color.BLACK);
        content.textColor = readColor(json, "text_color", Color.DKGRAY);
        content.backgroundColor = readColor(json, "background_color", Color.WHITE);
        return content;
    }

    /**
     * A #RRGGBB colour; absent or unreadable gives the fallback.
     */
    private static int readColor(JSONObject json, String key, int fallback) {
        try {
            // An absent key gives "", and parseColor throws on it, so the fallback is used. For
            // example, text_color "bad" throws IllegalArgumentException and gives Color.DKGRAY.
            // parseColor also accepts #AARRGGBB and colour names such as "red".
            return Color.parseColor(JsonUtils.getString(json, key, ""));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * An http(s) or file URL as a Bitmap; absent or failing gives null.
     */
    private static Bitmap loadImage(String url) {
        if (url.isEmpty()) return null;
        // A string with no known protocol makes the URL constructor throw, which lands in the
        // catch. decodeStream returns null for data it cannot decode, so null can also come from
        // here without an error being logged.
        try (InputStream stream = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            Log.e("Could not load " + url + ": " + e);
            return null;
        }
    }

    public int getNotificationId() {
        return notificationId;
    }

    public boolean isBigViewEnabled() {
        return bigViewEnabled;
    }

    public int getPriority() {
        return priority;
    }

    public String getTickerText() {
        return tickerText;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public NotificationContent getCollapsedContent() {
        return collapsedContent;
    }

    public NotificationContent getExpandedContent() {
        return expandedContent;
    }
}
