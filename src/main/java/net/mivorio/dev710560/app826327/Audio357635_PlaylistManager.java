/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts. A LOAD reads a file through the loader, rejects it as
 * stale when it is older than the allowed age, and makes the result the shared static current
 * playlist. An EXPAND builds a new playlist from four string-array resources plus the current
 * playlist's fields, then can save it; a SAVE writes the current playlist to a file. Progress is
 * recorded as a status in both a volatile field and shared preferences, so the static checks can
 * answer from any context without a service instance. A CANCEL request is caught in
 * onStartCommand, which flags the active loader or expander so the worker reports a cancelled
 * status instead of a result.
 */
package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio357635_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is set on a successful load or expand,
     * and EXPAND and SAVE act on it rather than on anything carried in their intent.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus. Broadcasts copy its name into EXTRA_STATUS, so
     * it must be set before each error or not-loaded broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, reach in to cancel the
     * loader or expander while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and not cleared afterwards, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
     * accepts a file of any age. An intent without this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio357635_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
        return intent;
    }

    public Audio357635_PlaylistManager() {
        super("Audio357635_PlaylistManager");
    }

    public static String getIntentPrefix() {
        return PLAYLIST_NAMESPACE + ".";
    }

    /**
     * Returns null when the loader is cancelled or has failed, when the file is stale, or on an
     * exception, and the caller tells these cases apart by status. A failed or cancelled load sets
     * no status here, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Sampled before load runs, so the time the load itself takes is not counted in
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                long age = now - loader.timestamp;
                if (maxAgeMSecs > 0L) {
                    // Example: with maxAgeMSecs of 24 hours and a timestamp 30 hours before now,
                    // age exceeds the limit and the result is STALE. A timestamp later than now
                    // gives a negative age and is also STALE.
                    if (age < 0 || age > maxAgeMSecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores this playlist as current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so callers without the service instance
     * see the worker's latest state. A missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager", 0);
        if (settings != null && settings.contains("STATUS")) {
            String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Callers set status before calling, since its name goes out as EXTRA_STATUS. The filename and
     * id are added only when non-null, so receivers can test whether they are present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio357635_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Only the success path returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus from another thread or
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they reflect the last state the worker wrote even
     * when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Actions and broadcasts use this prefix; extras use EXTRA_NAMESPACE.
    static final String PLAYLIST_NAMESPACE = "net.mivorio.dev710560.app826327.Audio357635.PlaylistManager";
    static final String EXTRA_NAMESPACE = "net.mivorio.dev710560.app826327.PlaylistManager";
    static final String ACTION_PLAYLIST_LOAD = PLAYLIST_NAMESPACE + ".action.LOAD";
    static final String ACTION_PLAYLIST_SAVE = PLAYLIST_NAMESPACE + ".action.SAVE";
    static final String ACTION_PLAYLIST_EXPAND = PLAYLIST_NAMESPACE + ".action.EXPAND";
    static final String ACTION_PLAYLIST_CANCEL = PLAYLIST_NAMESPACE + ".action.CANCEL";
    static final String BROADCAST_ERROR = PLAYLIST_NAMESPACE + ".broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_NAMESPACE + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_NAMESPACE + ".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_NAMESPACE + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_NAMESPACE + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String EXTRA_STATUS = EXTRA_NAMESPACE + ".extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_NAMESPACE + ".extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + ".extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MSECS = EXTRA_NAMESPACE + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAMESPACE + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 × 3,600,000 = 86,400,000 ms. This is the age limit a LOAD intent gets when it carries no
     * max-age extra.
     */
    private static final long PLAYLIST_EXPIRY_MSECS = (long) 24 * DateUtils.HOUR_IN_MILLIS;

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager stay within the app's own process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled. Otherwise a pending or
        // running load is flagged as cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents in order on a single worker thread; a null intent is
        // ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_PLAYLIST_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, PLAYLIST_EXPIRY_MSECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a playlist that did load is still
                // reported as CANCELLED_LOADING once a cancel arrived. An expander left cancelled
                // by an earlier EXPAND also counts.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so receivers that call getCurrentPlaylist on the
                    // loaded broadcast get the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS tells receivers why the load gave nothing: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed or was cancelled without
                    // throwing.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always works from the stored current playlist; the intent supplies only
            // the resource ids and the optional save filename.
            Playlist playlist = Audio357635_PlaylistManager.currentPlaylist;

            if (playlist != null) {
                Playlist expandedPlaylist = null;
                String playlistId = playlist.id;
                // Each id defaults to 0 when its extra is missing.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then ends in ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {

                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist, so the expanded
                                // playlist keeps its folder, name, type and options; only the
                                // tracks come from the resource arrays.
                                expander.folder = playlist.folder;
                                expander.name = playlist.name;
                                expander.type = playlist.type;
                                expander.options = playlist.options;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();

                            }
                        }
                    }
                }
                // Checked before the result, so a cancel that arrives while expand runs is
                // reported even if expansion produced a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting, so a later SAVE or EXPAND uses the
                        // expanded playlist.
                        Audio357635_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // Runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or a save error.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // There is no current playlist to name, so the error carries neither a filename
                // nor an id.
                broadcastError(null, null);
            }
        } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
            // Status is set here as well, and savePlaylist sets SAVING again before it writes.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio357635_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // reaches a loader or expander while onHandleIntent is still busy with it, instead of
        // waiting behind it in the queue.
        if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
