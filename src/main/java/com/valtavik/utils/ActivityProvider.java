package com.valtavik.utils;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public abstract class ActivityProvider {
    /**
     * The activity the game runs in now, null while the game is closed.
     */
    public static Activity current() {
        // The field is read fresh on each call. Tests set it directly to open or close the game.
        return UnityPlayer.currentActivity;
    }
}
