/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A LOAD reads a file through a loader, checks its
 * age and keeps the result in the static lastPlaylist. An EXPAND builds a new playlist from that
 * stored one plus four string-array resources, and may then chain into a save. A SAVE writes
 * lastPlaylist to a file. A CANCEL is acted on in onStartCommand, before it reaches the queue, by
 * flagging whichever loader or expander is current.
 */
package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages playlist data, which is loaded, expanded, and saved.
 * It communicates with callers via intents, which initiate actions, and local broadcasts, which report results.
 *
 * The current status is also stored in SharedPreferences, so that callers can query it
 * with isLoading, isExpanding and isSaving.
 */
public class Audio357511_PlaylistManager extends IntentService {
    /**
     * Created in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the value last written to preferences.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced on each load or save, so it refers only to the most recent loader; onStartCommand
     * and onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super is used by IntentService to name its worker thread. The initial
     * UNKNOWN is held in memory only and is not written to preferences until setStatus runs.
     */
    public Audio357511_PlaylistManager() {
        super("Audio357511_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    // The playlist read in by the most recent LOAD action, or produced by the most recent EXPAND action.
    private static Playlist lastPlaylist;

    /**
     * Every broadcast action constant below is built by appending to this prefix, and the
     * ACTION_LOAD literal also begins with it.
     */
    public static String getActionPrefix() {
        String prefix = "net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.";

        return prefix;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only tests positive
     * ages. The two extra keys are written as literals equal to EXTRA_FILENAME and
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.action.LOAD", null,
                context, Audio357511_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private static final String STATUS_PREFERENCES =
            "net.mivorio.dev710560.app826327.Audio357511.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Uses commit, not apply, so the write finishes before the next step runs and a poller reading
     * right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored name must match a PlaylistStatus
     * constant for valueOf to succeed.
     */
    static PlaylistStatus readStatus(ContextWrapper client) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = client.getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    // Returns null if the playlist could not be read, or if it is older than maxPlaylistAge
    // (only checked when maxPlaylistAge is positive).
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                boolean getPlaylist = true;
                long timeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    getPlaylist = false;
                } else {
                    long ageMillis = timeMillis - loader.timestamp;

                    if (maxPlaylistAge > 0) {
                        if ((ageMillis < 0) || (ageMillis > maxPlaylistAge)) {

                            getPlaylist = false;

                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }

                if (getPlaylist) {
                    playlist = loader.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist before onHandleIntent stores it in
                    // lastPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Failure is reached when the playlist is null, the filename is null or empty, or save throws
     * IOException. Success returns early, so only failures fall through to ERROR_SAVING and the
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && !TextUtils.isEmpty(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);

                return;

            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Broadcasts the current status, with the filename and playlist ID where they are known.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are true together
     * during an expand.
     */
    static boolean isLoading(ContextWrapper client) {
        PlaylistStatus status = readStatus(client);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper client) {
        PlaylistStatus status = readStatus(client);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper client) {
        PlaylistStatus status = readStatus(client);

        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any loading that is still running, unless a save is in progress.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio357511_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the age limit defaults to 86400000 ms, which is 24
                // hours. createLoadIntent always sends 0 instead.
                long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (TextUtils.isEmpty(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING instead of NOT_LOADED.
                    if ((cancelled) ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(Audio357511_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(Audio357511_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (Audio357511_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so every later step of this expand uses one snapshot, even if
                // setLastPlaylist runs meanwhile.
                Playlist lastPlaylist = Audio357511_PlaylistManager.lastPlaylist;

                if (lastPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String lastPlaylistId = lastPlaylist.id;
                Playlist expandedPlaylist = null;
                // All four array ids come from the intent; any missing extra reads as 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist treats it like an empty one
                // and reports ERROR_SAVING.
                boolean saveExpandedPlaylist = (! "".equals(saveFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylistId);
                } else {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);

                            // Metadata is copied from the source playlist, while the new tracks
                            // come from the resource arrays.
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.title = lastPlaylist.title;
                            playlistExpander.author = lastPlaylist.author;
                            playlistExpander.description = lastPlaylist.description;
                            playlistExpander.imageUrl = lastPlaylist.imageUrl;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // This check runs after expand returns, so a CANCEL that arrived during expansion
                // wins over a built result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lastPlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(Audio357511_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
                        // works on it.
                        Audio357511_PlaylistManager.lastPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs only after a successful expand, and savePlaylist then changes the
                    // status to SAVING and then SAVED or ERROR_SAVING.
                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                }
            } else if (Audio357511_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds at this point, which is the result of the
                // latest LOAD or EXPAND.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (Audio357511_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent is delivered, while the worker thread
        // may be busy with an earlier job. The cancel intent is still passed to super and queued,
        // where onHandleIntent ignores it.
        if ((intent != null) && Audio357511_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its own cancel checks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Incoming action names, matched in onStartCommand and onHandleIntent.
     */
    public static final String ACTION_LOAD =
            "net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcast actions; receivers register with LocalBroadcastManager for these names.
     */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions. Because they are private, outside
     * callers must repeat these literals, as createLoadIntent does.
     */
    private static final String EXTRA_FILENAME =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
