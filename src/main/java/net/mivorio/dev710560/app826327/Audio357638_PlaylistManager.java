/*
 * Runs playlist work (loading a file, expanding a playlist from string-array resources, saving to
 * a file) on the single worker thread of an IntentService, one queued request at a time. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll progress through the static readStatus helpers. Results are reported as local
 * broadcasts, and successful loads or expansions are kept in a static playlist that a later expand
 * or save request reads. Cancel requests are acted on in onStartCommand on the main thread, which
 * flags and cancels whatever loader or expander is currently in use.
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

/**
 * IntentService runs onHandleIntent for each queued Intent in turn on one background thread, so
 * load, expand and save requests never overlap within a single instance.
 */
public class Audio357638_PlaylistManager extends IntentService {

    // PlaylistManager intent actions
    private static final String ACTION_LOAD   = "net.mivorio.dev710560.app826327.Audio357638.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev710560.app826327.Audio357638.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "net.mivorio.dev710560.app826327.Audio357638.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE   = "net.mivorio.dev710560.app826327.Audio357638.PlaylistManager.action.SAVE";

    // Extra data
    private static final String EXTRA_FILENAME               = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID            = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                 = "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS      = "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID           = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID          = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID     = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED     = "net.mivorio.dev710560.app826327.Audio357638.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev710560.app826327.Audio357638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "net.mivorio.dev710560.app826327.Audio357638.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "net.mivorio.dev710560.app826327.Audio357638.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = "net.mivorio.dev710560.app826327.Audio357638.PlaylistManager.broadcast.ERROR";

    // Default value for keeping a previously loaded playlist if it hasn't expired yet
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    // Preferences used to save the status of playlist loading/expanding/saving
    private static final String PREFERENCES_NAME = "net.mivorio.dev710560.app826327.Audio357638.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; once
     * true it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, whether for loading or saving, so that a cancel or
     * onDestroy can reach it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    // The last playlist that was loaded or expanded (kept static so that it outlives
    // a single run of the PlaylistManager Service).
    private static Playlist sharedPlaylist;

    public Audio357638_PlaylistManager() {
        super("Audio357638_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist on the PlaylistManager service.
     */
    static Intent loadIntent(Context context, String filename) {
        // The explicit component makes the Intent reach this service; the action selects the
        // branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357638_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, because loadPlaylist only compares ages
        // when maxAge > 0; the ONE_DAY default applies only to Intents built without this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    // Is service loading a playlist?
    static boolean isLoading(ContextWrapper contextWrapper) {
        // EXPANDING counts as loading here, and isSaving also counts EXPANDING, since an expansion
        // may end with a save.
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    // Is service expanding a playlist?
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so the answer reflects the last status any instance wrote,
        // even after the service has stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Is service saving a playlist?
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    // Get the playlist that was previously loaded or expanded
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    // Replace the playlist that was previously loaded or expanded
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    public static String getPrefix(){
        return "net.mivorio.dev710560.app826327.Audio357638.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass null when the service is restarted without a pending Intent.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The status is set before validation so pollers see LOADING at once; an empty or
            // missing filename then moves it to ERROR_LOADING.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading returns because a cancel from onStartCommand
            // can arrive at any point during the load; a playlist produced in that case is dropped
            // and not shared.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                // Reached when loadPlaylist returned null, and status tells why: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING if the loader reported failure without throwing.
                Intent msg = new Intent();
                msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_STATUS, status.name());
                msg.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(msg);
            } else if (playlist != null) {
                Intent msg = new Intent();
                msg.setAction(BROADCAST_PLAYLIST_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist becomes the input for a later EXPAND or SAVE request.
                sharedPlaylist = playlist;
                msg.putExtra(EXTRA_FILENAME, filename);
                msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(msg);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            boolean goodExtras = true;
            String originalPlaylistId = null;
            // Expansion works only on the shared playlist from an earlier load or expansion;
            // without one the request fails with ERROR_EXPANDING.
            Playlist playlistToExpand = getSharedPlaylist();
            if (playlistToExpand == null) {
                goodExtras = false;
            } else {
                originalPlaylistId = playlistToExpand.id;
            }
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            // All four resource ids must be supplied, since the default 0 is not a valid resource
            // id and getStringArray would throw for it.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filePath = intent.getStringExtra(EXTRA_FILENAME);
            // A null path still passes this test, so doSave can be true with no path; savePlaylist
            // then reports ERROR_SAVING instead of writing anything.
            boolean doSave = !"".equals(filePath)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (!goodExtras) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
            } else if (playlistToExpand != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is stored in the field before it runs so a cancel on the main
                    // thread can stop it mid-expansion.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descs = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(trackTypesResId);
                        // Metadata not derived from the resource arrays is copied from the source
                        // playlist so the expanded playlist keeps it.
                        expander.description = playlistToExpand.description;
                        expander.artwork = playlistToExpand.artwork;
                        expander.author = playlistToExpand.author;
                        expander.category = playlistToExpand.category;
                        expandedPlaylist = expander.expand(files, titles, descs, types).build();
                    }
                }
            }
            // If cancelled, do not broadcast that playlist expansion succeeded
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
            // If expansion was successful, update playlist in AudioService
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the new playlist before listeners get the broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = expandedPlaylist;
                    msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(msg);
                }
                if (doSave) {
                    // The save runs inline on the same worker thread, so the status moves
                    // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filePath);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filePath = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist was last loaded or expanded in this process; if none exists,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(getSharedPlaylist(), filePath);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    private void savePlaylist(Playlist playlist, String filePath) {
        // A null or empty path, or no playlist, fails before any loader is created, and the error
        // broadcast carries the path as given.
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the field means a later cancel targets this save loader and not an earlier
        // load.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filePath);
            setStatus(PlaylistStatus.SAVED);
            Intent msg = new Intent();
            msg.setAction(BROADCAST_PLAYLIST_SAVED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra(EXTRA_FILENAME, filePath);
            broadcastManager.sendBroadcast(msg);
        } catch (IOException e) {
            // Only IOException is caught; any other exception from save propagates out of
            // onHandleIntent and leaves the status at SAVING.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    /**
     * Reads the loading status from Preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing has been stored yet; a stored value must be a
        // PlaylistStatus name, because valueOf throws IllegalArgumentException for any other
        // string.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
                = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCES_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Saves the loading status to Preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first so broadcasts sent right after this call carry the new status
        // even if the preference write is skipped.
        this.status = status;
        // Save current status to Preferences, overwriting any previous setting.
        SharedPreferences preferences
                = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, status.name());
                // commit writes synchronously, so a readStatus call that follows sees the new
                // value at once.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filePath, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        // Extras are added only when known, so receivers must treat a missing filename or playlist
        // id as absent.
        if (filePath != null) msg.putExtra(EXTRA_FILENAME, filePath);
        if (playlistId != null) msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(msg);
    }

    private Playlist loadPlaylist(String filePath, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        try {
            // The time is taken before load, so a long load does not add to the measured age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filePath);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long age = now - playlistLoader.timestamp;
                // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before
                // now, age exceeds maxAge and the result is STALE; a timestamp in the future gives
                // a negative age and is also STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    Playlist playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent shares and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass; a missing
            // file maps to NOT_FOUND, not ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled here, so only loads still pending or
        // running are stopped when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy, which is why
        // cancellation is done here and not by queuing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel Intent is still passed to the superclass and queued, where onHandleIntent
        // matches ACTION_CANCEL and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
