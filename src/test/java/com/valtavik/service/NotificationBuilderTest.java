/*
 * Checks NotificationBuilder.buildNotification in a Robolectric application, starting each case
 * from examples/push.json with some top-level keys replaced. receive builds from the push, appends
 * every statistics map to logged, and reads back the notification posted under the push's id.
 * Assertions then inspect the notification, its channel, the saved content intent, the
 * REMOTE_CONFIG_1 preference and the logged maps. Several expected values, such as "offers", "Spin
 * today", "Offers" and push id 42, come from the example file, so editing that file means updating
 * these tests. The game counts as closed unless a test sets UnityPlayer.currentActivity.
 */
package com.valtavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.valtavik.activities.MainActivity;
import com.valtavik.external.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationBuilderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Must match the package name plus .v2.playerprefs, as PlayerPrefs builds it, or storedConfig
     * reads a different file than the builder writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.valtavik.external.v2.playerprefs", Context.MODE_PRIVATE);
    /**
     * One entry for each statistics callback, in call order, so index 0 belongs to the first push
     * a test receives.
     */
    private final List<Map<String, String>> logged = new ArrayList<>();

    @After
    public void closeGame() {
        // A test that makes MainActivity current would otherwise leave the game open for the tests
        // that follow.
        UnityPlayer.currentActivity = null;
    }

    private static JSONObject push(String changes) throws Exception {
        // The relative path resolves against the working directory, so these tests must run from
        // the project root.
        JSONObject push = new JSONObject(new String(Files.readAllBytes(Paths.get("examples/push.json"))));
        // org.json parses leniently and accepts single-quoted strings, which is why the changes
        // below are written with single quotes.
        JSONObject extra = new JSONObject(changes);
        // Each change replaces the file's whole value for that key. An 'expanded' change therefore
        // replaces the entire expanded object rather than merging into it.
        for (String key : (Iterable<String>) extra::keys) push.put(key, extra.get(key));
        return push;
    }

    private Notification receive(JSONObject push) {
        NotificationBuilder.buildNotification(app, push, MainActivity.class, (context, statistics) -> logged.add(statistics));
        // optInt also reads a string id such as '43' as 43. The result is null when nothing was
        // posted under that id.
        return shadowOf(manager).getNotification(push.optInt("push_id"));
    }

    private String storedConfig() {
        // The value is stored URL-encoded. The assertNull checks rely on decode giving null for a
        // key that was never written.
        return Uri.decode(prefs.getString("REMOTE_CONFIG_1", null));
    }

    private TextView textView(RemoteViews views, int id) {
        // apply inflates the RemoteViews into a real view tree so that its TextViews' text and
        // colours can be read.
        return views.apply(app, new FrameLayout(app)).findViewById(id);
    }

    @Test
    public void pushWhileGameIsClosedPostsNotificationThatOpensMainActivity() throws Exception {
        JSONObject push = push("{}");
        Notification notification = receive(push);

        // All expected strings come from examples/push.json, since this push changes nothing.
        assertEquals("offers", notification.getChannelId());
        assertEquals("Spin today", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your bonus waits", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("New offer", notification.tickerText.toString());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The content intent carries the whole push, as its JSON text, under notificationData.
        assertEquals(push.toString(), intent.getStringExtra("notificationData"));
        assertEquals("{\"bonus\":3}", storedConfig());
        // Statistics values are strings; here active_notifications reads "42".
        assertEquals("42", logged.get(0).get("active_notifications"));
    }

    @Test
    public void onlyPushesWithTheTokenInAnyCaseAreHandled() throws Exception {
        // A token that differs is ignored, just like a push that has no token at all.
        receive(push("{'necessary_token': 'someone-else'}"));
        JSONObject noToken = push("{}");
        noToken.remove("necessary_token");
        receive(noToken);

        // An ignored push posts nothing, stores no config and reports no statistics.
        assertEquals(0, shadowOf(manager).size());
        assertNull(storedConfig());
        assertTrue(logged.isEmpty());

        // The same push with the token in this letter case is handled and posts one notification.
        receive(push("{'necessary_token': 'I-Am-Retargeting'}"));
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void configMergesIntoStoredRemoteConfigKeyByKey() throws Exception {
        // A config that is not an object leaves REMOTE_CONFIG_1 unwritten.
        receive(push("{'config': 'not an object'}"));
        assertNull(storedConfig());

        // commit writes synchronously, so the stored value exists before the push is received. "7
        // & up" checks that characters needing URL encoding survive the round trip.
        prefs.edit().putString("REMOTE_CONFIG_1", Uri.encode("{\"bonus\":1,\"level\":\"7 & up\"}")).commit();
        receive(push("{}"));

        JSONObject stored = new JSONObject(storedConfig());
        // The push's bonus of 3 replaces the stored 1, while level, which the push does not carry,
        // is kept. The merge works key by key.
        assertEquals(3, stored.getInt("bonus"));
        assertEquals("7 & up", stored.getString("level"));
    }

    @Test
    public void removePushIdCancelsTheEarlierNotification() throws Exception {
        receive(push("{}"));
        // The second push uses id 43 so that it does not simply replace notification 42.
        receive(push("{'push_id': '43', 'remove_push_id': '42'}"));

        assertNull(shadowOf(manager).getNotification(42));
        // The second statistics map belongs to the push with id 43.
        assertEquals("43", logged.get(1).get("active_notifications"));
    }

    @Test
    public void noChannelOrGameInForegroundPostsNothingButStillLogs() throws Exception {
        JSONObject noChannel = push("{}");
        // Without channel_id, setupChannel returns null and nothing is posted.
        noChannel.remove("channel_id");
        receive(noChannel);

        // Making MainActivity current stands for the game being open, and a push received then is
        // not posted either.
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        receive(push("{}"));

        assertEquals(0, shadowOf(manager).size());
        // Both pushes still report statistics, and the second one carries push_id "42".
        assertEquals(2, logged.size());
        assertEquals("42", logged.get(1).get("push_id"));
    }

    @Test
    public void channelIsCreatedWithThePushSettings() throws Exception {
        // Booleans arrive as strings and are parsed by optBoolean. The expected name "Offers" and
        // high importance come from the example file.
        receive(push("{'sound': 'false', 'vibrate': 'false', 'showBadge': 'false'}"));
        NotificationChannel channel = manager.getNotificationChannel("offers");

        assertEquals("Offers", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
        assertFalse(channel.canShowBadge());

        // With channelName and importance removed, the new channel is named after its id and gets
        // default importance.
        JSONObject unnamed = push("{'channel_id': 'news'}");
        unnamed.remove("channelName");
        unnamed.remove("importance");
        receive(unnamed);
        channel = manager.getNotificationChannel("news");
        assertEquals("news", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
    }

    @Test
    public void priorityIsTakenOnlyWithinItsRange() throws Exception {
        // Notification priorities range from -2 to 2. '1' maps to PRIORITY_HIGH, while '5' is out
        // of range and falls back to PRIORITY_DEFAULT. The second push uses id 43 so it does not
        // overwrite the first.
        assertEquals(Notification.PRIORITY_HIGH, receive(push("{'priority': '1'}")).priority);
        assertEquals(Notification.PRIORITY_DEFAULT, receive(push("{'push_id': '43', 'priority': '5'}")).priority);
    }

    @Test
    public void expandedContentShowsAsBigPictureWhenItsImageLoadsElseAsBigText() throws Exception {
        // A real PNG from the project's resources, given as a file: URI so that loadImage can open
        // it.
        String image = new File("src/main/res/drawable/notification_app_icon.png").toURI().toString();
        Notification picture = receive(push("{'expanded': {'title': 'Look', 'image': '" + image + "'}}"));
        // The file cannot be opened, so the image is null and the expanded text is shown in big
        // text style.
        Notification text = receive(push("{'push_id': '43', 'expanded': {'text': 'Read', 'image': 'file:///missing.png'}}"));

        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(Notification.BigTextStyle.class.getName(), text.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Read", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void customLayoutsShowTheirContentInItsColours() throws Exception {
        // The collapsed title colour parses to red, while 'bad' falls back to Color.DKGRAY. Both
        // views ask for custom layouts.
        Notification notification = receive(push("{'collapsed': {'title': 'Spin', 'text': 'Now', 'use_standard_layout': false,"
                + " 'title_color': '#FF0000', 'text_color': 'bad'}, 'expanded': {'title': 'Big', 'use_standard_layout': false}}"));

        assertEquals(R.layout.custom_notification_view, notification.contentView.getLayoutId());
        TextView title = textView(notification.contentView, R.id.notification_title);
        assertEquals("Spin", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(Color.DKGRAY, textView(notification.contentView, R.id.notification_text).getCurrentTextColor());
        // The expanded content uses its own big layout, separate from the collapsed one.
        assertEquals(R.layout.big_custom_notification_view, notification.bigContentView.getLayoutId());
        assertEquals("Big", textView(notification.bigContentView, R.id.notification_title).getText().toString());
    }
}
