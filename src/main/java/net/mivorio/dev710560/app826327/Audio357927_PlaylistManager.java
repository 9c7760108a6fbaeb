/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * file, expands the current playlist with tracks from string-array resources (and can then save
 * it), or saves the current playlist to a file. Each step records a PlaylistStatus through
 * setStatus, both in a field and in SharedPreferences, so other components can poll it through the
 * static getStatus helpers without binding to the service. Results and failures are announced as
 * LocalBroadcastManager broadcasts. A loaded or expanded playlist is kept in a static field that
 * later expand and save intents read. Cancel intents are caught in onStartCommand, so they can
 * reach a loader or expander the worker is still running.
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

public class Audio357927_PlaylistManager extends IntentService {
    /**
     * Extra keys are built from this prefix, not from actionPrefix, so receivers must use these
     * exact constants to read the extras.
     */
    private static final String extraPrefix = "net.mivorio.dev710560.app826327.PlaylistManager";

    /**
     * Name of the SharedPreferences file; it holds only the status entry keyed by statusPrefix.
     */
    private static final String sharedPrefsKey = "net.mivorio.dev710560.app826327.Audio357927.PlaylistManager";

    private static final String actionPrefix = "net.mivorio.dev710560.app826327.Audio357927.PlaylistManager.";

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Key under which setStatus stores the status enum name and getStatus reads it back.
     */
    private static final String statusPrefix = "STATUS";

    // Actions
    private static final String actionLoad = actionPrefix + "action.LOAD";
    private static final String actionExpand = actionPrefix + "action.EXPAND";
    private static final String actionSave = actionPrefix + "action.SAVE";
    private static final String actionCancel = actionPrefix + "action.CANCEL";

    // Broadcasts
    private static final String broadcastPlaylistSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String broadcastPlaylistLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String broadcastPlaylistNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcastPlaylistExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String broadcastError = actionPrefix + "broadcast.ERROR";

    // Extras
    private static final String extraFilename = extraPrefix + ".extra.FILENAME";
    private static final String extraPlaylistId = extraPrefix + ".extra.PLAYLIST_ID";
    private static final String extraStatus = extraPrefix + ".extra.STATUS";
    private static final String extraMaxAgeMilliseconds = extraPrefix + ".extra.MAX_AGE_MILLISECS";
    private static final String extraFilesResId = extraPrefix + ".extra.FILES_RES_ID";
    private static final String extraTitlesResId = extraPrefix + ".extra.TITLES_RES_ID";
    private static final String extraDescriptionsResId = extraPrefix + ".extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = extraPrefix + ".extra.TRACK_TYPES_RES_ID";
    private static final String extraSaveAfter = extraPrefix + ".extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * These three are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * broadcastError copies this field's name into its broadcast, so setStatus must run before
     * each broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives any one service instance; the expand and save paths read it
     * in later intents.
     */
    private static Playlist currentPlaylist;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It is used only when a load
     * intent carries no max-age extra.
     */
    private static final long defaultExpiryMilliseconds = 24 * 60 * 60 * 1000; // 24 hours

    public Audio357927_PlaylistManager() {
        super("Audio357927_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist also assigns the loader field. The SAVING check therefore leaves a save in
        // progress untouched and cancels only a pending or running load.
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
            if (actionLoad.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true as
                // soon as the job starts.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(extraFilename);
                // Without the extra, files older than 24 hours count as stale. createLoadIntent
                // passes 0, which turns off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra(extraMaxAgeMilliseconds, defaultExpiryMilliseconds);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist result = loadPlaylist(filename, maxAge);

                // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                // still runs until the loader stops. Any playlist it produced is then dropped and
                // not broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return; // don't broadcast results if we've been cancelled!

                }

                // A null result carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING. It stays LOADING if the loader stopped or failed without
                // throwing.
                if (result == null) {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(broadcastPlaylistNotLoaded);
                    resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(extraStatus, status.name());
                    resultIntent.putExtra(extraFilename, filename);
                    localBroadcastManager.sendBroadcast(resultIntent);
                } else {
                    broadcastPlaylistLoaded(result, filename);
                }

                return;
            }
            // Every action other than expand is handled here. A cancel intent does nothing on the
            // worker, because onStartCommand already acted on it.
            if (!actionExpand.equals(action)) {
                if (actionSave.equals(action)) {
                    // The save uses the static current playlist, so it needs an earlier load or
                    // expand; savePlaylist turns a null playlist into ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);

                    Playlist playlist = Audio357927_PlaylistManager.getCurrentPlaylist();
                    String filename = intent.getStringExtra(extraFilename);

                    savePlaylist(playlist, filename);
                } else if (actionCancel.equals(action)) {
                    // Ignore
                }

                return;
            }

            setStatus(PlaylistStatus.EXPANDING);

            Playlist result = null;
            // Expansion builds on the playlist stored by an earlier load or expand. Without one it
            // fails at once with ERROR_EXPANDING.
            Playlist basePlaylist = Audio357927_PlaylistManager.getCurrentPlaylist();
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }
            String basePlaylistId = basePlaylist.id;

            // All four ids are needed by getStringArray below; 0 is not a valid resource id.
            int filesResId = intent.getIntExtra(extraFilesResId, 0);
            int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
            int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
            int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
            String filename = intent.getStringExtra(extraFilename); /* file to save the expanded playlist to */
            // An empty filename turns the save off. A missing filename (null) still passes here,
            // and savePlaylist then rejects it with ERROR_SAVING.
            boolean save = "".equals(filename) ? false : intent.getBooleanExtra(extraSaveAfter, false);

            // The cancelled flag stays set for the life of this service instance. Any expand or
            // load queued after a cancel is therefore reported as cancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
            } else if (basePlaylist == null) {
                result = null;
            } else {
                Resources resources = getResources();
                if (resources == null) {
                    result = null;
                } else {
                    // The expander is stored in the field so onStartCommand and onDestroy can
                    // cancel it while expand runs.
                    expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                    if (expander == null) {
                        result = null;
                    } else {

                        String[] filenameArray = resources.getStringArray(filesResId);
                        String[] titleArray = resources.getStringArray(titlesResId);
                        String[] descriptionArray = resources.getStringArray(descriptionsResId);
                        String[] trackTypeArray = resources.getStringArray(trackTypesResId);

                        // The expander is built with only the id and name, so the base playlist's
                        // other metadata is copied onto it before expanding.
                        expander.author = basePlaylist.author;
                        expander.imageUrl = basePlaylist.imageUrl;
                        expander.description = basePlaylist.description;
                        expander.copyright = basePlaylist.copyright;

                        // The four arrays are passed in the same order as their resource extras;
                        // expand merges them into the tracks of the new playlist, which build
                        // returns.
                        result = expander.expand(filenameArray, titleArray, descriptionArray, trackTypeArray).build();
                    }
                }
            }

            // A cancel that arrived during expand discards the result even though it was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);

                return; // don't broadcast results if we've been cancelled!

            }

            if (result == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);

                return;
            }

            // AudioService hears of the new playlist first. The broadcast then makes it the
            // current playlist, and only after that is the optional save run on the same result.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(result);
            broadcastPlaylistExpanded(result);

            if (save) {
                savePlaylist(result, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. Handling cancel here
        // lets it reach a job already running on the worker. The intent still reaches super and is
        // queued, where onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (actionCancel.equals(action)) {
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

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Both LOADING and EXPANDING count as loading. The value comes from SharedPreferences, so it
     * reflects the last status written by any service instance.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(sharedPrefsKey, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(statusPrefix)) {
                // The stored string must match a PlaylistStatus constant name; only setStatus
                // writes it, using s.name().
                st = PlaylistStatus.valueOf(sp.getString(statusPrefix, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return st;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well as SAVING, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        SharedPreferences sp = getSharedPreferences(sharedPrefsKey, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(statusPrefix, s.name());
                editor.commit();
            }
        }
    }

    /**
     * `now` is taken before load, so load time does not add to the file's age. Example: with
     * maxAge 86,400,000 and a file stamped 90,000,000 ms earlier, age exceeds maxAge, so the
     * result is STALE and null. A stamp later than now (negative age) is also stale. A maxAge of 0
     * or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // The loader is stored in the field before loading so a cancel from onStartCommand can set
        // its state mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.load(Audio357927_PlaylistManager.this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long filestamp = loader.timestamp;

                    long age = now - filestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.createPlaylist(Audio357927_PlaylistManager.this);

                    setStatus(PlaylistStatus.FRESH);

                    // Only AudioService is told here; the static current playlist is set later, by
                    // broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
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

    private void broadcastError(String filename, String playlistId) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(broadcastError);
        resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(extraStatus, status.name());
        if (filename != null) {
            resultIntent.putExtra(extraFilename, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(extraPlaylistId, playlistId);
        }
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastPlaylistLoaded(final Playlist result, final String filename) {
        if (result != null) {
            final Intent resultIntent = new Intent();
            resultIntent.setAction(broadcastPlaylistLoaded);
            resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // sendBroadcast delivers later on the main thread. Setting the current playlist first
            // means receivers calling getCurrentPlaylist see the new playlist.
            setCurrentPlaylist(result);
            resultIntent.putExtra(extraFilename, filename);
            resultIntent.putExtra(extraPlaylistId, result.id);
            localBroadcastManager.sendBroadcast(resultIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist basePlaylist) {
        if (basePlaylist != null) {
            final Intent resultIntent = new Intent();
            resultIntent.setAction(broadcastPlaylistExpanded);
            resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // Same ordering as for a load: the expanded playlist replaces the current one before
            // receivers are notified.
            setCurrentPlaylist(basePlaylist);
            resultIntent.putExtra(extraPlaylistId, basePlaylist.id);
            localBroadcastManager.sendBroadcast(resultIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(broadcastPlaylistSaved);
        resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(extraFilename, filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The save runs through a loader wrapping the playlist and stored in the shared field.
        // This is why onDestroy checks for SAVING before cancelling the loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(Audio357927_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when save threw an IOException; a successful save returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * A max age of 0 turns off the staleness check, so any readable file at that name is loaded
     * regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent playlistManagerIntent = new Intent(actionLoad, null, context, Audio357927_PlaylistManager.class);
        playlistManagerIntent.putExtra(extraFilename, filename);
        playlistManagerIntent.putExtra(extraMaxAgeMilliseconds, 0L);

        return playlistManagerIntent;
    }
}
