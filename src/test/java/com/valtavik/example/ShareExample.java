/*
 * Drives one Sharing call the way the game would, then plays the user's answer to the chooser, and
 * prints what the listener hears. System properties choose the share kind (link by default), its
 * text, subject and title, a file to share and the pick. For a screenshot or logs share, the file
 * is first copied into the activity's cache folder and shared from there. The run then unpacks and
 * prints the chooser the activity started. Cancel delivers only a cancelled chooser result. A
 * package name is reported as the chosen component through the chooser's result IntentSender, and
 * the chooser's own result follows it.
 */
package com.valtavik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import com.valtavik.activities.MainActivity;
import com.valtavik.service.Sharing;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Plays the game's C# and then the user for one share:
 * {@code mvn -q test -Dtest=ShareExample -Dshare=link|screenshot|logs -Durl=… -Dtext=… -Dsubject=…
 * -Dtitle=… -Dpath=<file> -Dpick=<package>|cancel}
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {
    @Test
    public void share() throws Exception {
        // setup() takes the activity through create, start and resume. Sharing receives no
        // activity here, so the started chooser is read back from this activity's shadow.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Sharing.Listener listener = new Sharing.Listener() {
            public void cancel() {
                System.out.println("listener: cancel");
            }

            public void fail() {
                System.out.println("listener: fail");
            }

            public void success(String name) {
                System.out.println("listener: success " + name);
            }
        };
        String share = System.getProperty("share", "link");
        String text = System.getProperty("text", "");
        String subject = System.getProperty("subject", "");
        String title = System.getProperty("title", "");

        if ("link".equals(share)) {
            Sharing.shareLink(System.getProperty("url", ""), text, subject, title, listener);
        } else {
            // The game writes its screenshot or log archive into the app's cache folder.
            File source = new File(System.getProperty("path"));
            // The copy keeps the source's file name and replaces an earlier copy of the same name.
            File copy = new File(activity.getCacheDir(), source.getName());
            Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if ("screenshot".equals(share)) Sharing.shareScreenshot(copy.getPath(), text, subject, title, listener);
            else Sharing.shareLogs(copy.getPath(), text, subject, title, listener);
        }

        // Null when Sharing started no activity, for instance after reporting fail. The run then
        // ends after the listener's output.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (null == started) return;
        Intent chooser = started.intent;
        // The chooser carries the ACTION_SEND intent as its EXTRA_INTENT. This two-argument
        // getParcelableExtra needs API 33 or later.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("chooser for request " + started.requestCode + ": " + send.getAction() + " " + send.getType()
                + ", text " + send.getStringExtra(Intent.EXTRA_TEXT)
                + ", subject " + send.getStringExtra(Intent.EXTRA_SUBJECT)
                + ", stream " + send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                + ", title " + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Parcelable[] offered = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The chooser may carry no initial intents, and the extra is then null. An empty array
        // keeps the loop from failing.
        for (Parcelable intent : null != offered ? offered : new Parcelable[0]) {
            System.out.println("offered beside it: " + intent);
        }

        String pick = System.getProperty("pick", "cancel");
        if ("cancel".equals(pick)) {
            // A plain cancel: the chooser finishes without a pick, with RESULT_CANCELED and no
            // data.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        } else {
            // Sends EXTRA_CHOSEN_COMPONENT through the chooser's result IntentSender, as the
            // system does on a pick. The class name is made up from the package plus ".Share",
            // because only the package matters here.
            chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class).sendIntent(activity, 0,
                    new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(pick, pick + ".Share")), null, null);
            // Runs the main looper so the intent sent through the IntentSender is delivered before
            // the chooser's result arrives.
            shadowOf(Looper.getMainLooper()).idle();
            // The chooser hands on the picked target's result when it finishes.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        }
    }
}
