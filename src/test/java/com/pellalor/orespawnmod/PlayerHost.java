package com.pellalor.orespawnmod;

import android.content.res.AssetFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * The host's part of playing, which a device does itself: Robolectric decodes no sound file, so
 * each one is given a length of a second here, and an asset is named by its offset in the package.
 */
public final class PlayerHost {

    public static final int DURATION = 1000;

    private PlayerHost() {
    }

    /**
     * Lets ShadowMediaPlayer play every data source
     */
    public static void decodeSounds() {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
    }

    /**
     * The data source that a player or retriever opens for a shipped sound
     *
     * @param file File name under assets/sounds
     * @return DataSource
     */
    public static DataSource sound(String file) throws IOException {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("sounds/" + file);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }
}
