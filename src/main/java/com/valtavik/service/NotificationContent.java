package com.valtavik.service;

import android.graphics.Bitmap;

/**
 * What one view of a notification shows: collapsed or expanded.
 */
public class NotificationContent {
    /**
     * Each NotificationContent is filled by PushPayload. Colours are ARGB ints. Images are null
     * when absent or unloaded.
     */
    public String title;
    public String text;
    public Bitmap icon;
    public Bitmap image;
    public boolean useStandardLayout;
    public int titleColor;
    public int textColor;
    public int backgroundColor;
}
