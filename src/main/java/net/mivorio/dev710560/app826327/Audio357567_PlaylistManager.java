/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast and persisting a status name in private SharedPreferences so other
 * components can poll it through the static readers. onHandleIntent branches on the intent action:
 * load goes through loadPlaylist, expand builds a new playlist from four string-array resources
 * and the static currentPlaylist, and save writes currentPlaylist to a file. Cancellation arrives
 * through onStartCommand, which sets flags on the running loader or expander, and onDestroy also
 * stops them. Successful loads and expansions replace the static currentPlaylist and notify
 * AudioService.
 */
package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio357567_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "net.mivorio.dev710560.app826327.Audio357567.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "net.mivorio.dev710560.app826327.Audio357567.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = "net.mivorio.dev710560.app826327.Audio357567.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev710560.app826327.Audio357567.PlaylistManager.action.CANCEL";
    /**
     * Every broadcast action is built from this prefix, and getActionPrefix exposes it, presumably
     * so receivers can match the actions without seeing the private constants.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev710560.app826327.Audio357567.PlaylistManager.";
    /**
     * The SharedPreferences file that setStatus writes and readStatus reads; KEY_STATUS is its
     * only key here.
     */
    private static final String PREFS_NAME = "net.mivorio.dev710560.app826327.Audio357567.PlaylistManager";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";
    /**
     * Static, so it is shared by every instance of the service and by setCurrentPlaylist; the
     * expand and save actions read it, and successful load and expand actions overwrite it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile for the same reason as cancelRequested: onStartCommand and onDestroy reach into
     * whichever loader or expander the worker thread created last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio357567_PlaylistManager() {
        super("Audio357567_PlaylistManager");
    }

    /**
     * Puts a max age of 0 in the intent, which makes loadPlaylist accept the file whatever its
     * timestamp; the one-day default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Audio357567_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null on every path except a fresh successful load, leaving the reason in status. If
     * the loader reports cancelled or failed without throwing, no status is set here, so status
     * stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load runs, so the time spent reading the file does not
                // count toward the playlist's age.
                long nowMilliseconds = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMilliseconds = nowMilliseconds - playlistLoader.timestamp;
                    // Example: maxAge 60000 and a timestamp 90000 ms before now gives age 90000 >
                    // 60000, so STALE and null. A timestamp in the future gives a negative age,
                    // which is also treated as stale.
                    if (maxAgeMilliseconds <= 0
                            || ((ageMilliseconds >= 0) && (ageMilliseconds <= maxAgeMilliseconds))) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. Only setStatus writes the key, always
     * with an enum name, so valueOf receives a valid constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Sends the current status, so every caller calls setStatus first; the filename and playlist
     * ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. A successful
     * save returns before the error tail, and an IOException falls through to it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the static readers see the new status as soon as this
     * returns. That matters because other components poll it while the worker keeps running.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(KEY_STATUS, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Counts EXPANDING along with SAVING, so callers also treat an expansion as a write in
     * progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so they depend on onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any in progress playlist load or expanding
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is one day in milliseconds; createLoadIntent always overrides it with 0.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // Cancellation outranks the load result, so even a loaded playlist is discarded and
            // reported as CANCELLED_LOADING. The expander check also covers a cancel that reached
            // an expander left from an earlier expand.
            if (cancelRequested || ((playlistLoader != null) && playlistLoader.isCancelled())
                    || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast goes out, so receivers that
                    // call getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING, or LOADING when the loader failed without throwing.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String originalPlaylistID;
            // Takes one snapshot of the static field, so a setCurrentPlaylist call during
            // expansion does not change which playlist is expanded.
            Playlist originalPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (originalPlaylist != null)
                originalPlaylistID = originalPlaylist.id;
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Resources resources;
            // The four resource IDs are passed unchanged to getStringArray and feed the expander
            // as parallel arrays.
            int filesArrayResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesArrayResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsArrayResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesArrayResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename also passes this test, because "".equals(null) is false, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!("".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
            } else if ((originalPlaylist != null)
                    && (resources = getResources()) != null) {
                // The expanded playlist keeps the original ID and name, and the next lines copy
                // creator, info, annotation and image, so only the tracks come from the resources.
                playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                if (playlistExpander != null) {
                    String[] mediaFilenamesArray = resources.getStringArray(filesArrayResID);
                    String[] mediaTitlesArray = resources.getStringArray(titlesArrayResID);
                    String[] mediaDescriptionsArray = resources.getStringArray(descriptionsArrayResID);
                    String[] trackTypesArray = resources.getStringArray(trackTypesArrayResID);
                    playlistExpander.creator = originalPlaylist.creator;
                    playlistExpander.info = originalPlaylist.info;
                    playlistExpander.annotation = originalPlaylist.annotation;
                    playlistExpander.image = originalPlaylist.image;
                    expandedPlaylist = playlistExpander.expand(
                            mediaFilenamesArray, mediaTitlesArray, mediaDescriptionsArray, trackTypesArray).build();
                }
            }
            // As with loading, a cancel flagged during expand outranks a built playlist.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistID);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                // Reached when getResources returned null or the expander produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist the static field holds at this moment: the last loaded or
            // expanded one, or one set through setCurrentPlaylist. If it is null, the result is
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
            ;
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a loader or
     * expander that is blocking the worker thread. stopSelf then ends the service, which also runs
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // Every intent, including a cancel, is still passed to super, which queues it for
        // onHandleIntent, where a cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
