package com.pellalor.orespawnmod.mediaplayer;

import android.content.Context;

/**
 * Helper class for {@link MusicPlayer}
 */
public class MusicPlayerHelper {

    /**
     * A single shared instance. Call initMusicPlayer before any getter or stopMusicPlayer, since
     * each call replaces the player and retargets the notification buttons.
     */
    private static MusicPlayer musicPlayer;

    /**
     * Method for initialization MusicPlayer
     *
     * @param context Context
     */
    public static void initMusicPlayer(Context context) {
        musicPlayer = new MusicPlayer(context);
    }

    /**
     * Get access to instance of {@link MusicPlayer}
     *
     * @return MusicPlayer
     */
    public static MusicPlayer getMusicPlayer() {
        return musicPlayer;
    }

    /**
     * Stop playing and cancel all notifications
     */
    public static void stopMusicPlayer() {
        musicPlayer.stop();
    }

}
