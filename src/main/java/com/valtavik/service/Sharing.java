/*
 * Starts share choosers for a text link, a PNG screenshot or a zip of logs. Each call stores its
 * listener in one static field and registers a handler for request 12976 on MainActivity. It
 * passes a broadcast PendingIntent to ShareResultReceiver as the chooser's callback, then starts
 * the chooser. Because only one listener is kept, a new share replaces any pending one, and the
 * old share's result handler then finds a different listener and stays silent. The file shares
 * also offer a save-as-document entry, whose result copies the file into the chosen document.
 */
package com.valtavik.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.valtavik.activities.MainActivity;
import com.valtavik.utils.Log;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Launches share choosers. A result comes back as success via ShareResultReceiver when a target is
 * picked, as cancel via the activity result for request 12976 when none was, or as fail on error.
 */
public class Sharing {
    /**
     * The one pending share's listener; result handlers compare it by identity to decide whether
     * cancel still applies.
     */
    private static Listener listener = null;

    public static void invokeSuccess(String name) {
        // Throws if no share is pending: none has set a listener yet, or its success was heard.
        Listener listener = Sharing.listener;
        Sharing.listener = null;
        listener.success(name);
    }

    public static void shareLink(String url, String text, String subject, String title, Listener listener) {
        try {
            Sharing.listener = listener;

            // A non-empty url is appended after a space, e.g. text "Hi" and url "abc" give "Hi
            // abc".
            text += !url.isEmpty() ? " " + url : "";

            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .putExtra(Intent.EXTRA_SUBJECT, subject);

            Activity activity = UnityPlayer.currentActivity;

            // FLAG_MUTABLE is added from API 31, so the system can fill the chosen component into
            // the callback broadcast.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }

            // The activity result for 12976 calls cancel unless a pick was already heard as success.
            MainActivity.current().listenToActivityResult(12976,
                    (resultCode, data) -> Sharing.cancelOnLinkResult(listener, resultCode, data));

            // All three methods use request code 0 and the same target, so FLAG_UPDATE_CURRENT
            // reuses a single PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    activity,
                    0,
                    new Intent(activity, ShareResultReceiver.class),
                    flags
            );

            UnityPlayer.currentActivity.startActivityForResult(
                    Intent.createChooser(
                            intent,
                            title,
                            pendingIntent.getIntentSender()
                    ),
                    12976
            );
        } catch (Exception e) {
            // Any failure reports fail; the static listener stays set.
            Log.e(e.toString());
            listener.fail();
        }
    }

    private static void cancelOnLinkResult(Listener listener, int resultCode, Intent data) {
        // Cancels only while this share's listener is still the pending one; resultCode and data
        // are not consulted.
        if (Sharing.listener == listener) listener.cancel();
    }

    public static void shareScreenshot(String path, String text, String subject, String title, Listener listener) {
        try {
            Sharing.listener = listener;

            // getUriForFile throws for a path the provider does not expose under this authority,
            // which ends in fail.
            File file = new File(path);
            Uri uri = FileProvider.getUriForFile(
                    UnityPlayer.currentActivity,
                    UnityPlayer.currentActivity.getPackageName() + ".ImageCacheProvider",
                    file
            );

            Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Offered as an extra chooser entry; the created document comes back through request
            // 12976 to saveOrCancel.
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_TITLE, file.getName())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "image/png")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The media-scan entry is offered for screenshots only.
            Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(uri);

            Activity activity = UnityPlayer.currentActivity;

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }

            MainActivity.current().listenToActivityResult(12976,
                    (resultCode, data) -> Sharing.cancelOnScreenshotResult(listener, file, resultCode, data));

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    activity,
                    0,
                    new Intent(activity, ShareResultReceiver.class),
                    flags
            );

            Intent chooser = Intent.createChooser(intent, title, pendingIntent.getIntentSender());

            // These intents are listed alongside the share targets.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{save, view, scan});

            UnityPlayer.currentActivity.startActivityForResult(
                    chooser,
                    12976
            );
        } catch (Exception e) {
            Log.e(e.toString());
            listener.fail();
        }
    }

    private static void cancelOnScreenshotResult(Listener listener, File file, int resultCode, Intent data) {
        saveOrCancel(listener, file, resultCode, data);
    }

    public static void shareLogs(String path, String text, String subject, String title, Listener listener) {
        try {
            Sharing.listener = listener;

            File file = new File(path);
            Uri uri = FileProvider.getUriForFile(
                    UnityPlayer.currentActivity,
                    UnityPlayer.currentActivity.getPackageName() + ".ImageCacheProvider",
                    file
            );

            // Same provider authority as screenshots, sent as a zip.
            Intent intent = new Intent(Intent.ACTION_SEND).setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE, file.getName())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/zip")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Activity activity = UnityPlayer.currentActivity;

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }

            MainActivity.current().listenToActivityResult(12976,
                    (resultCode, data) -> Sharing.cancelOnLogsResult(listener, file, resultCode, data));

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    activity,
                    0,
                    new Intent(activity, ShareResultReceiver.class),
                    flags
            );

            Intent chooser = Intent.createChooser(intent, title, pendingIntent.getIntentSender());

            // Logs offer save and view but no media scan.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{save, view});

            UnityPlayer.currentActivity.startActivityForResult(
                    chooser,
                    12976
            );
        } catch (Exception e) {
            Log.e(e.toString());
            listener.fail();
        }
    }

    private static void cancelOnLogsResult(Listener listener, File file, int resultCode, Intent data) {
        saveOrCancel(listener, file, resultCode, data);
    }

    private static void saveOrCancel(Listener listener, File file, int resultCode, Intent data) {
        // The save option hands back the document it created, and the file is written into it.
        if (Activity.RESULT_OK == resultCode && null != data && null != data.getData()) {
            saveToDocument(listener, file, data.getData());
        } else if (Sharing.listener == listener) {
            listener.cancel();
        }
    }

    /**
     * Copies the file into the document in 8192-byte chunks; try-with-resources closes both
     * streams, and any exception while opening or copying reports fail.
     */
    private static void saveToDocument(Listener listener, File file, Uri document) {
        try (InputStream in = new FileInputStream(file);
             OutputStream out = UnityPlayer.currentActivity.getContentResolver().openOutputStream(document)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file, which ends the loop.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Log.e(e.toString());
            listener.fail();
        }
    }

    /**
     * success receives the picked app's package name or "[unknown]".
     */
    public interface Listener {
        void cancel();

        void fail();

        void success(String name);
    }
}
