package com.pellalor.orespawnmod.db.tables.items;

/**
 * A sound that MusicPlayer plays: its id and the asset path of its file
 */
public class Sound {

    private final String soundId;
    private final String value;

    /**
     * Constructor
     *
     * @param soundId Id of the sound
     * @param value   Asset path of the sound file
     */
    public Sound(String soundId, String value) {
        this.soundId = soundId;
        this.value = value;
    }

    /**
     * Get id of the sound
     *
     * @return sound id
     */
    public String getSoundId() {
        return soundId;
    }

    /**
     * Get asset path of the sound file
     *
     * @return asset path
     */
    public String getValue() {
        return value;
    }
}
