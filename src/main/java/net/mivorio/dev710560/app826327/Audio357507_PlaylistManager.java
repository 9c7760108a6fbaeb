/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, handling one
 * queued intent at a time and reporting each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so other
 * components can poll progress through the static helpers without binding to the service. The
 * playlist in use is held in a static field: a successful load or expansion replaces it, and
 * expand and save read from it. Cancel intents are caught in onStartCommand on the main thread,
 * which flags the running loader or expander while the worker is still busy.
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

public class Audio357507_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
     * it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader for either a load or a save, because savePlaylist also assigns a new loader
     * here. onDestroy therefore checks status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only in onStartCommand and only ever to true. Every intent this instance handles
     * afterwards sees it.
     */
    private volatile boolean cancelled;

    public Audio357507_PlaylistManager() {
        super("Audio357507_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is above 0. A file of any age is then accepted, and the one-day default applies
     * only when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357507_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, or when an
     * IOException occurs. Example: with the one-day default of 86,400,000 ms, a file whose
     * timestamp is 90,000,000 ms old is marked STALE. A timestamp in the future gives a negative
     * age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        try {
            loadTask = new Playlist.PlaylistLoader();
            //noinspection UnnecessaryBoxing
            long timeNow = Long.valueOf(System.currentTimeMillis());
            if (loadTask != null) {
                loadTask.load(this, filename);
                // Returns without changing status, so status stays LOADING. onHandleIntent then
                // decides between CANCELLED_LOADING and a not-loaded broadcast.
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    return playlist;
                }
                long age = timeNow - loadTask.timestamp;
                if (maxAgeMillisecs > 0) {
                    if (age < 0 || age > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = loadTask.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it as the
                // current one and broadcasts.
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
     * Reads the status from the field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status written by setStatus from the preferences file, so it works from any
     * context even when no service instance exists. Enum.valueOf throws if the stored text is not
     * a constant name. Here it only ever holds values written with name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * An expansion can go on to save, so both states count as writing the playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a task the
        // worker is already running instead of waiting behind it. The loader is cancelled by
        // setting its state directly, and the expander through cancel(). The intent is still
        // passed to super, so it is also queued and then ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save also runs on loadTask, so the loader is left alone while the status is SAVING.
        if (status != PlaylistStatus.SAVING && loadTask != null) {
            if (loadTask.isPending() || loadTask.isRunning()) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the maximum age defaults to one day.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Also checks expandTask, which may still hold a cancelled expander left from
                    // an earlier expand on this instance.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on a successful load.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra tells receivers why the load failed: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the static field so the whole expansion works on the same
                // playlist.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String id = original.id;
                    Playlist newPlaylist = null;
                    // Each of these extras holds the id of a string-array resource. The four
                    // arrays are read and passed together to expand.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the first test, because "".equals(null) is false. So
                    // a null filename with the flag set still calls savePlaylist, which then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(
                            filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the original id and name, and the metadata copied
                            // below, so the expanded playlist keeps them.
                            expandTask = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expandTask != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expandTask.creator = original.creator;
                                expandTask.info = original.info;
                                expandTask.annotation = original.annotation;
                                expandTask.image = original.image;
                                newPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because a cancel from onStartCommand can land
                    // during the expansion.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so the stored status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If it is null, or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The field is updated first, then commit() writes the preference synchronously on the worker
     * thread. This way getStatus in other components already sees the new value when the broadcast
     * that follows goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Wraps the playlist in a new loader and stores it in loadTask. That is why onDestroy avoids
     * cancelling the loader while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask != null) {
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Name of the private preferences file that holds the status.
     */
    static final private String SHARED_PREF_FILE = "net.mivorio.dev710560.app826327.Audio357507.PlaylistManager";
    static final private String ACTION_PREFIX = "net.mivorio.dev710560.app826327.Audio357507.PlaylistManager.";
    /**
     * Extras use a different prefix from actions and broadcasts, so senders must use these
     * constants rather than build the keys themselves.
     */
    static final private String EXTRA_PREFIX = "net.mivorio.dev710560.app826327.PlaylistManager.";

    static final private String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final private String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final private String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final private String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final private String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final private String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final private String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final private String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final private String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";


    static final private String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final private String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final private String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final private String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final private String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final private String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final private String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final private String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final private String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    static final private long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * Key under which setStatus stores the status name and getStatus reads it.
     */
    static final private String STATUS = "STATUS";

}
