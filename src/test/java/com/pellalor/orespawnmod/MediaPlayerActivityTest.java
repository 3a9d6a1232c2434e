/*
 * Checks the player screen through Robolectric, opened as the launcher or the notification opens
 * it. Each test installs sound decoding first and stops the shared player afterwards, so the next
 * launch builds a fresh player. A track is identified by comparing the player's data source with
 * the one PlayerHost.sound builds for the same asset.
 */
package com.pellalor.orespawnmod;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pellalor.orespawnmod.activities.MediaPlayerActivity;
import com.pellalor.orespawnmod.mediaplayer.MusicPlayer;
import com.pellalor.orespawnmod.mediaplayer.MusicPlayerHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.pellalor.orespawnmod.PlayerHost.sound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the player's screen, as the launcher and the notification open them
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() {
        PlayerHost.decodeSounds();
    }

    @After
    public void tearDown() {
        MusicPlayerHelper.stopMusicPlayer();
    }

    private MediaPlayerActivity launch(String soundId) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A null id is put as a null extra, which the activity treats like no id.
        return Robolectric.buildActivity(MediaPlayerActivity.class, intent.putExtra(MediaPlayerActivity.EXTRA_SOUND_ID, soundId))
                .setup().get();
    }

    private void assertPlays(String file) throws Exception {
        // The helper's player is fetched anew because each launch may have replaced it.
        assertEquals(sound(file), shadowOf(MusicPlayerHelper.getMusicPlayer()).getDataSource());
        assertTrue(MusicPlayerHelper.getMusicPlayer().isPlaying());
    }

    private String text(MediaPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherPlaysFirstSoundAndPostsNotification() throws Exception {
        MediaPlayerActivity activity = launch(null);
        // tone_a.mp3 comes first in the asset listing, so a launch with no id plays it.
        assertPlays("tone_a.mp3");
        Notification notification = notifications.getNotification(0);
        assertEquals("Now playing:", shadowOf(notification).getContentTitle().toString());
        // The sounds carry no tags here, so the notification falls back to its unknown labels.
        assertEquals("Unknown artist - Unknown track", shadowOf(notification).getContentText().toString());
        assertEquals("Pause", text(activity, R.id.play));
    }

    @Test
    public void soundIdPicksTheSoundAndAnUnknownOneTheFirst() throws Exception {
        launch("tone_b.mp3");
        assertPlays("tone_b.mp3");
        // Without this stop, the second launch would find a non-null, playing player and keep it,
        // still on tone_b.mp3.
        MusicPlayerHelper.stopMusicPlayer();
        launch("none.mp3");
        assertPlays("tone_a.mp3");
    }

    @Test
    public void screenShowsTagsAndFollowsNext() throws Exception {
        // Metadata is keyed by data source and must be registered before launch, because onCreate
        // reads the tags at once.
        ShadowMediaMetadataRetriever.addMetadata(sound("tone_a.mp3"), MediaMetadataRetriever.METADATA_KEY_TITLE, "A");
        ShadowMediaMetadataRetriever.addMetadata(sound("tone_b.mp3"), MediaMetadataRetriever.METADATA_KEY_TITLE, "B");
        ShadowMediaMetadataRetriever.addMetadata(sound("tone_b.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        MediaPlayerActivity activity = launch(null);
        assertEquals("A", text(activity, R.id.title));
        activity.findViewById(R.id.next).performClick();
        assertEquals("B", text(activity, R.id.title));
        assertEquals("Band", text(activity, R.id.artist));
        // The notification text joins artist and title as "artist - title".
        assertEquals("Band - B", shadowOf(notifications.getNotification(0)).getContentText().toString());
    }

    @Test
    public void playRepeatAndShuffleChangeThePlayerAndTheirLabels() {
        MediaPlayerActivity activity = launch(null);
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        // The player is playing after launch, so the first click pauses it.
        activity.findViewById(R.id.play).performClick();
        assertFalse(player.isPlaying());
        assertEquals("Play", text(activity, R.id.play));
        activity.findViewById(R.id.play).performClick();
        assertTrue(player.isPlaying());
        assertEquals("Pause", text(activity, R.id.play));

        Button repeat = activity.findViewById(R.id.repeat);
        // The initial mode is off, which indexes "Repeat: off" in repeat_modes.
        assertEquals("Repeat: off", repeat.getText().toString());
        repeat.performClick();
        assertEquals(MusicPlayer.SINGLE_TRACK_REPEATE, player.getRepeateMode());
        // Single-track repeat is expected to put the player into looping.
        assertTrue(player.isLooping());
        assertEquals("Repeat: one", repeat.getText().toString());
        // Two more clicks pass through the third mode and wrap back to NO_REPEATE.
        repeat.performClick();
        repeat.performClick();
        assertEquals(MusicPlayer.NO_REPEATE, player.getRepeateMode());

        CheckBox shuffle = activity.findViewById(R.id.shuffle);
        shuffle.performClick();
        assertTrue(player.isShuffleEnabled());
    }

    @Test
    public void stopRemovesNotificationAndClosesTheScreen() {
        MediaPlayerActivity activity = launch(null);
        activity.findViewById(R.id.stop).performClick();
        // After a stop, the helper still returns a player, but it no longer plays.
        assertFalse(MusicPlayerHelper.getMusicPlayer().isPlaying());
        assertEquals(0, notifications.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationTapOpensTheScreenOnThePlayingPlayer() throws Exception {
        launch(null);
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        // Sends the notification's PendingIntent; Robolectric records the started activity instead
        // of opening it.
        notifications.getNotification(0).contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), tap.getComponent().getClassName());
        // The new screen has no saved state and finds a playing player, so onCreate keeps it;
        // assertSame proves no new player was built.
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, tap).setup().get();
        assertSame(player, MusicPlayerHelper.getMusicPlayer());
        assertPlays("tone_a.mp3");
        assertEquals("Pause", text(activity, R.id.play));
    }
}
