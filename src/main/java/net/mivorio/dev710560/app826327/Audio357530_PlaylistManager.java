/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts and a status name kept in SharedPreferences. A
 * LOAD reads a file through Playlist.PlaylistLoader, may reject it as too old, and makes the
 * result the static current playlist. An EXPAND rebuilds the current playlist from four
 * string-array resources with Playlist.PlaylistExpander, replaces it, and may then save it. A SAVE
 * writes the current playlist to a file. A CANCEL is acted on in onStartCommand on the main
 * thread, and the worker checks the cancel flags only after its step returns.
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

public class Audio357530_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, and SAVE and
     * EXPAND read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and never cleared, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each loadPlaylist or savePlaylist call, so onStartCommand and onDestroy can
     * reach whichever loader is active.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio357530_PlaylistManager() {
        super("Audio357530_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev710560.app826327.Audio357530.PlaylistManager.";
    }

    // Creates load playlist intent
    static Intent createLoadIntent(Context context, String filename) {
        // Built with the service class as target, so the intent starts this service instead of
        // going out as a broadcast.
        String PREFIX = getActionPrefix();

        Intent loadIntent = new Intent(PREFIX + "action.LOAD",
                null, context, Audio357530_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip its age check; without this extra, onHandleIntent
        // would default to 24 hours.
        loadIntent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    // Loads playlist from file
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a CANCEL arriving during load can mark
        // this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled or failed load leaves the playlist null without setting a new
                // status, so the status stays LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // The time is read before loading, so the load's own duration does not count
                    // toward the age.
                    long age = now - playlistLoader.timestamp;

                    // Example: now 1000, timestamp 500, max 300 gives age 500, which is over 300,
                    // so the result is STALE; a timestamp later than now gives a negative age and
                    // is also STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        // file too old or invalid
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is handed to AudioService; stale or failed loads
                        // never reach it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // not found
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                // error
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Both failure paths fall through to the ERROR_SAVING status and error broadcast at the end:
     * bad arguments and an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                // The early return after the broadcast keeps a successful save from reaching the
                // error code below.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Audio357530_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                // error
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private static final String PREFS_NAME = "net.mivorio.dev710560.app826327.Audio357530.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";
    // Intent extras use a prefix without the "Audio357530." part
    private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app826327.PlaylistManager.";

    /**
     * Reads the persisted status, so callers outside the service see the last state written even
     * after the service has stopped; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The status is written to the field and committed synchronously, so a static getStatus call
     * made right after it sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current field value, so setStatus must run first for the
     * broadcast to name the right failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio357530_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, not the live field, so they work from any Context
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String PREFIX = getActionPrefix();
        String action = intent.getAction();
        // Each action compares the full prefixed string; an intent with any other action falls
        // through all branches and does nothing.
        if ((PREFIX + "action.LOAD").equals(action))  {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // The default of one day applies only when the extra is absent; createLoadIntent
            // always supplies 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist sets the FRESH, STALE, NOT_FOUND or ERROR_LOADING status; this method
            // then only picks which broadcast to send.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancellation seen here wins over any loaded playlist: the playlist is dropped and
            // not made current.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(Audio357530_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced just before the broadcast, so receivers
                        // that call getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        intent1.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        intent1.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                } else {
                    // Sent when loading ended without a playlist and without a cancel; the STATUS
                    // extra says why, such as STALE or NOT_FOUND.
                    Intent intent1 = new Intent();
                    intent1.setAction(Audio357530_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                    intent1.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent1);
                }
            }
        } else if ((PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from the static current playlist, so a LOAD must have set it first;
            // otherwise ERROR_EXPANDING is reported.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            // The id is kept so the cancel and error broadcasts can name the source playlist even
            // if no expanded playlist is built.
            String playlistId = sourcePlaylist.id;
            // Each resource id defaults to 0, so callers must supply all four array ids for
            // getStringArray to find them.
            int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
            int descsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // A null filename still passes the empty check; savePlaylist then rejects it and
            // reports ERROR_SAVING after the expand succeeds.
            boolean saveAfterExpand
                    = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
            // Checked only before expanding; a cancel during expand is caught through the
            // expander's own flag below.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descs = resources.getStringArray(descsResId);
                        String[] types = resources.getStringArray(typesResId);
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.image = sourcePlaylist.image;
                        playlistExpander.author = sourcePlaylist.author;
                        playlistExpander.source = sourcePlaylist.source;
                        expandedPlaylist = playlistExpander.expand(files, titles, descs, types).build();
                    }
                }
            }
            // The expander field may still hold one from an earlier EXPAND, so its cancelled state
            // can also turn this run into CANCELLED_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out and before the current
                    // playlist is swapped.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(Audio357530_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        intent1.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                    // Saving runs on this same worker call, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if ((PREFIX + "action.SAVE").equals(action)) {
            // The file written is whatever the current playlist is when this intent is dequeued,
            // not when it was sent.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ((PREFIX + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // The flag and the cancels run here because onHandleIntent handles one intent at a
            // time; a CANCEL queued there would wait until the running load or expand had
            // finished.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf stops the service once queued work is done, and onDestroy then cancels any
            // loader or expander still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
