// Stand-in for the game engine's UnityPlayer: not the engine, only the static the project reads.
package com.unity3d.player;

import android.app.Activity;

/**
 * Holds the activity the game runs in, as the engine does.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
