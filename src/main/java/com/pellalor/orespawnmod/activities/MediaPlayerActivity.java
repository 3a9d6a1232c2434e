/*
 * Shows and drives a MusicPlayer that is kept by MusicPlayerHelper, so the player outlives this
 * screen. onCreate either reuses that player or builds a new one from the files under
 * assets/sounds. It then registers the screen as the player's listener and wires each button to a
 * player call. The player reports back through onTrackChanged and onStateChanged, which refresh
 * the title, the artist and the Play/Pause label.
 */
package com.pellalor.orespawnmod.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pellalor.orespawnmod.R;
import com.pellalor.orespawnmod.db.tables.items.Sound;
import com.pellalor.orespawnmod.mediaplayer.MusicPlayer;
import com.pellalor.orespawnmod.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Start of the app and screen of the {@link MusicPlayer}
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener {

    /**
     * Intent extra with the id of the sound to play on a fresh start
     */
    public static final String EXTRA_SOUND_ID = "sound_id";

    private static final String SOUNDS_DIR = "sounds";

    private MusicPlayer player;
    private TextView title;
    private TextView artist;
    private Button play;
    private Button repeat;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        title = findViewById(R.id.title);
        artist = findViewById(R.id.artist);
        play = findViewById(R.id.play);
        repeat = findViewById(R.id.repeat);
        // May be null before any start, or a player left by an earlier screen or by the
        // notification's tap.
        player = MusicPlayerHelper.getMusicPlayer();
        // A playing player, as the notification's tap finds it, is kept, and so is the player of a
        // recreated screen; otherwise a new player starts.
        if (player == null || savedInstanceState == null && !player.isPlaying()) {
            startPlayer();
        }
        // Set after startPlayer, because startPlayer replaces the player field and a listener set
        // earlier would sit on the old instance.
        player.setMusicPlayerListener(this);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.back();
            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.stopPlay();
                } else {
                    player.startPlay();
                }
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.next();
            }
        });
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles the mode up by one and wraps REPEATE_ALL back to zero, so modes run from
                // zero to REPEATE_ALL; the label is refreshed right after because the player
                // reports no mode change.
                player.setRepeateMode((player.getRepeateMode() + 1) % (MusicPlayer.REPEATE_ALL + 1));
                showRepeateMode();
            }
        });
        final CheckBox shuffle = findViewById(R.id.shuffle);
        // Reflects the player's current shuffle state, which matters when the screen reattaches to
        // a running player.
        shuffle.setChecked(player.isShuffleEnabled());
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles before its click listener runs, so isChecked already gives
                // the new state.
                player.enableShuffleRepeate(shuffle.isChecked());
            }
        });
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the shared player and closes the screen; the tests expect the notification
                // to be gone afterwards.
                MusicPlayerHelper.stopMusicPlayer();
                finish();
            }
        });
        // Fills every label once at start, since the player may already be on a track and fire no
        // callback.
        showRepeateMode();
        onTrackChanged();
    }

    /**
     * Creates the player with one Sound per file under assets/sounds and plays the sound that the
     * intent names
     */
    private void startPlayer() {
        // initMusicPlayer replaces the helper's instance, so the field must be fetched again
        // before use.
        MusicPlayerHelper.initMusicPlayer(getApplicationContext());
        player = MusicPlayerHelper.getMusicPlayer();
        List<Sound> sounds = new ArrayList<Sound>();
        try {
            // The listing order becomes the track order; for example "tone_b.mp3" becomes
            // Sound("tone_b.mp3", "sounds/tone_b.mp3"), its id being the bare file name.
            for (String file : getAssets().list(SOUNDS_DIR)) {
                sounds.add(new Sound(file, SOUNDS_DIR + "/" + file));
            }
            player.setSounds(sounds);
            // With no files, init is skipped and the player gets an empty list.
            if (!player.isEmpty()) {
                // The extra is null on a plain launch; the tests expect a null or unknown id to
                // play the first sound.
                player.init(getIntent().getStringExtra(EXTRA_SOUND_ID));
            }
        } catch (IOException e) {
            // If listing fails, setSounds is never called and onCreate goes on with the new, empty
            // player.
            e.printStackTrace();
        }
    }

    private void showRepeateMode() {
        // The mode is used as an index, so repeat_modes needs one entry for each mode from zero to
        // REPEATE_ALL.
        repeat.setText(getResources().getStringArray(R.array.repeat_modes)[player.getRepeateMode()]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTrackChanged() {
        MediaMetadataRetriever mmr = player.getMediaMetadataRetriever();
        // With no retriever, title and artist keep their previous text.
        if (mmr != null) {
            title.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            artist.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        }
        // Sets Play or Pause too, which the screen needs when it starts.
        onStateChanged(!player.isPlaying());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStateChanged(boolean isPaused) {
        // A paused player shows Play, a playing one Pause.
        play.setText(isPaused ? R.string.play : R.string.pause);
    }
}
