/*
 * Resolves a drawable by name in the app's package and decodes it, returning null for an unknown
 * name.
 */
package com.valtavik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class Utils {
    /**
     * The named drawable as a Bitmap, null if absent.
     */
    public static Bitmap tryDecodeResource(Context context, String name) {
        int id = InternalResources.getIdentifier(context, name, "drawable");
        // getIdentifier gives 0 when no drawable has that name.
        if (0 == id) return null;
        return BitmapFactory.decodeResource(context.getResources(), id);
    }
}
