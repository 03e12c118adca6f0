/*
 * Receives the chooser's callback broadcast and reports the picked app's package name as a share
 * success, or "[unknown]" when the intent or component is missing.
 */
package com.valtavik.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ShareResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component =
                null != intent
                ? intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
                : null;

        String name =
                null != component
                ? component.getPackageName()
                : "[unknown]";

        Sharing.invokeSuccess(name);
    }
}
