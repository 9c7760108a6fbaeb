/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-process receivers through LocalBroadcastManager. Each job
 * moves a PlaylistStatus that setStatus keeps both in a field and in private SharedPreferences, so
 * the static helpers such as getStatus and isLoading can read progress from any ContextWrapper
 * without a reference to the service. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later EXPAND and SAVE intents read, so a playlist must be loaded or set
 * before it is expanded or saved. Cancellation arrives through onStartCommand on the main thread
 * and sets volatile flags that the worker checks after each step.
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

public class Audio357968_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "net.mivorio.dev710560.app826327";
    /**
     * PREFIX namespaces the actions and broadcasts, and also names the SharedPreferences file in
     * which the status is stored under the STATUS key.
     */
    private static final String PREFIX = PACKAGE_NAME + ".Audio357968.PlaylistManager";
    private static final String STATUS = "STATUS";

    static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    /**
     * Extras use PACKAGE_NAME plus ".PlaylistManager", not PREFIX, so they do not share the action
     * namespace.
     */
    static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or below turns off the staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    static final String BROADCAST_PREFIX = PREFIX + ".broadcast";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    /**
     * Static, so the playlist outlives a single IntentService instance, which is destroyed once
     * its queue is empty, and stays readable through getCurrentPlaylist for as long as the process
     * lives.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and touch
     * them while onHandleIntent is running on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio357968_PlaylistManager() {
        super("Audio357968_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357968_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check. Without this extra, onHandleIntent would use its one-day
        // default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    /**
     * Returns null, and leaves the status to the caller, when the loader was cancelled or failed.
     * It also returns null after setting STALE, NOT_FOUND or ERROR_LOADING. Only a fresh load sets
     * FRESH, informs AudioService and returns the playlist.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;

        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load. For example, with a timestamp of 1,000, a current time of 91,000 and a
                // maximum of 60,000, the age is 90,000 and the playlist is STALE. A timestamp in
                // the future gives a negative age and is also STALE.
                long current_time = System.currentTimeMillis();

                this.playlistLoader.load(this, filename);

                if (!this.playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlist_age = current_time - this.playlistLoader.timestamp;
                    if (max_age_millisecs > 0 && (playlist_age < 0 || playlist_age > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // The field is set before broadcastError or the not-loaded broadcast reads
                // status.name().
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
           } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component. It gives UNKNOWN when the key is
     * absent, and valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus dd_status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            dd_status = PlaylistStatus.valueOf(status);
        }

        return dd_status;
    }

    /**
     * EXTRA_STATUS comes from the status field, so every caller sets the status first. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
     * without touching storage. Otherwise the playlist is wrapped in a PlaylistLoader, written,
     * and reported as SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) return;

        try {
            this.playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();

            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);

            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the persisted status is in place before the next step or
     * broadcast, and a receiver that calls getStatus sees the matching value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and the same state also counts as saving below, because an
     * expand may save its result afterwards.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus dd_status = getStatus(context);
        return dd_status == PlaylistStatus.LOADING || dd_status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus dd_status = getStatus(context);
        return dd_status == PlaylistStatus.SAVING || dd_status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void  onCreate () {
        super.onCreate();

        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled. onCreate runs before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A loader that is saving is left alone, so a file write is not cut off. A pending or
        // running load is marked CANCELLED instead.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
            if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 1000*60*60*24 = 86,400,000 ms, one day.
                // createLoadIntent always sends 0, which turns the check off.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

                if (filename == null || "".equals(filename)) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, max_age_millisecs);

                // Both the service flag and the loader's own state are checked, because a cancel
                // can arrive through onStartCommand while load() is running.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())) {
                    status = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }

                // An expander from an earlier EXPAND in this service instance that was cancelled
                // also makes this load end as CANCELLED_LOADING.
                if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    status = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only after a successful load, so a failed load
                        // keeps the previous playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                playlist = null;
                // The current playlist supplies the id, name and shared metadata that carry over
                // to the expanded playlist.
                Playlist org_playlist = currentPlaylist;
                String org_playlist_id = null;

                if (org_playlist != null) {
                    org_playlist_id = org_playlist.id;

                    // A missing resource extra leaves id 0, which getStringArray cannot resolve,
                    // so it throws Resources.NotFoundException.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save_after_expanding = false;

                    // Only an empty filename blocks saving here. A null filename passes this test,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, org_playlist.id);
                    } else if (org_playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(org_playlist.id, org_playlist.name);
                            if (this.playlistExpander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String titles[] = res.getStringArray(titles_res_id);
                                String descriptions[] = res.getStringArray(descriptions_res_id);
                                String track_types[] = res.getStringArray(track_types_res_id);

                                // These playlist-level fields are copied so the expanded playlist
                                // keeps the original's artist, artwork, album and genre.
                                this.playlistExpander.artist = org_playlist.artist;
                                this.playlistExpander.artworkUrl = org_playlist.artworkUrl;
                                this.playlistExpander.album = org_playlist.album;
                                this.playlistExpander.genre = org_playlist.genre;

                                playlist = this.playlistExpander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // Checked after expand() returns, because a cancel from onStartCommand can
                    // mark the expander during expansion.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, org_playlist_id);
                        return;
                    }

                    // The order is status, then AudioService, then the EXPANDED broadcast, then
                    // the optional save. Receivers therefore learn of the expansion before any
                    // SAVING or SAVED status appears.
                    if (playlist != null) {
                        status = PlaylistStatus.EXPANDED;
                        setStatus(status);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                           broadcastManager.sendBroadcast(i);
                        }

                        if (save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        status = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(status);
                        broadcastError(null, org_playlist_id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename;

                // SAVING is stored at once, so isSaving reports true before savePlaylist validates
                // its input.
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Whatever playlist is current gets saved. A null one leads to ERROR_SAVING with
                // an error broadcast.
                playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int  onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.playlistExpander != null) this.playlistExpander.cancel();
                // stopSelf() stops the service, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
