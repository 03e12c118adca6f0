/*
 * Reads a push's channel settings and returns them as a ChannelConfig. On Android O and later it
 * also registers a matching NotificationChannel with the given manager first. Below O the same
 * settings come back, but no channel is created.
 */
package com.valtavik.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.valtavik.utils.JsonUtils;

import org.json.JSONObject;

/**
 * Sets up the notification channel that a push names.
 */
public abstract class ChannelsManagerBase {
    /**
     * Null when the push has no channel_id. From O on, creates the channel with the push's name,
     * importance, lock screen visibility, badge, sound and vibration settings.
     */
    public static ChannelConfig setupChannel(Context context, JSONObject pushData, NotificationManager notificationManager) {
        // Without channel_id nothing is registered and null comes back, on every API level.
        if (!pushData.has("channel_id")) return null;

        String channelId = JsonUtils.getString(pushData, "channel_id", "");
        // optBoolean also accepts the strings "true" and "false" in any letter case, so pushes can
        // carry 'false' as text. Any other value gives true.
        boolean sound = pushData.optBoolean("sound", true);
        boolean vibrate = pushData.optBoolean("vibrate", true);
        String soundName = JsonUtils.getString(pushData, "sound_id", "");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name falls back to the id, so a push without channelName gets a channel
            // named like its id. Importance is read through getInt, so a numeric string works too.
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    JsonUtils.getString(pushData, "channelName", channelId),
                    JsonUtils.getInt(pushData, "importance", NotificationManager.IMPORTANCE_DEFAULT));
            channel.setLockscreenVisibility(JsonUtils.getInt(pushData, "lockScreenVisibility", NotificationManager.VISIBILITY_NO_OVERRIDE));
            channel.setShowBadge(pushData.optBoolean("showBadge", true));
            channel.enableVibration(vibrate);

            // Turning sound off clears the channel's sound. With sound on but no URI found for
            // sound_id, setSound is skipped and the channel keeps the system default sound.
            if (!sound) {
                channel.setSound(null, null);
            } else {
                Uri soundUri = NotificationBuilder.getSoundUri(context, soundName);
                if (null != soundUri) {
                    channel.setSound(soundUri, new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
                }
            }

            // For an id that already exists, Android keeps the sound, vibration and lock screen
            // settings from when the channel was first created.
            notificationManager.createNotificationChannel(channel);
        }

        return new ChannelConfig(channelId, sound, vibrate, soundName);
    }
}
