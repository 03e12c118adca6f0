/*
 * Builds the flat string map handed to PushLogger after a push. It copies chosen payload fields
 * under snake_case keys and adds the ids of this app's currently shown notifications.
 * collectNotificationStatistics is the single public call; the active-id list is gathered by a
 * private helper.
 */
package com.valtavik.service;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class NotificationStatisticsCollector {
    /**
     * Empty below API 23, because NotificationManager.getActiveNotifications was added there; also
     * empty when no manager is returned.
     */
    private static List<String> getActiveNotificationIds(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Collections.emptyList();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null == notificationManager) {
            return Collections.emptyList();
        }

        List<String> notificationIds = new ArrayList<>();

        // Only this app's shown notifications are listed, each id as a decimal string.
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            notificationIds.add(String.valueOf(notification.getId()));
        }

        return notificationIds;
    }

    public static Map<String, String> collectNotificationStatistics(@NonNull Context context, @NonNull JSONObject pushData) {
        Map<String, String> statistics = new HashMap<>();

        // optString returns "" for a missing field, so every key is always present. Several keys
        // are renamed, e.g. payload "lockScreenVisibility" becomes "lock_screen_visibility".
        statistics.put("push_id", pushData.optString("push_id"));
        statistics.put("importance", pushData.optString("importance"));
        statistics.put("lock_screen_visibility", pushData.optString("lockScreenVisibility"));
        statistics.put("big_view_enabled", pushData.optString("bigview_enabled"));
        statistics.put("show_badge", pushData.optString("showBadge"));
        statistics.put("sound", pushData.optString("sound"));
        statistics.put("vibrate", pushData.optString("vibrate"));
        statistics.put("channel_name", pushData.optString("channelName"));
        statistics.put("channel_id", pushData.optString("channel_id"));
        statistics.put("sound_id", pushData.optString("sound_id"));
        statistics.put("sub_title", pushData.optString("subtitle"));
        statistics.put("ticket_text", pushData.optString("tickerText"));

        // Ids 3 and 17 give "3,17"; no active notifications give "".
        statistics.put("active_notifications", String.join(",", getActiveNotificationIds(context)));

        return statistics;
    }
}
