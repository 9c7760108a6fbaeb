/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome as a local broadcast. Each action in onHandleIntent records a PlaylistStatus through
 * setStatus, which keeps it in a field and also persists it to private preferences, so static
 * helpers such as isExpanding can read it without a service instance. Successful loads and
 * expansions replace the static currentPlaylist, which expand and save requests then read, so one
 * of those (or setCurrentPlaylist) must come first. Cancel requests are intercepted in
 * onStartCommand on the main thread, where they mark the live loader or expander cancelled before
 * stopping the service.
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

// Handles playlist-related operations on a background thread
public class Audio357949_PlaylistManager extends IntentService {
    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy, so volatile makes each write visible across the two
     * threads.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    /**
     * Stays UNKNOWN until the first setStatus call; broadcastError and the NOT_LOADED broadcast
     * send this value's enum name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist that was last loaded or expanded
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate and used for every result broadcast, so broadcasts are delivered only
     * to receivers registered inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio357949_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audio357949_PlaylistManager");
    }

    // Creates an intent that starts this service to load the playlist stored in the file
    // with given filename. A maximum age of 0 means the file is loaded regardless of its age.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357949_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 is needed because onHandleIntent falls back to a one-day limit when this
        // extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String pkgName = "net.mivorio.dev710560.app826327.Audio357949";
    /**
     * Action and broadcast names are built from this prefix, so receivers must build their intent
     * filters from it too.
     */
    public static String getActionPrefix() { return pkgName + ".PlaylistManager."; }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_OPERATION_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED_OK =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED_OK =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_OK =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use a different prefix than the actions, so listeners must read results with
     * these exact strings.
     */
    private static final String EXTRA_STATUS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file holds a single entry, PREF_STATUS, whose value is the name of a
     * PlaylistStatus constant.
     */
    private static final String PREFS_NAME = pkgName + ".PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Load the playlist stored in the file with given filename
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;

        // The loader is put in the field before loading so that onStartCommand or onDestroy can
        // mark it cancelled while load is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age check measures from the moment the request was handled, taken before the
                // file is read.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // On cancel or failure the playlist stays null and the status is left as the
                // caller set it, usually LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed; nothing to load.
                } else {
                    long creationTime = loader.timestamp;
                    long fileAge = now - creationTime;
                    // A limit of 0 or less skips the age check. With the default 86,400,000 ms, a
                    // file stamped 90,000,000 ms before now has fileAge above the limit and is
                    // reported STALE; a negative age from a future timestamp is also treated as
                    // stale.
                    if (maxAgeMilliseconds > 0 &&
                            (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    // Broadcast an error
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_OPERATION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status as its enum name; filename and playlist id are added only when
        // known, so either may be absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Sets the status of playlist manager and stores it in the preferences
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so once setStatus returns, getStoredStatus in
                // another component reads the new value.
                editor.commit();
            }
        }
    }

    // Gets the stored status of playlist manager.
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns UNKNOWN when no status has been stored yet; otherwise the name written by
        // setStatus is mapped back with valueOf.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, st.name());
            st = PlaylistStatus.valueOf(statusName);
        }
        return st;
    }

    // Get the current playlist
    static Playlist getCurrentPlaylist() { return Audio357949_PlaylistManager.currentPlaylist; }
    /**
     * The playlist is held statically so it outlives each service instance, which stops once its
     * queue is empty, and other components can read or replace it.
     */
    static void setCurrentPlaylist(Playlist playlist) { Audio357949_PlaylistManager.currentPlaylist = playlist; }

    // Whether or not is expanding a playlist
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status rather than the field, so callers need only a
        // ContextWrapper, not a running service.
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    // Whether or not is loading or expanding a playlist
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Whether or not is saving or expanding a playlist
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, because savePlaylist reuses the loader
        // field to write the file.
        if ((status != PlaylistStatus.SAVING) && (loader != null &&
                (loader.isRunning() || loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing the limit defaults to 1000 * 60 * 60 * 24 = 86,400,000 ms,
            // one day.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if (filename != null && !("".equals(filename))) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation can come from the service flag, the loader or a still-referenced
                // expander; any one of them turns the result into CANCELLED_LOADING even when a
                // playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_LOADED_OK);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(bintent);
                        }
                    } else {
                        // The status extra tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(bintent);
                    }
                }
            } else {
                // A null or empty filename is reported as a load error without touching the
                // loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static playlist is copied to a local so that a concurrent setCurrentPlaylist
            // cannot swap it mid-expansion.
            Playlist curPlaylist = currentPlaylist;
            if (curPlaylist != null) {
                Playlist playlist = null;
                String playlistId = curPlaylist.id;
                // Each missing resource id defaults to 0 and is passed unchanged to getStringArray
                // below.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty; a null
                // filename with the flag set reaches savePlaylist, which then reports
                // ERROR_SAVING.
                boolean saveAfter = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, curPlaylist.id);
                } else if (curPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field before expand runs so that a cancel
                        // request can reach it.
                        expander = new Playlist.PlaylistExpander(curPlaylist.id,
                                curPlaylist.name);
                        if (expander != null) {
                            // The four arrays are handed to expand as parallel lists of file,
                            // title, description and track type.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Transfer settings from the original playlist into the expanded one,
                            // and go
                            expander.autoPlay = curPlaylist.autoPlay;
                            expander.shuffle = curPlaylist.shuffle;
                            expander.repeat = curPlaylist.repeat;
                            expander.continuous = curPlaylist.continuous;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a playlist built after a cancel
                // request is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // make the expanded playlist the current one
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED_OK);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(bintent);
                    }

                    // Save the expanded playlist if requested
                    if (saveAfter) savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current at this moment; a null playlist or missing filename ends
            // in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(
                    EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader that does the writing; putting it in the field
            // with status SAVING keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bintent = new Intent();
                bintent.setAction(BROADCAST_PLAYLIST_SAVED_OK);
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                bintent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(bintent);
                // Returning here skips the error tail; invalid input or an IOException falls
                // through to ERROR_SAVING and an error broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the loader or expander while the worker is still busy with an earlier
            // request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();

                // Stopping the service also runs onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent takes no action
        // on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
