/*
 * Checks Sharing against a Robolectric MainActivity. Each share is expected to start a chooser for
 * result, and whatever then happens to that chooser should reach the listener as success, cancel
 * or fail, recorded in order in heard. chooser() unwraps the next started activity.
 * shareCachedFile makes an empty screenshot or log file in the activity's cache folder and shares
 * it. offered lists the chooser's initial intents by action. pick plays the user choosing a target
 * through the chooser's result IntentSender. Clearing UnityPlayer.currentActivity makes a share
 * fail without starting anything.
 */
package com.valtavik.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import com.unity3d.player.UnityPlayer;
import com.valtavik.activities.MainActivity;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Listener calls in arrival order, for example "success com.chat", compared as whole lists.
     */
    private final List<String> heard = new ArrayList<>();
    private final Sharing.Listener listener = new Sharing.Listener() {
        public void cancel() {
            heard.add("cancel");
        }

        public void fail() {
            heard.add("fail");
        }

        public void success(String name) {
            heard.add("success " + name);
        }
    };
    /**
     * Built again for every test, since JUnit creates a new test instance for each method.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After
    public void closeGame() throws Exception {
        UnityPlayer.currentActivity = null;
        // FileProvider keeps its roots across tests, and each test has another cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection opens it. It is static, which is why get receives
        // null.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private Intent chooser() {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Every share in these tests is expected to start its chooser with this request code.
        assertEquals(12976, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent;
    }

    private static Intent shared(Intent chooser) {
        // The two-argument getParcelableExtra needs API 33 or later.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private String shareCachedFile(boolean screenshot) throws Exception {
        // The file name's extension picks the expected type: png for screenshots, zip for logs.
        File file = new File(activity.getCacheDir(), screenshot ? "shot.png" : "logs.zip");
        // The file starts empty. createNewFile returns false if it already exists, and the result
        // is ignored.
        file.createNewFile();
        if (screenshot) Sharing.shareScreenshot(file.getPath(), "Look", "Shot", "Share it", listener);
        else Sharing.shareLogs(file.getPath(), "Logs", "Bug", "Share it", listener);
        return file.getName();
    }

    private static List<String> offered(Intent chooser) {
        List<String> actions = new ArrayList<>();
        // This fails if the chooser carries no initial intents, so it is only used where some are
        // expected.
        for (Parcelable intent : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            actions.add(((Intent) intent).getAction());
        }
        return actions;
    }

    private void pick(Intent chooser, Intent choice) throws Exception {
        // Sending EXTRA_CHOSEN_COMPONENT this way is how the system reports a pick to the app.
        chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class)
                .sendIntent(activity, 0, choice, null, null);
        // Runs the main looper so the sent intent reaches Sharing before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareLinkStartsChooserForTheTextAndUrl() {
        Sharing.shareLink("https://example.com/invite", "Join me", "Invite", "Share", listener);
        Intent send = shared(chooser());

        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Text and URL are joined by one space.
        assertEquals("Join me https://example.com/invite", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Invite", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // An empty URL leaves the text alone, with no trailing space.
        Sharing.shareLink("", "Just text", "Invite", "Share", listener);
        assertEquals("Just text", shared(chooser()).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareScreenshotStartsChooserForTheCachedImage() throws Exception {
        String name = shareCachedFile(true);
        Intent chooser = chooser();
        Intent send = shared(chooser);

        assertEquals("image/png", send.getType());
        // The expected content URI for a file in the cache folder, built from the provider
        // authority, the cache path and the file name.
        assertEquals(Uri.parse("content://com.valtavik.external.ImageCacheProvider/cache/" + name),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("Share it", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // Order matters: a screenshot offers save, view and media scan, while logs (below) offer
        // only save and view.
        assertEquals(Arrays.asList(Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_VIEW, Intent.ACTION_MEDIA_SCANNER_SCAN_FILE),
                offered(chooser));
    }

    @Test
    public void shareLogsStartsChooserForTheCachedArchive() throws Exception {
        shareCachedFile(false);
        Intent chooser = chooser();

        assertEquals("application/zip", shared(chooser).getType());
        assertEquals(Arrays.asList(Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_VIEW), offered(chooser));
    }

    @Test
    public void pickedTargetIsHeardAsSuccessWithItsPackage() throws Exception {
        Sharing.shareLink("https://example.com", "Join me", "Invite", "Share", listener);
        Intent chooser = chooser();

        // A pick that names a component counts as success with that component's package.
        pick(chooser, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.chat", "com.chat.Send")));
        // The chooser hands on the target's result when it finishes; a pick is not then a cancel.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A new share starts a new chooser; picking with no component reports success with
        // "[unknown]".
        shareCachedFile(true);
        pick(chooser(), new Intent());

        assertEquals(Arrays.asList("success com.chat", "success [unknown]"), heard);
    }

    @Test
    public void savePickWritesTheScreenshotIntoTheCreatedDocument() throws Exception {
        // Puts bytes 1, 2, 3 into the cached screenshot so the copy can be checked.
        Files.write(new File(activity.getCacheDir(), shareCachedFile(true)).toPath(), new byte[]{1, 2, 3});
        Intent chooser = chooser();
        Uri document = Uri.parse("content://com.docs/document/shot.png");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Anything written to this document Uri lands in saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);

        pick(chooser, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.docs", "com.docs.Save")));
        // RESULT_OK with the created document as data makes Sharing copy the screenshot into that
        // document.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));

        assertArrayEquals(new byte[]{1, 2, 3}, saved.toByteArray());
        // One success only: the save pick is not reported a second time when the chooser's result
        // arrives.
        assertEquals(Arrays.asList("success com.docs"), heard);
    }

    @Test
    public void anyResultForTheChooserIsHeardAsCancel() throws Exception {
        Sharing.shareLink("https://example.com", "Join me", "Invite", "Share", listener);
        Intent chooser = chooser();

        // With no pick beforehand, a cancelled result and an OK result both count as cancel.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        assertEquals(Arrays.asList("cancel", "cancel"), heard);
    }

    @Test
    public void failureIsHeardAsFailAndStartsNothing() throws Exception {
        // pom.xml lies outside the cache folder, and sharing it is expected to report fail.
        Sharing.shareScreenshot(new File("pom.xml").getAbsolutePath(), "Look", "Shot", "Share it", listener);
        UnityPlayer.currentActivity = null;
        // With no current activity, a link share also reports fail.
        Sharing.shareLink("https://example.com", "Join me", "Invite", "Share", listener);

        // Neither failed share starts a chooser.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("fail", "fail"), heard);
    }
}
