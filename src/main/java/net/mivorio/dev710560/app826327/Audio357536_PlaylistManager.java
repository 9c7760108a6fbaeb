/*
 * Runs playlist loading, saving and expansion on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. LOAD and EXPAND set the
 * shared static current playlist, and SAVE writes whatever that playlist is at the time. Every
 * step records a PlaylistStatus both in a field and in SharedPreferences, so the static helpers
 * can answer "is it busy?" from other components without a service instance. CANCEL is acted on in
 * onStartCommand on the main thread: it flips a flag and cancels the active loader or expander,
 * which the worker thread checks once the load or expand step has finished.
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
 * <code>IntentService</code> to load, save and expand {@link Playlist}s in the background.
 */
public class Audio357536_PlaylistManager extends IntentService {
    /**
     * Action names end with a dot so suffixes append directly, and PREFS_FILENAME strips that
     * trailing dot to name the preferences file.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev710560.app826327.Audio357536.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_ERROR_BCAST = ACTION_PREFIX + "broadcast.ERROR";
    static final String ACTION_PLAYLIST_LOADED_BCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_SAVED_BCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_NOT_LOADED_BCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED_BCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app826327.PlaylistManager.";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * readStatus and setStatus must both use this same file name, or status written by the service
     * would never be read back.
     */
    private static final String PREFS_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFS_STATUS_KEY = "STATUS";

    /*
     * The most recently loaded or expanded playlist, kept in a static variable so it
     * can be accessed outside the service.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Static and unsynchronized, so every caller in the process sees the same playlist that the
     * worker thread last assigned after a successful load or expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio357536_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The playlist-processing status. Marked <code>volatile</code> because it is accessed from more than one thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand on the main thread when a CANCEL intent arrives, and read by
     * onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy on the main thread
     * can cancel whichever loader or expander the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    /**
     * Default <code>Constructor</code>.
     */
    public Audio357536_PlaylistManager () {
        super(Audio357536_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, which only applies it when
     * maxAgeMillisecs > 0, so a file loaded this way is never reported STALE.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357536_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException for a name that is not a constant, but setStatus only ever stores
     * status.name().
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Reads the persisted value, so the answer reflects the last setStatus call even after the
     * service instance has been destroyed.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding (ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Every broadcast uses this manager, and IntentService runs onCreate before any intent
        // reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 24 hours, i.e. 1000 * 60 * 60 * 24 =
                // 86,400,000 ms. createLoadIntent always supplies 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                // If a filename wasn't supplied return early
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checks the flag and the loader state, set from onStartCommand, as well as an
                // expander left over from an earlier EXPAND intent.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending, so receivers calling getCurrentPlaylist see the
                        // newly loaded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // The status extra tells receivers why nothing loaded. loadPlaylist will have
                    // set STALE, NOT_FOUND or ERROR_LOADING, or left LOADING when the loader
                    // failed without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared current playlist rather than anything carried in the intent.
                // savePlaylist reports success or failure itself.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Taken once so that the rest of this branch uses one playlist even if another
                // thread replaces currentPlaylist.
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = origPlaylist.id;

                // All four ids default to 0 when missing, and each is passed to getStringArray
                // below, so callers must supply every array resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here. A null filename is left to
                // savePlaylist's own check, which reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);

                } else if (origPlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // Get strings for playlist to expand
                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descsResId);
                            String[] assetTypes = resources.getStringArray(trackTypesResId);
                            expander.title = origPlaylist.title;
                            expander.image = origPlaylist.image;
                            expander.description = origPlaylist.description;
                            expander.extras = origPlaylist.extras;
                            // The four resource arrays are handed to the expander together, and it
                            // builds a new playlist that keeps the original id, name and metadata.
                            playlist = expander.expand(files, titles, descriptions, assetTypes).build();
                        }
                    }
                }

                // A cancel during expand leaves a playlist that may be partly built, so it is
                // discarded and only the original id is reported.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast goes out, and currentPlaylist
                    // is replaced by the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save follows the EXPANDED broadcast, so receivers then see the status
                    // move on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);

                } else { // playlist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, @see #onStartCommand for handling of this action
            }
        }
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Only a fresh
     * load produces a playlist, and only then is AudioService told.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The value is milliseconds taken before loading. Example: with a max age of
                // 86,400,000 and a loader timestamp 90,000,000 ms earlier, the age exceeds the
                // limit, so the result is STALE. A timestamp in the future gives a negative age
                // and is also treated as stale.
                long curTimeSecs = System.currentTimeMillis();
                loader.load(this, filename);
                // After loading playlist strings check if status is not a cancelled or error status
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long ageMillisecs = (curTimeSecs - loader.timestamp);
                    if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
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
     * Rejects a null playlist and a null or empty filename before any I/O. The loader field is
     * then replaced by one wrapping the playlist, so a CANCEL during the save targets this writer.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED_BCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first so broadcastError can report the new status. commit() writes
     * synchronously, which blocks only the worker thread, so readStatus elsewhere sees the new
     * value once this returns.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always present. The filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled on destroy unless a save is in progress, so a pending or running
        // load stops but a write is allowed to continue.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
}
