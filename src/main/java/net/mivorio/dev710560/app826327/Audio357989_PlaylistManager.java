/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping the result in a
 * static field that the rest of the package reads and sets. onHandleIntent dispatches on the
 * intent action. LOAD reads a file through a Playlist.PlaylistLoader and checks its age; EXPAND
 * builds a new playlist from the current one plus four string-array resources and can save it
 * afterwards; SAVE writes the current playlist. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, which the static query methods read back. Results go
 * out as local broadcasts, and a CANCEL intent is caught in onStartCommand to flag the active
 * loader and expander.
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

public class Audio357989_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by other package code. It is replaced only after a successful
     * load or expand, or through setCurrentPlaylist, and it is what EXPAND and SAVE operate on.
     */
    private static Playlist currentPlaylist;
    private static final String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev710560.app826327.Audio357989.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audio357989_PlaylistManager() {
        super("Audio357989_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only to positive
     * values. An intent that lacks the extra falls back to the 24-hour default (86400000 ms) in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intentLoad = new Intent("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.action.LOAD", null, context, Audio357989_PlaylistManager.class);
        intentLoad.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
        intentLoad.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intentLoad;
    }

    /**
     * The prefix ends with a dot, so action names such as "action.LOAD" can be appended directly.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.";
    }

    /**
     * Returns null on cancellation, loader failure, staleness or an I/O error. Status is left at
     * the caller's LOADING when the loader reports cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader newLoader = this.loader;
        Playlist playlist = null;
        if (newLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before loading starts, so age is measured from the start of
                // the request rather than its end.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                    // now, age is 90000000, which exceeds the limit, so the result is STALE.
                    long age = now - this.loader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has been written yet. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper con) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = con.getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
        if (sp != null && sp.contains("STATUS")) {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * The STATUS extra carries the current status field, so callers set the error status before
     * calling this. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, falls through to ERROR_SAVING without
     * attempting a write, and so does an IOException. Only a successful save returns early, after
     * it broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy now sees the saving loader. While the
            // status is SAVING, it leaves that loader uncancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bcintent = new Intent();
                bcintent.setAction("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bcintent.addCategory("android.intent.category.DEFAULT");
                bcintent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(bcintent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // The status is also persisted so other components can query it while the service runs
    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences.Editor ed;
        this.status = newStatus;
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
        if (sp != null && (ed = sp.edit()) != null) {
            ed.putString("STATUS", newStatus.name());
            // commit writes synchronously, so the new status is stored before any broadcast that
            // follows it.
            ed.commit();
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The query helpers read the persisted value rather than the field, so they work from any
     * component. They report the last status written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper con) {
        PlaylistStatus status = readStatus(con);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper con) {
        PlaylistStatus status = readStatus(con);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper con) {
        PlaylistStatus status = readStatus(con);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager. The Service lifecycle runs
        // onCreate before any intent reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A running or pending loader is cancelled by setting its state directly, unless a save is
        // in progress.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD sets the status to LOADING before validating, so a missing filename still ends
            // with a persisted ERROR_LOADING rather than a stale earlier value.
            if ("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result. If a CANCEL arrived after a
                // successful load, the loaded playlist is discarded and CANCELLED_LOADING is
                // reported.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    Intent bcintent = new Intent();
                    bcintent.setAction("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    bcintent.addCategory("android.intent.category.DEFAULT");
                    bcintent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS", this.status.name());
                    bcintent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(bcintent);
                    return;
                } else {
                    if (playlist != null) {
                        Intent bcintent2 = new Intent();
                        bcintent2.setAction("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        bcintent2.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        bcintent2.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
                        bcintent2.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(bcintent2);
                    }
                    return;
                }
            } else if ("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works from currentPlaylist, so a prior successful LOAD or a call to
                // setCurrentPlaylist must have supplied it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                // The four resource ids default to 0 when absent. They are resolved with
                // getStringArray only after the cancel check has passed.
                int files = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int tracktypes = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename2 = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test. If the save flag is set,
                // savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename2) && intent.getBooleanExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist2 = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is seeded with the old id, name and metadata, so the
                        // expanded playlist keeps the old playlist's identity.
                        this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (this.expander != null) {
                            String[] playlistFiles = res.getStringArray(files);
                            String[] playlistTitles = res.getStringArray(titles);
                            String[] playlistDescriptions = res.getStringArray(descriptions);
                            String[] playlistTrackTypes = res.getStringArray(tracktypes);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.artwork = oldPlaylist.artwork;
                            playlistExpander.creator = oldPlaylist.creator;
                            playlistExpander.extras = oldPlaylist.extras;
                            playlist2 = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                        }
                    }
                }
                // The expander is cancelled when a CANCEL intent reaches onStartCommand during
                // expand. The broadcast then carries the old playlist's id.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    // The order is: status EXPANDED, AudioService notified, currentPlaylist
                    // replaced, PLAYLIST_EXPANDED broadcast, then the optional save. The save
                    // moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist2);
                    if (playlist2 != null) {
                        Intent bcintent3 = new Intent();
                        bcintent3.setAction("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bcintent3.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist2;
                        bcintent3.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        this.broadcastManager.sendBroadcast(bcintent3);
                    }
                    if (save) {
                        savePlaylist(playlist2, filename2);
                        return;
                    }
                    return;
                }
            } else if ("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the current playlist as it stands. If none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist oldPlaylist2 = currentPlaylist;
                String filename3 = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
                savePlaylist(oldPlaylist2, filename3);
                return;
            } else if ("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
        return;
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so CANCEL takes effect on the job already
        // running instead of waiting in the worker queue. The intent is still passed to super and
        // later reaches onHandleIntent, which ignores it.
        if (intent != null && "net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the service to stop. onDestroy then cancels any loader or expander that is
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
