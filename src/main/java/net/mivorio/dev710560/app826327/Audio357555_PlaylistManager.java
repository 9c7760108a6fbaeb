/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action to loadPlaylist, the expansion branch or savePlaylist. Each step records its
 * progress with setStatus, which keeps the status in a field and also commits it to private shared
 * preferences, so the static status checks can read it from any ContextWrapper. The last loaded or
 * expanded playlist is held in a static field that later EXPAND and SAVE requests work on. A
 * CANCEL request is acted on in onStartCommand on the calling thread, which flags the running
 * loader or expander instead of waiting its turn in the queue.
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

public class Audio357555_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent uses them on the worker thread; loader is replaced on each load or save, and
     * expander on each expansion.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * send this name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist;

    public Audio357555_PlaylistManager() {
        super("Audio357555_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose max-age extra is 0, which turns off the staleness check in
     * loadPlaylist because that check only applies when ttlMillis is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.action.LOAD", null,
                context, Audio357555_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast action name used here begins with this prefix; the extra keys use
     * a different one.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.";
    }

    /**
     * Reads the status persisted by setStatus, so other components can query it without a service
     * instance; when no STATUS key is stored it reports UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences
                ("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString
                    ("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * True while a load or expansion has started and no later status has been recorded yet.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends the ERROR broadcast with the current status name, and adds the filename and playlist
     * id only when they are non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio357555_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio357555_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * True while a save or an expansion is in progress; expansion counts because it can end with a
     * save when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so once this returns a readStatus call sees the new value; the
     * field is set first so broadcasts sent on this thread carry it too.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences
                ("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Returns the loaded playlist, or null with the reason left in status: STALE, NOT_FOUND,
     * ERROR_LOADING, or still LOADING when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long ttlMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Taken before the load so the age is measured from when loading began.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long mtime = loader.timestamp;
                    long age = now - mtime; // negative if the system clock was set back
                    // Example: with the default ttl of 86,400,000 ms and a file written 90,000,000
                    // ms before now, age exceeds ttl, so the playlist is reported STALE and never
                    // built; a negative age also counts as stale.
                    if (ttlMillis > 0 && (age < 0 || age > ttlMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent updates currentPlaylist and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of the broader IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Any path that does not reach a successful save, whether a null playlist, a null or empty
     * filename or an IOException, ends in ERROR_SAVING and an ERROR broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {

            // Setting SAVING first stops onDestroy from cancelling the loader while the file is
            // being written.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);

                // PLAYLIST_SAVED goes out only after the status is SAVED, so a receiver that calls
                // readStatus sees the finished state.
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; only a pending or running load is marked
        // cancelled, and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so this is where a
        // CANCEL can reach work already running in onHandleIntent.
        if (intent != null) {

            String action = intent.getAction();

            // Cancel right away instead of waiting behind the queued work in onHandleIntent
            if ("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag and the states are volatile, so the worker thread sees them the next
                // time it checks.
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

        // Every intent, CANCEL included, is still handed to the base class, which queues it for
        // onHandleIntent, where the CANCEL branch is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
                // Without the max-age extra the limit defaults to one day, 86,400,000 ms;
                // createLoadIntent supplies 0, which disables the check.
                long ttlMillis = intent.getLongExtra(
                        "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
                Playlist playlist = null;
                // A null or empty filename fails at once, without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, ttlMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                // The result counts only if nothing cancelled it: the CANCEL flag, the loader's
                // own state, or an expander cancelled while this load ran.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {

                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Audio357555_PlaylistManager.currentPlaylist = playlist;
                            intent2.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(intent2);
                        }
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra tells receivers why nothing loaded, for example STALE
                        // or NOT_FOUND.
                        intent2.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(intent2);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by the last successful LOAD or EXPAND, or
                // by setCurrentPlaylist.
                Playlist playlist = Audio357555_PlaylistManager.currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }

                // Kept so that error broadcasts sent after expansion name the playlist that was
                // being expanded.
                String currentPlaylistId = playlist.id;

                // Each of the four resource-id extras defaults to 0; the caller must supply real
                // string-array ids, since all four arrays are fetched below.
                int filesResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
                boolean save = false;

                // A null filename passes this test, so SAVE_AFTER_EXPANDING is still honoured and
                // savePlaylist then ends in ERROR_SAVING; only an empty string turns saving off.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                Playlist expandedPlaylist = null;

                // A CANCEL that arrived before expansion begins reports CANCELLED_EXPANDING
                // without building anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {

                    Resources res = getResources();
                    if (res != null) {

                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {

                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expander takes source, target, owner and type from the current
                            // playlist, so the built playlist carries them over.
                            expander.dataSource = playlist.source;
                            expander.dataTarget = playlist.target;
                            expander.dataOwner = playlist.owner;
                            expander.dataType = playlist.type;

                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand returns, because CANCEL or onDestroy can cancel the
                // expander from the main thread while it runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // Order: status EXPANDED, AudioService notified, currentPlaylist replaced and
                    // PLAYLIST_EXPANDED sent, then the optional save, which moves the status on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    setStatus((PlaylistStatus.EXPANDED));
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        Intent intent2 = new Intent();
                        intent2.setAction("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio357555_PlaylistManager.currentPlaylist = expandedPlaylist;
                        intent2.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(intent2);
                    }

                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus((PlaylistStatus.ERROR_EXPANDING));
                    broadcastError(null, currentPlaylistId);
                }
            } else if ("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; a null currentPlaylist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Audio357555_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

            } else if ("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.action.CANCEL".equals(action)) {
             }
        }
    }
}
