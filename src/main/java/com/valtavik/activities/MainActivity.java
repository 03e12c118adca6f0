package com.valtavik.activities;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;
import com.valtavik.utils.ActivityProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's activity; hands activity results to the listener registered for their request code.
 */
public class MainActivity extends UnityPlayerActivity {
    public interface ActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }

    /**
     * One listener per request code: registering again replaces it, and none is ever removed.
     */
    private final Map<Integer, ActivityResultListener> resultListeners = new HashMap<>();

    /**
     * The running MainActivity, the one the engine set as current.
     */
    public static MainActivity current() {
        // While the game is closed, null passes through the cast; any other current Activity type
        // throws ClassCastException.
        return (MainActivity) ActivityProvider.current();
    }

    /**
     * Replaces any listener registered for the same request code.
     */
    public void listenToActivityResult(int requestCode, ActivityResultListener listener) {
        resultListeners.put(requestCode, listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base activity always gets the result first; a code with no listener stops here.
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultListener listener = resultListeners.get(requestCode);
        if (null != listener) {
            listener.onActivityResult(resultCode, data);
        }
    }
}
