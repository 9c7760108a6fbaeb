/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, so the static
 * status checks work from any component, and each outcome goes out as a local broadcast. A load
 * reads a file through Playlist.PlaylistLoader and may reject it as stale; a successful load or
 * expansion replaces the static currentPlaylist. An expand rebuilds that current playlist from
 * four string-array resources through Playlist.PlaylistExpander and can then save it. A cancel
 * intent is caught in onStartCommand, which sets a flag and cancels whichever loader or expander
 * is active, so onHandleIntent reports a CANCELLED status instead of a result.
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

public class Audio357571_PlaylistManager extends IntentService
{
    private static final String PACKAGE_NAME = "net.mivorio.dev710560.app826327";
    /**
     * Preferences file holding the persisted status under the key "STATUS"; getStatus and
     * setStatus must both use this name.
     */
    private static final String PREFERENCES_NAME = PACKAGE_NAME + ".Audio357571.PlaylistManager";

    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio357571.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".Audio357571.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 1*1000*60*60*24 = 86,400,000 ms, which fits in an int before widening to long. It applies
     * only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1*1000*60*60*24;  // 1 day


// =================================================================================================
// Static data
// =================================================================================================

    private static Playlist currentPlaylist = null;


// =================================================================================================
// Static methods
// =================================================================================================

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service. Max age 0L makes loadPlaylist skip the staleness
        // test, so a saved file of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357571_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns the common stem that both ACTION_PREFIX ("...action.") and BROADCAST_PREFIX
     * ("...broadcast.") extend.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".Audio357571.PlaylistManager.";
    }


    /**
     * Reads the persisted value rather than the instance field, so it needs no running service. It
     * returns UNKNOWN when the key is absent. A stored string that names no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences savedValues = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (savedValues != null && savedValues.contains("STATUS")) {
            String statusStr = savedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }


    /**
     * Process-wide playlist shared by every caller; the broadcast methods also replace it after a
     * successful load or expansion.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


// =================================================================================================
// Member data
// =================================================================================================

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate; every broadcast method uses it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread. Nothing resets it to false, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so that onStartCommand and onDestroy can cancel an expansion from another
     * thread.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Shared by load and save, and replaced for each operation, so it always refers to the latest
     * one.
     */
    private volatile Playlist.PlaylistLoader playlistStore;


// =================================================================================================
// IntentService methods
// =================================================================================================

    public Audio357571_PlaylistManager() {
        super("Audio357571_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // A pending or running load is cancelled by writing its state directly, but not while the
        // status is SAVING, so that a save in progress is not cut off.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before any validation, so observers see the request as soon as
            // it starts.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty filename fails at once with ERROR_LOADING; broadcastError leaves out
            // a null filename.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // The result is reported only if neither the flag, the loader nor the expander shows
            // cancellation. Otherwise a playlist already loaded, marked FRESH and passed to
            // AudioService is dropped, and the status becomes CANCELLED_LOADING.
            if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                if (playlist != null) {
                    broadcastLoadSuccess(filename, playlist);
                }
                else {
                    // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    broadcastLoadError(filename);
                }
            }
            else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // This local copy hides the static field, so the whole expansion works on one snapshot
            // even if another thread replaces the current playlist.
            final Playlist currentPlaylist = getCurrentPlaylist();
            String playlistId = null;
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;
                // Missing ids default to 0, which names no resource; getStringArray throws
                // Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save needs the flag and a filename that is not "". A null filename still
                // passes, and savePlaylist then reports ERROR_SAVING: with a null filename and the
                // flag true, the status ends as ERROR_SAVING after EXPANDED.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }
                else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is seeded with the old id and name, and the album-art and
                        // shuffle settings are copied below, so the rebuilt playlist keeps them.
                        playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistBuilder.albumArtRemoteUrl = currentPlaylist.albumArtRemoteUrl;
                            playlistBuilder.albumArtLocalFile = currentPlaylist.albumArtLocalFile;
                            playlistBuilder.albumArtShowDefault = currentPlaylist.albumArtShowDefault;
                            playlistBuilder.shuffled = currentPlaylist.shuffled;
                            playlist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation seen by the expander wins over any playlist it has already built.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast. The broadcast makes the result
                    // the current playlist, so a later ACTION_SAVE writes the expanded version.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfter) {
                        // savePlaylist moves the status through SAVING to SAVED or ERROR_SAVING,
                        // replacing EXPANDED.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }

        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
        }

        else if (ACTION_SAVE.equals(action)) {
            // Always saves the static current playlist; if that is null, savePlaylist sets
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist playlist = getCurrentPlaylist();
            savePlaylist(playlist, filename);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check for cancellation
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the caller's thread before the intent is queued, so it can reach an
            // operation still running in onHandleIntent on the worker thread. The loader is
            // cancelled by writing its state and the expander through cancel().
            cancelled = true;
            if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistBuilder != null) playlistBuilder.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on, so it is queued too and reaches the empty
        // ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

// =================================================================================================
// Load and save methods
// =================================================================================================

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Stored in the field before load() so that a cancel arriving during the load can reach
        // it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request. Example: with a max of 86,400,000 ms and a file stamped 25 hours
                // earlier, the age is 90,000,000, which is over the max, so the result is STALE. A
                // future timestamp gives a negative age and is stale as well.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long fileAgeMillisecs = currentTimeMillis - playlistStore.timestamp;
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The status becomes FRESH here, but currentPlaylist is set only later by
                    // broadcastLoadSuccess, and only if the load was not cancelled.
                    Playlist newPlaylist = playlistStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                    return newPlaylist;
                }
            }

            catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, since FileNotFoundException
                // is a subclass; it gives the separate NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Also reached when the loader reports cancelled or failed without throwing, in which case
        // the status stays LOADING.
        return null;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported as ERROR_SAVING before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the field used for loading. Because the status is now SAVING, onDestroy
        // will not cancel this save.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) return;
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaveSuccess(filename);
        }

        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


// =================================================================================================
// Broadcast methods
// =================================================================================================

    private void broadcastLoadError(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell a stale file from a missing or unreadable one.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }


    private void broadcastLoadSuccess(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before the broadcast, since the intent carries only the
            // id and receivers are expected to call getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }


    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as a load: the expanded playlist becomes current before receivers hear
            // of it.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }


    private void broadcastSaveSuccess(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }


    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the filename and id are added only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }


// =================================================================================================
// Private methods
// =================================================================================================

    private void setStatus(PlaylistStatus status) {

        // Both copies are updated together. commit() writes synchronously on the worker thread, so
        // getStatus from another component sees the new value once this returns.
        this.status = status;
        SharedPreferences savedValues = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
