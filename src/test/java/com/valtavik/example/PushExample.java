/*
 * Runs NotificationBuilder.buildNotification under Robolectric on a push read from the file named
 * by the push system property. No activity is made current during the run. Afterwards it prints
 * each active notification's id, channel, title, text, whether it has a custom view and its style
 * template. Last it prints the decoded REMOTE_CONFIG_1 preference. The statistics callback prints
 * each map it is given.
 */
package com.valtavik.example;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import com.valtavik.activities.MainActivity;
import com.valtavik.service.NotificationBuilder;
import com.valtavik.utils.PlayerPrefs;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the game's push service with the game closed, for the push JSON file named by -Dpush:
 * {@code mvn -q test -Dtest=PushExample -Dpush=examples/push.json}
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    @Test
    public void receivePush() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without -Dpush, getProperty returns null and Paths.get fails. A relative path resolves
        // against the working directory. The bytes are read with the platform's default charset.
        JSONObject push = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("push")))));

        NotificationBuilder.buildNotification(app, push, MainActivity.class,
                (context, statistics) -> System.out.println("statistics: " + statistics));

        // Lists only what the builder posted, so the loop prints nothing when the push was
        // ignored.
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = shown.getNotification();
            System.out.println("notification " + shown.getId() + " in channel " + notification.getChannelId()
                    + ": title " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", custom view " + (null != notification.contentView)
                    + ", big style " + notification.extras.getString(Notification.EXTRA_TEMPLATE));
        }
        // Decoded because the value is kept URL-encoded in the game's PlayerPrefs file.
        System.out.println("REMOTE_CONFIG_1: " + Uri.decode(PlayerPrefs.getString(app, "REMOTE_CONFIG_1", null)));
    }
}
