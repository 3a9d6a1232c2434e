/*
 * Plays a list of Sound assets by index on a MediaPlayer subclass, reading title, artist and cover
 * art through MediaMetadataRetriever and showing them in an ongoing notification with play, next,
 * back and close buttons. init selects a track by id and starts it; next, back and onCompletion
 * move currentSound and call loadTrack, which resets and prepares the player and resumes playback
 * only when the static started flag is set. Button presses arrive as broadcasts that
 * SwitchButtonListener routes through a static reference to the most recently constructed player,
 * choosing pause or play from the same started flag. A non-empty list must be set before init, and
 * a MusicPlayerListener before any track or state change, because both are used without checks.
 */
package com.pellalor.orespawnmod.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.pellalor.orespawnmod.R;
import com.pellalor.orespawnmod.activities.MediaPlayerActivity;
import com.pellalor.orespawnmod.db.tables.items.Sound;
import com.pellalor.orespawnmod.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * MusicPlayer extend from MediaPlayer
 */
public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {

    /**
     * Each action is set on a button's broadcast in addNotification16 and matched again in
     * SwitchButtonListener.onReceive.
     */
    public static final String WIDGET_BUTTON = "com.example.orespawnmod.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT = "com.example.orespawnmod.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_CLOSE = "com.example.orespawnmod.WIDGET_BUTTON_CLOSE";
    public static final String WIDGET_BUTTON_BACK = "com.example.orespawnmod.WIDGET_BUTTON_BACK";

    /**
     * Any value other than these three turns looping off and, without shuffle, makes onCompletion
     * leave the track unchanged.
     */
    public static final int NO_REPEATE = 0;
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;
    /**
     * Static, so every instance and SwitchButtonListener share it; start and startPlay set it,
     * stop, pause and stopPlay clear it, and loadTrack reads it to decide whether a newly loaded
     * track plays.
     */
    private static boolean started = false;
    private final Context context;
    /**
     * Index into sounds; next, back and onCompletion keep it in 0..size-1 for a non-empty list.
     */
    private int currentSound = 0;
    private int repeateMode = NO_REPEATE;
    /**
     * Opens MediaPlayerActivity when the notification is tapped.
     */
    private PendingIntent resultPendingIntent;
    /**
     * Expanded notification layout; loadTrack, init and the play-state methods change it in place
     * and it is shown again on each notify.
     */
    private RemoteViews view;
    private String name;
    private String track;
    private String artist;
    private NotificationManager mNotificationManager;
    private List<Sound> sounds;
    private MusicPlayerListener musicPlayerListener;
    /**
     * Built by addNotification16 and re-posted by startPlay and stopPlay, so it stays null until
     * start has run on API 16 or later.
     */
    private Notification musicNotification;
    /**
     * Kept for getMediaMetadataRetriever and released by loadTrack when the track changes.
     */
    private MediaMetadataRetriever mmr;
    /**
     * Public, so it can be changed directly as well as through enableShuffleRepeate.
     */
    public boolean shuffleEnabled = false;
    private Random random = new Random();

    /**
     * Constructor
     *
     * @param context Context
     */
    public MusicPlayer(Context context) {
        this.context = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sounds = new ArrayList<Sound>();
        // Matches the NO_REPEATE default; setRepeateMode changes looping later.
        setLooping(false);
        // Completion drives auto-advance and repeat handling in onCompletion.
        setOnCompletionListener(this);
        SwitchButtonListener receiver = new SwitchButtonListener();
        // The listener is static, so the latest player replaces any earlier one as the target of
        // notification buttons.
        SwitchButtonListener.setListener(this);
        IntentFilter filter = new IntentFilter();
        context.registerReceiver(receiver, filter);
        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);
        // The back stack puts MediaPlayerActivity's parents beneath it, so leaving it from the
        // notification returns through them.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MediaPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // In SINGLE_TRACK_REPEATE the player loops, and this guard keeps the index unchanged if
        // completion is still reported.
        if (repeateMode != SINGLE_TRACK_REPEATE) {
            if (shuffleEnabled) {
                // Picks uniformly from 0..size-1, possibly the same track again; an empty list
                // makes nextInt throw.
                currentSound = random.nextInt(sounds.size());
                try {
                    // started is still true after the track ended, so loadTrack starts the new
                    // track and re-posts the notification.
                    loadTrack();
                    // Runs only after a successful load; on IOException the index has already
                    // moved but the listener is not told.
                    musicPlayerListener.onTrackChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                switch (repeateMode) {
                    case NO_REPEATE:
                        // With 3 sounds, indexes 0 and 1 advance, and index 2 takes the else
                        // branch.
                        if (currentSound < sounds.size() - 1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // After the last track, NO_REPEATE rewinds to the first and pauses
                            // through stopPlay, which shows the play icon, tells the listener and
                            // clears started, so loadTrack prepares that track without playing it.
                            currentSound = 0;
                            stopPlay();
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case REPEATE_ALL:
                        if (currentSound < sounds.size() - 1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // REPEATE_ALL wraps: with 3 sounds, index 2 goes to 0 and playback
                            // continues because started is still true.
                            currentSound = 0;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Simple set Sounds
     *
     * @param sounds List of Sounds
     */
    public void setSounds(List<Sound> sounds) {
        // The list reference is stored as passed and currentSound is not reset, so the index must
        // stay valid for the new list.
        this.sounds = sounds;
    }

    /**
     * Check is MusicPlayer ready to use
     *
     * @return boolean status
     */
    public boolean isEmpty() {
        return sounds.size() == 0;
    }

    private void selectSound(String id) {
        // Linear search; the first matching id wins, and no match leaves the previous index
        // selected.
        for (int i = 0; i < sounds.size(); i++) {
            if (sounds.get(i).getSoundId().equals(id)) {
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Switches the prepared track to sounds[currentSound]; unlike init it can run while a track is
     * loaded because it resets first.
     */
    private void loadTrack() throws IOException {
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        // The previous track's retriever is released before it is replaced.
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // MediaPlayer accepts setDataSource only in the idle state, so without reset a second load
        // would throw IllegalStateException.
        reset();
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        prepare();
        afd.close();
        // Runs before the view texts are set so empty metadata shows the fallback names.
        setName();
        byte[] artBytes = mmr.getEmbeddedPicture();
        // Embedded art becomes the cover; otherwise the default disk image replaces the previous
        // track's cover.
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        // A paused player stays prepared on the new track without playing it.
        if (started) {
            start();
        }
    }

    /**
     * Initialisation MusicPlayer
     *
     * @param id Id of the sound to play
     */
    public void init(String id) throws IOException {
        // A null or empty id keeps the current index.
        if (!TextUtils.isEmpty(id)) {
            selectSound(id);
        }
        // No reset or release here, so init needs a player still in the idle state, such as a
        // newly constructed one.
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        prepare();
        afd.close();
        setVolume(1.0f, 1.0f);
        setName();
        // Always starts playback, which also posts the first notification.
        start();
    }

    /**
     * Get MediaMetadataRetriever for collect all information about track
     *
     * @return MediaMetadataRetriever
     */
    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }

    /**
     * Set MusicPlayerListener
     *
     * @param musicPlayerListener
     */
    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Set Title and Artist values
     */
    public void setName() {
        // Overwrites the fields, so an empty artist and track "Song" give "Unknown artist - Song"
        // in both name and the view.
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }
        if (TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }
        name = artist + " - " + track;
    }

    /**
     * Set repeat mode
     *
     * @param repeateMode
     */
    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;
        // Looping takes effect at once on the current track; every other mode relies on
        // onCompletion.
        switch (repeateMode) {
            case SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
            default:
                setLooping(false);
                break;
        }
    }

    /**
     * Enable/disable shuffle repeate
     *
     * @param enabled
     */
    public void enableShuffleRepeate(boolean enabled) {
        shuffleEnabled = enabled;
    }

    /**
     * Check shuffle mode state
     *
     * @return
     */
    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    /**
     * Get current repeate mode
     *
     * @return repeateMode value
     */
    public int getRepeateMode() {
        return repeateMode;
    }

    /**
     * Create notification about now playing track
     */
    @Override
    public void start() {
        // init and loadTrack start through here, so each new track also rebuilds the notification;
        // startPlay bypasses it.
        super.start();
        // Below API 16 only a plain notification without buttons is posted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        } else {
            addNotification16();
        }
        started = true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {
        Intent switchIntent = new Intent(WIDGET_BUTTON);
        // All four broadcasts use request code 0, but their distinct actions keep them separate
        // PendingIntents.
        PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(context, 0, switchIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingSwitchIntent);

        switchIntent = new Intent(WIDGET_BUTTON_NEXT);
        pendingSwitchIntent = PendingIntent.getBroadcast(context, 0, switchIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingSwitchIntent);

        switchIntent = new Intent(WIDGET_BUTTON_CLOSE);
        pendingSwitchIntent = PendingIntent.getBroadcast(context, 0, switchIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingSwitchIntent);

        switchIntent = new Intent(WIDGET_BUTTON_BACK);
        pendingSwitchIntent = PendingIntent.getBroadcast(context, 0, switchIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingSwitchIntent);

        musicNotification = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .build();
        // The track is playing, so the toggle button shows pause.
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        musicNotification.bigContentView = view;
        // Every notify uses id 0, so each call replaces the previous notification.
        mNotificationManager.notify(0, musicNotification);
    }

    private void addNotification() {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setContentText(name)
                .setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Stop MusicPlayer and cancel all notifications
     */
    @Override
    public void stop() {
        // Removes the notification entirely; unlike pause it does not call the listener.
        mNotificationManager.cancelAll();
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Resets the icon so a later repost shows play.
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    /**
     * Pause player and calling callback
     */
    @Override
    public void pause() {
        // The close button routes here: the notification is removed and the listener is told
        // playback is paused.
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Load next track <br>
     * See: {@link OnButtonsClickListener#next()}
     */
    @Override
    public void next() {
        // Without shuffle this wraps: with 4 sounds, index 3 goes to 0.
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        } else {
            if (currentSound < sounds.size() - 1) {
                currentSound++;
            } else {
                currentSound = 0;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Called even when loading failed, unlike in onCompletion.
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Load previous track <br>
     * See: {@link OnButtonsClickListener#back()}
     */
    @Override
    public void back() {
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        } else {
            // Wraps backwards: with 4 sounds, index 0 goes to 3.
            if (currentSound > 0) {
                currentSound--;
            } else {
                currentSound = sounds.size() - 1;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Start playing track <br>
     * See: {@link MediaPlayer#start()}
     */
    @Override
    public void startPlay() {
        // Resumes without rebuilding the notification; on API 16 and later it re-posts the one
        // built by an earlier start.
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    /**
     * Pause playing track <br>
     * See: {@link MediaPlayer#pause()}
     */
    @Override
    public void stopPlay() {
        // Keeps the notification visible with a play icon, unlike pause, which removes it.
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Interface for player information update
     */
    public interface MusicPlayerListener {

        /**
         * Callback function that called when track change
         */
        void onTrackChanged();

        /**
         * Callback function that called when play state change
         *
         * @param isPaused state of player
         */
        void onStateChanged(boolean isPaused);

    }

    /**
     * Turns the four button actions into calls on the static clickListener; each call is skipped
     * while no player has been constructed.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {

        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener listener) {
            clickListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MusicPlayer.WIDGET_BUTTON)) {
                // The play button toggles using the shared started flag: playing pauses through
                // stopPlay, otherwise startPlay resumes.
                if (started) {
                    if (clickListener != null) {
                        clickListener.stopPlay();
                    }
                } else {
                    if (clickListener != null) {
                        clickListener.startPlay();
                    }
                }
            } else if (intent.getAction().equals(MusicPlayer.WIDGET_BUTTON_NEXT)) {
                if (clickListener != null) {
                    clickListener.next();
                }
            } else if (intent.getAction().equals(MusicPlayer.WIDGET_BUTTON_BACK)) {
                if (clickListener != null) {
                    clickListener.back();
                }
            } else if (intent.getAction().equals(MusicPlayer.WIDGET_BUTTON_CLOSE)) {
                if (clickListener != null) {
                    clickListener.pause();
                }
            }
            // Logs every received action, including ones that matched no button.
            Log.d("BUTTON_INTENT", intent.getAction());
        }
    }

}
