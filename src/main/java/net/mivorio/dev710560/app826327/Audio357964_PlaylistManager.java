/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as an in-process local broadcast. onHandleIntent picks the work by
 * intent action. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a
 * new playlist from four string-array resources plus URIs copied from the current playlist, and
 * can then save it. SAVE writes the current playlist. A successful load or expand replaces the
 * static currentPlaylist, which callers read through getCurrentPlaylist. setStatus writes each
 * status to a field and to shared preferences, so readStatus and the is* helpers can query it from
 * any context. Cancel intents are caught in onStartCommand on the main thread, which sets a
 * volatile flag and cancels the active loader or expander so the running request can notice.
 */
package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio357964_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate, before any intent is handled; every result of this service goes out
     * through it, so receivers must register with the same local manager.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Last value passed to setStatus. It is volatile because it is written on the worker thread
     * and read in onDestroy on the main thread. broadcastError and the NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Most recent loader, kept in a field so onStartCommand and onDestroy can mark it CANCELLED
     * from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Most recent expander, shared with onStartCommand and onDestroy in the same way as the loader
     * so an expand in progress can be cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, to true. LOAD and EXPAND check it before or after their work.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance. Successful LOAD and EXPAND requests replace
     * it, and setCurrentPlaylist can replace it from outside.
     */
    private static Playlist currentPlaylist;

    public Audio357964_PlaylistManager() {
        super("Audio357964_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent for startService with a max age of 0. loadPlaylist skips its staleness
     * test when maxAge is not above 0, so a playlist loaded this way is accepted however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357964_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_PREFIX = "net.mivorio.dev710560.app826327.Audio357964.PlaylistManager.";

    /**
     * Lets other code build intent filters or compare action strings that start with the same
     * prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Expand the currentPlaylist in an IntentService. See the parameters for more details.
     * @see IntentService
     */
    private static final String ACTION_EXPAND      = ACTION_PREFIX + "action.EXPAND";

    /**
     * Load a playlist in an IntentService. See the parameters for more details.
     * @see IntentService
     */
    private static final String ACTION_LOAD        = ACTION_PREFIX + "action.LOAD";
    /**
     * Save a playlist in an IntentService. See the parameters for more details.
     * @see IntentService
     */
    private static final String ACTION_SAVE        = ACTION_PREFIX + "action.SAVE";
    /**
     * Cancel current activity (loading, etc.) of the playlist. Send to startService.
     */
    private static final String ACTION_CANCEL      = ACTION_PREFIX + "action.CANCEL";

    /**
     * Playlist was loaded. It can then be retrieved with getCurrentPlaylist().
     *
     * Extras:
     *        EXTRA_PLAYLIST_ID ID of the loaded playlist.
     *        EXTRA_FILENAME    The filename the playlist was loaded from.
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Playlist was not loaded. Puts EXTRA_STATUS and EXTRA_FILENAME.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast when the currentPlaylist has been expanded. Can be retrieved with getCurrentPlaylist().
     * Put EXTRA_PLAYLIST_ID.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast when error loading, expanding, or saving. Put STATUS and any other available info,
     * like filename, or playlist ID.
     */
    static final String BROADCAST_ERROR           = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Broadcast when a playlist has been saved. Puts EXTRA_FILENAME.
     */
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use this prefix rather than ACTION_PREFIX, so receivers must read extras through
     * these constants instead of rebuilding the key names.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app826327.PlaylistManager.";

    /**
     * Used with ACTION_LOAD intent. The time in milliseconds that a playlist is still good,
     * after which it is treated as stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Used with ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents.
     */
    static final String EXTRA_FILENAME         = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Put in broadcasts that concern a particular playlist.
     */
    static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Used with ACTION_EXPAND intent.
     */
    static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Used with ACTION_EXPAND intent.
     */
    static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * Used with ACTION_EXPAND intent.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Used with ACTION_EXPAND intent.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Used with ACTION_EXPAND intent.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Used in BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED.
     */
    private static final String EXTRA_STATUS               = EXTRA_PREFIX + "extra.STATUS";

    /** Broadcasts the current status together with whatever details are known. */
    private void broadcastError(String filename, String playlistId) {
        // The status extra is taken from the field, so each caller runs setStatus first. A null
        // filename or playlist id is simply left out, so receivers must check for the extra before
        // using it.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Replaces the shared playlist without changing the status or sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Invalid input (null playlist, or null or empty filename) gives ERROR_SAVING and an error
     * broadcast without creating a loader. Otherwise the playlist is wrapped in a loader that
     * writes it, and the result is SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
        // SAVING is set before the loader field is replaced. onDestroy skips cancelling the loader
        // while the status is SAVING, so a save in progress is left to finish.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        Intent broadcast;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        }
    }

    /**
     * Returns the loaded playlist, or null if the load was cancelled, failed, was stale, found no
     * file or hit an IOException. On cancel or failure the status is not changed, so it stays at
     * whatever the caller set, normally LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The current time is taken before the load starts, so age is measured from the start
            // of the request.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()) {
                return playlist;
            }
            if (loader.hasFailed()) {
                return playlist;
            }
            // Example: with maxAge 3600000 and a timestamp 7200000 ms before now, diffMillis is
            // 7200000, which is more than maxAge, so the result is STALE and null. A timestamp
            // later than now gives a negative difference and is also STALE. A maxAge of 0 skips
            // both tests.
            long diffMillis = now - loader.timestamp;
            if (maxAge > 0L &&
                    (
                            (diffMillis < 0) ||
                            (diffMillis > maxAge)
                    )
                ) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // A Playlist object is created only for a fresh result. AudioService is
                    // notified before onHandleIntent stores the playlist and broadcasts it.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * commit writes synchronously on the worker thread, so once this returns, readStatus in any
     * component sees the new status, even after the service has stopped.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev710560.app826327.Audio357964.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the value that setStatus last stored in the same preferences file, falling back to
     * UNKNOWN when no STATUS key exists yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev710560.app826327.Audio357964.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = (readStatus(context) == PlaylistStatus.EXPANDING);
        return expanding;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean loading = (status ==  PlaylistStatus.LOADING) ||
                (status ==  PlaylistStatus.EXPANDING) ;
        return loading;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean saving = (status == PlaylistStatus.SAVING) ||
                (status ==  PlaylistStatus.EXPANDING);
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is left alone. Otherwise a running or pending loader
        // is cancelled by setting its state field directly, and the expander is cancelled through
        // cancel().
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } else if (loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning()) {
                expander.cancel();
            } else if (expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one at a time on its worker thread, so only
        // one request runs at once.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so other components see the
                // request start even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename  = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets 86400000 ms, one day, as its maximum age.
                final long   maxAge    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns. If the flag, the loader
                    // or the expander shows a cancel, the request reports CANCELLED_LOADING, any
                    // loaded playlist is discarded and currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is stored before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader reported a cancel or failure without the
                            // cancel check above catching it.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field, so a later setCurrentPlaylist does not
                // change which playlist this request expands.
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    String filename;
                    boolean saveAfterexpanding;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    Resources resources;
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;
                    // Each of the four ids must name a string-array resource, because each is
                    // passed to getStringArray below.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is turned off only for an empty filename. A missing filename keeps
                    // the flag from the extra, and savePlaylist then reports ERROR_SAVING.
                    saveAfterexpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before the expander exists stops the request here,
                    // reporting the source playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before the slow work starts so a cancel intent
                            // can reach it. It takes the source id and name, and the four URI
                            // fields are copied from the source before expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.baseUri = playlist.baseUri;
                                expander.artistImageAttribUri  = playlist.artistImageAttribUri;
                                expander.artistImageUri = playlist.artistImageUri;
                                expander.recordLabelBaseUri = playlist.recordLabelBaseUri;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancel wins even if a playlist was built; the result is then
                    // dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs inside the same request after the EXPANDED broadcast, so
                        // the status moves on from EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterexpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when nothing was built, for example when getResources returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or the filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * work that onHandleIntent is still doing. stopSelf leads to onDestroy, which cancels anything
     * still pending. The cancel intent is still passed to super, which queues it, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they take effect while onHandleIntent is still busy.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is volatile, so the worker thread sees it at its next check after the
                // current step returns.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
