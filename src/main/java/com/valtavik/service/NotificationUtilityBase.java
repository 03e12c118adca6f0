package com.valtavik.service;

import android.app.NotificationManager;
import android.content.Context;

public abstract class NotificationUtilityBase {
    /**
     * Cancels the notification posted with that id, if it is showing.
     */
    public static void cancelNotification(int id, Context context) {
        // getSystemService may return null, and then nothing is cancelled. Cancelling an id that
        // is not showing does nothing.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != notificationManager) {
            notificationManager.cancel(id);
        }
    }
}
