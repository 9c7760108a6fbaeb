/*
 * Shows a playlist of audio tracks in a RecyclerView above a transport bar with play, pause,
 * previous, next, a seek bar, and shuffle and repeat toggles. Playback runs in a bound
 * AudioService and download state is kept by a bound AudioCacheService. The playlist is either
 * built directly from resource arrays or loaded and expanded by Audio357609_PlaylistManager, which
 * reports back through local broadcasts, as the playback service does for its state. onStart binds
 * both services and registers three receivers, and onStop saves, cancels the cache sync task,
 * unbinds and unregisters, so most methods check the service fields for null first. Shuffle and
 * repeat modes persist in a private preferences file. Context menu actions set ringtones after
 * permission checks, manage downloads and open a track info dialog filled by a background
 * MetadataTask.
 */
package net.mivorio.dev710560.app826327;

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

/**
 * The adapter calls back into onItemClick and onCreateItemContextMenu through the two
 * PlaylistAdapter interfaces, and the transport buttons wired in onCreate call onClick.
 */
public class Audio357609
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugMode = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the fixed key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when it gets a real background colour, and then painted
     * onto the music controls layout.
     */
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitleText, kept even when the title view is missing. It is
     * saved and restored with the instance state, and updateUi and the service receiver compare it
     * with the no_track string before they overwrite it.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds it can still hold the service while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Download, delete and rewind actions fall back to plain
     * startService intents when it is null.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. Playlist manager broadcasts can replace it at any time, and it
     * counts as active only when it matches the service's playlist (see isPlaylistActive).
     */
    private Playlist playlist;

    /**
     * The title, buttons, seek bar and time labels are looked up lazily and cached. Code that sets
     * titleView or seekBar back to null forces the next access to look the view up again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Never assigned here except being cleared when the cache service disconnects.
     */
    private CacheHelper pendingTask;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Request code for the system write-settings screen. It has to stay different from the
     * CTX_MENU ringtone codes 1 to 3, which double as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone request across the permission
     * dialog, the runtime permission prompt and the write-settings screen. A value of -1 means no
     * request is pending, and every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Initial tint values. applyThemeColors replaces them in onCreate when the toolbar theme
     * resolves, and again when onToolbarSwatchReady reports a text colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True when the resource track list needs expansion by the playlist manager. It is saved
     * across restarts and decides whether onStop saves the playlist and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a request to show refresh progress that arrived before the refresh menu item
     * existed. onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;

    /**
     * When true, the first track starts as soon as both the playlist and the service are ready.
     * onServiceConnected or refreshPlaylistAdapter does this and then clears the flag.
     */
    private boolean playlistLoadPending;
    private boolean cacheBound;

    /**
     * Dialog ids for the legacy showDialog API: one shows the collected info, the other is the
     * progress dialog while it is fetched.
     */
    private static final int AUDIO_DLG_DISPLAY_TRACK_INFO   = 2;
    private static final int AUDIO_DLG_GET_TRACK_INFO       = 3;

    /**
     * Passed to ResourceUtils.getAppName to build the fallback share text.
     */
    int defaultArtRes = -1;

    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Used as group ids in menu.add, while the item id carries the list position.
     * onContextItemSelected switches on the group and reads the position back from the item id.
     */
    private static final int CTX_MENU_RINGTONE      = 1;
    private static final int CTX_MENU_NOTIFICATION  = 2;
    private static final int CTX_MENU_ALARM         = 3;
    private static final int CTX_MENU_SHARE         = 4;
    private static final int CTX_MENU_TRACK_INFO    = 6;

    private static final int CTX_MENU_DOWNLOAD              = 11;
    private static final int CTX_MENU_START_DOWNLOAD        = 12;
    private static final int CTX_MENU_CANCEL_DOWNLOAD       = 13;
    private static final int CTX_MENU_LIST_PLAY             = 14;
    private static final int CTX_MENU_PLAYER_CTX_PLAY       = 15;
    private static final int CTX_MENU_PLAYER_CTX_PAUSE      = 16;
    private static final int CTX_MENU_PLAYER_CTX_STOP       = 17;
    private static final int CTX_MENU_PLAYER_CTX_REW        = 18;
    private static final int CTX_MENU_DELETE_DOWNLOAD       = 19;

    /**
     * One Toast is kept and reused so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * serviceBinding marks a bind already requested but not yet confirmed, so onStart and
     * playTrackAt do not bind twice. Both flags are cleared together when onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu. They decide which entries onCreateItemContextMenu
     * adds and are checked again in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private CacheSyncTask cacheSyncTask;

    /**
     * Flipped on every blinker tick to alternate the visibility of the current time label.
     */
    private boolean blinkOn = false;

    /**
     * Created when the activity is constructed. showTrackInfo and the fallback and error runnables
     * post their dialog work to it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is used once, by
     * onServiceConnected or refreshPlaylistAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and get() can return null, which is
            // why the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            updateUi();

            // When the service is already paused on this playlist, the time label starts blinking
            // straight away, matching what the receiver does on a Paused broadcast.
            if (audioService != null && isPlaylistActive()) {
                switch (audioService.getPlaybackState()) {
                    case Paused:
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that matches
            // ours, the activity adopts the service's object so both share one current index and
            // state. If the service has none or an empty one, ours is handed over. A non-empty,
            // non-matching service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex = 0 followed by setAutoPlay(false) is the pair of steps every
                        // playlist hand-off in this class uses.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play index from the launch intent takes precedence over
                // playlistLoadPending. Both are cleared so playback starts only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrackAt(0);
                    playlistLoadPending = false;
                }
            }

            // Indicators are refreshed from preferences, because getShuffleMode and getRepeatMode
            // read the stored value before they look at the playlist or service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // Points the cache service at its working file and preloads this activity's file, then
            // starts a CacheSyncTask to reconcile cache entries with files on disk.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio357609_cache.dat");
            // The task reads its activity field from doInBackground, so the field is set before
            // execute. The reference is kept so onStop can cancel the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio357609.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Texts shown in the track info dialog. They are saved and restored with the instance state,
     * so the dialog can be rebuilt after a restart.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the info dialog is on screen. showTrackInfo sets it, and the dialog's OK and
     * cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to reach
     * the dialog's fields and scroll view.
     */
    private View trackInfoView;

    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo" so a restart can
     * resume the fetch.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask metadataTask;

    /**
     * Static entry point that forwards to the private showTrackInfo.
     */
    static void access$3300(Audio357609 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Resets the dialog scroll offset and returns the new value, 0.
     */
    static int access$5100(Audio357609 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears pendingItem and returns the new value, null.
     */
    static AudioItem access$5400(Audio357609 audio) {
        audio.pendingItem = null;
        return null;
    }

    /**
     * Clears metadataTask and returns the new value, null.
     */
    static MetadataTask access$5600(Audio357609 audio) {
        audio.metadataTask = null;
        return null;
    }

    /**
     * Moves the playlist's current index, then takes the item from the adapter rather than the
     * playlist. Only when both an item and the service exist does it hand over the playlist, send
     * the play action with TRACK_INDEX and refresh the UI. With no adapter, no item or no service,
     * only the index changes.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updateUi treat the title as stale and replace
            // it with the service's now-playing text.
            titleView = null;

            // If the service is not bound, it binds with the same play intent; updateUi then runs
            // from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                // Play needs the service. The playlist is handed over first so the index sent with
                // the intent refers to it; the index is the playlist's current one, or 0 without a
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (v.getId() == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local current index steps back and the list repaints,
                // and no playback starts.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v.getId() == R.id.next) {
                // Same split as previous: the service advances when this playlist is active,
                // otherwise only the local index advances, with reason MANUAL.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Toggles between the two modes. Any mode other than SEQUENTIAL, including
                // SHUFFLE, goes to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void updateUi() {
        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference. A layout without it ends the update here.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // With no service, or when the service plays another playlist, every control goes back to
        // its idle state: seek bar disabled at 0, both times "0:00", title no_track and the time
        // label steady.
        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            showCurrentTimeLabel();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // A track is loaded: the seek bar's maximum is set to the duration so the progress values
        // are in the same units as getCurrentPosition.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced by the service's text only when the view was just dropped,
            // nothing has been shown yet, or the placeholder is showing. Otherwise text set by
            // broadcasts or errors is kept.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            int seekPosition = audioService.getCurrentPosition();
            String text = "0:00";
            // A position of -1 means unknown, so the bar goes to 0 and the label stays "0:00". The
            // duration is treated the same way below.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                text = TimeFormatter.format(seekPosition);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(text);
            int duration = audioService.getDuration();
            text = "0:00";
            if (duration != -1) {
                text = TimeFormatter.format(duration);
            }
            setTotalTimeText(text);
            if (audioService.isPlaying()) {
                // Starts the once-a-second progressUpdater loop, which keeps re-posting itself
                // while the service plays.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is attached again on every call. Only drags by the user seek, and only when
        // this playlist is active; the label follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Play and pause are mutually exclusive: pause shows only when playing is true and this
     * playlist is active. A paused or foreign playlist shows play.
     */
    private void updatePlayControls(boolean playing) {
        boolean isPlaying = (playing && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor. SEQUENTIAL or any other value
     * restores the plain shuffle icon tinted secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton iconView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            switch (mode) {
                case SHUFFLE:
                    iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK swaps in the repeat-one icon
     * and ALL_TRACKS the plain icon, both tinted primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch (mode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The gate for most controls and receivers: true only when the service exists and its playlist
     * matches this activity's playlist.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The playlist object goes through the manager's static setter, and the intent carries only
     * the save action and the JSON file name.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357609.PlaylistManager.action.SAVE", null, this, Audio357609_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357609_playlist.json");
        Audio357609_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track and player state.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, the new one is simply handed over. A separate service
        // playlist that does not match makes the method return without touching the service.
        // Otherwise the current track is carried over: the service playlist's index is kept if it
        // still points at the service's current item, else the item is found in the new list,
        // first by item and then by URI. For example, a service on URI "b" and a new list
        // ["a","c","b"] gives index 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that could not be found (-1) leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied even when both references are the same object.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Maps the three RingtoneManager types to their display strings. Any other value throws
     * IllegalArgumentException, and the callers here pass only those three types.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Runs its checks in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony when the type is ringtone. Each failure shows its own toast. On
     * success SetRingtoneService gets the item, the playlist folder and the type, and the outcome
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(Audio357609.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio357609.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio357609.this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio357609.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio357609.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio357609.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 there is no runtime check for writing system settings, so those versions
        // report true.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean result = Settings.System.canWrite(this);
            return result;
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request first, because without storage write permission the work
     * continues later in onRequestPermissionsResult. The CTX_MENU code doubles as the permission
     * request code so the result can be mapped back to a ringtone type. When permission is already
     * granted, it sets the sound at once and clears the pending state.
     */
    private void requestRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        //this code requests for persmission
        String message;
        if ((ContextCompat.checkSelfPermission(Audio357609.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system asks for one. Its OK button then
            // issues the same permission request that the else branch issues directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio357609.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show permission request popup
                                        ActivityCompat.requestPermissions(Audio357609.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining, any other button and cancelling all drop the
                                        // pending request, so a later result cannot act on stale
                                        // values.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(Audio357609.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // Maps the request code to a ringtone type; for example CTX_MENU_NOTIFICATION (2) becomes
        // RingtoneManager.TYPE_NOTIFICATION. Unknown codes do nothing.
        switch (requestCode) {
            case CTX_MENU_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CTX_MENU_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CTX_MENU_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults
    ) {
        // Only the first grant result is checked, because each request asks for the single storage
        // permission. The pending state is cleared afterwards for every code, including those
        // passed on to super.
        switch (requestCode) {
            case CTX_MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CTX_MENU_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CTX_MENU_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }


            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write-settings screen. If writing is now allowed and a request is
        // pending, the flow re-enters requestRingtoneWithPermission, which still checks storage
        // permission. Otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a playlist with this activity's name, source, saved modes and class name as id, and
     * hands it to the manager through the static setter. The manager is then told which resource
     * arrays to expand and to save the result to the JSON file. The result comes back as a
     * PLAYLIST_EXPANDED broadcast, and refresh progress is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357609.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357609_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio357609/playlist_826327_710560_357609";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio357609_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357609_track_files);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357609_track_titles);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357609_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357609_track_types);

        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357609_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenuItem();
    }

    /**
     * Asks the manager to load the saved JSON playlist with a maximum age. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers expandPlaylist.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357609.PlaylistManager.action.LOAD", null, Audio357609.this, Audio357609_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357609_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and swaps its playlist afterwards, then scrolls to the
     * "listIndex" that savePlaylistState stored. Without a playlist or a service it stops there
     * and leaves the pending start flags for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio357609));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // A pending auto-play index starts only when the service is stopped, or paused on another
        // playlist. A service that is playing, or paused on this playlist, is not interrupted. The
        // index is consumed either way.
        if (autoPlayTrack >= 0) {
            boolean playlistActive = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrackAt(autoPlayTrack);
            } else if (audioService.isPaused() && !playlistActive) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without a launch index, track 0 starts only when playlistLoadPending was set, under
            // the same stopped or paused-elsewhere rule.
            if (!playlistLoadPending) {
                return;
            }
            boolean playlistActive = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrackAt(0);
            } else if (audioService.isPaused() && !playlistActive) {
                playTrackAt(0);
            }
        }

        playlistLoadPending = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] array = getResources().getStringArray(R.array.activity_000_classes);
        return array;
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE. This is a different store from getPreferences, the
     * activity-scoped one that holds the list position and player state.
     */
    private static final String PREF_FILE = "net.mivorio.dev710560.app826327.AudioActivity";

    private SharedPreferences getPreferences7() {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Each entry uses its action as group id and the list position as item id. Track info is
     * offered only when the item exists, and ringtone also needs telephony, matching the check in
     * setAsRingtone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CTX_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CTX_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            }
            if (notificationEnabled) {
                menu.add(CTX_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CTX_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CTX_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as having telephony; otherwise any phone type
        // other than NONE does.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel and tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener.
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the list position. -1 marks items not created by
        // onCreateItemContextMenu, and those go to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CTX_MENU_RINGTONE:
                // The feature flag is checked again. The write-settings check comes before the
                // storage permission check, so a ringtone can need two separate approvals.
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        requestRingtoneWithPermission(CTX_MENU_RINGTONE, position);
                    } else {
                        showWriteSettingsRationale(CTX_MENU_RINGTONE, position);
                    }
                    return true;
                }
                break;

            case CTX_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestRingtoneWithPermission(CTX_MENU_NOTIFICATION, position);
                    } else {
                        showWriteSettingsRationale(CTX_MENU_NOTIFICATION, position);
                    }
                    return true;
                }
                break;

            case CTX_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestRingtoneWithPermission(CTX_MENU_ALARM, position);
                    } else {
                        showWriteSettingsRationale(CTX_MENU_ALARM, position);
                    }
                    return true;
                }
                break;

            case CTX_MENU_DOWNLOAD:
                // Downloads, then plays. The play intent targets AudioService with the position,
                // playlist id, manager action prefix, optional title and a PendingIntent that can
                // reload the playlist file. It is wrapped in a PendingIntent with a fresh
                // IdGenerator request code so different downloads do not share one PendingIntent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357609_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio357609_PlaylistManager.createLoadIntent(this, "Audio357609_playlist.json");
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound, the call goes straight to
                            // downloadWithOptions. Otherwise the same request is sent as a
                            // DOWNLOAD intent with the auto-play PendingIntent as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case CTX_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // A plain download without auto-play, offered only for downloadable items that are not
            // live streams.
            case CTX_MENU_START_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case CTX_MENU_LIST_PLAY:
            case CTX_MENU_PLAYER_CTX_PLAY:
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when this position is the current track of the active
            // playlist. Otherwise the switch breaks and the method still returns true.
            case CTX_MENU_PLAYER_CTX_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playingTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (playingTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case CTX_MENU_PLAYER_CTX_STOP:
                if (audioService != null && playlist != null) {
                    boolean playingTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (playingTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Rewinding the current track seeks to 0 and resets its stored progress. Any other
            // track only has its stored progress reset, which needs the cache service. The list
            // repaints when something changed.
            case CTX_MENU_PLAYER_CTX_REW:
                if (audioService != null && playlist != null) {
                    boolean playingTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    boolean updated = false;
                    if (playingTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case CTX_MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Both kinds of item take the same path here: remember the item and show the progress
            // dialog. onPrepareDialog then chooses how to fetch, based on whether the item is a
            // live stream.
            case CTX_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            pendingItem = audioItem;
                            showDialog(AUDIO_DLG_GET_TRACK_INFO);
                        } else {
                            pendingItem = audioItem;
                            showDialog(AUDIO_DLG_GET_TRACK_INFO);
                        }
                    }
                }
                return true;

            case CTX_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The text is shared through a plain-text ACTION_SEND intent. Without
                            // a playlist or an item, a toast is shown and nothing is sent.
                            String shareString = buildNowPlayingText(audioItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultArtRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(Audio357609.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio357609.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups that could not act end here too, so they count as consumed.
        return true;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, with the player
            // state name and current index. commit writes synchronously, before the activity goes
            // into the background.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container that onCreate uses.
        AdLoader.loadContentAd(Audio357609.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio357609_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the pending request before the dialog. OK opens the system screen for this package's
     * write-settings permission, and the flow resumes in onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void showWriteSettingsRationale(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message;
        message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Runs on a worker thread and reads the activity's fields directly through its activity
     * reference. It reconciles each playlist item's cache entry with the files on disk and with
     * what the playback service is doing. It returns TRUE when any entry changed, which makes
     * onPostExecute repaint the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio357609 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Boolean changed = Boolean.FALSE;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                boolean autoSave = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When this playlist is not active, AudioItem.empty() takes the place of the
                    // current item, and every PLAYING or STREAMING entry gets the STOPPED branch.
                    boolean playlistIsActive = playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String key = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // Here a file counts as present only while caching is enabled.
                                // With caching off, every flagged entry loses its flag even if its
                                // file is still on disk.
                                if (cacheItem.cached) {
                                    boolean fileExists = (autoSave && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = Boolean.TRUE;
                                    }
                                } else {
                                    // An unflagged DOWNLOADED entry is resolved either way: a
                                    // missing file returns it to NONE, and an existing file sets
                                    // the flag.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (autoSave && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                        if (!fileExists) {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        }
                                        changed = Boolean.TRUE;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on.
                                // Entries still marked PLAYING or STREAMING that are not the
                                // active current track are moved to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsActive || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = Boolean.TRUE;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service leaves the
                            // entry as it is.
                            if (playlistIsActive) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                            changed = Boolean.TRUE;
                                        } else {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                            changed = Boolean.TRUE;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                        changed = Boolean.TRUE;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run; no states are derived
                    // from playback.
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String key = playlistItem.uri;
                            if (activity.audioCacheService.hasCacheItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean fileExists = (autoSave && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = Boolean.TRUE;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (autoSave && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                        if (!fileExists) {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        }
                                        changed = Boolean.TRUE;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // A task cancelled in onStop does not touch the list.
            Boolean bool = (Boolean) obj;
            if (isCancelled()) {
                return;
            }
            if (bool && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio357609_activity_title);

        // Inflates the music controls into the stub before any of the buttons below are looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // No null check here: the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true when a track info dialog was showing or being prepared before the restart
        boolean restoringTrackInfo;
        // A saved "GettingTrackInfo" item also counts as restoring track info, even when the info
        // dialog itself was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitleText(statusText);
            }
            // These three flags come back only from saved state. A fresh start computes them
            // below.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the manager is already loading or expanding, no new request is sent; a fresh start
        // only works out whether the list is expandable, and progress shows when an expansion is
        // running. Otherwise an expandable list is loaded from the saved JSON, and a fixed list is
        // built straight from the four resource arrays with the saved modes.
        playlistLoadPending = false;
        if (Audio357609_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio357609_track_types, R.array.Audio357609_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio357609_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357609_track_types, R.array.Audio357609_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is one day (24 × 60 × 60 × 1000). The age limit drops to 0 when
                // track info is being shown or restored.
                long maxAge = ((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
                refreshPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio357609/playlist_826327_710560_357609";
                Playlist.PlaylistExpander trackBuilder = builder
                    .withResources(this, R.array.Audio357609_track_files, R.array.Audio357609_track_titles, R.array.Audio357609_track_descriptions, R.array.Audio357609_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }

        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The stored name, defaulting to OFF, is parsed with valueOf, which throws
     * IllegalArgumentException for an unknown name instead of returning null. The playlist and
     * service fallbacks therefore run only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences7();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String name = prefs.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences7();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String name = prefs.getString("PLAYLIST_MODE", defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Posted on the seek bar every 1000 ms for as long as the service reports playing. It stops
     * once playback stops, and while seekBar is null (after onStop) it does nothing and posts
     * nothing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // An unknown position (-1) is passed to the seek bar as it is, and the label
                    // shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void showRefreshMenuItem() {
        // Before the options menu exists, the request is only remembered; onCreateOptionsMenu
        // finds it in progressPending and expands the item then.
        progressPending = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
        }
    }

    /**
     * Collapses the refresh item's progress view and drops any remembered request.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressPending = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case AUDIO_DLG_DISPLAY_TRACK_INFO:
                // The view is inflated each time the dialog is created, and onPrepareDialog fills
                // it on every showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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

            // Cancelling the progress dialog aborts a running fetch, clears the pending item and
            // removes the dialog, so the next showDialog creates a fresh one.
            case AUDIO_DLG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(AUDIO_DLG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case AUDIO_DLG_DISPLAY_TRACK_INFO:
                // Each optional field has a heading, a divider line and a text. An empty or null
                // value hides all three; for example an empty trackInfoAlbum makes the album
                // heading, line and text GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;

                    Object viewObj;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final Object viewObj2 = trackInfoView.findViewById(R.id.artist_heading);
                    final Object viewObj3 = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (viewObj2 != null) {
                            ((View) viewObj2).setVisibility(View.VISIBLE);
                        }
                        if (viewObj3 != null) {
                            ((View) viewObj3).setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewObj2 != null) {
                            ((View) viewObj2).setVisibility(View.GONE);
                        }
                        if (viewObj3 != null) {
                            ((View) viewObj3).setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final Object viewObj4 = trackInfoView.findViewById(R.id.album_heading);
                    final Object viewObj5 = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (viewObj4 != null) {
                            ((View) viewObj4).setVisibility(View.VISIBLE);
                        }
                        if (viewObj5 != null) {
                            ((View) viewObj5).setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewObj4 != null) {
                            ((View) viewObj4).setVisibility(View.GONE);
                        }
                        if (viewObj5 != null) {
                            ((View) viewObj5).setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final Object viewObj6 = trackInfoView.findViewById(R.id.year_heading);
                    final Object viewObj7 = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (viewObj6 != null) {
                            ((View) viewObj6).setVisibility(View.VISIBLE);
                        }
                        if (viewObj7 != null) {
                            ((View) viewObj7).setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewObj6 != null) {
                            ((View) viewObj6).setVisibility(View.GONE);
                        }
                        if (viewObj7 != null) {
                            ((View) viewObj7).setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final Object viewObj8 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final Object viewObj9 = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (viewObj8 != null) {
                            ((View) viewObj8).setVisibility(View.VISIBLE);
                        }
                        if (viewObj9 != null) {
                            ((View) viewObj9).setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewObj8 != null) {
                            ((View) viewObj8).setVisibility(View.GONE);
                        }
                        if (viewObj9 != null) {
                            ((View) viewObj9).setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    viewObj = trackInfoView.findViewById(R.id.description_heading);
                    final Object viewObj14 = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (viewObj != null) {
                            ((View) viewObj).setVisibility(View.VISIBLE);
                        }
                        if (viewObj14 != null) {
                            ((View) viewObj14).setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, because scrollTo
                            // before layout has nothing to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (viewObj != null) {
                            ((View) viewObj).setVisibility(View.GONE);
                        }
                        if (viewObj14 != null) {
                            ((View) viewObj14).setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            break;

        // Runs each time the progress dialog is shown. A live stream is fetched from its URI
        // unless it equals lastHtml, in which case ShoutcastInfo.empty() is shown straight away.
        // An asset is opened from the app's assets, and any other item is fetched from its URI.
        case AUDIO_DLG_GET_TRACK_INFO:
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        Audio357609ShoutcastListener listener = new Audio357609ShoutcastListener(this, item);
                        MetadataTask shoutcastTask = new MetadataTask(listener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio357609TrackInfoListener listener = new Audio357609TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        MetadataTask assetInfoTask = new MetadataTask(listener);
                        metadataTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            // An asset path gets the playlist folder as a prefix when the folder
                            // is non-empty; for example folder "audio" and URI "a.mp3" give
                            // "audio/a.mp3".
                            String audioFolder = (playlist != null ? playlist.folder : null);
                            if (audioFolder != null) {
                                if (!"".equals(audioFolder)) {
                                    uri = audioFolder + "/" + uri;
                                }
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetInfoTask.execute(new AssetFileDescriptor[] {afd});

                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio357609TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        MetadataTask remoteInfoTask = new MetadataTask(listener);
                        metadataTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Showing this dialog with no pending item posts the error runnable.
                if (handler != null) {
                    handler.post(new Audio357609TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    private boolean isDifferentFromLastHtml(String html) {
        // A null URI is never different, and otherwise the URI is compared with lastHtml.
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Restored from "LastBad7Html" and compared against stream URIs to skip a repeated metadata
     * fetch. It is volatile so a write from another thread is seen.
     */
    volatile String lastHtml;

    /**
     * Sets the mode on both playlists. The local list is reshuffled for SHUFFLE, and the service's
     * list only when its order differs from the local one, so a shared playlist object is not
     * shuffled twice. Then the indicator, the preference and the toast are updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            boolean needsShuffle = true;
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferences7();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service, the local playlist, the indicator and the preference all get the new mode; a
     * null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferences7();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        // The Toast is created once with empty text, and each later call changes its text and
        // shows it again.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the stored shuffle and repeat modes, so the menu
        // reflects preferences rather than the playlist.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int currentId;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentId = R.id.shuffle_mode_off;
                } else {
                    currentId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(currentId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int currentId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    // Unknown repeat values fall through to the OFF item.
                    default:
                    case OFF:
                        currentId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(currentId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.share:
                consumed = true;
                String shareString = "";
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // With a loaded track the text is "listening to" plus the service's now-playing
                // text, followed by the URI for remote items. For example, now playing "Song" with
                // remote URI U gives listening_to("Song") + " " + U. Without a track, the
                // playlist's current item is described instead, and an empty result falls back to
                // the app name.
                boolean serviceIsPlaying = false;
                if (audioService != null) {
                    serviceIsPlaying = audioService.hasTrack();
                }
                if (serviceIsPlaying) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null) {
                        if (nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareString = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareString = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }

                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultArtRes));
                }

                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                break;

            case R.id.repeat_mode_single:
                // Repeat changes from the menu apply only when a playlist exists. Shuffle changes
                // below leave consumed false, so super also sees them and its answer is returned.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.goto_current_track:
                // Always shows the no_current_track toast.
                Toast.makeText(Audio357609.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            default:
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Builds "title (album, artist, year)" from whichever extras are present, adding the URI for
     * remote items. For example, title "T", album "A" and artist "B" give "T (A, B)". With no
     * title the URI alone is used. The result always goes through the listening_to string, even
     * when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) nowPlayingText += ", " + artist;
                        if (hasYear) nowPlayingText += ", " + year;
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) nowPlayingText += ", " + year;
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                boolean appendUri = item.isRemote();
                if (appendUri) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Fetch state is cleared at once, on whatever thread calls this, and the dialog work is
        // posted to the handler.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(AUDIO_DLG_GET_TRACK_INFO);

                    String shoutcast = "";
                    // For a stream with metadata, the song title is added after two line
                    // separators, and the stream block is five lines: online or offline (status
                    // other than 0 counts as online), current and unique listeners, peak
                    // listeners, max listeners and bitrate.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String delimiter = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + delimiter + delimiter + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delimiter +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + delimiter +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + delimiter +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are set to empty, so onPrepareDialog hides those rows
                    // for this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // New info always opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(AUDIO_DLG_DISPLAY_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause so it survives the activity being killed.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels an info fetch still running so it does not report back to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists re-sync. A stored EXPANDED status runs the expansion again, SAVED
        // reloads the file if it is less than one day old, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio357609_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is in progress, and onCreate treats its
        // presence as restoring track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getPlayerType(this);
        // The playback bind is requested once until onStop unbinds, with serviceBinding covering
        // the gap before onServiceConnected. The cache service binds whenever it is not bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start, and onStop unregisters it and sets the field
        // back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357609.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls from whatever service is known now; onServiceConnected refreshes
        // them again once the bind completes.
        updateUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean itemsAdded = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the item is always shown on the bar with its icon; otherwise it
        // is removed.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible, and progress requested before
        // the menu existed is replayed now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, itemsAdded);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private void setTrackTitleText(String text) {
        // statusText is recorded before the view lookup so it can be saved and restored even if
        // the view is missing.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {

        // -1 means no background colour was found, so the controls keep their background. The text
        // colour goes on to applyThemeColors, where -1 means derive it from the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    private void applyThemeColors(int toolbarTitleColor) {
        // primaryColor comes from the given title colour, or from the text colour for the toolbar
        // theme background when -1 is passed. secondaryColor starts equal to primaryColor and is
        // derived from the theme when it resolves.
        if (toolbarTitleColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarTitleColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, themeResId));
                primaryColor = toolbarTitleColor;
            }
        } else {
            primaryColor = toolbarTitleColor;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, themeResId), primaryColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat icons start in secondaryColor; updateShuffleIndicator and
        // updateRepeatIndicator tint them primaryColor when a mode is active.
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved through the manager unless it is already saving or
        // expanding.
        if (playlistExpandable && !Audio357609_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }

        // The sync task is cancelled before the cache service is unbound, because it calls that
        // service from its worker thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the refresh progress
        // is collapsed along with any remembered request.
        titleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Called on every blinker tick. The label takes the visibility given by blinkOn before
            // it flips, so it alternates between visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stops blinking and forces the label visible, so it is not left invisible halfway through a
     * blink. It only acts once the label view has been cached.
     */
    private void showCurrentTimeLabel() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes update
     * the controls and then repaint the list so rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name the enum does not have.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    // Playing refreshes the whole UI. Paused starts the time label blinking.
                    // Stopped resets progress and blanks the title unless the placeholder shows.
                    // Preparing shows the new track's text and already switches to the pause
                    // button.
                    case Playing:
                        updateUi();
                        updatePlayControls(true);
                        showCurrentTimeLabel();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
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
                        updatePlayControls(false);
                        showCurrentTimeLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        showCurrentTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. While the service is stopped, a real
                // title is blanked instead of being replaced by the incoming text.
                String text = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitleText(text);
            } else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
                // Errors replace the track title rather than opening a dialog.
                String errorMsg = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitleText(errorMsg);
                }
            }
        }
    }

    /**
     * Has no handling and is not registered by this activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from the playlist manager. A loaded or expanded playlist replaces the local
     * one, keeps the saved shuffle and repeat modes and is merged into the service. NOT_LOADED
     * starts an expansion, and only ERROR_EXPANDING changes the UI, by hiding the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean servicePlaylistActive;

            if ("net.mivorio.dev710560.app826327.Audio357609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service exists and
                // either has no playlist or follows the old local one. Only then is the new
                // playlist pushed to the service below.
                servicePlaylistActive = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist adapterPlaylist = Audio357609_PlaylistManager.getCurrentPlaylist();
                if (adapterPlaylist != null) {
                    playlist = adapterPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved back straight away.
                    savePlaylistToService();

                    if (servicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateUi();

                    boolean isActivePlaylist = isPlaylistActive();
                    if (audioService != null && isActivePlaylist) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.Audio357609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app826327.Audio357609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, taken before the expanded playlist replaces the local
                // one.
                servicePlaylistActive = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio357609_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when the manager returned no playlist.
                hideRefreshMenuItem();
            } else if ("net.mivorio.dev710560.app826327.Audio357609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.Audio357609.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable hides the statusText field. It holds the manager's status
                // name, which valueOf turns into a PlaylistStatus.
                String statusText = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts; neither action changes
     * anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
