package com.valtavik.utils;

import android.content.Context;

/**
 * Looks up the app's own resources by name.
 */
public abstract class InternalResources {
    /**
     * The resource id in the app's package, 0 if there is none.
     */
    public static int getIdentifier(Context context, String name, String type) {
        // A bare name is looked up in the app's own package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
