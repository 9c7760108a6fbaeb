/*
 * Runs playlist work off the main thread: loading a stored playlist, expanding the last loaded one
 * from string-array resources, and saving it to a file. Each action runs one at a time on the
 * IntentService worker; CANCEL is intercepted in onStartCommand on the main thread so it can reach
 * a loader or expander that is mid-run. Every step records a PlaylistStatus in a volatile field
 * and in shared preferences, which the static is* helpers read back. Outcomes go out as local
 * broadcasts, and the static lastPlaylist carries a result from LOAD or EXPAND into later EXPAND
 * and SAVE requests.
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
 * This IntentService will perform some long running work in its own worker thread. It will
 * load a Playlist from storage, or expand a previously loaded Playlist's mediaItems,
 * save a loaded Playlist to a file, or cancel one of these
 * operations currently in progress.
 *
 */
public class Audio357979_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read from the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds whichever loader the last load or save created; a save replaces the reference left by
     * a load.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only in onCreate, so every broadcast relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio357979_PlaylistManager() {
        super("Audio357979_PlaylistManager");
    }

    /**
     * Returns the intent necessary to load the playlist stored in the given file,
     * accepting a playlist of any age.
     * @param context The Android application context
     * @param filename The filename of the stored playlist
     * @return Intent The Intent required to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action string here must match the LOAD comparison in onHandleIntent, or the request
        // is silently ignored.
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.action.LOAD", null, context, Audio357979_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
        // Zero disables the age check in loadPlaylist; leaving the extra out instead gives the
        // one-day default read in onHandleIntent.
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The action and broadcast names in this class begin with this string; the extra keys use a
     * shorter form without the Audio357979 segment.
     */
    public static String getPrefix() {
        return "net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.";
    }

    /**
     * Returns null without setting a status when the loader reports cancelled or failed, so status
     * then remains LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    // A non-positive maxAgeMillis accepts any age. Otherwise, with a one-day limit
                    // of 86400000 and a timestamp two hours old, age is 7200000 and the playlist
                    // is FRESH; an age of two days, or a negative one, gives STALE.
                    if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // Checked before IOException because FileNotFoundException is a subclass, so a
                // missing file is reported as NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Reads the last status persisted in the shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when the preference has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored text is not a
            // PlaylistStatus name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the current status field, so callers set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistError = new Intent();
        playlistError.setAction("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.ERROR");
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        playlistError.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            playlistError.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            playlistError.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(playlistError);
    }

    /**
     * Static, so it outlives a single service instance; it also lets other classes read and
     * replace the playlist through the accessors.
     */
    private static Playlist lastPlaylist;

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty argument fails at once, before SAVING is recorded.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Saving goes through the loader field, so onDestroy and a CANCEL request can see this
        // loader too.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // Reached only if save returns without throwing; the saved broadcast follows the
                // status change.
                setStatus(PlaylistStatus.SAVED);

                Intent savedBroadcast = new Intent();
                savedBroadcast.setAction("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                savedBroadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(savedBroadcast);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * Volatile because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * commit writes synchronously, so by the time this returns, readStatus in another component
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so destroying the service does not cancel
        // a save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.action.LOAD".equals(action)) {
                // Recorded before the filename is checked, so a missing filename still passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillisInDays = intent.getLongExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisInDays);
                    // Any of three cancellation signals wins over the load result, even when a
                    // playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Covers NOT_FOUND, STALE and ERROR_LOADING; the status extra tells
                        // receivers which one.
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoaded.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoaded.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(playlistNotLoaded);
                    } else if (playlist != null) {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that reacts with
                        // EXPAND or SAVE finds the new playlist.
                        lastPlaylist = playlist;
                        playlistLoaded.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
                        playlistLoaded.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(playlistLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one playlist even if
                // setLastPlaylist runs meanwhile.
                Playlist sourcePlaylist = lastPlaylist;
                if (sourcePlaylist != null) {
                    String previousPlaylistId = sourcePlaylist.id;
                    // Each resource ID defaults to 0 when its extra is absent.
                    int filesResourceID = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceID = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceID = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceID = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveAsFilename = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing filename with the flag set still
                    // makes saveAfter true; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(saveAsFilename)) && (intent.getBooleanExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Checks only the flag set by an earlier CANCEL; the expander's own
                    // cancellation is checked after expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the source id and name, and the next lines copy
                            // its data source, format, encoding and options.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResourceID);
                                final String[] titles = resources.getStringArray(titlesResourceID);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceID);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.dataSource = sourcePlaylist.dataSource;
                                currentExpander.format = sourcePlaylist.format;
                                currentExpander.encoding = sourcePlaylist.encoding;
                                currentExpander.options = sourcePlaylist.options;
                                // Runs on this worker thread; a CANCEL arriving meanwhile calls
                                // expander.cancel() from the main thread.
                                playlist = currentExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Reports the id the playlist had before expansion, because no expanded
                    // playlist is published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    } else if (playlist != null) {
                        // AudioService is told before the broadcast is sent and before
                        // lastPlaylist is replaced.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            playlistExpanded.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(playlistExpanded);
                        }
                        // Saving sets SAVING and then SAVED or ERROR_SAVING, so after an
                        // expand-and-save the stored status is no longer EXPANDED.
                        if (saveAfter) {
                            savePlaylist(playlist, saveAsFilename);
                        }
                    } else {
                        // Reached when expand produced no playlist or getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    }
                } else {
                    // Without a loaded playlist there is nothing to expand, and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever lastPlaylist currently holds, whether it came from LOAD, EXPAND
                // or setLastPlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
                savePlaylist(lastPlaylist, filename);
            } else if ("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Set by a CANCEL request on the main thread and read by the worker, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Runs on the main thread before IntentService queues the intent, so a CANCEL can act while
     * the worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // The state is written directly instead of through a method, and the loader
                // observes it while it runs.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels a pending or running
                // loader or expander as well.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
