/*
 * Shows one audio playlist and drives its playback through a bound AudioService, with a second
 * bound AudioCacheService that handles downloads and cache state. When the track resource arrays
 * are expandable, the playlist is loaded or expanded by Audio357503_PlaylistManager, which answers
 * with local broadcasts handled by PlaylistManagerReceiver; otherwise it is built at once in
 * onCreate. Playback changes reach the screen through AudioServiceReceiver broadcasts and the
 * once-a-second progressUpdater poll. onStart binds both services and registers the receivers, and
 * onStop undoes all of it, so most paths first check audioService, audioCacheService and the
 * cached views for null. Shuffle and repeat modes are kept in a named preferences file and are
 * copied onto both the local playlist and the service's playlist. Row context menus lead to
 * ringtone setting behind a two-step permission flow, sharing, track-info dialogs and cache
 * downloads.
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

import net.mivorio.dev710560.app826327.Playlist.RepeatMode;
import net.mivorio.dev710560.app826327.Playlist.ShuffleMode;

/**
 * The activity passes itself as the click, item-click and context-menu listener when refreshList
 * creates the PlaylistAdapter, so row taps end in onItemClick, onCreateItemContextMenu and
 * onContextItemSelected below.
 */
public class Audio357503 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Registered in onStart with the local broadcast manager for the five playback actions and
     * unregistered in onStop, so it only updates the screen while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This early return covers every action, including error and now-playing text. While
            // the service plays some other playlist, this screen ignores all of its broadcasts.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for a null or unknown name.
                AudioService.PlaybackState s =
                    AudioService.PlaybackState.valueOf(stateString);
                switch (s) {
                    case Stopped:
                        // Stopped resets the seek bar and time to zero, shows the play button and
                        // makes the current-time view steadily visible again.
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A real track title is blanked when playback stops, but a title already
                        // showing the no-track text is left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // Preparing takes the title from the service and zeroes progress before
                        // the new track reports any position.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing re-reads duration, position and title through refreshControls,
                        // which also restarts the progress poll.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing starts the blinking of the current-time view. Stopped, Preparing
                        // and Playing all call stopTitleBlink to end it.
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so their playing or paused markers
                // follow the service. recyclerView is set in onCreate and is not checked for null
                // here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshControls sets from audioService.getDuration().
                    int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown unless the service is stopped and the title is not
                // already the no-track text; in that case an empty title is shown. Empty or absent
                // text becomes the no-track string, so the title is never left blank by this
                // branch.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                } else
                    nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title. A broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Receives the results of the load and expand requests sent by loadPlaylist and
     * expandPlaylist, and the manager's error reports.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list on screen before the load. It is also true when the service
                // holds no list at all.
                final boolean playingCurrentList =
                    audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap and written onto the loaded playlist, so the
                // user's stored shuffle and repeat choices win over whatever the loaded file
                // carries.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static holder, not through the broadcast
                // intent.
                Playlist loadedPlaylist = Audio357503_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeIntoService gives the service the new list, keeping its current track
                    // when the lists match, before the adapter redraws from it.
                    mergeIntoService(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded list is saved back at once. The expanded branch below does not save
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    // When the service was playing the old on-screen list or had none, it is
                    // pointed at the new instance so both share one cursor.
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();

                    // refreshControls stops the blink when nothing is playing, so a paused track
                    // of this list needs it started again.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failed, we will need to expand the list
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch, except that nothing is saved here. Progress is
                // hidden even when the manager returned no playlist, so the refresh spinner always
                // ends.
                final boolean playingCurrentList =
                    audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio357503_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoService(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                hideRefreshProgress();
            } else if ("net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only an
                // expansion error changes the screen, by stopping the refresh spinner.
                final String statusName = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity and answers isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Builds the event name from the activity type, here "Audio" lower-cased plus a suffix, giving
     * "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    int shareFallbackRes = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These three codes serve both as runtime permission request codes and as pendingRequestCode
     * values, and each maps to one RingtoneManager type in ensureStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the permission codes 1 to 3.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    /**
     * Managed-dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Pending ringtone request carried across the permission dialogs and screens; -1 in either
     * field means nothing is pending. pendingRingtoneType holds the playlist index of the chosen
     * row, which later reaches setRingtone as its track index.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * A stored mode wins. Because getString defaults to the OFF name and valueOf never returns
     * null, the fallbacks to the playlist, then the service, then OFF run only when no preferences
     * object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getPreferences2();
        if (preferences != null)
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                                                                      RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Same lookup as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the stored
     * default and the last fallback.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPreferences2();
        if (preferences != null)
            shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * Named file holding the two mode keys. It is separate from getPreferences(MODE_PRIVATE),
     * which holds the list position and track state.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", MODE_PRIVATE);
    }

    /**
     * File name sent to the playlist manager with every load, save and expand request, so all
     * three work on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio357503_playlist.json";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the largest age of a stored playlist that loadPlaylist
     * accepts on normal starts.
     */
    private static final long ONEDAY_IN_MILLISECONDS =  1000L * 60L * 60L * 24L;

    /**
     * List shown by the adapter. It can be replaced by the service's own instance when the two
     * match, after which both share one current index.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onStop unbinds and resets
     * serviceBound but leaves this reference set.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private int toolbarColor;
    private int primaryColor = -536870913,
                secondaryColor = -536870913;
    /**
     * Set before bindService and cleared in onStop, so onStart does not bind again while a
     * connection is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * Ringtone, notification and alarm entries start disabled, so onCreateItemContextMenu adds
     * only track info and share rows unless these flags change.
     */
    private boolean ringtoneEnabled = false,
                    notificationSoundEnabled = false,
                    alarmSoundEnabled = false,
                    shareEnabled = true,
                    shareMenuEnabled = true;
    /**
     * True when the playlist comes through the manager service; it decides whether onStop saves,
     * onRestart reloads and the refresh menu item appears.
     */
    private boolean playlistExpandable = false;

    private TextView titleView,
                     currentTimeView,
                     totalTimeView;
    private ImageButton playButton,
                        pauseButton;
    private SeekBar seekBar;
    /**
     * Mirrors the text of the title view. Several paths compare it with the no-track string, and
     * it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Flipped on each blink tick; its current value decides the time view's visibility for that
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run there; background
     * metadata callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;


    /**
     * Bundle keys for onSaveInstanceState and the restore block in onCreate. GETTING_TRACK_INFO
     * holds the parcelable item whose info was being fetched.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * True while the track-info dialog is open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;

    /**
     * Compared by isNotLastBad. A live stream whose uri equals it skips the metadata fetch and
     * shows empty station info.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched, and the task doing it. Both are cleared when the info
     * arrives, when the progress dialog is cancelled and in onDestroy.
     */
    AudioItem pendingTrackItem;
    MetadataTask pendingTask;
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Text for the track-info dialog. onPrepareDialog hides the heading, rule and text of any
     * section whose value is null or empty.
     */
    String trackInfoTitle,
           trackInfoAlbum,
           trackInfoArtist,
           trackInfoYear,
           trackInfoShoutcast,
           trackInfoDescription;
    /**
     * Scroll position of the info dialog, saved with the instance state and restored by a post
     * once the dialog has laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    private CacheHelper trackLoader;
    private Toast toast = null;

    /**
     * Simple ServiceConnection implementation.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on each bind. It refreshes the controls, then reconciles the service's playlist
        // with this screen's list and finally runs any autoplay request from the launching intent.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // serviceRef.get() can yield null, which is why the code below checks audioService
            // again before using it.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this screen's list with autoplay off, so binding alone
                // never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays a matching list, its instance is adopted here
                    // and in the adapter so both sides share the current index. A non-matching
                    // list is left playing untouched.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The intent's track index wins over resumeFromStart, and each is cleared after
                // use so a later rebind does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                } else if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }
            updateModeIndicators();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is consumed by
     * onServiceConnected or refreshList, whichever can play first.
     */
    private int autoPlayTrack = -1;

    private boolean resumeFromStart;

    /**
     * On bind it points the cache service at its files and starts a fresh CacheSyncTask, which
     * reads this activity's fields in the background. onStop cancels that task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio357503_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio357503.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            trackLoader = null;
        }
    };
    /**
     * Each tick applies blinkVisible to the time view and then flips it. Starting from false, the
     * first tick hides the time, the next shows it, and so on. stopTitleBlink forces the view
     * visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It reposts itself only while the service reports playing
     * and seekBar is set, so the chain ends on pause or stop and after onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the time then shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater,1000);
            }
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when showRefreshProgress runs before the menu exists; onCreateOptionsMenu then expands
     * the refresh item. It is saved with the instance state.
     */
    private boolean progressPending;  // true if progress should be shown
    /**
     * Null until the options menu is built, and null when the refresh item is removed, so the
     * progress helpers check it.
     */
    private MenuItem refreshItem;
    private boolean refreshNeeded;    // true if the refresh action should be shown
    /**
     * Order matters: the controls are inflated and wired before any playlist work, saved state is
     * restored before choosing how to get the playlist, and theme colors are applied last, once
     * every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager  = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio357503_activity_title);

        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than giving it
            // a new one.
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlStub.inflate();
            if (musicControlsView == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayPauseButtons swaps their
        // visibility on every state change.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The layout must contain this RecyclerView; later code calls getAdapter on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // A restored open info dialog or a pending info item marks track info as in progress,
            // which later forces a fresh playlist load with maximum age 0.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // The saved title is shown at once, before the service reconnects and
                // refreshControls runs.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start when the service connects, or -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeFromStart = false;

        // If the manager is idle, an expandable list is requested from it asynchronously;
        // otherwise the list is built here from the resource arrays. If the manager is still busy,
        // only the spinner is shown and the result arrives later by broadcast.
        if (!Audio357503_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio357503_track_types,
                R.array.Audio357503_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally a stored list up to one day old (86,400,000 ms) is reused; with track
                // info in progress the age limit is 0.
                long maxAge = ONEDAY_IN_MILLISECONDS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Built synchronously from the file, title, description and type arrays, so the
                // list is on screen before the service even connects.
                Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
                loader.name = "Audio357503/playlist_826327_710560_357503";
                Playlist.PlaylistExpander expander = loader.withResources(this,
                        R.array.Audio357503_track_files,
                        R.array.Audio357503_track_titles,
                        R.array.Audio357503_track_descriptions,
                        R.array.Audio357503_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                // Check if we need refresh action to show
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio357503_track_types,
                    R.array.Audio357503_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio357503_PlaylistManager.isLoading(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adsLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adsLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take colors from the toolbar theme.
        applyThemeColors(-1);
    }

    int displayRotation = -1;

    /**
     * customColor -1 means take the text color of the toolbar theme background; any other value is
     * used as is. Mode indicators get the secondary color, derived from the theme background and
     * the primary color, and all other controls get the primary color. If the toolbar theme
     * resolves to 0, the colors already in the fields are kept.
     */
    private void applyThemeColors(int customColor) {
        //  Set up button and toolbar icon colors
        if (customColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(primaryColor);
            }
        } else {
            primaryColor = customColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), primaryColor);
        }
        ImageView btn = (ImageView)findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        btn = (ImageView)findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is delegated to the shared checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                               "material");
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the content ad into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adsLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adsLayout);
    }

    /**
     * A toolbar color of -1 leaves the controls' background alone. The body color goes to
     * applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarTextColor, int bodyTextColor) {
        if (toolbarTextColor != -1) {
            toolbarColor = toolbarTextColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio357503_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any running metadata fetch so its result cannot come back to a destroyed activity,
     * then drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and track state are written on every pause, so the next refreshList can
        // scroll back.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * After a restart an expandable list is synced with the manager's stored status: EXPANDED
     * triggers a new expansion, SAVED a load of a list up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio357503_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONEDAY_IN_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the dialog state, track-info text, refresh flags and title so onCreate can rebuild the
     * screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open; otherwise the key is
        // left out and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Runs on every visible start. It reads the player type, binds both services unless already
     * bound or binding, registers each receiver that is not yet registered and then refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
            // finishes the setup.
            Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when their field is null, and onStop nulls the fields on
        // unregistering, so each is registered at most once per start.
        if (audioServiceReceiver == null) {
            IntentFilter playFilter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
            playFilter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playFilter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            playFilter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            playFilter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            playFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, playFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
        }
        refreshControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row, or 0 when none is (-1), plus the playlist's player state
     * and current index. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        int listIndex = firstVisibleItem == -1 ? 0 : firstVisibleItem;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache sync, unbinds both services, unregisters all receivers and drops cached views so they
     * are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio357503_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With seekBar cleared, a pending progressUpdater run stops without reposting.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * holder, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.action.SAVE", null, this, Audio357503_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio357503_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The manager discards a stored list older than the given age. Its result arrives as a loaded
     * or not-loaded broadcast, and not-loaded leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent loadIntent = new Intent("net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.action.LOAD", null, this, Audio357503_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(loadIntent);
    }

    /**
     * Builds a playlist shell with name, modes and id, while the track resource ids travel as
     * extras so the manager fills the tracks itself. It asks for a save afterwards and shows the
     * refresh spinner until the expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357503_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio357503/playlist_826327_710560_357503";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist pendingPlaylist = expander.build();
        Audio357503_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357503_track_files);
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357503_track_titles);
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357503_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357503_track_types);
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * False whenever the service or the playlist is absent; otherwise Playlist.matches decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track
     * when the service already plays the same list.
     */
    private void mergeIntoService(Playlist newPlaylist) {
        // Nothing is done without a service or a new list. A service with no list simply receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service already holds this very instance, only the player state is
                // copied. A different list that does not match is not handed over at all.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise the playing item is searched in the new list, first as
                    // an item, then by uri. Example: the service plays item B at its index 3 but B
                    // sits at index 1 in the new list, so the new list's cursor becomes 1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own cursor unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both indicators redraw from the stored modes, not from the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Handles requests from UI widgets.
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v) {
        // Play gives the service this screen's list every time and sends its play action with the
        // list's current index, or 0 without a list. Pause and stop only forward the service's own
        // actions.
        if (v == null)
            return;
        int clickedId = v.getId();
        if (clickedId == R.id.play) {
            if (audioService != null) {
                // start currently selected item
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (clickedId == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (clickedId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (clickedId == R.id.prev) {
            // When the service plays this list, it changes track itself. Otherwise only the local
            // cursor moves and the rows redraw; no sound starts.
            if (isPlayingCurrentPlaylist()) {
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
        } else if (clickedId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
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
        } else if (clickedId == R.id.indicator_shuffle) {
            // Shuffle toggles between two states; repeat cycles OFF, then ONE_TRACK, then
            // ALL_TRACKS, then OFF again.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (clickedId == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the mode on both lists. On SHUFFLE the service's list is reshuffled only when its order
     * differs from the local one, so a shared instance, adopted in onServiceConnected, is not
     * shuffled twice. The mode is then stored and the toast shown.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the local list through its
     * field, then is stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One toast is reused, so quick taps replace its text instead of queueing several toasts. Null
     * or empty messages show nothing.
     */
    private void showToast(String message) {
        int duration = Toast.LENGTH_SHORT;
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", duration);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Handles requests from context menu
     * @param i the selected menu item
     */
    @Override
    public boolean onContextItemSelected(MenuItem i) {
        int id = i.getItemId();
        if (id == -1)
                return super.onContextItemSelected(i);

        int groupId = i.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm entries first need system-settings write access,
            // then storage permission. Either step may open a dialog, and the pending fields carry
            // the request until it finishes.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_RINGTONE_PERMISSION, id);
                    } else {
                        requestSettingsPermission(REQUEST_RINGTONE_PERMISSION, id);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_NOTIFICATION_PERMISSION, id);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, id);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_ALARM_PERMISSION, id);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM_PERMISSION, id);
                    }
                }
                break;
            case 4:
                // Shares a text built from the chosen row; no intent is sent when the playlist or
                // the row is absent.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareFallbackRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual metadata fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem  = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 12:
                // Only downloadable, non-live items are fetched, through the bound cache service
                // when connected, otherwise through a start command to that service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 11:
                // Downloads the item and plays it when done. The play request is wrapped in a
                // PendingIntent carrying the index, playlist id, manager prefix, title and a
                // nested PendingIntent that reloads the stored playlist. Two separate IdGenerator
                // values are used as request codes so the two PendingIntents do not share one
                // identity.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int notificationId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String requestedTitle = audioItem.title;

                        Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", id);
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357503_PlaylistManager.getPrefix());
                        if (requestedTitle != null && !requestedTitle.isEmpty())
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", requestedTitle);
                        Intent loadIntent = Audio357503_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent contentIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", contentIntent);
                        PendingIntent autoplayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithOptions(audioItem.uri, false,
                                    true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, through the bound service or by a start command.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                // Both play groups start the chosen index through playTrack.
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing; other rows are ignored.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Restarting from the beginning seeks to 0 only for the current track of the
                // playing list, and in both cases clears the stored progress kept in the cache
                // service under the item's key. Rows redraw only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String bookmarkUrl = playlist.getItemKey(id);
                            audioCacheService.setItemProgress(bookmarkUrl, 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        String bookmarkUrl = playlist.getItemKey(id);
                        audioCacheService.setItemProgress(bookmarkUrl, 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(i);
        }
        return true;
    }

    /**
     * Requests storage permission if necessary, and sets the ringtone for the given request
     * once the permission is granted.
     */
    private void ensureStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingRequestCode so the permission result
                                    // maps back to the chosen ringtone type.
                                    ActivityCompat.requestPermissions(Audio357503.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );

            } else {
                ActivityCompat.requestPermissions(Audio357503.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // The second argument named ringtoneType is the playlist index from the menu; the
            // request code chooses the RingtoneManager type.
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier levels are treated as able to write.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the pending request, then offers the system screen that grants this package
     * settings-write access. The return lands in onActivityResult with REQUEST_CHANGE_SETTINGS.
     */
    private void requestSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      switch (which) {
                          case DialogInterface.BUTTON_NEGATIVE:
                              pendingRequestCode = -1;
                              pendingRingtoneType = -1;
                              break;
                          case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                              startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                              break;
                          default:
                              pendingRequestCode = -1;
                              pendingRingtoneType = -1;
                              break;
                      }
                  }
              },
              new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      pendingRequestCode = -1;
                      pendingRingtoneType = -1;
                  }
              }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, a granted write access continues to the storage step with the
        // saved request. A refusal drops it.
        if (requestCode == REQUEST_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a first grant result of PERMISSION_GRANTED sets the ringtone. The pending fields
        // are cleared afterwards in every case, including other request codes.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;

    }

    /**
     * Sets system ringtone to the specified track.
     * @param trackIndex index of the track in the playlist
     * @param ringtoneType ringtone type from RingtoneManager
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks in order: storage mounted, playlist present, index valid, not a live stream, and,
        // for phone ringtones only, telephony present. The work then goes to SetRingtoneService
        // with the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {  // Can read & write
            AudioItem audioItem = null;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (playlist.isValidIndex(trackIndex))
                audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value.
     * Callers here only pass those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNotLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * With station info, the title gets the song title after a blank line, for example "Radio" and
     * song "Tune" give "Radio", two line separators, then "Tune". The status, listener, peak,
     * maximum and bitrate lines form the station section. Artist, album and year are emptied so
     * their sections stay hidden.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // Info is compared by identity with ShoutcastInfo.empty(), so only that very object counts
        // as empty.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                : item.title;
            shoutcastText = new StringBuilder()
                .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called off the UI thread. The pending fields are cleared at once, and the dialog work
     * is posted to the handler, which runs on the activity's thread.
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates it again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Runs on each showDialog. For the info dialog it fills five sections, each shown only when
     * its text is non-empty. For the progress dialog it starts a new fetch every time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out;
                        // trackInfoScrollY is 0 for new info and the saved offset after
                        // recreation.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use a station-info fetch unless their uri equals lastBadHtml, in which
            // case empty info is shown at once. Other items get a track-info fetch from an asset
            // or a uri. With no pending item an error runnable is posted.
            final AudioItem musicToUse  = pendingTrackItem;
            if (musicToUse != null) {
                if (musicToUse.type.isLiveStream()) {
                    if (isNotLastBad(musicToUse.uri)) {
                        pendingTrackItem = musicToUse;
                        PlaylistDialogListener trackInfoListener = new PlaylistDialogListener(this, musicToUse);
                        MetadataTask metadataTask = new MetadataTask(trackInfoListener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{musicToUse.uri});
                    } else {
                        showShoutcastInfo(musicToUse, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = musicToUse;
                    Audio357503TrackInfoListener trackInfoListener = new Audio357503TrackInfoListener(this, musicToUse);
                    if (musicToUse.isAsset()) {
                        MetadataTask assetInfoTask = new MetadataTask(trackInfoListener);
                        pendingTask = assetInfoTask;
                        try {
                            String localUrl = musicToUse.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed to asset uris, so folder "music" and
                            // uri "a.mp3" open "music/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder))
                                localUrl = assetFolder + "/" + localUrl;
                            // openFd throws an IOException, FileNotFoundException included, when
                            // the asset cannot be opened as a descriptor; the catch then clears
                            // the pending fields and posts a fallback runnable for the item.
                            AssetFileDescriptor fd = getAssets().openFd(localUrl);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new TrackInfoFallbackRunnable(this, musicToUse));
                        }
                    } else {
                        MetadataTask remoteInfoTask = new MetadataTask(trackInfoListener);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{musicToUse.uri});
                    }
                }
            } else {
                if (handler != null)
                    handler.post(new Audio357503TrackInfoErrorRunnable(this));

            }
        }
    }
    /**
     * Each dialog is created once and reused until removeDialog. The info dialog keeps its
     * inflated view in trackInfoView for onPrepareDialog, and both of its close paths clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater infalInflater =  LayoutInflater.from(this);
            trackInfoView = infalInflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.app.AlertDialog.Builder(this)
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so no late
            // result reopens it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is forced into the toolbar when enabled and removed otherwise. The refresh item is
     * kept only when needed and is captured in refreshItem, and a spinner requested before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark shuffleMode as selected
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int selectedItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL
                                         ? R.id.shuffle_mode_off
                                         : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(selectedItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        shuffleModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                RepeatMode theRepeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (theRepeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = shuffleMenu.findItem(selectedId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection

        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // The share text prefers the service's now-playing title, skipping the no-track
                // text, plus the uri of a remote item. Without a track it falls back to the list's
                // current item, and finally to the app-name text.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareFallbackRes));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding so refreshList can return to it once
                // the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        // Items handled here return true. The rest go to the superclass, and false is returned
        // only when it declines too.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
        } else {
            return true;
        }
        return false;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as lacking
     * it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the item exists; otherwise remembers the request in
     * progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        progressPending = false;
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread, reading the
     * activity's fields directly. It returns whether any record changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio357503 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String url;
                CacheItem.CacheState itemState;
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, playingCurrentList is false, which also
                    // keeps the current-item branch at the end of the loop from running.
                    AudioItem currentItem = playingCurrentList ? activity.audioService.getCurrentItem()
                                                           : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasCacheItem(url)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(url);
                            // A cached entry keeps its flag only while caching is enabled and its
                            // file exists on disk; otherwise the flag is cleared.
                            if (cache.cached) {
                                boolean shouldKeep = cacheEnabled;
                                boolean keepOnDevice = false;
                                if (shouldKeep && activity.audioCacheService != null) {
                                    if (cache.fileName != null && cache.fileName.length() > 0) {
                                        File outputFile = new File(activity.audioCacheService.getCachedFilePath(cache.fileName));
                                        keepOnDevice = outputFile.exists();
                                    }
                                }
                                if (!keepOnDevice) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean shouldKeep = cacheEnabled;
                                boolean keepOnDevice = false;
                                if (shouldKeep && activity.audioCacheService != null) {
                                    if (cache.fileName != null && cache.fileName.length() > 0) {
                                        File outputFile = new File(activity.audioCacheService.getCachedFilePath(cache.fileName));
                                        keepOnDevice = outputFile.exists();
                                    }
                                }
                                if (keepOnDevice) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            itemState = cache.state;
                            // Queued entries download only when auto-download is enabled and the
                            // item is downloadable and not live.
                            if (queueEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (itemState == CacheItem.CacheState.PLAYING
                                       || itemState == CacheItem.CacheState.STREAMING) {
                                // Entries marked PLAYING or STREAMING that are not the service's
                                // current item are set to STOPPED.
                                if (!playingCurrentList || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused.
                        if (playingCurrentList && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())  {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. continue skips an unchanged
                    // entry, so changed turns true only when a record is actually rewritten.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        url = item.uri;
                        if (activity.audioCacheService.hasCacheItem(url)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(url);
                            if (cache.cached) {
                                boolean shouldKeep = cacheEnabled;
                                boolean keepOnDevice = false;
                                if (shouldKeep && activity.audioCacheService != null) {
                                    if (cache.fileName != null && cache.fileName.length() > 0) {
                                        File outputFile = new File(activity.audioCacheService.getCachedFilePath(cache.fileName));
                                        keepOnDevice = outputFile.exists();
                                    }
                                }
                                if (!keepOnDevice) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    continue;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean shouldKeep = cacheEnabled;
                                boolean keepOnDevice = false;
                                if (shouldKeep && activity.audioCacheService != null) {
                                    if (cache.fileName != null && cache.fileName.length() > 0) {
                                        File outputFile = new File(activity.audioCacheService.getCachedFilePath(cache.fileName));
                                        keepOnDevice = outputFile.exists();
                                    }
                                }
                                if (keepOnDevice) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;
    /**
     * The same listener serves OK and Cancel, and the which argument tells them apart; dismissing
     * by back goes to the cancel listener.
     */
    private void showConfirmDialog(String confirmationText,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
            .setMessage(confirmationText)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row.
     * With a bound service it runs a pending autoplay, or a start from track 0, only when the
     * service is stopped or paused on another list; the request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357503);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int index = 0;
        if (preferences != null) {
            index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // For example, with autoPlayTrack 2 and the service paused on this same list,
                // nothing starts and the paused track stays; paused on another list, track 2
                // starts.
                if (audioService.isStopped()
                    || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumeFromStart) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                    || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            } else {
                return;
            }
            resumeFromStart = false;
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons still
     * see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void resetProgressDisplay() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * The time view is made visible so a blink does not leave it hidden.
     */
    private void stopTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int id) {
        // Negative ids from the adapter are ignored.
        if (id < 0)
            return;
        playTrack(id);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor, then plays only when the adapter has an item at that index and the
     * service is bound. The service gets the list with autoplay off plus a play action carrying
     * the index. A missing binding is started again with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view lets the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Looks up the seek bar again on each call. When the service plays this list, it loads
     * duration, position, title and times, starts the progress poll and enables seeking. Otherwise
     * every control is reset to the no-track state.
     */
    private void refreshControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when no view is cached, no
                    // text is set, or the text is the no-track string.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else
                        seekBar.setProgress(0);
                    setCurrentTime(currentTime);
                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        totalTime = TimeFormatter.format(duration);
                    setTotalTime(totalTime);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int s, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(s);
                            setCurrentTime(TimeFormatter.format(s));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts as not playing when it plays another list, so this screen then
        // shows the play button.
        if (!isPlayingCurrentPlaylist())
            playing = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * OFF shows the plain icon in the secondary color, ONE_TRACK the single-track icon in the
     * primary color, ALL_TRACKS the plain icon in the primary color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView ib = (ImageView)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            switch (repeatMode) {

                case OFF:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    ib.setColorFilter(color);
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolors the button with the primary color and keeps its current drawable;
     * other modes restore the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Non-null only between registration in onStart and unregistration in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * A title is followed by any artist, album and year in parentheses, for example "Song" with
     * artist "A" and year "1999" gives "Song (A, 1999)". A remote item adds its uri, and an item
     * without a title uses its uri alone. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum)
                            nowPlayingText += ", " + album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * menuId is the playlist index and becomes every entry's item id, while the group ids match
     * the cases in onContextItemSelected. The ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuId) {
        if (playlist == null || !playlist.isValidIndex(menuId))
            return;
        AudioItem audioItem = playlist.getItem(menuId);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, menuId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony())
            menu.add(1, menuId, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            menu.add(2, menuId, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(3, menuId, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, menuId, 0, R.string.audio_context_menu_share);
    }
}
