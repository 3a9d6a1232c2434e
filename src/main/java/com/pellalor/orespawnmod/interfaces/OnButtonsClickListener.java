/*
 * Five no-argument playback commands; MusicPlayer implements them and its SwitchButtonListener
 * calls each.
 */
package com.pellalor.orespawnmod.interfaces;

/**
 * Interface for notification listener
 */
public interface OnButtonsClickListener {
    void startPlay();

    void stopPlay();

    void next();

    void back();

    void pause();
}
