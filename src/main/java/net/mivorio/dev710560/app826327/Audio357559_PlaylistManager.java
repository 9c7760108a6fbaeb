/*
 * Runs playlist work queued by intents on the background thread of an IntentService: loading a
 * playlist file, expanding the current playlist from string-array resources, and saving a playlist
 * to a file. Each outcome is announced through a LocalBroadcastManager, with the status, file name
 * and playlist id as extras. The static currentPlaylist is shared between calls: a load or expand
 * sets it, and expand and save read it, so a load or an explicit setCurrentPlaylist must come
 * first. Status is kept in a field and also written to SharedPreferences, so the static is* checks
 * can read it without a running service. A cancel intent is handled on the main thread in
 * onStartCommand, where it flags the running loader or expander.
 */
package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading/expanding
 * requests in a service on a separate handler thread.
 */
public class Audio357559_PlaylistManager extends IntentService {
    // PlaylistManager actions
    private static final String ACTION_LOAD = "net.mivorio.dev710560.app826327.Audio357559.PlaylistManager.action.LOAD";
    /**
     * Each action string is matched by equals in onStartCommand or onHandleIntent; all of them
     * start with the text that getActionPrefix returns.
     */
    private static final String ACTION_EXPAND = "net.mivorio.dev710560.app826327.Audio357559.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev710560.app826327.Audio357559.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev710560.app826327.Audio357559.PlaylistManager.action.CANCEL";

    /**
     * SharedPreferences file that holds the single "STATUS" key written by setStatus and read by
     * getStoredStatus.
     */
    private static final String PREFS_NAME = "net.mivorio.dev710560.app826327.Audio357559.PlaylistManager";

    // PlaylistManager parameters
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries the PlaylistStatus enum name, set from the status field at the moment the broadcast
     * is sent.
     */
    private static final String EXTRA_STATUS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev710560.app826327.Audio357559.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev710560.app826327.Audio357559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev710560.app826327.Audio357559.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "net.mivorio.dev710560.app826327.Audio357559.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev710560.app826327.Audio357559.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Assigned in onCreate, so it is set before any intent reaches onHandleIntent and every
     * broadcast goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager manager;

    /**
     * Static, so it outlives a single service instance and is shared with other classes through
     * the getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Once set, it stays true for the rest of this service instance; a later load or expand on the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, read into broadcast extras; setStatus keeps it in step
     * with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio357559_PlaylistManager() {
        super("Audio357559_PlaylistManager");
    }

    /**
     * Matches the start of the action and broadcast strings that include the Audio357559 segment;
     * the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev710560.app826327.Audio357559.PlaylistManager.";
    }

    /**
     * Builds the intent for a load request; the caller still has to pass it to startService.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,Audio357559_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A broadcast manager local to this process, so the broadcasts only reach receivers
        // registered in the app.
        manager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marks the loader cancelled; loadPlaylist and the check after it treat that
                    // as a cancelled load.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop once its queue is empty; onDestroy then cancels any
                // loader or expander that is still pending or running.
                stopSelf();
            }
        }

        // Every intent, including a cancel, is still queued for onHandleIntent, where a cancel
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (( status != PlaylistStatus.SAVING ) && (loader != null) && ( loader.isPending() || loader.isRunning() )) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (( expander != null ) && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Check status to see if we are in the middle of expanding a playlist
     * @return true if started but not finished expanding a playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it also reflects work by a service instance that is no
        // longer alive.
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check status to see if we are loading or expanding a playlist
     * @return true if loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    /**
     * @return true if already saving or started expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return the playlist most recently loaded or expanded by this PlaylistManager,
     * or set with {@link #setCurrentPlaylist(Playlist)}
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Return the status stored in the shared preferences
     * @return PlaylistStatus code
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the key was never written, such as before the first request.
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for text that is not a constant name;
            // setStatus only ever writes status.name().
            returnStatus = PlaylistStatus.valueOf( settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
        }
        return returnStatus;
    }

    /**
     * Store the current status in memory and in the shared preferences
     * @param newStatus Current PlaylistStatus code
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Field first, so a broadcast sent right after this call carries the new status.
        status = newStatus;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is already updated for the is*
                // checks when this method returns.
                editor.commit();
            }
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a save or
     * expand queued after a load sees the playlist that load set.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day; createLoadIntent always passes 0, which
                // disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist;

                // An empty name is rejected before any file access, with ERROR_LOADING and a null
                // file name in the error broadcast.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                } else {
                    playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                }
                // A cancel can arrive during loadPlaylist; any cancel flag wins over a loaded
                // playlist, which is then discarded without being broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent notIntent = new Intent();
                        notIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The new playlist becomes the shared one before the broadcast, so a
                        // receiver that calls getCurrentPlaylist gets it.
                        currentPlaylist = playlist;
                        notIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        notIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        manager.sendBroadcast(notIntent);
                    }
                } else {

                // Loading failed, broadcast an intent for interested activities
                    Intent notIntent = new Intent();
                    notIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reported failure without an
                    // exception.
                    notIntent.putExtra(EXTRA_STATUS, status.name());
                    notIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    manager.sendBroadcast(notIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled; no playlist
                // travels in the intent.
                final Playlist playlist = Audio357559_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, playlistFileName);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio357559_PlaylistManager.currentPlaylist;
                // Expansion needs a playlist loaded or set beforehand; without one it fails at
                // once with ERROR_EXPANDING.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = playlist.id;
                // Resource ids default to 0 when absent and are passed straight to getStringArray.
                final int filesStringArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesStringArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsStringArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesStringArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty name and the flag; a null name passes the empty check,
                // but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // A cancel that arrived before this intent was handled skips expansion; the check
                // at the end then finds no expanded playlist and sends a second error with
                // ERROR_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // Kept in the field so a cancel or onDestroy on the main thread can reach
                        // it during expand.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] filesStringArray = resources.getStringArray(filesStringArrayId);
                            final String[] titlesStringArray = resources.getStringArray(titlesStringArrayId);
                            final String[] descriptionsStringArray = resources.getStringArray(descriptionsStringArrayId);
                            final String[] trackTypesStringArray = resources.getStringArray(trackTypesStringArrayId);
                            // Copy settings from the original playlist to the expander
                            expander.currentTrack = playlist.currentTrack;
                            expander.currentPosition = playlist.currentPosition;
                            expander.shuffle = playlist.shuffle;
                            expander.repeat = playlist.repeat;

                            expandedPlaylist = expander.expand(filesStringArray, titlesStringArray, descriptionsStringArray, trackTypesStringArray).build();
                        }
                    }
                }

                // Checked before the result, so a cancel during expand reports CANCELLED_EXPANDING
                // even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The status is set to EXPANDED before AudioService is told and the broadcast
                    // is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Overwrite the current playlist
                    // and broadcast an intent to notify interested activities
                    if (expandedPlaylist != null) {
                        Intent notIntent = new Intent();
                        notIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist, so a later save or expand works on the
                        // expanded version.
                        currentPlaylist = expandedPlaylist;
                        notIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        manager.sendBroadcast(notIntent);
                    }

                    // If necessary, save the expanded playlist
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                } else {
                    // Reached when no playlist was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * One broadcast action covers every failure; receivers tell cases apart by the status extra,
     * and the name and id extras are added only when not null.
     */
    private void broadcastError(String filename, String id) {
        Intent noIntent = new Intent();
        noIntent.setAction(ACTION_BROADCAST_ERROR);
        noIntent.addCategory(Intent.CATEGORY_DEFAULT);
        noIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            noIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            noIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        manager.sendBroadcast(noIntent);
    }

    /**
     * Used both by the save action and after expansion; any missing input ends in ERROR_SAVING
     * with no file written.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to write it; it is kept in the field, which onDestroy
        // checks for the SAVING status.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast an intent to notify interested activities that the playlist has been saved
            Intent notIntent = new Intent();
            notIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            notIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notIntent.putExtra(EXTRA_FILENAME, fileName);
            manager.sendBroadcast(notIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns the playlist only when it loads, is not cancelled or failed, and passes the age
     * check; otherwise it returns null with the status giving the reason.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus failStatus;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // The time is taken before load, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            loader.load(this, playlistFileName);
            // The status is left as LOADING here; the caller checks the cancel flags itself.
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }

            // With the one-day default, a file stamped two days before now gives 172800000 ms,
            // more than 86400000, so it is STALE; a timestamp later than now gives a negative age
            // and is also STALE.
            long age = now - loader.timestamp;
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only on success, after FRESH has been stored.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;

        } catch (FileNotFoundException e) {
            failStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            failStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(failStatus);

        // Only reached after an exception, so playlist is still null here.
        return playlist;
    }


}
