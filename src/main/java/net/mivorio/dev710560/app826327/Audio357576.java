/*
 * Runs a playlist screen that lists tracks, controls a bound playback service and keeps each
 * track's cache record consistent with a bound cache service. onStart binds both services and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them. The playlist
 * is either built directly from array resources in onCreate or, when expandable, loaded or
 * expanded by a playlist manager service whose results come back as broadcasts to
 * PlaylistManagerReceiver. Playback commands go out as service intents. State, position and
 * now-playing text come back through AudioServiceReceiver, which updates the seek bar, time
 * labels, title and play/pause buttons. Shuffle and repeat modes are stored in shared preferences
 * and copied into both the screen's playlist and the service's playlist, while the track-info
 * dialog is filled by an asynchronous metadata task and its fields survive configuration changes
 * through the saved instance state.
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
import android.content.res.Resources;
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
 * The activity is its own click listener, item click listener and item context menu listener,
 * which is why refreshTrackList passes this three times when it creates the PlaylistAdapter.
 */
public class Audio357576 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sFirstRun = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the fixed key material.
     */
    private static MivorioActivity.ParentChecker sActivityHelper = new MivorioActivity.ParentChecker();

    // State tracking
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode above, remembers a sound action waiting on a permission:
     * the code is the context-menu group (1 ringtone, 2 notification, 3 alarm) and this type is
     * the list position. Both at -1 mean nothing is pending, and every path that finishes or
     * abandons a request resets both.
     */
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences at the start of every onStart, so it follows preference
     * changes made while the screen was stopped.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Theme tracking
    private int toolbarColor;
    /**
     * Tint for enabled controls and text. applyToolbarTint replaces it; onCreate calls that method
     * with -1, which makes the toolbar theme decide the value when the theme can be resolved.
     */
    private int activeTintColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarTint first
     * copies the active tint here and then derives a secondary color from the toolbar theme's
     * background if it can.
     */
    private int inactiveTintColor = -536870913;

    // Service connection
    private boolean serviceBound = false;
    /**
     * Set once a bind to the playback service has been requested and cleared only in onStop, so
     * onStart does not issue a second bind while the first one is still connecting.
     */
    private boolean serviceBindPending = false;
    /**
     * Tracks the cache service binding; onStart binds again only while this is false, and onStop
     * unbinds only while it is true.
     */
    private boolean cacheServiceBound;

    // Feature flags
    private boolean allowRingtone = false;
    /**
     * These flags and allowRingtone above decide which entries onCreateItemContextMenu adds and
     * which groups onContextItemSelected acts on. No code in this class changes them, so only the
     * share entry is offered with the values set here.
     */
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    // UI state
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread; the track-info code posts to it to open dialogs from fetch callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Last text written to the track title. onSaveInstanceState stores it, onCreate puts it back,
     * and several paths compare it with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Display rotation read once in onCreate from the default display; it keeps -1 when no display
     * is returned.
     */
    private int displayRotation = -1;
    /**
     * Root view of the track-info dialog. onCreateDialog(2) inflates it, onPrepareDialog(2) fills
     * its sections, and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;

    // Components
    private AudioService audioService;
    /**
     * Filled in by cacheConnection and read both on the UI thread and by CacheSyncTask on its
     * background thread.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The reconciliation run started each time the cache service connects; onStop cancels it and
     * drops the reference.
     */
    private Audio357576.CacheSyncTask cacheSyncTask;

    // Dialog display state (restored on screen rotation)
    int trackInfoScrollY;
    /**
     * This string and the other trackInfo strings around it are the fields shown in the track-info
     * dialog. applyShoutcastInfo fills them, onPrepareDialog shows each section only when its
     * string is non-empty, and onSaveInstanceState carries them across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value in saved state makes onCreate ask for the
     * playlist load with maxAge 0, and onPrepareDialog(3) reads it to pick the kind of fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared once showTrackInfoDialog runs.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared in isNewTrackInfo with a live stream's uri to decide whether stream metadata must
     * be fetched; volatile so the value written on one thread is seen on another.
     */
    volatile String lastTrackInfoHtml;

    // Playlist state
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the playback service are available;
     * refreshTrackList and onServiceConnected clear it after that attempt.
     */
    private boolean pendingReloadPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    private CacheHelper playlistLoadTask;
    /**
     * Playlist shown in this list. It can be a different object from the service's playlist;
     * matches() is the test this class uses to decide whether the two count as the same playlist.
     */
    private Playlist currentPlaylist;
    /**
     * Index handed to ResourceUtils.getAppName to build share text when no track text can be
     * built.
     */
    int fallbackTitleIndex = -1;

    // Views
    protected RecyclerView trackList;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshTrackList can
     * scroll back to it.
     */
    protected LinearLayoutManager listLayoutManager;
    /**
     * The seek bar and the text views below are looked up lazily by their setters. onStop and
     * playTrackAt null some of them so the next update looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Toolbar
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the options menu exists; onCreateOptionsMenu then expands
     * the refresh action once the item can be found.
     */
    private boolean refreshPending;
    /**
     * True while the playlist is expandable; it keeps the refresh item in the options menu, which
     * is otherwise removed.
     */
    private boolean refreshNeeded;

    // Toasts
    private Toast toast = null;

    // Configuration
    private int autoPlayTrackIndex = -1;

    /// Helpers
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the later steps still check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are synced first so the seek bar, times and buttons show whatever the
            // service is already doing before any playlist handover below.
            refreshPlaybackControls();

            // A paused service on this screen's playlist makes the current-time label blink, the
            // same signal AudioServiceReceiver gives for a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches, the screen
                // adopts the service's instance so both share one object and one current index. If
                // the service holds none or an empty one, it gets this screen's playlist instead.
                // A non-matching service playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.matches(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        // Start index 0 and autoplay off are set every time the playlist is handed
                        // over, so connecting never starts playback by itself; only the branches
                        // below do.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An AutoPlayTrack index from the launching intent wins over pendingReloadPlay.
                // Both are consumed here so a reconnect does not start the same track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingReloadPlay = false;
                } else if (pendingReloadPlay) {
                    playTrackAt(0);
                    pendingReloadPlay = false;
                }
            }

            // Initialize shuffle and repeat display state
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Set the cache and backup file names
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio357576_cache.dat");
            // The cache file names are set before reconciliation starts; the CacheSyncTask then
            // compares each playlist item's cache record with the files on disk and marks the
            // playing item.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio357576.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

    // Controllers
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label between visible and invisible; titleBlinkOn
            // holds the state the next tick will apply. Ticks are ignored while the label has not
            // been looked up yet.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second: each run copies the position to the seek bar and time
     * label, and reposts itself only while isPlaying() is still true, so the loop ends by itself
     * on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();

                    // A position of -1 means the service has none; the label then shows 0:00
                    // instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass over the playlist that corrects cache records: it drops cached flags whose
     * files are gone, promotes finished downloads, starts queued auto-downloads, demotes stale
     * playing indicators and marks the active item. It returns whether any record changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Must be set before execute(); the task reads and writes the activity's playlist and
         * service fields directly from its background thread.
         */
        Audio357576 activity;

        @Override
        protected Object doInBackground(Object ... params)
        {
            // Becomes true as soon as any record is changed; it decides whether the list is
            // redrawn.
            boolean shouldRefresh = false;
            Playlist playlist = activity.currentPlaylist;
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass and used for every item.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // serviceHasTrack is true only when the service plays this screen's playlist;
                    // otherwise activeTrack is the empty item, so no row counts as active.
                    boolean serviceHasTrack = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem activeTrack = serviceHasTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActive = item.isSameAs(activeTrack);

                            // Records are corrected only for items that already have one; items
                            // without a record still reach the active-track marking below.
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached flag survives only while caching is enabled and the
                                // file is still on disk; otherwise the flag is cleared and the
                                // list must be redrawn.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        shouldRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    shouldRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items start downloading only when auto-download is on,
                                // the item is downloadable and it is not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!serviceHasTrack || !isActive)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    shouldRefresh = true;
                                }
                            }

                            // The active item is then marked STREAMING, PLAYING or PAUSED from the
                            // service's live state; a stopped service leaves its record unchanged.
                            if (serviceHasTrack && isActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    shouldRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    shouldRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached-flag and DOWNLOADED corrections
                    // run; nothing is queued for download and no row is marked active.
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        // Consistent records take continue, which skips the redraw
                                        // flag at the end of the iteration.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                shouldRefresh = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object; onPostExecute casts it back.
            return new Boolean(shouldRefresh);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object o)
        {
            Boolean shouldRefresh = (Boolean) o;
            // Redraws only when something changed, the task was not cancelled and the list view
            // exists.
            if (!isCancelled() && shouldRefresh && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static entry point that opens the track-info dialog for an item with fetched ShoutcastInfo
     * by forwarding to showTrackInfoDialog.
     */
    static void access$3300(Audio357576 activity, AudioItem item, ShoutcastInfo info)
    {
        activity.showTrackInfoDialog(item, info);
    }

    /**
     * Resets the stored dialog scroll offset and returns the new value, 0.
     */
    static int access$5100(Audio357576 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending track-info item and returns the new value, null.
     */
    static AudioItem access$5400(Audio357576 audio)
    {
        audio.pendingTrackInfoItem = null;
        return null;
    }

    /**
     * Clears the running metadata task reference and returns the new value, null.
     */
    static MetadataTask access$5600(Audio357576 audio)
    {
        audio.trackInfoTask = null;
        return null;
    }

    // Utility helper methods

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one click listener, which tells them apart by its which argument; a
        // back press or outside tap reaches the cancel listener instead.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    // Playlist management methods

    private void startPlaylistLoad(long maxAge)
    {
        // Asks the playlist manager to load the saved playlist file. maxAge is in milliseconds:
        // onCreate and onRestart pass 86400000, which is 24 hours, and onCreate passes 0 when
        // track-info state has to be restored. The outcome arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent serviceIntent = new Intent("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.action.LOAD",
                null,
                this,
                Audio357576_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357576_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track array resources and
     * save it to the JSON file; the result arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast
     * with an expansion status.
     */
    private void expandPlaylist()
    {
        // Ask PlaylistManager service to expand the playlist
        Intent serviceIntent = new Intent("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio357576_PlaylistManager.class);

        // Pass expander properties to the service
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The expander carries the stored shuffle and repeat modes and this class name as id, and
        // the built playlist is published to the manager before the intent is sent.
        expander.name = "Audio357576/playlist_826327_710560_357576";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio357576_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357576_track_files);
        serviceIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357576_track_titles);
        serviceIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357576_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357576_track_types);
        serviceIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357576_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The refresh item shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // calls showRefreshAction.
        hideRefreshAction();
    }

    /**
     * Binds currentPlaylist to the list, restores the saved scroll row and then starts any
     * autoplay that is waiting for both a playlist and a service.
     */
    private void refreshTrackList()
    {
        if (trackList == null) {
            return;
        }

        // The adapter is created on the first call only; later calls swap its playlist.
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio357576);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row written by savePlaybackState; with no
            // stored value the list scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean servicePlaylistMatches =
                    currentPlaylist.matches(audioService.getPlaylist());

                // Playback is forced only when the service is stopped, or paused on another
                // playlist, so a paused track of this same playlist is not replaced.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (pendingReloadPlay) {
                boolean servicePlaylistMatches =
                        currentPlaylist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
                    playTrackAt(0);
                }
            }

            // pendingReloadPlay is cleared whenever both playlist and service exist, whether or
            // not playback actually started.
            pendingReloadPlay = false;
        }
    }

    /**
     * Named preference file that holds the repeat and shuffle modes; it is separate from
     * getPreferences(MODE_PRIVATE), which holds list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                "net.mivorio.dev710560.app826327.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Preferences decide first; the playlist, then the service, then OFF are used only when the
     * preference read gives no mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored name is never null because the default is a valid name, and valueOf
            // throws for names that are not RepeatMode constants, so the fallbacks below run only
            // when prefs is null.
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }

        if(repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and the screen's playlist, redraws the icon, stores it and
     * shows the toast only for non-empty messages. commit() writes the preference synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // Same precedence as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the
            // default.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if(shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Switching to SHUFFLE reshuffles the screen's playlist every time. Switching to SEQUENTIAL
     * only sets the mode field; no reorder call is made here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service's list already has the same order as the screen's, for example
                // when it is the same object just shuffled above, it is not shuffled a second
                // time, so both stay aligned.
                boolean usingCurrentPlaylist = currentPlaylist != null && servicePlaylist.hasSameOrder(currentPlaylist);
                if (!usingCurrentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Writes the current playlist to the JSON file through the playlist manager; onStop and the
     * PLAYLIST_LOADED handler call it.
     */
    private void savePlaylist()
    {
        // Ask PlaylistManager service to save the currently loaded playlist
        Intent serviceIntent = new Intent("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.action.SAVE",
                null,
                this,
                Audio357576_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357576_playlist.json");

        // The manager receives the playlist object before the save intent is sent.
        Audio357576_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(serviceIntent);
    }

    // Syncs a freshly loaded playlist with the one held by the audio service
    private void mergeLoadedPlaylist(Playlist playlist)
    {
        // Without a service or a playlist nothing happens. A new playlist that does not match the
        // service's is dropped by the early return, so the service keeps its own.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's own index is used only when it points at the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first
                    // with indexOf and then by uri. Example: the service index 3 holds another
                    // item, the current item is found at 5 in the new list, so the new list's
                    // index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            index = playlist.indexOf(activeItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's index as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when both are the same object;
                // savePlaybackState later stores it in preferences.
                playlist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service holds no playlist, so the first load hands this
            // playlist to the service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    // Methods to respond to user interactions or service callbacks

    @Override
    public void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always returns audio_event: the lower-cased literal followed by a suffix.
     */
    private static String getEventName()
    {
        String result = "Audio".toLowerCase();
        String newTitle = result + "_event";
        return newTitle;
    }

    // Lifecycle callbacks
    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // audio_main provides the music_controls stub and the recycler that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Formats the title with its artist, album and year in parentheses, leaving out empty parts
     * and dropping the parentheses when all three are empty, then appends the uri for remote items
     * and wraps everything in listening_to. Example: title A, artist B, no album, year 1999 and a
     * remote uri u give A (B, 1999) u. Without a title only the uri is used.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackInfo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }

                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        // A null item or one without title and uri still produces listening_to with an empty
        // argument.
        String shareMessage = getString(R.string.listening_to, trackInfo);
        return shareMessage;
    }

    /**
     * Central test used by the controls and receivers: true only with a bound service whose
     * playlist matches the screen's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again and syncs it, the time labels, the title and the buttons with
     * the service. When the service is not on this playlist, everything is reset to the no-track
     * look and the list is redrawn.
     */
    private void refreshPlaybackControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when nothing meaningful is shown
                    // yet, so status or error text set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitleText(nowPlayingText);
                    }

                    String currentTimeString;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeString = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);

                    String totalTimeString;
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        totalTimeString = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeString = "0:00";
                    }
                    setTotalTimeText(totalTimeString);

                    // Starts the once-a-second progress loop; progressUpdater keeps reposting
                    // itself while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every refresh, so it always reads the
                // current audioService.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only react to changes made by the user
                        if (fromUser && audioService != null) {
                            // Seeks only while the service plays this playlist; the time label
                            // follows the thumb in both cases.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();

                // trackList is used without a null check here, so this path needs onCreate to have
                // found the recycler.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; every other mode
     * reloads the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable; OFF and ALL_TRACKS use the same repeat drawable
     * and are told apart only by tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            switch(mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes through the getters, so the icons follow the stored preferences.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in the activity's private preferences; refreshTrackList
     * reads listIndex back.
     */
    private void savePlaybackState()
    {
        if (listLayoutManager != null) {
            int activeIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (activeIndex == -1) {
                activeIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", activeIndex);
                    if (currentPlaylist != null) {
                        ed.putString("playerState", currentPlaylist.playerState.name());
                        ed.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Assumes a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager also
     * counts as a phone.
     */
    private boolean hasTelephony()
    {
        boolean result = true;

        TelephonyManager teleMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (teleMan != null) {
            int phoneType = teleMan.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Expanding the refresh item's action view shows progress. If the menu has not been built yet,
     * the request is kept in refreshPending for onCreateOptionsMenu.
     */
    private void hideRefreshAction()
    {
        // Refresh is in progress
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the progress view and always clears refreshPending, so a later menu build does not
     * show progress again.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshPending = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog fields, any fetch in progress, the refresh flags and the status
     * text so onCreate can rebuild the same screen after a configuration change.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers the three receivers, each only if not
     * already done, then syncs the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindPending blocks a second bind while the first is still connecting; playTrackAt
        // sets it too when it binds.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            Intent serviceIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound again on every start after onStop, and its connection
        // callback runs a fresh CacheSyncTask.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only while their field is null; onStop unregisters
        // and nulls them, keeping each registration matched by one unregistration.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Uses the manager obtained in onCreate, which the activity lifecycle runs before
                // onStart.
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // If the service has not connected yet, this shows the no-track state; onServiceConnected
        // refreshes the controls again once it connects.
        refreshPlaybackControls();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are saved on every pause, so a later refreshTrackList
        // restores the position.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding it.
        if (playlistExpandable && !Audio357576_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task stops its loop, which checks isCancelled() before each item,
        // and makes onPostExecute skip the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped so the lazy setters look them up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is collapsed; refreshPending is cleared with it.
        showRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata fetch is cancelled and the service reference dropped before the base
        // class tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            // After a stop, an EXPANDED status starts a new expansion and a SAVED status a load
            // that accepts a file up to 24 hours old; other statuses do nothing.
            PlaylistStatus status = Audio357576_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio357576_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources r = getResources();
        int id = R.array.activity_000_classes;
        String[] parentNames = r.getStringArray(id);
        return parentNames;
    }

    /**
     * Sets up the views, restores saved dialog and refresh state, reads the autoplay request and
     * decides how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart registers its receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio357576_activity_title);

        // The stub's inflated view keeps the id from its own layout because the inflated id is set
        // to NO_ID; if inflation gives no view the stub is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if(musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);

            View played = musicStub.inflate();
            if(played == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for updatePlayPauseButtons; the other buttons only
        // need this activity as click listener.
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is required; later code uses trackList without null checks.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // hasOrder records that a track-info fetch was in progress when state was saved; it makes
        // the playlist load below ask for maxAge 0.
        boolean hasOrder = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hasOrder = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back into the title view right away.
            if(statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for intent extras
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to play once the service and playlist are both ready; -1
            // means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingReloadPlay = false;

        // When no load or expansion is running, an expandable playlist is requested from the
        // manager and a fixed one is built at once from the four array resources and shown.
        if (!Audio357576_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio357576_track_types,
                    R.array.Audio357576_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // With dialog state to restore, maxAge 0 is passed instead of the 24-hour limit.
                if (showingTrackInfo || hasOrder) {
                    startPlaylistLoad(0L);
                } else {
                    startPlaylistLoad(86400000L);
                }
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio357576/playlist_826327_710560_357576";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio357576_track_files,
                        R.array.Audio357576_track_titles,
                        R.array.Audio357576_track_descriptions,
                        R.array.Audio357576_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();

                currentPlaylist = loaded.build();
                refreshTrackList();
            }
        } else {
            // When a load or expansion is already running, a fresh start recomputes expandability,
            // a restored start keeps the saved flags, and the result arrives later by broadcast.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio357576_track_types,
                        R.array.Audio357576_track_files);
                refreshNeeded = playlistExpandable;
            }
            if(Audio357576_PlaylistManager.isExpanding(this)) {
                hideRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        WindowManager windowMan = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowMan.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTint to derive the tint from the toolbar theme.
        applyToolbarTint(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Remembers the request, then explains why settings access is needed. OK opens the system
     * write-settings screen with request code 50 so onActivityResult can resume the action; cancel
     * and the negative button clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen is opened for this app's own package entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                        startActivityForResult(intent, 50);
                        return;
                }

                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showPermissionRationale(message, onClickListener, onCancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                // Code 50 is the write-settings screen. The permission is checked again instead of
                // reading resultCode, and the pending action goes on through the storage check; a
                // refusal clears it.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        setAudioWithStorageCheck(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        // Below API 23 there is no runtime check for writing system settings, so the answer stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the screen's playlist to the service first, then sends the
                    // play action with the current index, or 0 when there is no playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it plays this playlist; otherwise only
                // the screen's own index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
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
                }
            }
        }
    }

    /**
     * Looks the view up on first use and keeps it; a missing view is skipped.
     */
    private void setCurrentTimeText(String ms)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(ms);
        }
    }

    private void setTotalTimeText(String ms)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(ms);
        }
    }

    private void setTrackTitleText(String text)
    {
        // statusText is updated even when no view exists, so saved state and later comparisons see
        // the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Resets both the bar and the current-time label to the start.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The blinker is stopped only when the time label exists, and the label is forced visible so
     * stopping mid-blink never leaves it hidden.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Selects the row in the screen's playlist, hands the playlist to the service and sends a play
     * intent for that index. Without a bound service the same intent is used to bind, and
     * onServiceConnected then syncs the controls.
     */
    private void playTrackAt(final int index)
    {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // Nothing is sent when there is no adapter or no item at the index, even though the
        // playlist index has already moved.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes refreshPlaybackControls treat the title as unset and
            // reload the now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Group ids encode the action, 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share,
        // while the item id carries the row position that onContextItemSelected reads back.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony-capable device.
            if (allowRingtone && hasTelephony()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor)
    {
        // -1 means no swatch is available, so the controls background keeps its current color.
        if(swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Try to pick a tint color that will work with the control bar color
        applyToolbarTint(tintColor);
    }

    private void applyToolbarTint(int tintColor)
    {
        // With -1 the active tint becomes the text color for the toolbar theme's background;
        // without a resolvable toolbar theme the active tint stays as it was.
        if(tintColor == -1) {
            int actionBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(actionBarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, actionBarTheme));
                activeTintColor = tintColor;
            }
        } else {
            activeTintColor = tintColor;
        }
        // The inactive tint starts equal to the active one and is replaced by a secondary color
        // only when the toolbar theme resolves.
        inactiveTintColor = activeTintColor;

        int actionBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(actionBarTheme != 0) {
            inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, actionBarTheme), activeTintColor);
        }

        // Play, pause, prev, next, the title and both times use the active tint; shuffle and
        // repeat start inactive until updateShuffleIcon or updateRepeatIcon recolors them.
        ImageView icon;
        icon = (ImageView) findViewById(R.id.play);
        if(icon != null) {
            icon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if(icon != null) {
            icon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(activeTintColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(activeTintColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if(icon != null) {
            icon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if(icon != null) {
            icon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if(icon != null) {
            icon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if(icon != null) {
            icon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(activeTintColor);
        }
    }

    /**
     * Null or empty names count as absent; otherwise the cache service maps the name to a path and
     * the file system is checked.
     */
    private boolean isCacheFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for any non-null value different from lastTrackInfoHtml; a null value is never new.
     */
    private boolean isNewTrackInfo(String html)
    {
        boolean shouldGetInfo = html != null && !html.equals(lastTrackInfoHtml);
        return shouldGetInfo;
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // One of the two buttons shows at a time: pause only while the service plays this screen's
        // playlist, play otherwise.
        boolean visible = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The item id is the row position; -1 marks an item not built by onCreateItemContextMenu,
        // which goes to the base class.
        if(id == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 come from onCreateItemContextMenu; the switch also acts on groups 11
        // to 19.
        switch (item.getGroupId()) {
            case 1:
                if (allowRingtone) {
                    // With settings permission the storage check runs next; without it the user is
                    // first sent to grant write-settings access.
                    if (canWriteSettings()) {
                        setAudioWithStorageCheck(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setAudioWithStorageCheck(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setAudioWithStorageCheck(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            case 4:
                if (allowShare) {
                    // Share builds text from the selected row; failures toast and fall through to
                    // the final return true.
                    String trackInfo = "";
                    int errorMessage = 0;
                    Intent shareIntent = null;

                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            trackInfo = buildNowPlayingText(audioItem);

                            // When the built text is empty, the app name from fallbackTitleIndex
                            // is used instead.
                            if (trackInfo.length() == 0) {
                                String fallbackTitle = ResourceUtils.getAppName(this, fallbackTitleIndex);
                                trackInfo = getString(R.string.listening_to, fallbackTitle);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                    }

                    if (errorMessage != 0) {
                        Toast.makeText(this,
                                errorMessage,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog(3) starts the fetch for
                        // pendingTrackInfoItem.
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a downloadable, non-live item with a pending play intent attached, so
            // playback can be started when the download finishes.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Request codes come from IdGenerator so each PendingIntent here is
                        // distinct and does not match an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = audioItem.title;
                        Intent playItemIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playItemIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", id);
                        playItemIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playItemIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", playlist.id);
                        }
                        playItemIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357576_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playItemIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", trackTitle);
                        }
                        // The play intent also carries a PendingIntent that loads this screen's
                        // saved playlist file.
                        Intent playlistLoadIntent = Audio357576_PlaylistManager.createLoadIntent(this, "Audio357576_playlist.json");
                        playItemIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playItemIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent, which starts the service.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Plain download of a downloadable, non-live item with autoplay off.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; there is no intent fallback
            // here.
            case 13:
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the selected row.
            case 14:
            case 15:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause, and stop in group 17, act only on the row that is the service's current track
            // of this playlist; other rows fall through to the final return true.
            case 16:
                if (audioService != null && currentPlaylist != null) {
                    boolean playingCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());

                    if (playingCurrentPlaylist && currentPlaylist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    boolean playingCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());

                    if (playingCurrentPlaylist && currentPlaylist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // For the playing row, restart seeks to 0 and clears stored progress by item key; for
            // other rows only the stored progress is cleared, which needs the cache service.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean positionReset = false;
                    boolean playingCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    if (playingCurrentPlaylist && currentPlaylist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if(cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getItemKey(id), 0);
                        }
                        positionReset = true;
                    } else if(cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getItemKey(id), 0);
                        positionReset = true;
                    }

                    // The method returns true after the switch anyway, so the inner return only
                    // ends the method early.
                    if (positionReset) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through the bound cache service or through a
            // DELETE intent.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null) {
                        if(cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled by the switch reports the item as consumed, including ones whose
        // checks failed.
        return true;
    }

    // Methods to manage the user interface

    private void setAudioWithStorageCheck(final int requestCode, final int requestType)
    {
        // Stores the pending action, then either sets the sound at once when storage permission is
        // held, or requests it, with a rationale first when the system asks for one.
        // onRequestPermissionsResult finishes the job using the stored position.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code doubles as the permission request code, so
                                // codes 1, 2 and 3 map back to ringtone, notification and alarm in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio357576.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;
                        }

                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showPermissionRationale(message, onClickListener, onCancelListener);
            } else {
                // Without a rationale the request goes out directly with the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With permission held, the code selects the RingtoneManager type and the stored type
            // is used as the row position.
            switch(requestCode) {
                case 1:
                    setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending request is finished here, so both values are cleared.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid position. Live streams are refused;
     * ringtones also need telephony while notification and alarm sounds do not. The item, the
     * playlist folder and the sound type go to SetRingtoneService.
     */
    private void setAsSound(int position, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        String typeName = getRingtoneTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types map to a label; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int soundType)
    {
        int resID = 0;
        String typeName = "";

        switch(soundType) {
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        typeName = getString(resID);

        return typeName;
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            // One Toast is created on first use and then reused with new text, so rapid mode
            // changes update the same toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields from ShoutcastInfo. With real info the title gets the current song
     * after a blank line and the status text lists online state, listeners, peak, maximum and
     * bitrate, one per line; otherwise only the item title is set. Artist, album and year are
     * always cleared and the description comes from the item.
     */
    private void applyShoutcastInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // A status of 0 reads as offline and any other value as online.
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

    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
    {
        // The fetch is marked finished before posting, so cancelling the progress dialog no longer
        // finds a task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            // Runs on the UI thread: removes progress dialog 3 so a fresh one is built next time,
            // fills the fields, resets the scroll offset and shows dialog 2.
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    applyShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True while dialog 2 is open; its OK and cancel handlers reset it, and onSaveInstanceState
     * and onCreate carry it across rotation.
     */
    boolean showingTrackInfo;

    /**
     * Runs each time a managed dialog is shown: for 2 it fills the info view from the stored
     * fields, and for 3 it starts the right metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows track_has_no_title instead.
                        String boldText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(boldText);
                    }
                    // Artist

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, divider and text are shown or hidden together,
                    // depending on whether its string is empty; the same rule holds for album,
                    // year, status and description below.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // ShoutCast

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied by posting to the scroll view, so
                            // it runs after the new text is laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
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

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch stream metadata only when the uri differs from
                    // lastTrackInfoHtml; otherwise the dialog opens with empty ShoutcastInfo.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrackInfoItem = item;
                            Audio357576ShoutcastListener metadataCallback = new Audio357576ShoutcastListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(metadataCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;
                    Audio357576TrackInfoListener infoCallback = new Audio357576TrackInfoListener(this, item);
                    // Asset items are read through an AssetFileDescriptor.
                    if (item.isAsset()) {
                        MetadataTask assetInfoTask = new MetadataTask(infoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // The path is prefixed with the playlist folder when one is set; for
                            // example folder a and uri b.mp3 give a/b.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException ex) {
                            // An asset that cannot be opened ends the fetch and posts a fallback
                            // runnable for the item instead.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio357576TrackInfoFallbackRunnable(this, item));
                            }
                            return;
                        }
                    }

                    // Other items fetch metadata from their uri.
                    MetadataTask remoteInfoTask = new MetadataTask(infoCallback);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item an error runnable is posted instead of a fetch.
                if (uiHandler != null) {
                    uiHandler.post(new Audio357576TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * A managed dialog is built once per id until removeDialog; showTrackInfoDialog removes 3 so a
     * fresh progress dialog is built next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its sections and scroll view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog; if the
                // fetch has already finished, nothing is done.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action or removed from the menu entirely.
        if (showShareAction) {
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

        // The refresh item is kept only while refreshNeeded; a refresh requested before the menu
        // existed is shown now that the item can be found.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                hideRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;

        String message = null;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;

            case R.id.share:
                // Prefers the service's now-playing text with the uri of a remote item, then the
                // screen's current item, then the app-name fallback.
                message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // Reached only when the service has no track, and only when the screen's
                    // playlist has a current index.
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    message = buildNowPlayingText(audioItem);
                }

                // An empty message falls back to the app name, so the shared text is never built
                // from nothing.
                if (message.length() == 0) {
                    String fallbackTitle = ResourceUtils.getAppName(this, fallbackTitleIndex);
                    message = getString(R.string.listening_to, fallbackTitle);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                isHandled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                isHandled = true;
                break;

            // Both shuffle items leave isHandled false, so the base class also sees them after the
            // mode changes.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            // The repeat items count as handled only with a playlist; without one nothing changes
            // and the base class sees the item.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;

            default:
                break;
        }

        // Unhandled items go to the base class, whose result is returned.
        if (!isHandled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedMenuItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem checkItem = submenu.findItem(checkedMenuItem);
                if(checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if(submenu != null) {
                // Repeat defaults to the off item for OFF and any mode not listed below.
                int checkedMenuItem = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case ONE_TRACK:
                        checkedMenuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedMenuItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkItem = submenu.findItem(checkedMenuItem);
                if(checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setAudioWithStorageCheck; on a grant, the stored position is
     * set as the matching sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared for every request code, granted or not.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playback service broadcasts only while the service plays this screen's playlist, so
     * events from another playlist leave the controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            } else if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, stops blinking and resets the progress
                    // display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress and clears the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing resyncs all controls, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label only while the seek bar is known.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text that arrives while the service
                // is stopped is blanked when the title shows something other than no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlaying);
            } else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when the broadcast carries one.
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces currentPlaylist,
     * takes the stored modes, is merged with the service and refreshes the list. NOT_LOADED starts
     * an expansion from resources, and expansion errors restore the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it reflects whether the service
                // was on the old playlist or had none.
                boolean playingCurrentPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio357576_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Merging copies the service's position and state into the new playlist before
                    // the list is redrawn.
                    mergeLoadedPlaylist(currentPlaylist);

                    refreshTrackList();
                    updateModeIcons();

                    // The loaded playlist is written back to the file right away.
                    savePlaylist();

                    // If the service was on the old playlist, it is switched to the new object.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file leads to an expansion from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, except the playlist is not saved here
                // and the controls are not resynced.
                boolean playingCurrentPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio357576_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    mergeLoadedPlaylist(currentPlaylist);

                    refreshTrackList();
                    updateModeIcons();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress ends whether or not a playlist arrived.
                showRefreshAction();
            } else if ("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status must be a PlaylistStatus name, since valueOf throws otherwise;
                    // only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;

                        case ERROR_EXPANDING:
                            showRefreshAction();
                            break;
                    }
                }
            }
        }
    }
}
