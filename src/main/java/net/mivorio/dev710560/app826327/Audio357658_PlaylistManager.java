/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. A single playlist is shared through a
 * static field: a successful load or expand stores it there, and later save and expand requests
 * read it back. Every status change goes to private shared preferences, so other components can
 * read it through the static query helpers with any ContextWrapper. onStartCommand runs on the
 * main thread and can cancel the loader or expander that onHandleIntent is using at that moment;
 * onHandleIntent checks for that cancellation after the work returns. An expand request reads four
 * string-array resources and can be followed by a save of the result.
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

public class Audio357658_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file; under PREF_STATUS it holds the name of a
     * PlaylistStatus constant, written by setStatus and parsed by getStatus.
     */
    private static final String PREFS = "net.mivorio.dev710560.app826327.Audio357658.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String KEY_FILENAME = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
    public static final String KEY_STATUS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";
    /**
     * The four resource-id extras name string arrays that an expand request reads; if an extra is
     * missing, its id is read as 0.
     */
    public static final String KEY_FILES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
    public static final String KEY_TITLES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
    public static final String KEY_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String KEY_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String KEY_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; a load intent that lacks
     * this extra gets one day.
     */
    public static final String KEY_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String KEY_PLAYLIST_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_LOAD = "net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL= "net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.action.CANCEL";

    /**
     * Of the broadcast actions, only this one is public; the rest are sent with private constants.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it is shared by every instance and outlives the service; only a fresh load or a
     * successful expand sets it here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent works with them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send
     * this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audio357658_PlaylistManager() {
        super("Audio357658_PlaylistManager");
    }

    /**
     * Cuts ACTION_LOAD just after "PlaylistManager.", giving
     * "net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.". The action and broadcast
     * names share this prefix, but the KEY_ extras do not, because they have no "Audio357658."
     * segment.
     */
    public static String getActionPrefix() {
        return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("PlaylistManager.") + "PlaylistManager.".length());
    }

    /**
     * Creates an intent that loads the named playlist.
     *
     * @param context Context
     * @param filename File name of the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357658_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, filename);
        // A max age of 0 means a playlist loaded through this intent is never treated as stale.
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        // If nothing has been stored yet, UNKNOWN is returned; a stored value is always a constant
        // name written by setStatus.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status, so the answer is the last status written, not a check that a
        // worker thread is active.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader field holds the save's loader, so the status check
        // keeps an in-progress save from being marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Sets the current status and stores it in the preferences.
     * @param status New status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcasts sent right after use the new value, and commit
        // writes synchronously, so getStatus sees it as soon as this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String playlistFilename, long ageLimit) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading starts. With timestamp 1,000, now 90,000,000
                // and a limit of 86,400,000, the age is 89,999,000, which exceeds the limit, so
                // the status becomes STALE and null is returned.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age, meaning the timestamp is in the future, also counts as
                    // stale; an ageLimit of 0 or less skips both tests.
                    if (ageLimit > 0 && (age < 0 || age > ageLimit)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // If the loader was cancelled or has failed without throwing, no branch changes
                // the status, so it stays LOADING and null is returned.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null or empty filename, or no playlist, ends here with ERROR_SAVING; the error
        // broadcast then carries no filename extra when the filename is null.
        if (playlist == null || (playlistFilename == null) || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel request during the save targets this save's
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(KEY_FILENAME, playlistFilename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers set the failure status before calling this.
        intent.putExtra(KEY_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(KEY_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(KEY_FILENAME);
                // Without the extra the limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long ageLimit = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, ageLimit);
                    // Cancellation is checked after loadPlaylist returns. An expander left from an
                    // earlier expand in the same instance also counts if it was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current before the broadcast goes out,
                            // so receivers that call getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(KEY_FILENAME, filename);
                            broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without an exception.
                        broadcastIntent.putExtra(KEY_STATUS, status.name());
                        broadcastIntent.putExtra(KEY_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at the moment; savePlaylist rejects null and
                // sets SAVING again itself.
                playlist = getCurrentPlaylist();
                filename = intent.getStringExtra(KEY_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept before the playlist variable is replaced or set to null, so later
                // error broadcasts can still name the playlist.
                String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
                final String fn_save = intent.getStringExtra(KEY_FILENAME);
                // The save needs both the flag and a filename other than "". A missing filename,
                // which is null, passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fn_save) && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
                Resources resources;
                // A cancel that arrived before this point stops the expansion before any resource
                // arrays are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                } else if (playlist == null) {
                    playlist = null;
                } else {
                    resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander == null) {
                            playlist = null;
                        } else {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // These fields are copied onto the expander so the rebuilt playlist
                            // keeps the source playlist's metadata.
                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.annotation = playlist.annotation;
                            expander.image = playlist.image;
                            // The expanded playlist is a newly built object; it replaces the
                            // current playlist only after the cancel check below.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // If expansion was cancelled midway, the current playlist stays as it was and the
                // saved id is reported.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // The order is: status, AudioService, the new current playlist with the
                    // EXPANDED broadcast, then the optional save. Receivers therefore get EXPANDED
                    // before any SAVED or error broadcast from the save.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // savePlaylist overwrites the EXPANDED status with SAVING, and then SAVED
                        // or ERROR_SAVING.
                        savePlaylist(playlist, fn_save);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}
