/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and persisting a status in shared preferences that
 * the static readStatus helpers read back without needing a running service. Cancel intents are
 * caught in onStartCommand on the main thread, which sets a flag and cancels the active loader or
 * expander, so the worker checks for cancellation after each long step. The last loaded or
 * expanded playlist is kept in a static field shared across service instances, and both load and
 * expand notify AudioService before broadcasting.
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

public class Audio357609_PlaylistManager extends IntentService {

    private static final String PACKAGE = "net.mivorio.dev710560.app826327.Audio357609";

    /**
     * Prefix of every action and broadcast name and also the name of the shared preferences file
     * holding the status, so readStatus and setStatus must keep using this same name.
     */
    private static final String PACKAGE_ARG = PACKAGE + ".PlaylistManager";
    /** Prefix of the intent extras, which does not contain the Audio357609 part. */
    private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app826327.PlaylistManager.extra.";
    /**
     * Action for service intents that loads a playlist from a file using the extras FILENAME and
     * MAX_AGE_MILLISECS.
     */
    static final String ACTION_LOAD = PACKAGE_ARG + ".action.LOAD";
    /**
     * Action for service intents that expands a playlist using the extras FILES_RES_ID,
     * TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID.
     */
    static final String ACTION_EXPAND = PACKAGE_ARG + ".action.EXPAND";
    /** Action for service intents that saves the current playlist. */
    static final String ACTION_SAVE = PACKAGE_ARG + ".action.SAVE";
    /** Action for service intents that cancels any currently running operations. */
    static final String ACTION_CANCEL = PACKAGE_ARG + ".action.CANCEL";
    /** Broadcast that a playlist was loaded */
    static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_ARG + ".broadcast.PLAYLIST_LOADED";
    /** Broadcast that a playlist was not loaded */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
                                                    PACKAGE_ARG + ".broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast that a playlist was expanded. */
    static final String BROADCAST_PLAYLIST_EXPANDED =
                                                    PACKAGE_ARG + ".broadcast.PLAYLIST_EXPANDED";
    /** Broadcast that a playlist was saved. */
    static final String BROADCAST_PLAYLIST_SAVED =
                                                    PACKAGE_ARG + ".broadcast.PLAYLIST_SAVED";
    /** Broadcast that a playlist operation failed or was cancelled. */
    static final String BROADCAST_ERROR = PACKAGE_ARG + ".broadcast.ERROR";

    /** Input: filename of playlist to load. */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /** Input: maximum age of the playlist to load from the cache in milliseconds. */
    static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** Input: whether to save after expanding. */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /** Input: the resource id for the files. */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /** Input: the resource id for the titles. */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /** Input: the resource id for the descriptions. */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /** Input: the resource id for the track types. */
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /** Output: the id of the newly loaded or expanded playlist. */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /** Output: the current status of the PlaylistManager; one of the PlaylistStatus enumeration values. */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Without this max age extra, onHandleIntent falls back to 86400000 ms, so intents built here
     * never get a STALE result.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357609_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 accepts a cached playlist of any age
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Holds the loader of the current load or save and is replaced by each one; it is volatile
     * because the main thread writes its state on cancel while the worker thread reads it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus and supplies EXTRA_STATUS in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance and is what getCurrentPlaylist,
     * ACTION_EXPAND and ACTION_SAVE work on.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true in this class; a new service instance starts with false.
     */
    private volatile boolean cancelled;

    /**
     * Reads the STATUS key from the preferences file named PACKAGE_ARG in mode 0 (private) and
     * returns UNKNOWN when the key is absent; valueOf would throw for a string that is not a
     * PlaylistStatus name, and setStatus only stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                                                        PACKAGE_ARG,
                                                        0);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Each of these helpers reads the persisted status afresh rather than the instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Null until a playlist has been loaded, expanded or set through setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns PACKAGE_ARG plus a dot, e.g. ACTION_LOAD is this prefix followed by "action.LOAD",
     * so receivers can match every action and broadcast of this class.
     */
    public static String getActionPrefix() {
        return PACKAGE_ARG + '.';
    }

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio357609_PlaylistManager() {
        super("Audio357609_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs a Context, so it is created here; every broadcast of this class goes through it
        // and stays inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    };

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is underway, so destroying the
        // service does not mark a save as cancelled; the expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker thread is still busy with an earlier request instead of waiting
        // behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the work starts, so isLoadingOrExpanding is true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, a one-day limit applies: a cache written 25 hours
                // earlier has age 90000000 > 86400000 and is reported STALE.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over a result: the loaded playlist is discarded and
                    // currentPlaylist is left unchanged.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // cancelled
                        broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING; when the loader reports failure without throwing, the
                        // status is still LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // no filename
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist = currentPlaylist; // used for both load and
                                                           // expand operations
                if (loadedPlaylist == null) {
                    // ERROR_EXPANDING with neither filename nor id, because there is no current
                    // playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // nothing to expand
                    broadcastError((String)null, (String)null);
                    return;
                }

                String playlistId = loadedPlaylist != null ? loadedPlaylist.id : null;
                // All four ids must be supplied: 0 is never a valid resource id, and
                // getStringArray throws Resources.NotFoundException for an id it cannot find.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Requires both the boolean extra and a non-empty filename; a null filename passes
                // this test, but savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // error
                    broadcastError((String)null, loadedPlaylist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs, so onStartCommand or onDestroy
                        // can cancel it midway.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                                                                    loadedPlaylist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Only id and name go through the constructor, so the remaining
                            // metadata is copied so that the expanded playlist keeps it.
                            expander.description = loadedPlaylist.description;
                            expander.author = loadedPlaylist.author;
                            expander.category = loadedPlaylist.category;
                            expander.imageUri = loadedPlaylist.imageUri;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Reads the volatile field once so the check below and its result use the same
                // reference.
                Playlist.PlaylistExpander tmpExpander = expander;

                // A cancel during expansion discards the result and keeps the previous
                // currentPlaylist.
                if (tmpExpander != null && tmpExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // cancelled
                    broadcastError((String)null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast and before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // Saving overwrites the persisted EXPANDED status with SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or missing filename ends
                // as ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Handle action Load in the provided background thread with the provided parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader for each load, stored in the field so a cancel from the main thread can
        // reach it.
        playlistStore = new Playlist.PlaylistLoader();
        try {
            if (playlistStore != null) {
                // Captured before loading, so the age is measured from the start of the load.
                long time = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // Returns null with status still LOADING; onHandleIntent then reports a cancel or
                // NOT_LOADED.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // stopped before finishing
                    return playlist;
                } else {
                    long age = time - playlistStore.timestamp;

                    // A max age of 0 or less turns the check off; a timestamp in the future
                    // (negative age) counts as stale. E.g. max 86400000 and a timestamp one hour
                    // earlier gives age 3600000, which is FRESH.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file yields NOT_FOUND rather than ERROR_LOADING.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            playlist = null;
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Each rejected input gets ERROR_SAVING and an error broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // error
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces playlistStore with a loader wrapping the playlist; while status is SAVING,
        // onDestroy leaves it running.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);
            // SAVED is persisted before the broadcast, so a receiver calling readStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // error
            broadcastError(filename, null);
        }
    }

    /**
     * EXTRA_STATUS is always present, while filename and playlist id are added only when non-null,
     * so receivers must handle their absence; every caller calls setStatus first, so the status
     * names the failure or cancel.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {
        // Updates the field for broadcasts, then persists the name under the STATUS key that
        // readStatus reads.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                                                        PACKAGE_ARG,
                                                        0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so once this returns other
                // components reading the status see the new value.
                editor.commit();
            }
        }
    }

    /**
     * Lets other code replace the shared playlist that later ACTION_EXPAND and ACTION_SAVE
     * requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
