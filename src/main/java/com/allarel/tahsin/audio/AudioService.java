/*
 * Owns a single MediaPlayer and plays one Playlist at a time. Commands arrive through
 * onStartCommand. PLAY either plays from the held playlist or, for an unknown playlist id, records
 * an autoplay and fires the load intent; the playlist managers later hand the result over through
 * onPlaylistLoaded or onPlaylistExpanded. State moves Preparing, Playing, Paused, Stopped, and
 * each change is mirrored onto the playlist and broadcast locally. The service binds
 * AudioCacheService at creation so cached remote files can play from disk.
 */
package com.allarel.tahsin.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind it to read its state and start
 * it with the PLAY, PAUSE, STOP, PREV and NEXT actions; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.allarel.tahsin.audio.audio.action.";
    private static final String EXTRA = "com.allarel.tahsin.audio.extra.";
    private static final String BROADCAST = "com.allarel.tahsin.audio.broadcast.";
    private static final String CHANNEL = "audio_playback";

    /**
     * Set in onCreate and cleared in onDestroy; the static playlist callbacks reach the running
     * service through it and do nothing while it is null.
     */
    private static volatile AudioService instance;

    /** The track a pending autoplay starts with, once the playlist it waits for arrives. */
    public int startIndex;
    /**
     * play sets autoPlay together with pendingPlaylistId, and handOver clears it once the matching
     * playlist arrives.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;

    /**
     * Created on the thread that creates the service, the main thread, so all posted work runs
     * there.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem current;
    private String title = "";
    private boolean streaming;
    /**
     * Kept from the last PLAY that carried PLAYER_TYPE and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    private PlaybackState state = PlaybackState.Stopped;
    private CacheApi cache;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reposts itself every second only while Playing, so a pause or stop ends
            // the chain; startPlaying and releasePlayer also remove it.
            if (isPlaying()) {
                send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
                handler.postDelayed(this, 1000L);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                // The cache service is taken from the binder's reference. Until this runs, cache
                // is null and every remote track streams.
                cache = (CacheApi) ((ServiceBinder) binder).reference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    public static String getPlayAction() { return ACTION + "PLAY"; }
    public static String getPauseAction() { return ACTION + "PAUSE"; }
    public static String getStopAction() { return ACTION + "STOP"; }
    public static String getPrevAction() { return ACTION + "PREV"; }
    public static String getNextAction() { return ACTION + "NEXT"; }

    /** A playlist manager loaded this playlist: it starts the autoplay that waits for it. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded, true);
    }

    /** A playlist manager expanded this playlist: it replaces the held one if it is the same. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded, false);
    }

    // Managers call from their worker threads; the player is only touched on the main thread.
    private static void handOver(final Playlist p, final boolean loaded) {
        final AudioService s = instance;
        if (s == null || p == null) {
            return;
        }
        s.handler.post(new Runnable() {
            @Override
            public void run() {
                // An autoplay is waiting for this id. It is cleared before playTrack, so a second
                // hand-over of the same playlist cannot start it again.
                if (s.autoPlay && p.id != null && p.id.equals(s.pendingPlaylistId)) {
                    s.autoPlay = false;
                    s.playlist = p;
                    s.playTrack(s.startIndex);
                } else if (!loaded && s.playlist != null && s.playlist.isSameAs(p)) {
                    // The new object gets the current track's index and the service's state, so
                    // screens reading it see what is playing; with no matching uri its index is
                    // left as it is.
                    int index = p.indexOfUri(s.current != null ? s.current.uri : null);
                    if (index != -1) {
                        p.setCurrentIndex(index);
                    }
                    p.playbackState = s.state;
                    s.playlist = p;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist from API 26 on; older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // BIND_AUTO_CREATE starts the cache service if needed; onDestroy undoes the binding.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
                // false ends foreground status but keeps the notification shown while paused.
                stopForeground(false);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && (getPrevAction().equals(action) || getNextAction().equals(action))) {
            if (getPrevAction().equals(action)) {
                playlist.previous();
            } else {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            playTrack(playlist.getCurrentIndex());
        }
        // A killed service is not restarted on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX (or the current track) of the held playlist, or resumes it when it is the
     * paused one. A PLAYLIST_ID the service does not hold is first loaded by PLAYLIST_LOAD_INTENT.
     */
    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A playlist id other than the held one's starts an autoplay: TRACK_INDEX 3 gives
        // startIndex 3, and a missing index (-1) gives 0.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            pendingPlaylistId = id;
            startIndex = Math.max(index, 0);
            autoPlay = true;
            if (intent.hasExtra(EXTRA + "TITLE")) {
                title = intent.getStringExtra(EXTRA + "TITLE");
            }
            Parcelable load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (load instanceof PendingIntent) {
                try {
                    ((PendingIntent) load).send();
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                }
            } else if (load instanceof Intent) {
                startService((Intent) load);
            }
        } else if (playlist != null) {
            // With no TRACK_INDEX, the playlist's current index is used.
            if (index < 0) {
                index = playlist.getCurrentIndex();
            }
            // Resuming the same paused track restarts the existing player where it stopped instead
            // of preparing it again.
            if (state == PlaybackState.Paused && AudioItem.areSame(current, playlist.get(index))) {
                playlist.setCurrentIndex(index);
                startPlaying();
            } else {
                playTrack(index);
            }
        }
    }

    private void playTrack(int index) {
        AudioItem item = (playlist != null) ? playlist.get(index) : null;
        // When the playlist yields no item, nothing changes, not even the running player.
        if (item == null) {
            return;
        }
        // The old player and its ticker are released first, so at most one player ever exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        current = item;
        // A track with no title shows its uri instead.
        title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", title));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                // A remote file already in the cache plays from there; anything else streams.
                String path = (cache != null && item.isCacheable() && cache.isCached(item.uri)) ? cache.getPath(item.uri) : null;
                // A cache entry whose file is gone falls back to streaming the uri.
                streaming = (path == null || !new File(path).exists());
                player.setDataSource(streaming ? item.uri : path);
            }
            // Preparation ends in onPrepared, which starts playback; errors arrive in onError
            // instead.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while setting the source ends in fail, which stops playback and
            // broadcasts ERROR.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        startPlaying();
    }

    private void startPlaying() {
        player.start();
        setState(PlaybackState.Playing);
        // Every start, including a resume, calls startForeground again with the current title,
        // which refreshes the ongoing notification.
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
        // Removing the ticker first keeps a resume from starting a second chain.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    /** A finished track moves on by the playlist's repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.FINISHED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    // Stopped goes out before ERROR, so the message stays as the screens' title.
    private void fail() {
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void stop() {
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; the service is destroyed once no screen is bound to it
        // either.
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The mirror lets handOver and any screen holding the playlist see the current state.
            playlist.playbackState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() { return playlist; }
    /**
     * Replaces the playlist without touching the player.
     */
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public AudioItem getCurrentItem() { return current; }
    public boolean hasCurrent() { return current != null; }
    public String getTitle() { return title; }
    public PlaybackState getPlaybackState() { return state; }
    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    /** True while the current track plays from the network rather than an asset or cached file. */
    public boolean isStreaming() { return streaming; }
    /** Up and idle: nothing is preparing, playing or paused, and no autoplay is waiting. */
    public boolean isLoaded() { return state == PlaybackState.Stopped && !autoPlay; }
    /**
     * Clearing it drops a pending autoplay; pendingPlaylistId stays set, but handOver ignores it
     * while autoPlay is false.
     */
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    /**
     * Only Playing or Paused count. During Preparing the player exists, but position, duration and
     * seeks are not used.
     */
    private boolean isPrepared() { return player != null && (isPlaying() || isPaused()); }

    /** Milliseconds into the track, or -1 when no track is ready. */
    public int getPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }

    /** The track's length in milliseconds, or -1 when unknown (nothing ready, or a live stream). */
    public int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        // A duration of zero or less, such as a live stream can report, becomes -1.
        return (duration > 0) ? duration : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Null or missing modes read as OFF here and SEQUENTIAL below, so callers never get null.
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null && playlist.playlistMode != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
