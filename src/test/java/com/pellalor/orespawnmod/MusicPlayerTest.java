/*
 * Checks MusicPlayer's own rules by building its sound list as the activity does, from three
 * assets in a fixed order. Every event the player reports is recorded as "track", "paused" or
 * "playing". playToEnd moves the main looper on by one track length, so the current track
 * completes. press broadcasts a notification button's action and runs the looper until the player
 * has handled it. Each test stops the shared player afterwards.
 */
package com.pellalor.orespawnmod;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pellalor.orespawnmod.db.tables.items.Sound;
import com.pellalor.orespawnmod.mediaplayer.MusicPlayer;
import com.pellalor.orespawnmod.mediaplayer.MusicPlayerHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.pellalor.orespawnmod.PlayerHost.sound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player's rules: the end of a track under each repeat mode and shuffle, Next and Back, and
 * the notification's buttons
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    /**
     * This order is the track order, so Next from tone_a.mp3 reaches tone_b.mp3 and Back from it
     * wraps to tone_c.mp3.
     */
    private static final String[] FILES = {"tone_a.mp3", "tone_b.mp3", "tone_c.mp3"};

    private final List<String> events = new ArrayList<String>();
    private MusicPlayer player;

    @Before
    public void setUp() throws Exception {
        PlayerHost.decodeSounds();
        MusicPlayerHelper.initMusicPlayer(RuntimeEnvironment.getApplication());
        player = MusicPlayerHelper.getMusicPlayer();
        List<Sound> sounds = new ArrayList<Sound>();
        for (String file : FILES) {
            sounds.add(new Sound(file, "sounds/" + file));
        }
        player.setSounds(sounds);
        player.setMusicPlayerListener(new MusicPlayer.MusicPlayerListener() {
            @Override
            public void onTrackChanged() {
                events.add("track");
            }

            @Override
            public void onStateChanged(boolean isPaused) {
                events.add(isPaused ? "paused" : "playing");
            }
        });
        // Called after the listener is set; singleTrackRepeatLoops expects an empty event list, so
        // init itself reports no event.
        player.init(null);
    }

    @After
    public void tearDown() {
        MusicPlayerHelper.stopMusicPlayer();
    }

    private void playToEnd() {
        // PlayerHost gives every sound the same length, so idling that long ends exactly one
        // track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerHost.DURATION));
    }

    private void press(String button) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(button));
        // The receiver runs on the main looper, so the broadcast has no effect until the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private void assertPlays(String file, boolean playing) throws Exception {
        assertEquals(sound(file), shadowOf(player).getDataSource());
        assertEquals(playing, player.isPlaying());
    }

    @Test
    public void noRepeatMovesOnThenRewindsToFirstAndWaits() throws Exception {
        assertPlays("tone_a.mp3", true);
        playToEnd();
        assertPlays("tone_b.mp3", true);
        playToEnd();
        assertPlays("tone_c.mp3", true);
        playToEnd();
        assertPlays("tone_a.mp3", false);
        // Two track changes, then at the end of tone_c.mp3 a pause followed by the rewind to the
        // first track.
        assertEquals(Arrays.asList("track", "track", "paused", "track"), events);
    }

    @Test
    public void repeatAllWrapsAndPlaysOn() throws Exception {
        player.setRepeateMode(MusicPlayer.REPEATE_ALL);
        // Back from the first track wraps to the last, so the next end tests the wrap from the
        // last track.
        player.back();
        playToEnd();
        assertPlays("tone_a.mp3", true);
    }

    @Test
    public void singleTrackRepeatLoops() throws Exception {
        player.setRepeateMode(MusicPlayer.SINGLE_TRACK_REPEATE);
        playToEnd();
        playToEnd();
        assertPlays("tone_a.mp3", true);
        // A looping track restarts without a track change or a state change.
        assertTrue(events.isEmpty());
    }

    @Test
    public void shufflePlaysOnAfterTheLastTrack() throws Exception {
        player.back();
        player.enableShuffleRepeate(true);
        playToEnd();
        assertTrue(player.isPlaying());
    }

    @Test
    public void nextAndBackWrapAtBothEnds() throws Exception {
        player.back();
        assertPlays("tone_c.mp3", true);
        player.next();
        assertPlays("tone_a.mp3", true);
        // One track event each for Back and Next.
        assertEquals(2, events.size());
    }

    @Test
    public void playButtonPausesAndResumes() throws Exception {
        press(MusicPlayer.WIDGET_BUTTON);
        assertPlays("tone_a.mp3", false);
        press(MusicPlayer.WIDGET_BUTTON);
        assertPlays("tone_a.mp3", true);
        assertEquals(Arrays.asList("paused", "playing"), events);
        // Pausing keeps the notification, unlike the close button.
        assertEquals(1, notifications());
    }

    @Test
    public void nextAndBackButtonsChangeTheTrack() throws Exception {
        press(MusicPlayer.WIDGET_BUTTON_NEXT);
        assertPlays("tone_b.mp3", true);
        press(MusicPlayer.WIDGET_BUTTON_BACK);
        assertPlays("tone_a.mp3", true);
    }

    @Test
    public void closeButtonPausesAndRemovesTheNotification() throws Exception {
        assertEquals(1, notifications());
        press(MusicPlayer.WIDGET_BUTTON_CLOSE);
        assertPlays("tone_a.mp3", false);
        assertEquals(0, notifications());
        // Close pauses and removes the notification but reports only the pause.
        assertEquals(Arrays.asList("paused"), events);
    }
}
