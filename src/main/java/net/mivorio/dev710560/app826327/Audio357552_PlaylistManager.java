/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time. It records progress as a PlaylistStatus both in a field and in shared preferences,
 * and reports each outcome by local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and publishes the result as the static current playlist.
 * An expand builds a new playlist from that current one plus four string-array resources, and can
 * then save it. A cancel is acted on in onStartCommand on the main thread, so it reaches work that
 * is already running.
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

public class Audio357552_PlaylistManager extends IntentService {
    public Audio357552_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio357552_PlaylistManager.class.getSimpleName());
    }

    private static final String ACTION_PREFIX = "net.mivorio.dev710560.app826327.Audio357552.PlaylistManager.";
    private static final String PREFS_NAME = "net.mivorio.dev710560.app826327.Audio357552.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions that receivers filter on; each one is sent with CATEGORY_DEFAULT.
     */
    private static final String ERROR_CONSTANT = ACTION_PREFIX + "broadcast.ERROR";
    private static final String LOAD_CONSTANT = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NO_LOAD_CONSTANT = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPAND_CONSTANT = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVE_CONSTANT = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Extras use a prefix without the "Audio357552." part
    private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app826327.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
     * extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio357552_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Assigned in onCreate, which runs before any intent is handled, and used by every broadcast.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read or
     * cancel it on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent; it is checked after a load and before an expand starts.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the persisted status, read when building error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null unless the file loads, is not cancelled or failed, and is young enough. If the
     * loader reports cancelled or failed, the status is left as the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Sampled before load, so the time spent loading does not add to the age.
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if ( ! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
                    long age = (timeNow - playlistLoader.timestamp);
                    // && binds tighter than ||, so maxAge <= 0 accepts any age. Example: maxAge
                    // 86,400,000 and a timestamp two hours old gives an age of 7,200,000, so the
                    // playlist is FRESH. A timestamp in the future gives a negative age, so it is
                    // STALE.
                    if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs) {
                        playlist = playlistLoader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores the playlist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught ahead of IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so other components can query progress without a service instance. setStatus is the
     * only writer and stores enum names, which valueOf maps back. Returns UNKNOWN when nothing has
     * been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus outStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            outStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return outStatus;
    }

    /**
     * Filename and id are added only when non-null, so receivers must handle either extra being
     * absent.
     */
    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_CONSTANT);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }

    /**
     * Static, so it outlives a single service instance within the process. Loading and expanding
     * set it; expanding and saving read it.
     */
    private static Playlist currentPlaylist = null;

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING) ;
    }

    /**
     * Compared against the persisted status, not the field, so it works from any context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saver, so it is left alone to let the write
        // finish. The expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; IntentService delivers queued intents here one after another.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms, used when the intent carries no max-age extra.
                final long millisInDay = 24*60*60000;
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, millisInDay);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel may arrive during the load, through the flag or directly on the
                    // loader, so all three signals are checked before the result is used.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            /* Announce playlist */
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(LOAD_CONSTANT);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            /* Announce no playlist */
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(NO_LOAD_CONSTANT);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING after a silent loader failure.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field for the rest of the branch.
                final Playlist currentPlaylist = getCurrentPlaylist();
                String currentPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only if the extra is set and the filename is not the empty string. A
                    // null filename passes this check, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied so the expanded playlist keeps the current
                                // one's details.
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                playlistExpander.link = currentPlaylist.link;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, because a cancel from the main thread can mark
                    // the expander while it runs.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces the current
                        // one and is announced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            /* Announce playlist */
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(EXPAND_CONSTANT);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast; the status then moves to SAVING
                            // and ends as SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist has been loaded, savePlaylist receives null and reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Rest done in onStartCommand */
            }
        }
    }

    /**
     * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename,
     * or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader field, so onDestroy's SAVING check applies to this saver.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(SAVE_CONSTANT);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Ends the service; onDestroy then cancels any expander that is still pending or
                // running.
                stopSelf();
            }
        }
        // The superclass queues every intent, cancel included; onHandleIntent has nothing left to
        // do for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
