/*
 * Turns an incoming push payload (JSON) into an Android notification, but only for payloads whose
 * "necessary_token" field matches "i-am-retargeting", ignoring case. buildNotification is the
 * entry point and runs three steps in a fixed order. It merges any "config" object into the stored
 * remote config, cancels a notification named by "remove_push_id", then tries to post the new one.
 * showNotification gets the channel from ChannelsManagerBase and the content from PushPayload. It
 * skips posting while the app is visible and builds standard or custom RemoteViews layouts. The
 * optional PushLogger runs afterwards, even when nothing was posted.
 */
package com.valtavik.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.valtavik.external.R;
import com.valtavik.utils.ActivityProvider;
import com.valtavik.utils.InternalResources;
import com.valtavik.utils.JsonUtils;
import com.valtavik.utils.PlayerPrefs;
import com.valtavik.utils.Utils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBuilder {
    /**
     * Callback for each accepted push; it gets the flat string map built by
     * NotificationStatisticsCollector.
     */
    public interface PushLogger {
        void logPush(@NonNull Context context, Map<String, String> statistics);
    }

    /**
     * Merges the payload's "config" object into the JSON kept URI-encoded under REMOTE_CONFIG_1.
     * Incoming keys overwrite stored ones and other stored keys stay, e.g. stored {"a":1,"b":2}
     * plus incoming {"b":3} gives {"a":1,"b":3}. If parsing the stored value yields null, the
     * incoming config replaces it whole.
     */
    private static void storeRemoteConfig(JSONObject pushData, Context context) {
        if (!pushData.has("config")) return;

        JSONObject jsonConfig = null;

        try {
            // A "config" value that is not a JSON object fails this cast; the failure is logged
            // and the method returns at the null check below.
            jsonConfig = (JSONObject) pushData.get("config");
        } catch (Exception e) {
            Log.e("Unity", "Error while parsing remote config " + e.getMessage());
        }

        if (jsonConfig == null) return;

        String configRaw = Uri.decode(PlayerPrefs.getString(context, "REMOTE_CONFIG_1", null));
        JSONObject currentConfig = JsonUtils.parseString(configRaw);

        if (null != currentConfig) {
            Iterator<String> keys = jsonConfig.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // A failing key is printed and skipped, so the remaining keys still merge.
                    currentConfig.put(key, jsonConfig.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Re-encoded so the decode-then-parse step above reads it back on the next push.
            PlayerPrefs.putString(context, "REMOTE_CONFIG_1", Uri.encode(currentConfig.toString()));
        } else {
            PlayerPrefs.putString(context, "REMOTE_CONFIG_1", Uri.encode(jsonConfig.toString()));
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private static void showNotification(JSONObject pushData, Context context, Class<? extends Activity> notificationReceiverActivity) {
        if (!pushData.has("push_id")) {
            Log.d("Unity", "_push_id is missing!");
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null == notificationManager) return;

        // The channel decides vibration and sound below; a missing config or empty channel id
        // means nothing is posted.
        final ChannelConfig channelConfig = ChannelsManagerBase.setupChannel(context, pushData, notificationManager);
        if (channelConfig == null || TextUtils.isEmpty(channelConfig.getChannelId())) {
            return;
        }

        Activity activity = ActivityProvider.current();

        // Posting is skipped only when there is a current activity and this process is also
        // foreground or visible.
        if (activity != null && isAppInForeground()) {
            return;
        }

        final PushPayload pushPayload = new PushPayload(context, pushData);

        Intent intent = new Intent(context.getApplicationContext(), notificationReceiverActivity);
        // The whole payload travels as a string extra, so the receiver activity can rebuild it.
        intent.putExtra("notificationData", pushData.toString());

        // FLAG_CANCEL_CURRENT drops an earlier PendingIntent with the same request code, so a tap
        // never delivers an older payload's extras. FLAG_IMMUTABLE is added only from API 23,
        // where it exists.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // The notification id doubles as the request code, so each id has its own PendingIntent
        // slot.
        PendingIntent pending = PendingIntent.getActivity(context, pushPayload.getNotificationId(), intent, flags);

        // Lights by default; vibration and sound bits are OR-ed in below before setDefaults.
        int defaults = Notification.DEFAULT_LIGHTS;
        if (channelConfig.isVibrationEnabled()) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelConfig.getChannelId())
                .setContentIntent(pending)
                .setContentTitle(pushPayload.getCollapsedContent().title)
                .setContentText(pushPayload.getCollapsedContent().text)
                .setSmallIcon(pushPayload.getSmallIcon());

        //Big picture in not expanded notification
        Bitmap largeIconBitmap = pushPayload.getCollapsedContent().image != null ? pushPayload.getCollapsedContent().image : pushPayload.getCollapsedContent().icon;

        // The large icon prefers the collapsed image and falls back to the collapsed icon.
        if (largeIconBitmap != null) {
            notificationBuilder.setLargeIcon(largeIconBitmap);
        }

        //Expanded notification
        if (pushPayload.isBigViewEnabled()) {
            // With an expanded image, the picture style is used and bigLargeIcon(null) hides the
            // large icon while expanded; otherwise the expanded text is shown in big-text style.
            if (pushPayload.getExpandedContent().image != null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(pushPayload.getExpandedContent().title)
                        .bigLargeIcon(null)
                        .bigPicture(pushPayload.getExpandedContent().image));
            } else {
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(pushPayload.getExpandedContent().title)
                        .bigText(pushPayload.getExpandedContent().text));
            }
        }

        // Notification sound
        if (channelConfig.isSoundEnabled()) {
            // A sound name that resolves to a raw resource is played; when there is no name or no
            // such resource, the system default sound bit is OR-ed in instead.
            Uri soundUri = getSoundUri(context, channelConfig.getSoundName());
            if (null != soundUri) {
                notificationBuilder.setSound(soundUri);
            } else defaults |= Notification.DEFAULT_SOUND;
        }

        // Applied only after the sound branch, so a DEFAULT_SOUND fallback is included.
        notificationBuilder.setDefaults(defaults);

        int priority = pushPayload.getPriority();
        // Only values from PRIORITY_MIN (-2) to PRIORITY_MAX (2) are applied; a payload priority
        // of 5, for example, leaves the builder default.
        if (priority >= Notification.PRIORITY_MIN && priority <= Notification.PRIORITY_MAX) {
            notificationBuilder.setPriority(priority);
        }

        String ticker = pushPayload.getTickerText();
        if (!ticker.isEmpty()) {
            notificationBuilder.setTicker(ticker);
        }

        // Collapsed and heads-up views each get their own RemoteViews built from the same
        // collapsed content.
        if (!pushPayload.getCollapsedContent().useStandardLayout) {
            notificationBuilder.setCustomContentView(buildRemoteViews(context, pushPayload.getCollapsedContent(), false));
            notificationBuilder.setCustomHeadsUpContentView(buildRemoteViews(context, pushPayload.getCollapsedContent(), false));
        }

        // A custom expanded view needs both a non-standard expanded layout and big view enabled.
        if (!pushPayload.getExpandedContent().useStandardLayout && pushPayload.isBigViewEnabled()) {
            notificationBuilder.setCustomBigContentView(buildRemoteViews(context, pushPayload.getExpandedContent(), true));
        }

        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(pushPayload.getNotificationId(), notificationBuilder.build());
    }

    public static void buildNotification(Context context, JSONObject pushData, Class<? extends Activity> notificationReceiverActivity, PushLogger pushLogger) {
        if (!NotificationBuilder.isCasinoNotification(pushData)) {
            Log.d("Unity", "necessary_token is missing or necessary_token != i-am-retargeting. It's not our push, so skip it!");
            return;
        }

        // Config storing and removal run before, and regardless of, whether a notification is
        // actually posted.
        NotificationBuilder.storeRemoteConfig(pushData, context);
        NotificationBuilder.cancelRemovedPush(pushData, context);
        NotificationBuilder.showNotification(pushData, context, notificationReceiverActivity);

        // The logger runs even when showNotification returned early.
        if (null != pushLogger) {
            pushLogger.logPush(
                    context,
                    NotificationStatisticsCollector.collectNotificationStatistics(
                            context,
                            pushData
                    )
            );
        }
    }

    /**
     * Fills the custom layout (the big variant when big is true) with title, text and their
     * colors, the icon, an optional image and a background.
     */
    private static RemoteViews buildRemoteViews(Context context, NotificationContent content, boolean big) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), big ? R.layout.big_custom_notification_view : R.layout.custom_notification_view);

        remoteViews.setTextViewText(R.id.notification_title, content.title);
        remoteViews.setTextColor(R.id.notification_title, content.titleColor);

        remoteViews.setTextViewText(R.id.notification_text, content.text);
        remoteViews.setTextColor(R.id.notification_text, content.textColor);

        // From API 31 the icon view is hidden; below that, a missing content icon falls back to
        // the decoded "notification_app_icon" resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            remoteViews.setViewVisibility(R.id.notification_icon, View.GONE);
        } else {
            Bitmap icon = content.icon != null ? content.icon : Utils.tryDecodeResource(context, "notification_app_icon");
            remoteViews.setImageViewBitmap(R.id.notification_icon, icon);
        }

        // The image and its helper view start hidden and become visible together only when an
        // image exists.
        remoteViews.setViewVisibility(R.id.notification_image, View.GONE);
        remoteViews.setViewVisibility(R.id.notification_image_helper, View.GONE);

        if (content.image != null) {
            remoteViews.setViewVisibility(R.id.notification_image, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.notification_image_helper, View.VISIBLE);
            remoteViews.setImageViewBitmap(R.id.notification_image, content.image);
        }

        // From API 31 the background is a drawable clipped to its outline and tinted with
        // backgroundColor; older versions set a flat color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            remoteViews.setInt(R.id.notification_layout, "setBackgroundResource", R.drawable.custom_notification_background);
            remoteViews.setBoolean(R.id.notification_layout, "setClipToOutline", true);
            remoteViews.setColorStateList(R.id.notification_layout, "setBackgroundTintList", ColorStateList.valueOf(content.backgroundColor));
        } else {
            remoteViews.setInt(R.id.notification_layout, "setBackgroundColor", content.backgroundColor);
        }

        return remoteViews;
    }

    @Nullable
    static Uri getSoundUri(Context context, String soundFileName) {
        if (null == soundFileName || soundFileName.isEmpty()) return null;
        int soundId = InternalResources.getIdentifier(context, soundFileName, "raw");
        if (0 == soundId) return null;
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
    }

    /**
     * Reads this process's importance; foreground or visible counts as in the foreground. Any
     * exception yields false, so the notification is still posted.
     */
    private static boolean isAppInForeground() {
        try {
            final ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(appProcessInfo);
            return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
        } catch (Exception e) {
            Log.e("Unity", "[NotificationBuilder] isAppInForeground. Exception: " + e);
            return false;
        }
    }

    /**
     * Passes the id read with 0 as the given fallback to NotificationUtilityBase; payloads without
     * the key are left alone.
     */
    private static void cancelRemovedPush(JSONObject obj, Context context) {
        if (!obj.has("remove_push_id")) return;
        int remove = JsonUtils.getInt(obj, "remove_push_id", 0);
        NotificationUtilityBase.cancelNotification(remove, context);
    }

    /**
     * Matches ignoring case, so "I-AM-RETARGETING" is accepted too.
     */
    public static boolean isCasinoNotification(JSONObject pushData) {
        return "i-am-retargeting".equalsIgnoreCase(
                JsonUtils.getString(
                        pushData,
                        "necessary_token",
                        ""
                )
        );
    }
}
