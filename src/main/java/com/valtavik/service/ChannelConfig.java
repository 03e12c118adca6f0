/*
 * Holds the channel id, sound and vibration flags and sound name that setupChannel reads from a
 * push. All four fields are final, set once by the constructor and only read afterwards.
 */
package com.valtavik.service;

/**
 * The channel a push posts in, with its sound and vibration settings.
 */
public class ChannelConfig {
    private final String channelId;
    private final boolean soundEnabled;
    private final boolean vibrationEnabled;
    /**
     * Empty when the push has no sound_id, since setupChannel passes that empty fallback on as it
     * is.
     */
    private final String soundName;

    public ChannelConfig(String channelId, boolean soundEnabled, boolean vibrationEnabled, String soundName) {
        this.channelId = channelId;
        this.soundEnabled = soundEnabled;
        this.vibrationEnabled = vibrationEnabled;
        this.soundName = soundName;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public String getSoundName() {
        return soundName;
    }
}
