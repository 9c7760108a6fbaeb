/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending intents to a bound AudioService. AudioService and
 * AudioCacheService are bound in onStart and unbound in onStop. Local broadcasts bring in playback
 * state, position and now-playing text, plus load, expand and save results from
 * Audio357633_PlaylistManager, whose shared playlist then replaces the activity's own. The
 * playlist is built straight from resource arrays or, when expandable, loaded from or expanded
 * into a JSON file by that manager. Shuffle and repeat modes persist in shared preferences and are
 * pushed to both playlists.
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

public class Audio357633 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean isEnabled = true;

    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it while the dialog is showing, onCreate restores it, and onPrepareDialog reapplies it with
     * a posted scrollTo. showTrackInfo resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track info dialog, filled by showTrackInfo and read by
     * onPrepareDialog. A null or empty value hides that section's heading, divider line and text.
     * All six survive recreation through the saved-instance bundle.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum,
            trackInfoYear, trackInfoDescription, trackInfoShoutcast;

    /**
     * Item whose info is being fetched. The context menu sets it before
     * showDialog(DIALOG_PROGRESS), and it is cleared when the fetch finishes, is cancelled or
     * fails to open its asset. A non-null value restored in onCreate counts as a fetch in
     * progress.
     */
    AudioItem pendingItem;
    /**
     * Metadata fetch that is running now. Cancelling the progress dialog and onDestroy both cancel
     * it and set it to null.
     */
    MetadataTask activeTask;
    /**
     * Declared volatile, so a write on one thread is seen by reads on any other.
     * differsFromLastHtml compares a live stream's URI with it, and a match skips the network
     * fetch. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Cache reconciliation task started each time the cache service connects; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask infoTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled on every
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Passed to ResourceUtils.getAppName to build the fallback share text when no track text is
     * available.
     */
    int listeningToId = -1;
    /**
     * True while the track info dialog is meant to be on screen. Its OK and cancel handlers clear
     * it, and it is saved across recreation so a restored activity keeps the dialog's data.
     */
    boolean showingTrackInfo;

    private CacheHelper cacheLoader;
    /**
     * Cached view lookups. updateControls looks seekBar up again on every call, and onStop nulls
     * titleView and seekBar so the next access finds the views again. The other fields are looked
     * up lazily on first use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Process-local broadcast manager. The three receivers are registered on it in onStart and
     * unregistered in onStop, so they are only live between those calls.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist shown in the list. It is replaced by the manager's shared playlist when a load or
     * expand completes, and by the service's own instance when the two match on connection, so
     * both sides then work on one object.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not yet found. It is
     * saved across recreation and compared with the no_track string to decide whether to overwrite
     * or blank the title.
     */
    private String statusText;

    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset to false in each onPause.
     */
    private boolean retainedInstance;
    /**
     * Refresh item of the options menu, or null when refresh is not needed or the menu does not
     * exist yet. Expanding its action view shows the refresh spinner.
     */
    private MenuItem refreshItem;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * One toast reused by showToast, so a quick run of mode changes replaces the text on screen
     * rather than queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) saved while a permission dialog,
     * permission request or settings screen is open; -1 means nothing is pending. It doubles as
     * the runtime-permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position paired with pendingRequestCode; -1 means no position is pending. Both are
     * reset together once the request is carried out or refused.
     */
    private int pendingItemIndex = -1;
    private int toolbarColor;
    /**
     * Starting tints for the control icons and text. applyToolbarTheme recomputes both from the
     * toolbar theme or from a palette color.
     */
    private int normalTint = 0xdfffffff;
    private int accentTint = 0xdfffffff;

    /**
     * Set by the player connection callback and cleared on disconnect or unbind. bindRequested
     * blocks a second bindService call while a bind is already in flight; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set to auto-play track 0. onCreate resets it to false, and the connection callback and
     * refreshList consume it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and refreshList first sees both a playlist and the service plays it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Spinner request made before the refresh menu item existed. onCreateOptionsMenu honors it
     * once the item is found. It is saved across recreation.
     */
    private boolean showRefreshSpinner;
    /**
     * Whether the options menu keeps its refresh item. Set when the playlist is expandable, since
     * only that kind can be expanded again.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist comes from Audio357633_PlaylistManager (load or expand) rather than
     * being built straight from resources.
     */
    private boolean playlistExpandable;

    /**
     * Switches for the context-menu actions. They decide both which entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Created on the thread that constructs the activity. It posts dialog and fallback work from
     * fetch callbacks back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Player service reference set by playerConnection. It stays in place after an unexpected
     * disconnect and is dropped only in onDestroy.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Cache service reference set by cacheConnection; null until the cache binding first connects.
     */
    private AudioCacheService audioCacheService;

    /**
     * A non-null receiver field means that receiver is registered. onStart registers only null
     * ones, and onStop unregisters and nulls them.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Visibility the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Runs when the player service binds. It takes the service from the binder, refreshes the
     * controls and resumes blinking if this playlist is paused. It then gives the service this
     * playlist when the service has none or an empty one, or adopts the service's instance when
     * the two match, so the index and state are shared. Last, it plays any pending auto-play
     * track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceRef; audioService is null when that
            // reference yields nothing, and each use below checks for that.
            ServiceBinder localBinder = (ServiceBinder) service;
            audioService = (AudioService) localBinder.serviceRef.get();

            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it takes this playlist from the start with
                // auto-play off. A service already playing another, non-matching playlist is left
                // alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's object, not copying it, means later index changes
                    // made by either side are seen by both. The adapter is pointed at the same
                    // object so the rows reflect them too.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(playlist);
                    }
                }

                // An explicit track wins over autoPlayPending. For example, launching with
                // AutoPlayTrack=3 plays index 3 and then clears both flags, so refreshList will
                // not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            // Icons follow the saved preference values; getShuffleMode and getRepeatMode fall back
            // to the playlist or service only when no preferences are available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is still denied, the pending ringtone
     * request is dropped. Otherwise the stored type and position resume in checkAndSetRingtone,
     * which then also checks the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            } else {
                // Both values must still be set. A negative or cancel click on the permission
                // dialog resets them to -1, so nothing is retried.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkAndSetRingtone(pendingRequestCode, pendingItemIndex);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs when the cache service binds. It points the service at its cache files and then starts
     * a CacheSyncTask. Starting it only here means the reconciliation runs after the cache service
     * exists and once per binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder localBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) localBinder.serviceRef.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio357633_cache.dat");
            // owner must be set before execute, because doInBackground and onPostExecute read
            // everything through it.
            infoTask = new CacheSyncTask();
            infoTask.owner = Audio357633.this;
            infoTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheLoader is nulled with the flag; audioCacheService keeps its last reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. BlinkController is
     * started while playback is paused, and stopBlink makes the label visible again. Nothing
     * happens before the label has been looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position. It reschedules itself every
     * 1000 ms through seekBar.postDelayed only while the service reports playing, so the loop ends
     * by itself once playback stops or the seek bar or service goes away.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the label then reads
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTimeText = formatTime(position);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles Audio357633_PlaylistManager results. A load or expand swaps in the manager's shared
     * playlist, a failed load falls back to expanding, and an expand error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean mustRestart;

            // mustRestart is worked out before the field is replaced, so it compares the service
            // with the old playlist. The repeat and shuffle modes are read from preferences and
            // copied onto the loaded playlist, so a loaded file cannot override the user's choice.
            if ("net.mivorio.dev710560.app826327.Audio357633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                mustRestart = audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null shared playlist leaves everything as it was, including the controls.
                Playlist sharedPlaylist = Audio357633_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setAudioServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The adopted playlist, now carrying the current modes, is sent back to the
                    // manager to be written out.
                    savePlaylist();

                    // The service had no playlist or the previous one, so it is switched to the
                    // new object, starting at index 0.
                    if (mustRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.Audio357633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from resources by an expand,
                // which also shows the spinner.
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app826327.Audio357633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as a load, without a save here, since expandPlaylist asked the
                // manager to save after expanding. The spinner is hidden whether or not a playlist
                // arrived.
                mustRestart = audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio357633_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setAudioServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (mustRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("net.mivorio.dev710560.app826327.Audio357633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.Audio357633.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra must hold an exact PlaylistStatus name; valueOf throws on an
                // unknown one. A null extra skips the switch. Only ERROR_EXPANDING changes
                // anything on screen.
                String statusString = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop showing the progress spinner
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService; neither the success branch nor the
     * error branch acts on them.
     */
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
     * Reacts to player broadcasts only while the service is playing this activity's playlist.
     * Broadcasts about any other playlist are ignored whole, so another screen's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (isPlayingCurrentPlaylist) {
                if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
                    String newPlaybackStateString = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold an exact PlaybackState name; valueOf throws on
                    // null or on any other string.
                    AudioService.PlaybackState newPlaybackState =
                            AudioService.PlaybackState.valueOf(newPlaybackStateString);

                    String text;
                    switch (newPlaybackState) {
                        default:
                            break;

                        // A new track is starting. The title comes from the service, the pause
                        // button shows, blinking stops and the progress resets to 0 and "0:00".
                        case Preparing:
                            if (audioService != null) {
                                text = audioService.getNowPlayingText();
                                setTrackTitle(text);
                            }

                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateControls();

                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;

                        // Paused: the play button comes back and the time label starts blinking to
                        // mark the pause.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        // Stopped: progress and buttons reset, and the title is blanked unless it
                        // already shows the no_track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlink();

                            // Clear the text from the previous track.
                            if (statusText != null && !statusText.equals(getString(net.mivorio.dev710560.app826327.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                    }

                    // Update list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws all rows, so per-row play indicators follow the
                    // service.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and label take the position from the extra; 0 is used when the
                    // extra is absent.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String currentTimeText = formatTime(position);
                        setCurrentTimeText(currentTimeText);
                    }
                } else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");

                    // Null or empty text shows the no_track string. Non-empty text is replaced by
                    // "" while the service is stopped and the title is not already the
                    // placeholder.
                    if (text == null || text.length() == 0) {
                        text = getString(net.mivorio.dev710560.app826327.R.string.no_track);
                    } else {
                        // Blank out the now playing text while the service is stopped.
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(net.mivorio.dev710560.app826327.R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the track title; a null one leaves the
                    // title as it was.
                    String errorMsg = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Registered by no code in this activity; its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list and restores
     * saved state. It then picks how to get the playlist. Unless the manager is already busy, an
     * expandable playlist is loaded asynchronously and any other kind is built straight from
     * resource arrays. The adapter is created in refreshList, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(net.mivorio.dev710560.app826327.R.string.Audio357633_activity_title);

        // The stub is replaced by the music controls layout. NO_ID lets the inflated view keep its
        // own id, so later lookups by R.id.music_controls reach the inflated layout.
        ViewStub controlsStub = (ViewStub) findViewById(net.mivorio.dev710560.app826327.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(net.mivorio.dev710560.app826327.R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached the first time and shared with updatePlayPauseButtons, which
        // looks them up lazily too.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is assumed to be found; every later call to recyclerView.getAdapter relies on
        // it.
        recyclerView = (RecyclerView)findViewById(net.mivorio.dev710560.app826327.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //Initialize adapter in refreshList()

        boolean pendingCanIt = false;
        // pendingCanIt becomes true when the track info dialog was showing or a track info fetch
        // was running at the time of recreation; it then shortens the playlist load age below.
        if (savedInstanceState != null) {
            pendingCanIt = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pendingCanIt;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved in-flight item marks a fetch that was running when the activity was torn
            // down.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingCanIt = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored at once, before any service connects, so the last text stays
            // visible.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showRefreshSpinner = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only an explicit track index auto-plays; autoPlayPending is set false for every launch.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // The manager is idle, so this activity starts the playlist work itself. While it is busy,
        // a broadcast will deliver the result instead.
        if (!Audio357633_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev710560.app826327.R.array.Audio357633_track_types, net.mivorio.dev710560.app826327.R.array.Audio357633_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                boolean pending = showingTrackInfo || pendingCanIt;
                // The max age is 0 when the track info dialog was showing or a fetch was running,
                // and otherwise 24*60*60*1000 = 86,400,000 ms, one day. It goes to the manager as
                // MAX_AGE_MILLISECS.
                long age = pending ? 0L : 24 * 60 * 60 * 1000L;
                loadPlaylist(age);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays, using
                // the modes from preferences and this class's name as its id. The list is then
                // filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio357633/playlist_826327_710560_357633";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, net.mivorio.dev710560.app826327.R.array.Audio357633_track_files, net.mivorio.dev710560.app826327.R.array.Audio357633_track_titles,
                        net.mivorio.dev710560.app826327.R.array.Audio357633_track_descriptions, net.mivorio.dev710560.app826327.R.array.Audio357633_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is busy, so no load is started. On a fresh start there is no saved state
            // to hold the flags, so the expandable check is repeated for the menu.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev710560.app826327.R.array.Audio357633_track_types, net.mivorio.dev710560.app826327.R.array.Audio357633_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expand already in progress shows the spinner; showRefreshAction defers it until
            // the menu item exists.
            if (Audio357633_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(net.mivorio.dev710560.app826327.R.id.contentAdLayout));

        WindowManager display = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = display.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 asks for the tint taken from the toolbar theme, not from a palette color.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position, player state and current track index on each pause, so
     * refreshList can restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded by a flag
     * or a null check, so onStart can run again after onStop without duplicate bindings or
     * registrations. updateControls at the end shows the idle state until the player connection
     * arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first is still connecting, because
        // serviceBound only becomes true in the callback.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null,
                    Audio357633.this, AudioService.class);
            // The player type extra is sent as 0 for the bind; streamType is read above but not
            // sent here.
            serviceIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is set only once the connection callback arrives.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null,
                    Audio357633.this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and the field is what onStop later
        // unregisters.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357633.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the idle state at once if the service is not connected yet; the connection
        // callback refreshes the controls again.
        updateControls();
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved unless the manager is
     * already saving or expanding, the cache task is cancelled, both services are unbound and the
     * receivers unregistered. Broadcasts sent while stopped reach no receiver here, which is why
     * onRestart asks the manager for its last status.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio357633_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interrupt also makes onPostExecute skip its list refresh.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Only a binding that completed is unbound. Clearing bindRequested lets the next onStart
        // bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Nulling these forces the next updateControls or setTrackTitle to look the views up
        // again.
        titleView = null;
        seekBar = null;

        // Collapses the spinner. showRefreshSpinner is also cleared, so it does not reappear on
        // the next menu creation.
        hideRefreshAction();
    }

    /**
     * Stores what onCreate reads back: the in-flight item, the last skipped stream URI, the dialog
     * flag and scroll, the track info text, the menu and refresh flags, and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshSpinner);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs before onStart after the activity was stopped. An expandable playlist refreshes its ad
     * and catches up with the manager's last status. EXPANDED triggers a new expand, SAVED reloads
     * with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio357633_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Managed-dialog hook that runs on each showDialog. For the track info dialog it fills the
     * views from the trackInfo fields. For the progress dialog it starts the metadata fetch for
     * pendingItem, so every show of the progress dialog begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The views are filled only while showingTrackInfo is set and the dialog's view
                // exists; otherwise the dialog keeps its previous content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(net.mivorio.dev710560.app826327.R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.artist_text);
                    // Each optional section below follows one rule: the heading, divider line and
                    // text show only for a non-empty value and are GONE otherwise. showTrackInfo
                    // sets artist, album and year to "", so those three stay hidden for the
                    // entries it creates.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after the
                            // newly shown text is laid out; scrolling before layout would have no
                            // height to scroll into.
                            ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Picks how to fetch metadata by item kind. Non-live assets open a file descriptor
            // from the app's assets, other non-live items pass their URI to MetadataTask, and live
            // streams use a Shoutcast listener unless the URI equals lastBadHtml.
            case DIALOG_PROGRESS:
                AudioItem pending = pendingItem;
                if (pending != null) {
                    if (!pending.type.isLiveStream()) {
                        pendingItem = pending;
                        Audio357633TrackInfoListener callback = new Audio357633TrackInfoListener(this, pending);
                        if (pending.isAsset()) {
                            MetadataTask assetTask = new MetadataTask(callback);
                            activeTask = assetTask;
                            try {
                                String filename = pending.uri;

                                // Asset names are relative to the playlist folder; for folder
                                // "audio" and uri "a.mp3" the asset opened is "audio/a.mp3". A
                                // null or empty folder uses the uri as given.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                activeTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio357633TrackInfoFallbackRunnable(this, pending));
                                }
                            }
                        } else {
                            MetadataTask remoteTask = new MetadataTask(callback);
                            activeTask = remoteTask;
                            remoteTask.execute(new String[]{pending.uri});
                        }
                    } else {
                        // A live stream whose URI equals the last skipped one skips the network
                        // fetch and shows the dialog with an empty ShoutcastInfo right away.
                        if (differsFromLastHtml(pending.uri)) {
                            pendingItem = pending;

                            Audio357633ShoutcastListener callback = new Audio357633ShoutcastListener(this, pending);

                            MetadataTask metadataTask = new MetadataTask(callback);
                            activeTask = metadataTask;
                            metadataTask.execute(new String[]{pending.uri});
                        } else {
                            showTrackInfo(pending, ShoutcastInfo.empty());
                        }
                    }
                } else {
                    // No item to fetch: an error runnable is posted instead of starting any task.
                    if (handler != null) {
                        handler.post(new Audio357633TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Managed-dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Creates a managed dialog the first time its id is shown; later shows reuse it until
     * removeDialog discards it. The track info dialog keeps its inflated view in trackInfoView.
     * Both ways of closing it clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(net.mivorio.dev710560.app826327.R.layout.audio_track_info, null);

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                        this);

                dialog = builder.setTitle(net.mivorio.dev710560.app826327.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // The progress dialog is removed after each fetch, so every track info request gets a
            // fresh one and a new onPrepareDialog pass.
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(net.mivorio.dev710560.app826327.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                dialog = progressDialog;
                // Cancelling stops the fetch and removes the dialog, but only while a task is
                // active; with no active task the cancel leaves the fetch state as it is.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Cancels any running metadata fetch and drops the item and service references before the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Dispatches the control buttons by view id. Playback commands go to the service as intents
     * through startService. Previous and next only move the local selection when the service is
     * not playing this playlist. The shuffle and repeat buttons cycle their modes and show a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this playlist to the service and starts it at the playlist's current index;
        // index 0 is used when there is no playlist.
        if (id == net.mivorio.dev710560.app826327.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        Audio357633.this, audioService.getClass());

                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                String eventName = getEventName();
                String eventLabel = Audio357633.this.getActivityTitleForAnalytics();
            }
        } else if (id == net.mivorio.dev710560.app826327.R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        Audio357633.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == net.mivorio.dev710560.app826327.R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        Audio357633.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == net.mivorio.dev710560.app826327.R.id.prev) {
            // While the service plays this playlist, previous goes to the service. Otherwise only
            // the local selection moves and the list redraws, and with no playlist a toast
            // explains why nothing happened.
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        Audio357633.this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String text = getString(net.mivorio.dev710560.app826327.R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == net.mivorio.dev710560.app826327.R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                        Audio357633.this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String text = getString(net.mivorio.dev710560.app826327.R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == net.mivorio.dev710560.app826327.R.id.indicator_shuffle) {
             // Toggles between the two shuffle modes: SEQUENTIAL becomes SHUFFLE, and any other
             // mode becomes SEQUENTIAL.
             Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(net.mivorio.dev710560.app826327.R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(net.mivorio.dev710560.app826327.R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == net.mivorio.dev710560.app826327.R.id.indicator_repeat) {
            // Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            String message;
            switch (mode) {
                case OFF:
                    message = getString(net.mivorio.dev710560.app826327.R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;

                case ONE_TRACK:
                    message = getString(net.mivorio.dev710560.app826327.R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;

                case ALL_TRACKS:
                    message = getString(net.mivorio.dev710560.app826327.R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
            }
        }
    }

    /**
     * Plays the clicked row. Negative positions, such as a row that is no longer bound, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String eventLabel = Audio357633.this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which is how
     * onContextItemSelected finds both. Positions outside the playlist get no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);

                // The track info entry is offered only when the row has an item; otherwise a
                // generic header is used.
                menu.add(6, position, 0, net.mivorio.dev710560.app826327.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(net.mivorio.dev710560.app826327.R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a telephony radio, since hasPhoneService is false
            // on devices with PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, net.mivorio.dev710560.app826327.R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, net.mivorio.dev710560.app826327.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, net.mivorio.dev710560.app826327.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, net.mivorio.dev710560.app826327.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev710560.app826327.R.string.Audio357633_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the parent activity classes, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev710560.app826327.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reloads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(net.mivorio.dev710560.app826327.R.id.contentAdLayout));
    }

    /**
     * Applies palette colors once they are ready. A color of -1 leaves the controls background
     * unchanged, and lightVibrantColor becomes the control tint unless it is -1, in which case the
     * theme tint is used.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int lightVibrantColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(net.mivorio.dev710560.app826327.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(lightVibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev710560.app826327.R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles context-menu picks. The item id is the row position and the group id selects the
     * action. An id of -1 goes to the superclass. Groups 1 to 4 fall through to return true when
     * their switch is off or nothing is started, so the pick is still consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Writing system settings is checked first. Without it the user is sent to the
                    // settings screen and onActivityResult resumes the request; with it
                    // checkAndSetRingtone goes on to the storage permission.
                    if (canWriteSettings()) {
                        checkAndSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }

                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkAndSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }

                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkAndSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }
                break;

            // Share builds the text from the row's item; a missing item or playlist shows a toast
            // and shares nothing.
            case 4:
                if (shareEnabled) {
                    String listeningTo = null;
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            listeningTo = getListeningText(playlistItem);
                        } else {
                            String text = getString(net.mivorio.dev710560.app826327.R.string.error_could_not_get_selected_item);
                            Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        String text = getString(net.mivorio.dev710560.app826327.R.string.error_no_playlist);
                        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    // Empty share text falls back to the app-name form of the listening_to string.
                    if (listeningTo != null) {
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(net.mivorio.dev710560.app826327.R.string.listening_to, ResourceUtils.getAppName(this, listeningToId));
                        }

                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;

            // Track info stores the item and shows the progress dialog, whose onPrepareDialog
            // starts the fetch. The pick is consumed even with no item.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;

            // Download-then-play applies only to downloadable, non-live items. It builds an
            // AudioService PLAY intent for this position and playlist, wraps it in a
            // PendingIntent, and hands it to the cache service with the item URI. When the cache
            // service is not bound, a DOWNLOAD intent with AUTOPLAY carries it instead.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(position);
                    if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise resolve to one
                        // shared instance and carry the wrong track or load intent.
                        int requestId = IdGenerator.next();

                        Playlist expandedPlaylist = playlist;
                        String itemTitle = audioItem2.title;

                        Intent serviceIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null,
                                Audio357633.this, AudioService.class);
                        serviceIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

                        if (expandedPlaylist != null) {
                            serviceIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                        }

                        String actionPrefix = Audio357633_PlaylistManager.getActionPrefix();
                        serviceIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            serviceIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", itemTitle);
                        }

                        // A second PendingIntent that loads the saved playlist file travels inside
                        // the play intent under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio357633_PlaylistManager.createLoadIntent(this, "Audio357633_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service takes the request directly; otherwise
                            // startService starts the cache service with a DOWNLOAD intent
                            // carrying the same URI and play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(audioItem2.uri, false, true, pendingPlayIntent);
                            } else {
                                // Start the service if it isn't already running.
                                Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem2.uri);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }

                            String eventName = getEventName();
                            String eventLabel = Audio357633.this.getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when no play PendingIntent was obtained; the user is told
                        // the audio service could not be started.
                        String text = getString(net.mivorio.dev710560.app826327.R.string.error_unable_to_start_audio_service);
                        Toast toast = Toast.makeText(Audio357633.this, text, Toast.LENGTH_LONG);
                        toast.show();
                        return true;
                    }
                }
                return true;

            // Download only, with AUTOPLAY false when the request goes through startService. Live
            // streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            // Start the service if it isn't already running.
                            Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling a download needs the bound cache service; without it the pick is consumed
            // and nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Both groups play the row, the same as a plain click.
            case 14:
            case 15: {
                playTrack(position);

                String eventName = getEventName();
                String eventLabel = Audio357633.this.getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop (16, 17) act only on the row the service is playing now in this
            // playlist; other rows do nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            Audio357633.this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audio357633.this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;

            // Rewind to the start. The current row of the playing playlist is also seeked to 0,
            // and any other row only has its stored progress zeroed, which needs the cache
            // service. The list redraws only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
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

            // Deletes the row's cached file through the bound service, or by starting the cache
            // service with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem3 = playlist.getItem(position);
                    if (audioItem3 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem3.uri);
                        } else {
                            // Start the service if it isn't already running.
                            Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem3.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached by groups 1 to 4 when their switch is off or share started nothing; the pick is
        // still reported as handled.
        return true;
    }

    /**
     * Inflates the options menu. Share becomes an always-visible action or is removed, and refresh
     * is kept only when refreshNeeded. A spinner requested before the menu existed is shown now
     * that its item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(net.mivorio.dev710560.app826327.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(net.mivorio.dev710560.app826327.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(net.mivorio.dev710560.app826327.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev710560.app826327.R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(net.mivorio.dev710560.app826327.R.id.refresh);
            if (showRefreshSpinner) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(net.mivorio.dev710560.app826327.R.id.refresh);
        }

        // Delegates to the superclass overload that also takes the inflater and a flag, passing
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * haveItem marks items handled here; anything left false goes to the superclass. The shuffle
     * cases leave it false, so after applying the mode they also pass the item on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean haveItem = false;
        int itemId = item.getItemId();

        switch (itemId) {
            default:
                break;

            case net.mivorio.dev710560.app826327.R.id.goto_current_track:
                String text = getString(net.mivorio.dev710560.app826327.R.string.no_current_track);
                Toast.makeText(Audio357633.this, text, Toast.LENGTH_LONG).show();
                haveItem = true;
                break;

            // Refresh saves the scroll and player state first, then expands the playlist again,
            // which shows the spinner until the EXPANDED or ERROR broadcast arrives.
            case net.mivorio.dev710560.app826327.R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                haveItem = true;
                String eventName = getEventName();
                String eventLabel = Audio357633.this.getActivityTitleForAnalytics();
                break;

            // Share text prefers the service's now-playing text plus the URI of a remote current
            // item; for title T and remote uri U it becomes the listening_to text for T, a space,
            // then U. Without a service track it uses the playlist's current item, and an empty
            // result falls back to the app name.
            case net.mivorio.dev710560.app826327.R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(net.mivorio.dev710560.app826327.R.string.no_track))) {
                        nowPlaying = getString(net.mivorio.dev710560.app826327.R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null) {
                    // A current index of -1 means no selection, so no track text is built.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = getListeningText(audioItem);
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(net.mivorio.dev710560.app826327.R.string.listening_to, ResourceUtils.getAppName(this, listeningToId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(share);

                haveItem = true;
                break;

            case net.mivorio.dev710560.app826327.R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audio357633.this, audioService.getClass());
                    startService(serviceIntent);
                }
                haveItem = true;
                break;

            // These mode items apply the choice without a toast, since the radio check in the menu
            // already shows it.
            case net.mivorio.dev710560.app826327.R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case net.mivorio.dev710560.app826327.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // The repeat items need a playlist; without one they are left to the superclass.
            case net.mivorio.dev710560.app826327.R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    haveItem = true;
                }
                break;

            case net.mivorio.dev710560.app826327.R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    haveItem = true;
                }
                break;

            case net.mivorio.dev710560.app826327.R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    haveItem = true;
                }
                break;
        }

        if (!haveItem) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Checks the radio items that match the saved shuffle and repeat modes before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(net.mivorio.dev710560.app826327.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleGroup = shuffleItem.getSubMenu();
            if (shuffleGroup != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        net.mivorio.dev710560.app826327.R.id.shuffle_mode_off : net.mivorio.dev710560.app826327.R.id.shuffle_mode_on;

                shuffleItem = shuffleGroup.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(net.mivorio.dev710560.app826327.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatGroup = repeatItem.getSubMenu();
            if (repeatGroup != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF and any unlisted mode check the repeat-off item.
                int itemId = net.mivorio.dev710560.app826327.R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                        break;

                    case ONE_TRACK:
                        itemId = net.mivorio.dev710560.app826327.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = net.mivorio.dev710560.app826327.R.id.repeat_mode_all;
                        break;

                }

                repeatItem = repeatGroup.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage-permission answer for the ringtone flow; the request code is the
     * ringtone type checkAndSetRingtone used. Codes 1, 2 and 3 map to service types 1, 2 and 4, so
     * alarm is 4. The pending fields are cleared for every code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request was interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Tints the controls. A tint of -1 takes the text color that suits the toolbar theme's
     * background; any other value is used directly. accentTint is the theme's secondary text color
     * derived from it. Play, pause, prev, next, title and times get normalTint; shuffle and repeat
     * get accentTint until their update methods tint them by mode.
     */
    private void applyToolbarTheme(int tint) {
        // A zero theme attribute leaves normalTint at its current value.
        if (tint == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, net.mivorio.dev710560.app826327.R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                normalTint = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeAttr));
            }
        } else {
            normalTint = tint;
        }

        accentTint = normalTint;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, net.mivorio.dev710560.app826327.R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeAttr), normalTint);
        }

        ImageView play = (ImageView) findViewById(net.mivorio.dev710560.app826327.R.id.play);
        if (play != null) {
            play.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(net.mivorio.dev710560.app826327.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(net.mivorio.dev710560.app826327.R.id.track_title);
        if (title != null) {
            title.setTextColor(normalTint);
        }

        TextView currentTime = (TextView) findViewById(net.mivorio.dev710560.app826327.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalTint);
        }

        ImageView prev = (ImageView) findViewById(net.mivorio.dev710560.app826327.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(net.mivorio.dev710560.app826327.R.id.next);
        if (next != null) {
            next.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(net.mivorio.dev710560.app826327.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(net.mivorio.dev710560.app826327.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(net.mivorio.dev710560.app826327.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalTint);
        }
    }

    /**
     * Returns "audio_event", the lower-cased "Audio" plus a suffix.
     */
    private static String getEventName() {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item. A titled item becomes the title with any present album,
     * artist and year in brackets: title T, album A and year Y give "T (A, Y)". Remote items also
     * get a space and their uri. An untitled item uses just its uri. The result is always wrapped
     * in the listening_to string, so a null item yields that string with an empty argument.
     */
    private String getListeningText(AudioItem audioItem) {
        String listeningTo = "";

        if (audioItem != null) {
            String track = audioItem.title;
            if (track != null && track.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    track = track + " (";

                    if (haveAlbum) {
                        track = track + album;
                        if (haveArtist) {
                            track = track + ", " + artist;
                        }

                        if (haveYear) {
                            track = track + ", ";
                            track = track + year;
                        }
                    } else if (haveArtist) {
                        track = track + artist;

                        if (haveYear) {
                            track = track + ", ";
                            track = track + year;
                        }
                    } else {
                        if (haveYear) {
                            track = track + year;
                        }
                    }

                    track = track + ")";
                }

                if (audioItem.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }

                    track += audioItem.uri;
                }

                listeningTo = track;
            } else {
                String link = audioItem.uri;
                if (link != null && link.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }
        }

        return getString(net.mivorio.dev710560.app826327.R.string.listening_to, listeningTo);
    }

    /**
     * Second permission step of the ringtone flow. It stores the request, then checks
     * WRITE_EXTERNAL_STORAGE. If the permission is denied it shows a rationale dialog or asks at
     * once, using the ringtone type as request code so onRequestPermissionsResult can finish the
     * job. If it is granted it calls setRingtone directly.
     */
    private void checkAndSetRingtone(int type, int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;

        int permissionCheck =
                ContextCompat
                        .checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when the button is clicked, not when
                                // the dialog is built.
                                ActivityCompat.requestPermissions(Audio357633.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        };
                String message =
                        getString(net.mivorio.dev710560.app826327.R.string.file_save_permission_request);
                showPermissionDialog(message, okListener, cancelListener);
            } else {
                // The type doubles as the request code, so onRequestPermissionsResult can tell 1,
                // 2 and 3 apart.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Menu groups 1, 2 and 3 map to service types 1, 2 and 4; any other value sets nothing
            // but still clears the pending request.
            switch (type) {
                case 1:
                    setRingtone(position, 1);
                    break;

                case 2:
                    setRingtone(position, 2);
                    break;

                case 3:
                    setRingtone(position, 4);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Starts SetRingtoneService for one playlist item, passing the item, the playlist folder and
     * the type (1 ringtone, 2 notification, 4 alarm). It first requires mounted external storage,
     * a playlist, a valid index and a non-live item. A ringtone also needs a telephony radio. Each
     * refusal shows a toast naming the reason.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; any other state refuses with a toast that names the
        // sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(net.mivorio.dev710560.app826327.R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused on devices without telephony;
                        // notification and alarm sounds still go ahead.
                        if (!hasPhoneService() && type == 1) {
                            String message = getString(net.mivorio.dev710560.app826327.R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    String message = getString(net.mivorio.dev710560.app826327.R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(net.mivorio.dev710560.app826327.R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(net.mivorio.dev710560.app826327.R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the label for service types 1, 2 and 4; any other value throws
     * IllegalArgumentException. setRingtone, its only caller here, is called with those three
     * values.
     */
    private String getTypeLabel(int type) {
        int stringResId;
        switch (type) {
            case 2:
                stringResId = net.mivorio.dev710560.app826327.R.string.notification_sound;
                break;

            case 4:
                stringResId = net.mivorio.dev710560.app826327.R.string.alarm_sound;
                break;

            case 1:
                stringResId = net.mivorio.dev710560.app826327.R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResId);
    }

    /**
     * Asks the manager to load the saved playlist JSON, at most maxAge milliseconds old; the
     * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357633.PlaylistManager.action.LOAD", null,
                Audio357633.this, Audio357633_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357633_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is first placed in the manager's
     * shared slot for the service to pick up.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357633.PlaylistManager.action.SAVE", null,
                Audio357633.this, Audio357633_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357633_playlist.json");

        Audio357633_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a rebuild of the playlist from the resource arrays. The shared slot is seeded with
     * a playlist that holds only the name, modes and id. The manager gets the resource ids and is
     * asked to save after expanding. The spinner shows until the EXPANDED or ERROR broadcast hides
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357633.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio357633_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio357633/playlist_826327_710560_357633";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio357633_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev710560.app826327.R.array.Audio357633_track_files);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev710560.app826327.R.array.Audio357633_track_titles);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev710560.app826327.R.array.Audio357633_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev710560.app826327.R.array.Audio357633_track_types);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357633_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Looks the label up lazily and does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(net.mivorio.dev710560.app826327.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(net.mivorio.dev710560.app826327.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the title view is not found yet, so the text survives
     * recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(net.mivorio.dev710560.app826327.R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Creates the adapter on first call and afterwards only hands it the current playlist. It
     * restores the saved scroll position, then handles auto-play once both playlist and service
     * exist. Auto-play starts only when the service is stopped or paused on another playlist, so a
     * session already playing is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio357633.this, Audio357633.this,
                    Audio357633.this, playlist, net.mivorio.dev710560.app826327.R.layout.audio_list_row_audio357633));
        } else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first fully visible row saved by savePlaybackState; 0 when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int saveListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(saveListIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsSame = playlist.matches(audioService.getPlaylist());
                // For example, with AutoPlayTrack=2 and the service paused on this same playlist,
                // replace is false. Track 2 is not started, but autoPlayTrack is still reset so
                // later calls do not try again.
                boolean replace = audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsSame);
                if (replace) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsSame = playlist.matches(audioService.getPlaylist());
                boolean replace = audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsSame);
                if (replace) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Selects the track, hands the playlist to the service and sends a play intent with the index.
     * The item is read through the adapter, so nothing is sent before refreshList has created it
     * or while the service is not connected. A service that is not yet bound is bound with the
     * same intent; otherwise the controls refresh at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem =
                audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    Audio357633.this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", trackIndex);

            startService(serviceIntent);

            // Cleared so the next updateControls looks the title view up again and overwrites it
            // with the new track's text.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service is
     * absent or not playing this playlist, everything shows the idle state. Otherwise the seek bar
     * range and position come from the service, and the progress updater starts when it is
     * playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(net.mivorio.dev710560.app826327.R.id.seekbar);
        if (seekBar != null) {
            // Idle state: the seek bar is disabled at 0, both times read "0:00", the title is the
            // no_track text and the play button shows.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                String trackTitle = getString(net.mivorio.dev710560.app826327.R.string.no_track);
                setTrackTitle(trackTitle);

                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The seek bar's maximum is the track duration, so its progress is in the same
                    // units the service reports for position and seekTo accepts.
                    seekBar.setMax(duration);

                    // The title is replaced only when it holds nothing or the placeholder, so an
                    // error or status text set by a broadcast stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(net.mivorio.dev710560.app826327.R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTimeText = TimeFormatter.format(position);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 means the service has none yet, and the label reads "0:00".
                    duration = audioService.getDuration();
                    String totalTimeText =
                            duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTimeText);

                    // Starts the self-rescheduling progress loop; it stops once the service no
                    // longer reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this playlist; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String progressText = formatTime(progress);
                            setCurrentTimeText(progressText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }

        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing and the service is on
     * this playlist, so a true argument for another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlayPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.play);
        }
        if (playButton != null) {
            if (showPlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the seek bar to 0 and the label to "0:00", looking up the seek bar if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(net.mivorio.dev710560.app826327.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Gives the service a new playlist while keeping its place. When the service holds a different
     * but matching playlist, the current index carries over. The service's index is used if it
     * points at the service's current item; otherwise the new playlist is searched for that item,
     * then for its uri. A playlist that does not match is not handed over.
     */
    private void setAudioServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // For example, the service at index 4 on item X while its playlist's item 4 is
                    // Y, and X at index 6 in the new list: the new playlist's index becomes 6.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Locate the service's current item in the new playlist.
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            newIndex = playlist.indexOf(playingItem);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's index as
                    // it was.
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's playback state onto the playlist so savePlaybackState
                // records it.
                playlist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stops blinking and makes the label visible; it acts only once the label has been looked up.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First permission step of the ringtone flow. It stores the request and shows a dialog whose
     * OK opens the system write-settings screen for this package. onActivityResult then resumes
     * the request. Negative or cancel drops it.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

        String message =
                getString(net.mivorio.dev710560.app826327.R.string.write_settings_permission_request);
        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Shows a message dialog whose positive and negative buttons share one listener, which tells
     * them apart by the which argument; cancel uses its own listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Named preferences for the shuffle and repeat modes, separate from the activity-private
     * getPreferences file used for the list index.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL by default. The stored string must be an exact
     * ShuffleMode name; valueOf throws otherwise. The playlist, service and default fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String shuffleModeStr =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same rule as getShuffleMode for the repeat mode, OFF by default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String repeatModeStr =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the icon, saves it and shows
     * the message when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode right after reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat icon for a mode. OFF uses the plain icon with accentTint, ONE_TRACK the
     * repeat-one icon with normalTint, and ALL_TRACKS the plain icon whose final filter is
     * normalTint. Any other value uses the plain icon with accentTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(net.mivorio.dev710560.app826327.R.id.indicator_repeat);
        if (repeatIcon != null) {
            int colorId;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app826327.R.drawable.ic_repeat_black_24dp));
                    colorId = accentTint;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app826327.R.drawable.ic_repeat_one_black_24dp));
                    colorId = normalTint;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app826327.R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, net.mivorio.dev710560.app826327.R.attr.colorPrimary));
                    colorId = normalTint;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app826327.R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * SEQUENTIAL sets the shuffle icon with accentTint and SHUFFLE keeps the drawable with
     * normalTint, so an active shuffle stands out.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(net.mivorio.dev710560.app826327.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int iconResId = net.mivorio.dev710560.app826327.R.drawable.ic_shuffle_black_24dp;
            int tintResId;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(iconResId));
                    tintResId = accentTint;
                    break;

                case SHUFFLE:
                    tintResId = normalTint;
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(iconResId));
                    shuffleIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(tintResId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's, updates the icon, saves it,
     * and shows the message when non-empty. Turning shuffle on reshuffles the local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from the local one.
            // When both are the same object, the order already matches and a second shuffle is
            // skipped.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, the player state and the current index in
     * activity-private preferences. A -1 row, when no row is fully visible, is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    }

    /**
     * True only when both exist and the local playlist matches the one the service holds; most
     * controls and receivers check this before touching the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Treats a device as having telephony unless a TelephonyManager reports PHONE_TYPE_NONE, so an
     * unavailable manager counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhoneService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI gives false, so such
     * a stream never starts a fetch.
     */
    private boolean differsFromLastHtml(String url) {
        boolean custom = false;

        if (url != null) {
            custom = !url.equals(lastBadHtml);
        }

        return custom;
    }

    /**
     * True only with a bound cache service and a non-empty name whose cached file path exists on
     * disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writing system settings needs a runtime grant only from API 23; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it leaves
     * showRefreshSpinner set, so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        showRefreshSpinner = true;
        if (refreshItem != null) {
            refreshItem.expandActionView();
            showRefreshSpinner = false;
        }
    }

    /**
     * Collapses the spinner if the item exists and clears any deferred request either way.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        showRefreshSpinner = false;
    }

    /**
     * Static entry point that shows the track info dialog of the given activity for an item and
     * its stream info.
     */
    static void access$3300(Audio357633 audio, AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(audioItem, shoutcastInfo);
    }

    /**
     * Resets the given activity's dialog scroll offset and returns 0.
     */
    static int access$5100(Audio357633 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the given activity's in-flight item and returns null.
     */
    static AudioItem access$5400(Audio357633 audio) {
        audio.pendingItem = null;
        return null;
    }

    /**
     * Clears the given activity's active fetch and returns null.
     */
    static MetadataTask access$5600(Audio357633 audio) {
        audio.activeTask = null;
        return null;
    }

    /**
     * Finishes a fetch: the fetch state is cleared at once, and the dialog work runs later on the
     * handler's thread. That work removes the progress dialog and builds the title and Shoutcast
     * text. The track info fields are then filled, the scroll reset and the track info dialog
     * shown.
     */
    private void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        activeTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String title;
                    String shoutcast = "";
                    // Stream info adds the current song under the item title, separated by a blank
                    // line, plus a block of status, listener counts and bitrate, one per line.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            title = audioItem.title + lineBreak +
                                    lineBreak + shoutcastInfo.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }

                        // A non-zero status reads as online, zero as offline.
                        String status = getString(shoutcastInfo.status != 0 ?
                                net.mivorio.dev710560.app826327.R.string.metadata_status_online : net.mivorio.dev710560.app826327.R.string.metadata_status_offline);

                        shoutcast = status + lineBreak +
                                getString(net.mivorio.dev710560.app826327.R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineBreak +
                                getString(net.mivorio.dev710560.app826327.R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineBreak +
                                getString(net.mivorio.dev710560.app826327.R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineBreak +
                                getString(net.mivorio.dev710560.app826327.R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        title = audioItem.title;
                    }

                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections for every dialog built here.
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    private static String formatTime(int timeInMilliseconds) {
        return TimeFormatter.format(timeInMilliseconds);
    }

    /**
     * Reuses one toast, creating it on first use; null or empty messages show nothing.
     */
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
     * Runs on a background thread after the cache service connects and brings the cache records of
     * each playlist item in line with reality. Cached flags are dropped for files that are gone or
     * caching is off, downloaded files are marked or reset, queued downloads restart, and stale
     * playing states clear. It returns whether anything changed, and onPostExecute redraws the
     * list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio357633 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist ownerPlaylist = owner.playlist;
            boolean uiUpdateNeeded = false;

            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoResume = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is the comparison
                    // target, so no row counts as current.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (owner.audioCacheService.hasCacheItem(cacheKey)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(cacheKey);

                                // Flagged as cached but caching is off or the file is gone: the
                                // flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(cacheKey, false);
                                        uiUpdateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded but not flagged: the flag is set when the file
                                    // exists and caching is on; otherwise the state drops to NONE.
                                    if (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(cacheKey, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    uiUpdateNeeded = true;
                                }

                                // Cleanup invalid cache transient states
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item restarts its download when auto-download is on and
                                // the item is downloadable and not live.
                                if (autoResume && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING state left on an item the service is
                                    // not playing now is reset to STOPPED.
                                    owner.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    uiUpdateNeeded = true;
                                }
                            }

                            // Cleanup invalid playback states
                            if (samePlaylist && isCurrent) {
                                // The current item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped service
                                // leaves it unchanged.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(cacheKey,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(cacheKey,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    uiUpdateNeeded = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(cacheKey,
                                            CacheItem.CacheState.PAUSED);
                                    uiUpdateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the cache flags are reconciled; playback
                    // states are left alone.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            if (owner.audioCacheService.hasCacheItem(cacheKey)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(cacheKey);
                                // A flagged item whose file is present and caching on needs no
                                // change, so it is skipped without marking a redraw.
                                if (cacheItem.cached) {
                                    if (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(cacheKey, false);
                                } else {
                                    // Unflagged items are reconciled only in the DOWNLOADED state.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(cacheKey, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                uiUpdateNeeded = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return new Boolean(uiUpdateNeeded);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the UI thread. It redraws the list only when the background pass changed
         * something and the task was not cancelled, such as by onStop.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean)obj;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
