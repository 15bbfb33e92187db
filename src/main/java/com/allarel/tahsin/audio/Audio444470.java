/*
 * Drives an Android screen that lists a playlist, controls playback through a bound AudioService,
 * shows track details in dialogs and keeps download-cache state in step with an AudioCacheService.
 * The playlist is either built at once from resource arrays or arrives later from
 * Audio444470_PlaylistManager. That manager's LOADED, NOT_LOADED and EXPANDED broadcasts replace
 * the shared playlist field and hand it to the service. Playback state comes back as local
 * broadcasts to AudioServiceReceiver, and a self-posting runnable moves the seek bar once a second
 * during play. Services are bound and receivers registered in onStart and released in onStop, so
 * code touching audioService or cacheService must allow for null. Setting a track as ringtone,
 * notification or alarm sound runs through a write-settings step, then a storage-permission step,
 * and ends by starting SetRingtoneService.
 */
package com.allarel.tahsin.audio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio444470 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean DISABLE_AUDIO_PREVIEW = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the string "material".
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Name of the saved playlist file. Every LOAD, SAVE and EXPAND request uses it, and so does
     * the load intent attached to a download-then-play request, so all of them address the same
     * file.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Audio444470_playlist.json";

    /**
     * Store returned by getAppPreferences, holding the repeat and shuffle mode names. Scroll
     * position and current track go to the activity's own getPreferences store instead.
     */
    private static final String PREFS_NAME = "com.allarel.tahsin.audio.AudioActivity";

    /**
     * Keys in the activity's getPreferences store, written by savePlaybackState;
     * refreshPlaylistView reads the scroll key back to restore the list position.
     */
    private static final String PLAYLIST_SCROLL_POSITION_PREFS_NAME = "listIndex";
    private static final String PLAYLIST_PLAYBACK_STATE_PREFS_NAME = "playerState";
    private static final String PLAYLIST_CURRENT_TRACK_PREFS_NAME = "currentTrack";

    /**
     * Keys holding RepeatMode and PlaylistMode constant names. getRepeatMode and getShuffleMode
     * parse them with valueOf, so a stored string must be an exact constant name.
     */
    private static final String REPEAT_MODE_NAME = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_NAME = "PLAYLIST_MODE";

    /**
     * Ids for the managed showDialog and onCreateDialog mechanism: the track info dialog and the
     * indeterminate progress dialog shown while metadata is fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;
    /**
     * Request codes for the storage permission, one per sound type; requestAudioPermission and
     * onRequestPermissionsResult map them to the ringtone, notification and alarm types of
     * RingtoneManager.
     */
    private static final int REQUEST_AUDIO_PERMISSION = 1;
    private static final int REQUEST_AUDIO_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_AUDIO_PERMISSION_ALARM = 3;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;

    /**
     * The metadata lookup in flight, if any. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared when its result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Last uri whose lookup gave no metadata; isNewHtml compares against it so that stream is not
     * queried again. Only one uri is remembered, and it survives recreation under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;

    /**
     * Set by audioConnection. serviceStarting marks a bind that was issued but has not connected
     * yet: onStart uses it to avoid binding twice, and onStop uses it to unbind even before the
     * connection arrives.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * playlistExpandable is true when the resource arrays reference assets; that case loads
     * through the playlist manager and saves in onStop. autoPlayPending asks the next connection
     * or list refresh to play track 0. refreshAnimating records that the spinner should start once
     * the refresh menu item exists. refreshAvailable keeps the refresh entry in the menu.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean refreshAnimating;
    private boolean refreshAvailable;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist this screen shows. The service's instance can replace it on connection, and the
     * manager's instance after a load or expand, so no other code should keep its own reference
     * across those events.
     */
    private Playlist playlist;
    private View trackInfoView;
    /**
     * Track whose info is being fetched. It is saved under GettingTrackInfo so the progress dialog
     * can restart the lookup after recreation.
     */
    AudioItem pendingItem;

    /**
     * Tint colors recomputed by applyToolbarColors; the shuffle and repeat icons use activeColor
     * when on and inactiveColor when off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * -1 means not resolved yet; onCreate fills it from AppResources.getDefault, and the share
     * fallback uses it to name the app.
     */
    int appLabelRes = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private MenuItem refreshMenuItem;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Each flag is checked both when its context-menu entry is added and again when that entry is
     * chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * a title may be replaced, and it is saved as StatusText.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Contents of the track info dialog. They are saved in onSaveInstanceState and restored in
     * onCreate so the dialog survives rotation; showingTrackInfo gates refreshTrackInfoViews.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The cache service and its binding state; onStop cancels cacheSyncTask and unbinds.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private CacheApi cacheHelper;

    /**
     * Shared by requestWriteSettings, requestAudioPermission, onActivityResult and
     * onRequestPermissionsResult. Each end of the chain, whether granted, refused or cancelled,
     * sets both fields back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    /**
     * Reused by showToast, so a new message replaces the visible text instead of queuing another
     * toast.
     */
    private Toast toast = null;

    /**
     * displayRotation is recorded in onCreate. autoPlayTrack comes from the launch intent's
     * AutoPlayTrack extra; -1 means none, and it is cleared after the first attempt to play it.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; lookup callbacks go through it before touching views.
     */
    private final Handler handler = new Handler();

    /**
     * Adopts the bound service and reconciles playlists. If the service already holds a non-empty
     * playlist that isSameAs ours, the service's object replaces ours. If the service has no
     * playlist or an empty one, ours is handed over. A different non-empty playlist in the service
     * is left alone. Pending auto-play runs only when both a service and a playlist exist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            updatePlaybackUi();
            // A paused session found on connection starts the blinking time label, just as a
            // Paused broadcast would.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance, so the list draws from
                        // the same object the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A specific track from the launch intent takes priority over the generic pending
                // auto-play. Both flags are cleared so that a later reconnection does not play
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn from the stored preferences, not from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects audio_cache.dat first, then loads and merges Audio444470_cache.dat, so the merge
     * runs after the switch.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio444470_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            cacheHelper = null;
        }
    };

    /**
     * Copies the service position into the seek bar and time label, then re-posts itself on the
     * seek bar one second later while the service reports playing. The loop therefore ends by
     * itself on pause or stop. A position of -1 shows 0:00. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // If playing, update the progress after one second.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It is started on
     * pause; resetTimeBlink stops it and leaves the label visible. Tick timing lives in
     * BlinkController.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Visibility the next blink tick applies; it flips after every tick.
     */
    private boolean timeBlinkVisible = false;


    /**
     * Routes the control-bar buttons. Play, pause and stop go as start-service intents to the
     * bound service's class. Prev and next go to the service only while our playlist is the one
     * loaded there; otherwise they just move the local selection and redraw the list.
     */
    @Override
    public void onClick(View target) {
        if (target == null) {
            return;
        }

        int id = target.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands our playlist to the service first, so the TRACK_INDEX extra refers to
                // it: the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.allarel.tahsin.audio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.allarel.tahsin.audio.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else {
                // Without a playing session these buttons only move the selection; nothing starts
                // playing.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles from the stored mode: SEQUENTIAL becomes SHUFFLE and anything else becomes
            // SEQUENTIAL.
            Playlist.PlaylistMode mode = getShuffleMode();

            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
            // step.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Row taps from PlaylistAdapter arrive here; negative positions are ignored, and any other
     * position is played.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry stores the row position as its item id
     * and the action as its group id, which onContextItemSelected decodes: FIRST ringtone, FIRST+1
     * notification, FIRST+2 alarm, FIRST+3 share, FIRST+5 track info. Track info is offered only
     * when the item exists, and ringtone only on devices with phone service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu context, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.get(position);

        if (item != null) {
            context.setHeaderTitle(item.title);
            context.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            context.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhoneService()) {
            context.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            context.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            context.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            context.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes a context entry: the item id is the playlist position and the group id picks the
     * action. Groups 11 to 19 handle cache and transport actions for that same position. Every
     * recognised group returns true; item id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info stores the item and opens the progress dialog; onPrepareDialog then starts
        // the actual lookup.
        if (groupId == Menu.FIRST + 5) {
            if (playlist != null) {
                AudioItem item = playlist.get(itemId);
                if (item != null) {
                    item.source.isLiveStream();
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound type first needs the write-settings grant. With the grant, the
            // storage-permission step runs at once. Without it, the user is sent to the settings
            // screen and onActivityResult resumes the chain.
            case Menu.FIRST:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestAudioPermission(REQUEST_AUDIO_PERMISSION, itemId);
                    }
                    else {
                        requestWriteSettings(REQUEST_AUDIO_PERMISSION, itemId);
                    }
                }
                return true;

            case Menu.FIRST + 1:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestAudioPermission(REQUEST_AUDIO_PERMISSION_NOTIFICATION, itemId);
                    }
                    else {
                        requestWriteSettings(REQUEST_AUDIO_PERMISSION_NOTIFICATION, itemId);
                    }
                }
                return true;

            case Menu.FIRST + 2:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestAudioPermission(REQUEST_AUDIO_PERMISSION_ALARM, itemId);
                    }
                    else {
                        requestWriteSettings(REQUEST_AUDIO_PERMISSION_ALARM, itemId);
                    }
                }
                return true;

            case Menu.FIRST + 3:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.get(itemId);
                        if (item != null) {
                            // An empty description falls back to a line naming the app.
                            String toShare = describeNowPlaying(item);
                            if (toShare.length() == 0) {
                                toShare = getString(R.string.listening_to, AppResources.getLabel(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toShare);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Download, then play. It builds a PLAY intent for this position carrying the playlist
            // id, manager prefix, title and a LOAD PendingIntent for the saved playlist. That
            // intent, wrapped in a PendingIntent, is passed to the cache download as its autoplay
            // action. Live streams and items that are not cacheable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.get(itemId);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because PendingIntents that differ only in extras would otherwise match
                        // and share one entry.
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = item.title;

                        Intent play = new Intent("com.allarel.tahsin.audio.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.allarel.tahsin.audio.extra.TRACK_INDEX", itemId);
                        play.putExtra("com.allarel.tahsin.audio.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            play.putExtra("com.allarel.tahsin.audio.extra.PLAYLIST_ID", p.id);
                        }
                        play.putExtra("com.allarel.tahsin.audio.extra.PLAYLIST_MANAGER_PREFIX", Audio444470_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.allarel.tahsin.audio.extra.TITLE", title);
                        }
                        Intent load = Audio444470_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILENAME);
                        play.putExtra("com.allarel.tahsin.audio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load, 0));

                        PendingIntent autoplay = PendingIntent.getService(this, requestCode, play, 0);
                        if (autoplay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the request goes as
                        // a DOWNLOAD intent, which starts the service.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, autoplay);
                        }
                        else {
                            Intent download = new Intent("com.allarel.tahsin.audio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.allarel.tahsin.audio.extra.FROM_URI", item.uri);
                            download.putExtra("com.allarel.tahsin.audio.extra.AUTOPLAY", true);
                            download.putExtra("com.allarel.tahsin.audio.extra.AUTOPLAY_INTENT", autoplay);
                            startService(download);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Queues a download without playing, with the same rule on live streams and cacheable
            // items.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.get(itemId);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                            return true;
                        }
                        Intent download = new Intent("com.allarel.tahsin.audio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.allarel.tahsin.audio.extra.FROM_URI", item.uri);
                        download.putExtra("com.allarel.tahsin.audio.extra.AUTOPLAY", false);
                        startService(download);
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.get(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return true;

            // Both groups play the given position.
            case 14:
            case 15:
                playTrack(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when this position is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // Rewind. For the service's current track it seeks to 0 and also clears the saved
            // resume position when the cache service is bound. For any other track it only clears
            // the resume position, which needs the cache service. The list is redrawn only when
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setResumePosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setResumePosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached copy, either directly or through a DELETE intent to the cache
            // service.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.get(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);
                            return true;
                        }
                        Intent delete = new Intent("com.allarel.tahsin.audio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.allarel.tahsin.audio.extra.FROM_URI", item.uri);
                        startService(delete);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Completion path for live-stream lookups and for asset files that fail to open. It clears the
     * task fields at once, then on the main thread closes the progress dialog, fills the info
     * fields and shows the info dialog. Example: item title Radio X with metadata title Song A
     * gives Radio X, two line separators, then Song A; a non-zero serverStatus picks the online
     * status line, followed by listener, peak, max and bitrate lines.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String desc = "";

                    // TrackMetadata.empty() is recognised by identity here, alongside null.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        int rid = metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        desc = getString(rid) + newline +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Live streams have no tag fields, so artist, album and year are blanked;
                    // otherwise values from an earlier dialog would still be shown.
                    trackInfoShoutcast = desc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A lookup that gave no metadata marks the address as bad, so it is not asked again.
                    if (isNewHtml(item.uri) && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable. Every other case resets the
     * drawable to the shuffle icon and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist, shuffling it when turning shuffle on, then to the
     * service's playlist. The service copy is reshuffled only when hasSameTracks reports a
     * difference from ours, or when we have no playlist. It then redraws the icon, stores the mode
     * name with a synchronous commit and shows the message if it is non-empty.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null) {
                    reshuffle = !p.hasSameTracks(playlist);
                }
                if (reshuffle) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor pe = prefs.edit();
            if (pe != null) {
                pe.putString(PLAYLIST_MODE_NAME, mode.name());
                pe.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable and differ only in inactive versus active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Writes the mode to the service, our playlist, the icon and the preference, in that order;
     * the service or the playlist may be absent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor pe = prefs.edit();
            if (pe != null) {
                pe.putString(REPEAT_MODE_NAME, mode.name());
                pe.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. A
     * cancel by back or outside touch goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(cl).create().show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The second argument is the context-menu track position. It is kept in pendingRequestIndex and
     * later reaches saveAsSound as the index. A value of -1 in either pending field means no
     * request is open.
     */
    private void requestWriteSettings(int code, int index) {
        pendingRequestCode = code;
        pendingRequestIndex = index;

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system write-settings page for this package. The answer
                        // comes back to onActivityResult under REQUEST_CHANGE_SETTINGS with the
                        // pending fields still set.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.allarel.tahsin.audio"));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                        break;

                    // Refusing or dismissing drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request), l, c);
    }

    /**
     * Second step of the sound chain. If storage permission is already granted, it saves at once
     * and clears the pending fields. Otherwise it asks for the permission, first through an
     * explanatory dialog when Android suggests a rationale; the answer comes back to
     * onRequestPermissionsResult with the code as its request code.
     */
    private void requestAudioPermission(int code, int index) {
        pendingRequestCode = code;
        pendingRequestIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        )
        {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending code, which is still the one set on
                                // entry unless a dialog has reset it.
                                ActivityCompat.requestPermissions(Audio444470.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                };
                showChoiceDialog(getString(R.string.file_save_permission_request), l, c);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, code);
            }
        }
        else {
            // Codes map to RingtoneManager types. An unknown code saves nothing but still clears
            // the pending request.
            switch (code) {
                case REQUEST_AUDIO_PERMISSION:
                    saveAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_AUDIO_PERMISSION_NOTIFICATION:
                    saveAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_AUDIO_PERMISSION_ALARM:
                    saveAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing TelephonyManager also
     * counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    /**
     * Yields audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label used in toasts. Any type other than alarm, notification or ringtone throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resid;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resid);
    }

    /**
     * Final step of the chain. It checks that external storage is mounted, that a playlist and an
     * item at index exist, that the item is not a live stream and, for ringtones, that the device
     * has phone service; each failure shows a toast naming the reason. On success it starts
     * SetRingtoneService with the item, the playlist folder and the type. An index of -1 fails
     * isValidIndex and shows the could-not-get-item message.
     */
    private void saveAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.get(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            if (!hasPhoneService()) {
                                String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.allarel.tahsin.audio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.allarel.tahsin.audio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.allarel.tahsin.audio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use. playTrack and onStop set it back to null, so the next call
     * finds it again.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stops blinking and forces the label visible, since the blinker may have left it hidden
     * mid-cycle.
     */
    void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button shows only while the service is playing our playlist; otherwise the play
     * button shows. Exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the whole control bar from the service. When our playlist is in the service, it
     * enables seeking, sets max to the duration, fills both time labels, takes the title from the
     * service, starts the one-second updater if playing and attaches the seek listener. Otherwise
     * it resets everything to 0:00 and the no_track title, stops blinking and redraws the list. It
     * does nothing when there is no seek bar.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrent()) {
                    seekBar.setMax(audioService.getDuration());

                    // trackTitleView is null after playTrack or onStop, which forces a fresh title
                    // from the service; a real title that is already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormat.format(time));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    time = audioService.getDuration();
                    setTotalTimeText((time != -1) ? TimeFormat.format(time) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    // Only drags by the user seek, and only while our playlist is playing;
                    // otherwise the label follows the thumb without changing playback.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Guard used throughout: the service is bound and holds a playlist that isSameAs ours.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Marks the index as current, hands the playlist to the service and sends PLAY with
     * TRACK_INDEX. The item comes through the adapter, so nothing plays before the list has an
     * adapter or when the index has no item. If the service is not bound yet, it binds with the
     * same intent and the connection callback redraws; otherwise it redraws at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.allarel.tahsin.audio.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and to save
     * it to DEFAULT_PLAYLIST_FILENAME. A fresh builder result is set as the manager's current
     * playlist first, carrying the id, expand mode, stored modes and owner class. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and each of those paths can stop the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.allarel.tahsin.audio.Audio444470.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio444470_PlaylistManager.class
        );

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audio444470/playlist_869572_724619_444470";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio444470_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio444470_track_files);
        intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio444470_track_titles);
        intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio444470_track_descriptions);
        intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio444470_track_types);
        intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later just swaps its playlist. It then restores
     * the saved scroll position and handles pending auto-play. A requested track plays only if the
     * service reports isLoaded, or is paused on a different playlist. Either way the request is
     * used up, so it fires at most once.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio444470));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt(PLAYLIST_SCROLL_POSITION_PREFS_NAME, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matched = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isLoaded() || (audioService.isPaused() && !matched)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean matched = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isLoaded() || (audioService.isPaused() && !matched)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored name, with OFF when none is stored. mode stays null only when
     * getAppPreferences returns null, since valueOf never yields null; the playlist's mode, then
     * the service's mode, then OFF are used in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_NAME, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode: stored name with SEQUENTIAL as its default, then the
     * playlist's mode, the service's mode, and finally SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE_NAME, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0. When a playlist exists, it
     * also saves the playlist's playback state name and current index. Nothing is saved without a
     * layout manager. onPause and the refresh action call it.
     */
    private void savePlaybackState() {
        int position;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor pe = prefs.edit();
                if (pe != null) {
                    pe.putInt(PLAYLIST_SCROLL_POSITION_PREFS_NAME, position);
                    if (playlist != null) {
                        pe.putString(PLAYLIST_PLAYBACK_STATE_PREFS_NAME, playlist.playbackState.name());

                        // position is reused here for the current track index.
                        position = playlist.getCurrentIndex();
                        pe.putInt(PLAYLIST_CURRENT_TRACK_PREFS_NAME, position);
                    }

                    pe.commit();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, not through the intent, so it
     * is set before SAVE is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
        "com.allarel.tahsin.audio.Audio444470.PlaylistManager.action.SAVE", null, this, Audio444470_PlaylistManager.class
        );
        intent.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        Audio444470_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareAll();
                // When called from the receivers, playlist already refers to newPlaylist, so this
                // asks whether the service already holds that very object. If not, and isSameAs
                // also fails, the service keeps its own playlist and nothing is handed over.
                if (!current.isIdenticalTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds where the service's current item sits. The service playlist's index is
                    // used if it still names that item; otherwise newPlaylist is searched by item,
                    // then by uri. Example: the service index 3 names another item and the current
                    // item is found at 5 in newPlaylist, so newPlaylist's current index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.get(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new playlist before the service
                // receives it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at
     * cacheService.getPath exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
     * False for null and for the uri last marked bad.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * If the menu is not built yet, the flag makes onCreateOptionsMenu start the spinner later;
     * once the spinner starts, the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Builds share text: the title, then the non-empty album, artist and year in brackets
     * separated by commas, then the uri for remote items. Without a title, the uri alone is used.
     * Example: title Intro, album Live, artist Ali and no year give Intro (Live, Ali). The result
     * is placed into the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";

                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }
                else {
                    text = title;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Back from the write-settings screen. If the grant was given and a request is pending, the
     * chain continues to the storage-permission step; if not, the request is dropped. Other codes
     * pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    requestAudioPermission(pendingRequestCode, pendingRequestIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference; the
     * unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen: inflates the control bar from its stub, wires the buttons to onClick,
     * sets up the list, restores saved dialog and title state, then obtains the playlist. If the
     * manager is idle and the tracks reference assets, it sends LOAD and waits for the LOADED or
     * NOT_LOADED broadcast. With no assets, the playlist is built at once from resource arrays. If
     * the manager is already busy, only the refresh flags and spinner are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio444470_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppResources.getDefault(this);
        }

        boolean retainedData = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored dialog data sets the playlist's maximum age to 0 below.
            retainedData = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                retainedData = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio444470_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasAssets(this, R.array.Audio444470_track_types, R.array.Audio444470_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;

                long max = 0;
                // A normal start asks for a saved playlist up to 24 hours old (24 × 3600 × 1000 =
                // 86,400,000 ms); restored dialog state leaves the value at 0.
                if (!showingTrackInfo && !retainedData) {
                    max = 24L * 3600L * 1000L;
                }

                Intent load = new Intent(
                        "com.allarel.tahsin.audio.Audio444470.PlaylistManager.action.LOAD", null, this, Audio444470_PlaylistManager.class
                );

                load.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
                load.putExtra("com.allarel.tahsin.audio.PlaylistManager.extra.MAX_AGE_MILLISECS", max);

                startService(load);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audio444470/playlist_869572_724619_444470";
                Playlist.Builder withTracks = builder.withTracks(
                        this, R.array.Audio444470_track_files, R.array.Audio444470_track_titles,
                        R.array.Audio444470_track_descriptions, R.array.Audio444470_track_types
                );
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.playlistMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClass = this.getClass().getName();
                playlist = withTracks.build();

                refreshPlaylistView();
            }
        }
        else {
            // After recreation the flags come from saved state; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasAssets(this, R.array.Audio444470_track_types, R.array.Audio444470_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio444470_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for colors taken from the theme; onToolbarSwatchReady may apply others later.
        applyToolbarColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog, title and refresh-flag state that onCreate reads back under the same
     * keys. The info dialog's scroll offset is captured only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", refreshAvailable);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView so
     * refreshTrackInfoViews and onSaveInstanceState can reach it; both OK and cancel clear
     * showingTrackInfo. The progress dialog's cancel handler stops the running lookup and removes
     * the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog pd;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task triggers removal; with no task, cancel just
                        // dismisses the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation, so the lookup restarts
     * from pendingItem. Live streams use ShoutcastInfoTask unless the uri is the last bad one.
     * Assets use AssetInfoTask on a descriptor opened from the playlist folder, and everything
     * else uses UrlInfoTask. Results return through showTrackInfo or the listener, and both post
     * their view work to the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);


        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item == null) {
                    // With nothing to look up, the dialog is removed on a later main-thread turn,
                    // after the current show has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onMetadataReady(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                    break;
                }

                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(final String title, final String album, final String artist,
                                                 final String year, final String comment) {
                        // The task fields are cleared in the callback itself, and the view work is
                        // posted to the main thread.
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    // Tag values win over the playlist's values; an empty title or
                                    // comment falls back to the item's title or description.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = (comment != null && comment.length() > 0) ? comment : item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // A screen restored before its playlist arrives uses the playlist's id, which is its folder.
                        String folder = playlist != null ? playlist.folder : "Audio444470/playlist_869572_724619_444470";
                        // Example: folder F and uri a.mp3 give F/a.mp3; a null or empty folder
                        // uses the uri alone.
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e) {
                        // An asset that cannot be opened still gets the info dialog, filled from
                        // playlist data only.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                    break;
                }

                UrlInfoTask urlTask = new UrlInfoTask(listener);
                infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                break;

            case DIALOG_TRACK_INFO:
                refreshTrackInfoViews();
                break;
        }
    }

    /**
     * Fills the info dialog. The title gets a placeholder when empty. The artist, album, year,
     * stream status and description sections each have a heading, divider and text, shown only for
     * a non-empty value and hidden otherwise. The description also restores the saved scroll
     * offset, posted so it applies after layout. Nothing happens unless the dialog is marked as
     * showing and its view exists.
     */
    void refreshTrackInfoViews() {
        TextView tv;
        String value;

        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }

        tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
            value = trackInfoTitle;
            if (value == null || value.length() < 1) {
                value = getString(R.string.track_has_no_title);
            }
            tv.setText(value);
        }

        View tvHeader = trackInfoView.findViewById(R.id.artist_heading);
        View tvLine = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (tvHeader != null) {
                tvHeader.setVisibility(View.VISIBLE);
            }
            if (tvLine != null) {
                tvLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoArtist);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (tvHeader != null) {
                tvHeader.setVisibility(View.GONE);
            }
            if (tvLine != null) {
                tvLine.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tvHeader = trackInfoView.findViewById(R.id.album_heading);
        tvLine = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (tvHeader != null) {
                tvHeader.setVisibility(View.VISIBLE);
            }
            if (tvLine != null) {
                tvLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoAlbum);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (tvHeader != null) {
                tvHeader.setVisibility(View.GONE);
            }
            if (tvLine != null) {
                tvLine.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tvHeader = trackInfoView.findViewById(R.id.year_heading);
        tvLine = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (tvHeader != null) {
                tvHeader.setVisibility(View.VISIBLE);
            }
            if (tvLine != null) {
                tvLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoYear);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (tvHeader != null) {
                tvHeader.setVisibility(View.GONE);
            }
            if (tvLine != null) {
                tvLine.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tvHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
        tvLine = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (tvHeader != null) {
                tvHeader.setVisibility(View.VISIBLE);
            }
            if (tvLine != null) {
                tvLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoShoutcast);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (tvHeader != null) {
                tvHeader.setVisibility(View.GONE);
            }
            if (tvLine != null) {
                tvLine.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tvHeader = trackInfoView.findViewById(R.id.description_heading);
        tvLine = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (tvHeader != null) {
                tvHeader.setVisibility(View.VISIBLE);
            }
            if (tvLine != null) {
                tvLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoDescription);
                tv.setVisibility(View.VISIBLE);

                final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    sv.post(new Runnable() {
                        @Override
                        public void run() {
                            sv.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if (tvHeader != null) {
                tvHeader.setVisibility(View.GONE);
            }
            if (tvLine != null) {
                tvLine.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /** Resets the dialog's scroll before showDialog(DIALOG_TRACK_INFO), as the live paths do. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows share as an always-visible action when enabled. refreshMenuItem is kept only when
     * refresh is available, and a spinner requested before the menu existed is started here. The
     * three-argument superclass call builds the rest of the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat entries count as handled only when there is a playlist. Shuffle entries apply the
     * mode but stay unhandled, so the superclass sees them too. Refresh saves scroll and track
     * state before expanding. The method returns true when either this code or the superclass
     * handles the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String toShare = "";

                // Prefers the service's title and adds the uri for remote items. Otherwise it
                // describes the local current track, and with no text at all it falls back to
                // the app's label.
                if (audioService != null && audioService.hasCurrent()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (toShare.length() > 0) {
                                toShare += " ";
                            }
                            toShare += item2.uri;
                        }
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrent();
                        toShare = describeNowPlaying(item2);
                    }
                }

                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to, AppResources.getLabel(this, appLabelRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                int resid = (mode == Playlist.PlaylistMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                item = subMenu.findItem(resid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resid;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        resid = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resid = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        resid = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(resid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Ads are reloaded only for asset-backed playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reload();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service with a START intent unless a bind is already connected or in
     * progress, binds the cache service, and registers local receivers for service state, ringtone
     * results and playlist-manager results. Each receiver field stays non-null while registered,
     * which prevents double registration. It ends with a redraw from whatever service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            Intent intent;

            serviceStarting = true;

            intent = new Intent("com.allarel.tahsin.audio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.allarel.tahsin.audio.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's result becomes the flag, so a failed bind leaves it false and onStop
            // does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intents = new IntentFilter("com.allarel.tahsin.audio.broadcast.STATE_CHANGED");
            intents.addAction("com.allarel.tahsin.audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intents.addAction("com.allarel.tahsin.audio.broadcast.POSITION_CHANGED");
            intents.addAction("com.allarel.tahsin.audio.broadcast.TRACK_CHANGED");
            intents.addAction("com.allarel.tahsin.audio.broadcast.ERROR");
            intents.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intents);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intents = new IntentFilter("com.allarel.tahsin.audio.SetRingtoneService.RINGTONE_SET");
            intents.addAction("com.allarel.tahsin.audio.SetRingtoneService.ERROR");
            intents.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intents);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intents = new IntentFilter("com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intents.addAction("com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intents.addAction("com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intents.addAction("com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intents.addAction("com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.ERROR");
            intents.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intents);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart. It saves an asset-backed playlist unless a save is already running,
     * cancels cache reconciliation, unbinds both services and unregisters the receivers. It also
     * drops the cached views so they are looked up again afterwards.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio444470_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // serviceStarting counts as well, since bindService was called even if the connection
        // never arrived.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A default color of -1 leaves the control-bar background unchanged; the swatch then goes to
     * applyToolbarColors, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int swatchRgb) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchRgb);
    }

    /**
     * activeColor comes from the argument, or for -1 from the toolbar theme's primary color.
     * inactiveColor comes from the theme style's color, with activeColor as the fallback. Play,
     * pause, prev, next and both time labels take the active color, and the shuffle and repeat
     * icons take the inactive one until their update methods run.
     */
    private void applyToolbarColors(int defaultColor) {
        if (defaultColor == -1) {
            int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (style != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, style));
            }
        }
        else {
            activeColor = defaultColor;
        }
        inactiveColor = activeColor;

        int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (style != 0) {
            inactiveColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, style), activeColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Finishes the sound chain for a granted code, using the stored position. The pending request
     * is always cleared afterwards, also on denial and for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int type = -1;

        switch (requestCode) {
            case REQUEST_AUDIO_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    saveAsSound(pendingRequestIndex, type);
                }
                break;

            case REQUEST_AUDIO_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    saveAsSound(pendingRequestIndex, type);
                }
                break;

            case REQUEST_AUDIO_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    saveAsSound(pendingRequestIndex, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio444470_activity_title) ;
    }

    /**
     * Background reconciliation of cache entries with the files on disk and with the service's
     * playback. activity must be set before execute, since doInBackground reads the playlist and
     * both services through it. It returns whether any entry changed, and onPostExecute then
     * redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio444470 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;

            if (list != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueue = CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean same = item.isSameTrack(current);

                            if (activity.cacheService.hasItem(path)) {
                                CacheItem info = activity.cacheService.getItem(path);
                                // A downloaded flag stays only while the cache is enabled and the
                                // file exists; otherwise the flag is cleared.
                                if (info.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(info.fileName))) {
                                        activity.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(info.fileName)) {
                                        activity.cacheService.setDownloaded(path, true);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = info.state;
                                // With the download queue enabled, queued entries are submitted
                                // again. A PLAYING or STREAMING mark on any track other than the
                                // service's current one becomes STOPPED.
                                if (downloadQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !same)) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playlistPlaying && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, with the same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String path = item.uri;

                            if (activity.cacheService.hasItem(path)) {
                                CacheItem info = activity.cacheService.getItem(path);
                                if (info.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(info.fileName))) {
                                        activity.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(info.fileName)) {
                                        activity.cacheService.setDownloaded(path, true);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean bool = (Boolean)result;
            if (!isCancelled() && bool && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the control bar from service broadcasts. Everything is ignored unless the service is
     * playing this screen's playlist, so broadcasts about another playlist leave these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.allarel.tahsin.audio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.allarel.tahsin.audio.extra.STATE");
                intent.getIntExtra("com.allarel.tahsin.audio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, since valueOf rejects any
                // other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        // Preparing already shows the pause button and a zeroed position before
                        // Playing arrives.
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing redraws everything, which also restarts the one-second updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is blanked unless the no_track placeholder is shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.allarel.tahsin.audio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.allarel.tahsin.audio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.allarel.tahsin.audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.allarel.tahsin.audio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    // New text that arrives while stopped blanks the title, matching the Stopped
                    // case.
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.allarel.tahsin.audio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.allarel.tahsin.audio.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; its message, when present, replaces the title.
                String message = intent.getStringExtra("com.allarel.tahsin.audio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.allarel.tahsin.audio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.allarel.tahsin.audio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes results from the playlist manager. LOADED and EXPANDED replace the playlist with the
     * manager's current one, keep the stored modes, hand it to the service and redraw. LOADED also
     * saves it and restores blinking for a paused session, while EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding from resources, and ERROR stops the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();
            boolean restartPlayer;

            if ("com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                restartPlayer = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // Decided before playlist is replaced: true when the service has no playlist
                    // or holds the one this screen was showing, so the new one may take its place.
                    restartPlayer = (p == null || p.isSameAs(playlist));
                }

                // Need to preserve RepeatMode.
                Playlist.RepeatMode curMode = getRepeatMode();
                Playlist.PlaylistMode curPlMode = getShuffleMode();

                Playlist p = Audio444470_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = curMode;
                    playlist.playlistMode = curPlMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the reloaded playlist, with the preserved modes, back to
                    // DEFAULT_PLAYLIST_FILENAME.
                    savePlaylist();

                    // restartPlayer can only be true when audioService was non-null at the check
                    // above.
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                restartPlayer = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    restartPlayer = (p == null || p.isSameAs(playlist));
                }

                // Need to preserve RepeatMode.
                Playlist.RepeatMode curMode = getRepeatMode();
                Playlist.PlaylistMode curPlMode = getShuffleMode();

                Playlist p = Audio444470_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = curMode;
                    playlist.playlistMode = curPlMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // No save here, because the EXPAND request already asked the manager to save
                    // after expanding.
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.allarel.tahsin.audio.Audio444470.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, since PLAYLIST_SAVED is excluded by the first
                // test; the STATUS extra must be a PlaylistStatus constant name.
                status = intent.getStringExtra("com.allarel.tahsin.audio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
