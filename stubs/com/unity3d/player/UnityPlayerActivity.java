// Stand-in for the game engine's UnityPlayerActivity: it only records itself as the current activity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity the game runs in; sets UnityPlayer.currentActivity when it starts, as the engine does.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's activity, this one creates and shows no player view.
        UnityPlayer.currentActivity = this;
    }
}
