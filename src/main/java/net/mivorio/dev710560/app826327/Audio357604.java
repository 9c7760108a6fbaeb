/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, using a
 * control bar with play and pause, previous and next, shuffle, repeat and a seek bar. onStart
 * binds the audio and cache services and registers three local broadcast receivers, and onStop
 * undoes each of these steps. The local playlist is either built straight from resource arrays or
 * loaded and expanded by Audio357604_PlaylistManager, which reports back by broadcast; each
 * reported playlist replaces the local one and is handed to the service. Playback state comes back
 * as broadcasts that update the seek bar, the time labels, the title and a blinking current time
 * while paused. Context menu entries set ringtones after permission steps, share a track, show
 * track info through dialog 3 and then dialog 2, and manage cached downloads. CacheSyncTask
 * reconciles cache flags with the files on disk and with the current playback state.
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
import android.content.res.AssetManager;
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

public class Audio357604 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Starts at -1 and is set from the default display's rotation at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Lowercases the literal and appends the suffix, so the result is always "audio_event".
     */
    static private String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio357604_activity_title); }

    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isDetailActivity() { return false; }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs on connection. It stores the service, marks it bound, refreshes the player UI and
     * restarts the blink if this playlist is paused. It then reconciles the two playlists: a
     * non-empty service playlist that matches the local one is adopted, and an empty or missing
     * one is replaced by the local one. Finally it honours a pending auto-play track or a
     * resume-from-start request and redraws the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder that holds a reference to the service;
            // audioService is checked for null below because get() may yield null.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                // Paused on this playlist means the position is frozen, so the current time blinks
                // to show that.
                if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) blinkController.start();
                }
            }
            // Update local playlist and re-populate recycler.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that does not match the local one falls through
                // both branches, so the service keeps its own list and nothing is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // After this assignment the activity and the service share one Playlist
                        // object, so a current-index change made through either one is seen by
                        // both.
                        playlist = servicePlaylist;
                        // This reset of startIndex to 0 with auto-play off is the same pair used
                        // before playTrackAt sends its play command.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Re-populate the recycler adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // The AutoPlayTrack extra is consumed once: for an extra of 3, track 3 is played
                // and the field drops to -1, so a later reconnection does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                }
                else if (resumeFromStart) {
                    playTrackAt(0);
                    resumeFromStart = false;
                }
            }
            // The icons are drawn from the saved preferences rather than from the service, so the
            // preferences decide what the bar shows.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

// Additional Cache Service referenced if used.
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * On connection it sets the cache file names and starts a fresh CacheSyncTask bound to this
     * activity; onStop cancels that task and clears the field.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            // Both file names are fixed literals, and this class uses no others for the cache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio357604_cache.dat");
            // A new task is created on each connection because an AsyncTask instance can run only
            // once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio357604.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            trackLoader = null;
        }
    };

// Blinking timer
    private boolean blinkVisible = false;
    /**
     * Each run of the runnable flips the current-time view: when blinkVisible is true it shows the
     * view and stores false, so the next run hides it. Nothing happens before currentTimeView has
     * been looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It writes the position to the seek bar and the
     * time label, showing "0:00" when the service reports -1. It posts itself again only while the
     * service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else {
                 seekBar.setProgress(currentPosition);
                 setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives; onStart binds only when both are false, which stops a second bind while one is
     * pending.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * These flags decide which context menu entries are added and whether their handlers act.
     * Ringtone, notification and alarm start off, and share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

// Audio service.
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity on its thread; dialog work from task listeners is posted through
     * it so that it runs there.
     */
    private final Handler handler = new Handler();

// List of tracks.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

// Refresh button might or might not be enabled.
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * -1 means no track was requested; any value of 0 or more is played once the playlist and the
     * service are both ready.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, playback starts at track 0 as soon as the service connects or the list is
     * refreshed; it is cleared after one use.
     */
    private boolean resumeFromStart;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Package-private so the dialog button and cancel listeners can clear it; it is also saved and
     * restored across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist; // Our local copy of the playlist.
    private CacheHelper trackLoader;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Whether the track resource arrays need expansion by the playlist manager; it decides between
     * the manager path and building the list directly, and it is kept across recreation.
     */
    private boolean playlistExpandable;

// Views referenced by many methods.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both default to translucent white until applyThemeColors replaces them with theme colors.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

// For track info dialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 is up; finding it non-null on
     * restore counts as the info dialog being active.
     */
    AudioItem pendingTrackItem;
    /**
     * The metadata lookup in flight; cancelling the progress dialog cancels it.
     */
    MetadataTask pendingTask;
    private View trackInfoView;
    /**
     * The vertical scroll of the info dialog, reapplied after its text is set.
     */
    int trackInfoScrollY;
    /**
     * Mirrors the last text given to setTrackTitle. Comparing it with the no_track string decides
     * whether a new now-playing title may overwrite it.
     */
    private String statusText;
    /**
     * Passed as-is to ResourceUtils.getAppName when a share message would otherwise be empty.
     */
    int shareFallbackRes = -1;

// Handle request for permission.
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Builds the share text for a track. A titled item becomes the title plus its non-empty album,
     * year and artist in brackets, separated by commas; for example, title Song, no album, year
     * 1999 and artist Band give "Song (1999, Band)". Remote items also get a space and their uri.
     * An untitled item uses the uri alone, and a null item an empty string. The result is always
     * wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String trackTitle = item.title;
            String album = item.album;
            String yearString = item.year;
            String artistName = item.artist;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean haveExtra = false;
                if (album != null && album.length() > 0) haveExtra = true;
                if (yearString != null && yearString.length() > 0) haveExtra = true;
                if (artistName != null && artistName.length() > 0) haveExtra = true;
                // haveExtra stops an empty "Song ()" when none of album, year or artist has text.
                if (haveExtra) {
                    itemTitle = trackTitle + " (";
                    // commaNeeded puts a separator only between parts that are present, so an
                    // album alone gives "(Album)" with no trailing comma.
                    boolean commaNeeded = false;
                    if (album != null && album.length() > 0) {
                        itemTitle += album;
                        commaNeeded = true;
                    }
                    if (yearString != null && yearString.length() > 0) {
                        if (commaNeeded) itemTitle += ", ";
                        itemTitle += yearString;
                        commaNeeded = true;
                    }
                    if (artistName != null && artistName.length() > 0) {
                        if (commaNeeded) itemTitle += ", ";
                        itemTitle += artistName;
                    }
                    itemTitle += ")";
                }
                else {
                    itemTitle = trackTitle;
                }
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) itemTitle += " ";
                    itemTitle += item.uri;
                }
            }
            else {
                // Without a title the uri becomes the whole text, and the remote-uri suffix above
                // is not added, so the uri never appears twice.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) itemTitle = item.uri;
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }


    /**
     * Stores the request so that the asynchronous permission result can resume it. If storage
     * write permission is missing, it shows a rationale dialog when the system asks for one, or
     * requests the permission directly; the answer arrives in onRequestPermissionsResult under the
     * same request code. If the permission is already held, it maps the code to a ringtone type,
     * applies it at once and clears the pending state.
     */
    private void applyRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        // Request the storage permission if it hasn't been granted.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                // Show an explanation asynchronously.
                showOptionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingRequestCode, which equals the
                                    // requestCode argument saved on entry.
                                    ActivityCompat.requestPermissions(Audio357604.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel, and any other choice, abandons the request so that no
                                // later result acts on stale values.
                                default:
                                    // Cancel request.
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
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission already granted.
            switch (requestCode) {
                // The codes mirror the context menu groups: 1 is the ringtone, 2 the notification
                // sound and 3 the alarm sound; any other code sets nothing.
                case 1:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because this path finished synchronously and no permission result will
            // follow.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Used when the app may not change system settings. After the user confirms, it opens the
     * system screen for managing write settings for this package under request code 50.
     * onActivityResult then checks again and resumes through applyRingtoneWithPermission with the
     * stored values; declining or cancelling clears them.
     */
    private void requestWriteSettingsThenSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        // Ask the user to allow modifying system settings.
        showOptionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int choice) {
                    switch (choice) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            settingsIntent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel request.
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

    /**
     * Sends the LOAD action to the playlist manager service with the playlist file name and a
     * maximum age in milliseconds; 86400000 ms is 24 hours. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long duration) {
        Intent loadCheckIntent = new Intent("net.mivorio.dev710560.app826327.Audio357604.PlaylistManager.action.LOAD", null, this, Audio357604_PlaylistManager.class);
        loadCheckIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357604_playlist.json");
        loadCheckIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(loadCheckIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; dismissing the dialog with back calls the cancel listener instead.
     */
    private void showOptionDialog (String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Before Marshmallow there is no runtime grant for system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True only when the service is connected and its playlist matches the local one; audio need
     * not be playing. It gates every UI update driven by the service.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, into the activity's
     * private preferences, along with the player state name and current index when a playlist
     * exists. refreshPlaylistView reads listIndex back to restore the scroll; commit writes
     * synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) index = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putInt("listIndex", index);
                if (playlist != null) {
                    preferencesEditor.putString("playerState", playlist.playerState.name());
                    preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                preferencesEditor.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which uses it to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio357604_activity_title);

// Inflate the music controls from their view stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID); // Prevent the ID specified in the ViewStub from being used.
            if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
        }

// Bind click handlers.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

// Set up recycler view and layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // There is no null check here: the layout must contain the recycler, and its adapter is
        // attached later by refreshPlaylistView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

// Initialize.
        boolean isShowingTrackInfo = false;
        // Reads back what onSaveInstanceState stored. A saved pendingTrackItem means a lookup was
        // under way, so it counts as showing track info and blocks the day-old reload below.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) isShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status also writes it back into the title view.
            if (statusText != null) setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

// Requested track to auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        resumeFromStart = false;

// First, see if there is a global playlist manager load in progress.
        if (!Audio357604_PlaylistManager.isLoading(this)) {
// Find out if playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357604_track_types, R.array.Audio357604_track_files);

// If playlist is expandable, try to load any previously saved playlist file.
            if (playlistExpandable) {
                needRefreshAction = true; // So if this ends up expanding the playlist, the spinner will be rotating.
                // Only reload a playlist older than a day, unless the track info dialog is showing.
                loadPlaylistIfStale((!showingTrackInfo && !isShowingTrackInfo) ? 86400000L : 0L);
            }
            else {
// Create a playlist expander and request that it populate our playlist.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio357604/playlist_826327_710560_357604";
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, R.array.Audio357604_track_files, R.array.Audio357604_track_titles, R.array.Audio357604_track_descriptions, R.array.Audio357604_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                // The activity's class name serves as the playlist id here and in
                // startPlaylistExpand.
                trackExpander.id = this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // A playlist load is in progress.
            boolean playlistRestored = false;
            if (savedInstanceState == null) {
                playlistRestored = playlistExpandable = Playlist.isExpandable(this, R.array.Audio357604_track_types, R.array.Audio357604_track_files);
                needRefreshAction = playlistRestored;
            }
            // If the playlist manager is still expanding the playlist, restore the refresh spinner.
            if (Audio357604_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }

// Set the volume control stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

// Load ads.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

// Record the current display rotation for comparison later.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

// Set colors from the theme.
        applyThemeColors(0xffffffff);
    }

    /**
     * A header color other than the opaque-white sentinel paints the control bar to match the
     * toolbar; the status bar color is then passed on, where the same sentinel selects theme
     * colors.
     */
    @Override protected void onToolbarSwatchReady (int headerColor, int statusBarColor) {
        if (headerColor != 0xffffffff) {
            toolbarColor = headerColor;
    // Set the color of the music controls to match the toolbar.
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) llayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(statusBarColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Sets primaryColor from the argument, or, for the sentinel, from the text color that suits
     * the toolbar theme background; if that theme attribute does not resolve, the previous
     * primaryColor stays. secondaryColor starts as primaryColor and is refined from the theme when
     * possible. The transport buttons, title and times get primaryColor, and the shuffle and
     * repeat indicators get secondaryColor until updateShuffleIcon and updateRepeatIcon retint
     * them.
     */
    private void applyThemeColors(int statusBarColor) {
        if (statusBarColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                statusBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
                primaryColor = statusBarColor;
            }
        }
        else {
            primaryColor = statusBarColor;
        }
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), primaryColor);
        }

        ImageView v;
        v = (ImageView)  findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)  findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryColor);
    }

    /**
     * Managed dialogs: 2 shows the track info view and 3 is an indeterminate progress dialog while
     * metadata loads. Each is created once per id and reused; onPrepareDialog refreshes it before
     * every show, and removeDialog(3) discards the cached one.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int choice) {
                            // Both OK and cancel clear the flag, so a closed dialog is not
                            // reopened after recreation.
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
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the wait stops the lookup (with interruption allowed), clears the
                // pending state and removes the dialog so the next request builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (pendingTask == null) return;
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                });
            return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 it fills the title and shows each optional section (artist, album, year,
     * shoutcast, description) with its heading and divider only when its text is non-empty;
     * otherwise all three views are GONE. For dialog 3 it starts the metadata lookup that ends in
     * showTrackInfo.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Skipped unless the info flag is set and the view has been inflated.
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView textView;
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A missing or empty title shows the track_has_no_title placeholder.
                String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(trackTitle);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new description text has been laid
                    // out, which lets the stored offset reach past the first screen.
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
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        } // if (id == 2)
        else if (id == 3) {
            // A local copy is taken so a callback that clears the field cannot change the item
            // partway through this method.
            AudioItem copyPendingTrackItem = pendingTrackItem;
            if (copyPendingTrackItem == null) {
                // Nothing to look up, so an error runnable is posted instead of starting a task.
                if (handler != null) handler.post(new Audio357604TrackInfoErrorRunnable(this));
                return;
            }

            // A live stream whose uri equals the last failed one (or is null) is not queried
            // again; the info dialog opens at once with empty shoutcast data. Otherwise a
            // MetadataTask queries the uri with the shoutcast listener.
            if (copyPendingTrackItem.type.isLiveStream()) {
                if (!hasNewHtml(copyPendingTrackItem.uri)) {
                    showTrackInfo(copyPendingTrackItem, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = copyPendingTrackItem;
                Audio357604ShoutcastListener listener = new Audio357604ShoutcastListener(this, copyPendingTrackItem);
                MetadataTask task = new MetadataTask(listener);
                pendingTask = task;
                task.execute(new String[] { copyPendingTrackItem.uri });
            } else {
                pendingTrackItem = copyPendingTrackItem;
                Audio357604TrackInfoListener listener = new Audio357604TrackInfoListener(this, copyPendingTrackItem);
                // An asset is opened as a file descriptor under the playlist folder when one is
                // set; for example, folder "music" and uri "a.mp3" open "music/a.mp3". If opening
                // fails, the pending state is cleared and a fallback runnable is posted with the
                // item.
                if (copyPendingTrackItem.isAsset()) {
                    MetadataTask task = new MetadataTask(listener);
                    pendingTask = task;
                    try {
                        AssetManager assetManager = getAssets();
                        AssetFileDescriptor descriptor;
                        String filename = copyPendingTrackItem.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        if (folderName != null && !"".equals(folderName))
                            filename = folderName + "/" + filename;
                        descriptor = assetManager.openFd(filename);
                        task.execute(new AssetFileDescriptor[]{descriptor});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new Audio357604TrackInfoFallbackRunnable(this, copyPendingTrackItem));
                    }
                } else {
                    // Any other item is looked up by its uri string.
                    MetadataTask task = new MetadataTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{copyPendingTrackItem.uri});
                }
            }
        } // if (id == 3)
    } // onPrepareDialog

    /**
     * Holds the uri of the last stream whose lookup failed. Being volatile, a value written on one
     * thread is visible on the others.
     */
    volatile String lastBadHtml;
    /**
     * True for a non-null uri that differs from the last failed one; null always gives false.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores everything onCreate reads back, under identical keys. The scroll offset is read live
     * from the dialog only while it is showing; otherwise no offset is written and onCreate falls
     * back to 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem copyPendingTrackItem = pendingTrackItem;
        if (copyPendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", copyPendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The list position and player state are saved on every pause, so they persist even if the
     * process is later killed.
     */
    @Override protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * mark.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists it refreshes the ad and reads the manager's status: EXPANDED starts
     * a new expansion and returns, SAVED asks for a reload if the file is over a day old, and any
     * other status does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio357604_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Binds the audio service with the START action unless it is bound or binding, and binds the
     * cache service unless it is bound. It registers the three receivers only when their fields
     * are null, which is after creation or after onStop has cleared them, so no receiver is
     * registered twice. It ends by refreshing the player UI.
     */
    @Override protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
// Bind the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent commandIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
            commandIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(commandIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

// Create broadcast receiver if necessary.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

// Create the set ringtone broadcast receiver if necessary.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

// Create the playlist manager broadcast receiver if necessary.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357604.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        updatePlayerUi();
    }


    /**
     * Looks up the seek bar again on every call because onStop clears it. If the service is not
     * playing this playlist, the bar is disabled and zeroed, the title shows no_track, the blink
     * stops and the rows are redrawn. Otherwise it sets the bar's maximum to the duration and
     * shows the position and total, starting the one-second poll while playing. It then installs
     * the seek listener and updates the play and pause buttons.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

// If audio service is bound, and is currently playing this playlist, try to update player. (Otherwise just set progress to 0.)
        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            int trackDuration = audioService.getDuration();
            seekBar.setMax(trackDuration);
            // Don't overwrite the track title if it's already been set.
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // Keep track of where we are in position.
            int trackPosition = audioService.getCurrentPosition();
            // -1 from the service means no position is known, so the bar and the label fall back
            // to zero.
            if (trackPosition != -1) {
                seekBar.setProgress(trackPosition);
                setCurrentTimeText(TimeFormatter.format(trackPosition));
                }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            trackDuration = audioService.getDuration();
            // -1 shows "0:00" rather than a negative time.
            setTotalTimeText(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");

            // If audio is playing, keep this progress bar on auto-update.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else seekBar.setProgress(0);

        // Only the user's drags seek, and only while the service is playing this playlist; the
        // time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser) return;
                if (audioService == null) return;
                if (isPlaylistPlaying()) audioService.seekTo(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        // If audio is playing, show the pause button, otherwise show the play button.
        updatePlayPauseButtons(audioService.isPlaying());
    } // updatePlayerUi

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED maps the
     * state name through PlaybackState.valueOf, so the extra must name one of its constants;
     * Playing refreshes the UI and stops the blink, Paused starts the blink, Preparing shows the
     * new title at 0:00, and Stopped zeroes the bar and clears the title. The rows are redrawn
     * after any state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) return;

            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(serviceState)) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) blinkController.start();
                        break;
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked only when it shows something other than no_track,
                        // so the placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title shows
                // real text, the new text is replaced by an empty string.
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) text = "";
                }
                setTrackTitle(text);
            } // NOW_PLAYING_TEXT_CHANGED
            else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
                // The error replaces the title, and because it differs from no_track,
                // updatePlayerUi will not overwrite it with the now-playing text.
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action)) {
            }
        } // onReceive

    } // SetRingtoneReceiver

    // Hands the new playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping the service's current track. If the
        // service's playlist is a different object that does not match, it returns without handing
        // over. If it matches, the service's index is reused when it still points at the service's
        // current item; otherwise the item is found in the new list by identity, then by uri. For
        // example, a current item found at position 5 by uri sets index 5; an index not found is
        // left unset.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) return;
// Do we have a current track index?
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

// Get the current track in the service, then try to find the matching track in the new playlist.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else currentIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
                }
                // The player state is copied only when the service already had a playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the saved shuffle and repeat
     * modes, sync it to the service and redraw the list and icons. LOADED also saves the file and
     * refreshes the player; EXPANDED stops the spinner. NOT_LOADED starts an expansion, and an
     * ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev710560.app826327.Audio357604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service is
                // connected and either has no playlist or is playing the old local one.
                boolean playing = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio357604_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylistFile();
                    // Handed over again here because syncServicePlaylist returns early when the
                    // service's list does not match the new one.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) blinkController.start();
                        }
                    }
                } // if (newPlaylist != null)
            }
            else if ("net.mivorio.dev710560.app826327.Audio357604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start playlist expand.
                startPlaylistExpand();
            }
            else if ("net.mivorio.dev710560.app826327.Audio357604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio357604_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev710560.app826327.Audio357604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev710560.app826327.Audio357604.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // The status extra must name a PlaylistStatus constant for valueOf; only
                    // ERROR_EXPANDING causes a visible change.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        } // onReceive

    } // PlaylistManagerReceiver

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
// Load ads.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
     * and unbinds both services. It unregisters and clears the three receivers so onStart
     * registers fresh ones. The cached title view and seek bar are dropped so the next use looks
     * them up again, and the spinner is stopped.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio357604_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

// Unbind the service if it was bound.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

// Unregister receivers if they were created.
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsThenSet used. If the user granted the right, the
        // stored ringtone request continues with the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            // Back from the write settings screen.
            if (canWriteSettings()) {
                // We were just waiting for this, so pick up where we left off.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) applyRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onClick (View v) {
        if (v == null) return;

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent commandIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                commandIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", (playlist!=null) ? playlist.getCurrentIndex() : 0);
                commandIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                startService(commandIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId== R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service is not playing this list, the highlighted row moves and no audio
            // starts.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                   return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
            }
        }
    }

    /**
     * Publishes a playlist built without the resource arrays to the manager, then sends EXPAND
     * with the ids of the four arrays, the file name and a request to save afterwards. The result
     * arrives as PLAYLIST_EXPANDED or ERROR; the spinner starts at once, or as soon as the menu
     * exists.
     */
    private void startPlaylistExpand() {
        // Uses the application context, so the command does not depend on this activity instance.
        Intent commandIntent = new Intent("net.mivorio.dev710560.app826327.Audio357604.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357604_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio357604/playlist_826327_710560_357604";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio357604_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        commandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357604_track_files);
        commandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357604_track_titles);
        commandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357604_track_descriptions);
        commandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357604_track_types);
        commandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357604_playlist.json");
        commandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(commandIntent);
        // We're now in the process of expanding, so make sure the refresh icon starts spinning.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * saved row. A pending auto-play or resume starts only if the service is stopped, or paused on
     * another playlist, so current playback is never interrupted; both requests are used up either
     * way. Without a connected service they wait for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357604));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumeFromStart = false;
            }
            else if (resumeFromStart) {
                boolean isPlayingList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) playTrackAt(0);
                resumeFromStart = false;
            }
        }
    }

    /**
     * The group id encodes the action and the item id encodes the list position, which
     * onContextItemSelected reads back. Track info is offered only for existing items, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listPosition) {
        if (playlist == null || !playlist.isValidIndex(listPosition)) return;
        AudioItem item = playlist.getItem(listPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled) menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled) menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
        return true;
    }

    @Override
    public final void onItemClick(int listPosition) {
        // Negative positions are ignored.
        if (listPosition < 0) return;

        playTrackAt(listPosition);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }


    /**
     * An item id of -1 goes to the superclass. Groups 1 to 3 set sounds, 4 shares, 6 shows info,
     * 11 downloads and then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses,
     * 17 stops, 18 resets progress and 19 deletes a cached file. A break lands on the final return
     * true, so a disabled or invalid choice is still consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int listPosition = menuItem.getItemId();
        // Check for a valid position.
        if (listPosition == -1) return super.onContextItemSelected(menuItem);
        Intent intent = null;

        switch (menuItem.getGroupId()) {
            case 1: {
                // Set as ringtone
                if (!ringtoneEnabled) break;

                // The system-settings right is obtained first, then the storage permission, then
                // the sound is set.
                if (canWriteSettings()) {
                    applyRingtoneWithPermission(1, listPosition);
                }
                else {
                    requestWriteSettingsThenSet(1, listPosition);
                }
                return true;
            }
            case 2: {
                // Set as notification sound
                if (!notificationSoundEnabled) break;

                if (canWriteSettings()) {
                    applyRingtoneWithPermission(2, listPosition);
                }
                else {
                    requestWriteSettingsThenSet(2, listPosition);
                }
                return true;
            }
            case 3: {
                // Set as alarm sound
                if (!alarmSoundEnabled) break;

                if (canWriteSettings()) {
                    applyRingtoneWithPermission(3, listPosition);
                }
                else {
                    requestWriteSettingsThenSet(3, listPosition);
                }
                return true;
            }
            case 4: {
                // Share track.
                if (!shareEnabled) break;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(listPosition);
                    if (item != null) {
                        String shareMessage = nowPlayingText(item);
                        // Falls back to the app name when the track text comes out empty.
                        if (shareMessage.length() == 0) shareMessage = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareFallbackRes));
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;
            }
            case 6: {
                if (playlist == null) break;
                AudioItem item = playlist.getItem(listPosition);
                if (item != null) {
                    boolean isInternetStream = item.type.isLiveStream();
                    pendingTrackItem = item;
                    // Showing dialog 3 makes onPrepareDialog start the lookup for
                    // pendingTrackItem.
                    showDialog(3);
                }
                return true;
            }
            case 11: {
// "Download and play" was chosen.
// If we do not have a playlist, do nothing.
                if (playlist == null) break;
                AudioItem item = playlist.getItem(listPosition);
                if (item == null || !item.isDownloadable()) break;

                if (item.type.isLiveStream()) break;
                PendingIntent pendingIntent;

// Get a request code to use when completing the auto-play intent.
                int requestCode = IdGenerator.next();

// Set up intent to send to AudioService once download is complete.
                Playlist currentPlaylist = playlist;
                String itemTitle = item.title;
                Intent filteredItemIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
                filteredItemIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", listPosition);
                filteredItemIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) filteredItemIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", currentPlaylist.id);
// Pass the actions prefix in the same service intent too.
                filteredItemIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357604_PlaylistManager.getActionPrefix());
                if (itemTitle != null && !itemTitle.isEmpty()) filteredItemIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", itemTitle);

// Pass an intent that loads the playlist.
                Intent loadPlaylistIntent = Audio357604_PlaylistManager.createLoadIntent(this, "Audio357604_playlist.json");
                filteredItemIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

// Play the item that was requested.
                pendingIntent = PendingIntent.getService(this, requestCode, filteredItemIntent, 0);

                // Without a PendingIntent the download could not start playback, so the user is
                // told and nothing is downloaded.
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service is called directly; otherwise the same request goes out as
                // a DOWNLOAD intent carrying the uri, the auto-play flag and the play intent.
                if (audioCacheService != null) {
                    audioCacheService.downloadWithOptions(item.uri, false, true, pendingIntent);
                }
                else {
                    intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item.uri);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
            case 12: {
                // Download
                if (playlist == null) break;
                AudioItem item = playlist.getItem(listPosition);
                if (item == null || !item.isDownloadable()) break;

                if (item.type.isLiveStream()) break;
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(item.uri);
                }
                else {
                    intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item.uri);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case 13: {
                // Cancel download
                if (playlist == null || audioCacheService == null) break;
                AudioItem item = playlist.getItem(listPosition);
                if (item == null) break;
                audioCacheService.cancelDownload(item.uri);
                return true;
            }
            case 14:
            case 15: {
                playTrackAt(listPosition);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: {
                // Pause the track
                if (audioService == null || playlist == null) break;
                // Pause and stop act only on the row that is the current track of this playlist on
                // the service.
                boolean isTrackInPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition);
                if (!isTrackInPlaylist) break;
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent commandIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(commandIntent);
                return true;
            }

            case 17: {
                // Stop the track
                if (audioService == null || playlist == null) break;
                boolean isTrackInPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition);
                if (!isTrackInPlaylist) break;
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent commandIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(commandIntent);
                return true;
            }

            // For the current track it seeks to 0 and resets the saved progress; for other rows it
            // resets only the saved progress, and only when the cache service is bound. The rows
            // are redrawn when anything changed.
            case 18: {
                // Restart in progress
                if (audioService == null || playlist == null) break;
                RecyclerView.Adapter adapter;
                boolean isTrackInPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition);
                boolean updateList = false;
                if (isTrackInPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getItemKey(listPosition), 0);
                    updateList = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemKey(listPosition), 0);
                    updateList = true;
                }
                if (updateList) {
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }

            case 19: {
                // Delete
                if (playlist == null) break;
                AudioItem item = playlist.getItem(listPosition);
                if (item == null) break;
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(item.uri);
                }
                else {
                    intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item.uri);
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);

        } // switch (menuItem.getGroupId())

        return true;
    }

    /**
     * A named, app-wide preference file that holds the shuffle and repeat modes; list position and
     * player state go to the activity's own preferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The preference defaults to OFF, and Enum.valueOf either returns a constant or throws, so the
     * fallback to the playlist, the service or OFF runs only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and saves the
     * setting. The toast appears only for non-empty text, and the menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String alternateHelpText) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

// Save new repeat setting to the app preferences.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }
        if (alternateHelpText != null && alternateHelpText.length() > 0) showToast(alternateHelpText);
    }

    /**
     * OFF shows the plain icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * and ALL_TRACKS the plain icon in primaryColor, so the tint is what separates ALL_TRACKS from
     * OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color =primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Works like getSavedRepeatMode but reads the "PLAYLIST_MODE" key and defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on shuffles the local playlist at once. The service's playlist takes the
     * same mode and is shuffled only if hasSameOrder reports that it differs from the local order.
     * The setting is then saved and the icon updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String alternateHelpText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);

// Save new shuffle setting to the app preferences.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }
        if (alternateHelpText != null && alternateHelpText.length() > 0) showToast(alternateHelpText);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL resets the drawable
     * and tints it secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The view is looked up once and cached.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeString);
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeString);
    }

    /**
     * The blink is stopped, and the time forced visible, only once currentTimeView has been
     * cached; before that nothing happens.
     */
    private void resetBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(titleString);
    }

    /**
     * Sets the local index first so the row highlights even without a service, then takes the item
     * from the adapter and stops if there is none or no service. Otherwise it hands the playlist
     * over, sends play with the position, and clears trackTitleView so the next title lookup is
     * fresh. When the service is not bound, it is bound with the same intent; otherwise the UI is
     * refreshed.
     */
    private void playTrackAt(int listPosition) {
        if (playlist != null) playlist.setCurrentIndex(listPosition);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(listPosition) : null;
        if (item == null) return;
        if (audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent commandIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        commandIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", listPosition);
        startService(commandIntent);
        trackTitleView = null;

// Bind the service if it is not bound yet; otherwise refresh the player UI.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(commandIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else updatePlayerUi();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the track is not a live stream and, for a ringtone, that the device has telephony. The first
     * failure shows a toast; otherwise SetRingtoneService receives the item, the folder and the
     * type.
     */
    private void setRingtoneOfType(int listPosition, int ringtoneType) {

// Check for external storage.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(listPosition) ? playlist.getItem(listPosition) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    /**
     * Only the three RingtoneManager types used above have names; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

// Our local broadcast manager. This is initialized in onCreate.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each time the menu opens, the radio entry that matches the saved shuffle mode and the saved
     * repeat mode is checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int shuffleMenuResourceId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(shuffleMenuResourceId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatMenuResourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuResourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuResourceId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(repeatMenuResourceId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the bar when enabled and removed when not. The refresh item
     * exists only while needRefreshAction is set; a spinner requested before the menu existed
     * starts here.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    /**
     * The shuffle entries are applied and then still passed to the superclass. A repeat entry
     * counts as handled only when a playlist exists, and unknown ids go to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
                Playlist.RepeatMode repeatMode;
                switch (item.getItemId()) {
                    case R.id.repeat_mode_single:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case R.id.repeat_mode_all:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case R.id.repeat_mode_off:
                    default:
                        repeatMode = Playlist.RepeatMode.OFF;
                }
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                }
                else handled = false;
                break;
            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // Prefers the service's now-playing text (leaving out no_track) plus a remote uri;
                // otherwise the local current track; otherwise the app name.
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Get the basic "Listening to..." (but omit a track title of "No Track").
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    // If the current track has a shareable URI, also add it.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) shareMessage += " ";
                        shareMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = nowPlayingText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) shareMessage = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareFallbackRes));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent commandIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(commandIntent);
                }
                break;

            default:
                handled = false;
                break;
        }
        if (handled) return true;

        return super.onOptionsItemSelected(item);
    } // onOptionsItemSelected

    /**
     * If the refresh item does not exist yet, the request is remembered in refreshAnimating for
     * onCreateOptionsMenu; otherwise its action view is expanded and the flag cleared.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshAnimating = false;
        }
        else refreshAnimating = true;
    }
    /**
     * Collapses the action view if present and always drops any remembered request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) refreshMenuItem.collapseActionView();
        refreshAnimating = false;
    }

    /**
     * The pause button shows only while audio is playing this playlist; exactly one of the two
     * buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isAudioPlaying) {

        isAudioPlaying = isAudioPlaying && isPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(isAudioPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton =(ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(isAudioPlaying ? View.VISIBLE: View.GONE);
    }

    /**
     * Publishes the local playlist to the manager first, then sends the SAVE command with the
     * playlist file name.
     */
    private void savePlaylistFile() {
        Intent commandIntent = new Intent("net.mivorio.dev710560.app826327.Audio357604.PlaylistManager.action.SAVE", null, this, Audio357604_PlaylistManager.class);
        commandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357604_playlist.json");
        Audio357604_PlaylistManager.setCurrentPlaylist(playlist);

        startService(commandIntent);
    }

    /**
     * Reuses one Toast, so quick repeated taps replace its text instead of queuing several toasts;
     * empty text shows nothing.
     */
    private void showToast(String helpText) {
        if (helpText == null || helpText.length() == 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(helpText);
            toast.show();
        }
    }

    // Shows the track info dialog for the given lookup result.
    static void access$3300(Audio357604 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Resets the info dialog scroll offset and returns the new value, 0.
     */
    static int access$5100(Audio357604 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending track and returns the new value, null.
     */
    static AudioItem access$5400(Audio357604 activity) {
        activity.pendingTrackItem = null;
        return null;
    }

    /**
     * Clears the pending lookup task and returns the new value, null.
     */
    static MetadataTask access$5600(Audio357604 activity) {
        activity.pendingTask = null;
        return null;
    }

    /**
     * Clears the pending state at once, then posts the dialog work to the handler. That work
     * removes progress dialog 3 and builds the texts. Empty info gives just the item title;
     * otherwise a non-empty song title is added after two line separators, and status, listener,
     * peak, maximum and bitrate lines are built. Artist, album and year are cleared, the
     * description comes from the item, the scroll resets and dialog 2 opens.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String trackTitle;
                String shoutCastInfo;
                if (info == null || info == ShoutcastInfo.empty()) {
                    trackTitle = item.title;
                    shoutCastInfo = "";
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    } else {
                        trackTitle = item.title;
                    }
                    StringBuilder shoutcastInfoText = new StringBuilder();
                    // A non-zero status counts as online.
                    shoutcastInfoText.append(getString(info.status != 0
                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    ).append(lineSeparator);
                    shoutcastInfoText.append(
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    ).append(lineSeparator);
                    shoutcastInfoText.append(
                        getString(R.string.metadata_peak_listeners, info.peakListeners)
                    ).append(lineSeparator);
                    shoutcastInfoText.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator);
                    shoutcastInfoText.append(getString(R.string.metadata_bitrate, info.bitrate));
                    shoutCastInfo = shoutcastInfoText.toString();
                }
                trackInfoTitle = trackTitle;
                trackInfoShoutcast = shoutCastInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);
                hasNewHtml(item.uri);
            }
        });
    }

    /**
     * True only with a bound cache service and a non-empty path whose service-mapped file exists
     * on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Background pass that reconciles cache records with files and playback. For each track with a
     * record, the cached flag is cleared unless caching is enabled and the file exists, and an
     * unflagged DOWNLOADED record is flagged or reset to NONE. QUEUED records start downloading
     * when auto-download is on, and PLAYING or STREAMING records on other tracks become STOPPED.
     * The current track gets PLAYING, STREAMING or PAUSED. Without a service, only the flags are
     * reconciled.
     */
    final class CacheSyncTask
        extends AsyncTask {
        Audio357604 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean allowAutoClear = CacheSettings.isCacheEnabled();
                boolean allowAutoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty placeholder item is compared
                    // instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String itemUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasCacheItem(itemUri)) {
                            CacheItem existingItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (existingItem.cached) {
                                if (!(allowAutoClear && activity.isCachedFilePresent(existingItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }
                            } else if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowAutoClear && activity.isCachedFilePresent(existingItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = existingItem.state;
                            if (allowAutoQueue && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheState playbackStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playbackStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    playbackStatus = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // Neither playing nor paused means stopped, so the current track's
                                // status is left as it is.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playbackStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(itemUri, playbackStatus);
                            changed = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String itemUri = item.uri;
                        if (!activity.audioCacheService.hasCacheItem(itemUri)) continue;
                        CacheItem existingItem = activity.audioCacheService.getCacheItem(itemUri);
                        if (existingItem.cached) {
                            // Example: with caching disabled, every cached flag is cleared,
                            // because allowAutoClear is false.
                            if (allowAutoClear && activity.isCachedFilePresent(existingItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(itemUri, false);
                        } else {
                            if (existingItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (allowAutoClear && activity.isCachedFilePresent(existingItem.fileName)) {
                                activity.audioCacheService.setItemFlag(itemUri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            // Reports whether any record changed, so onPostExecute redraws the rows only when
            // needed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
