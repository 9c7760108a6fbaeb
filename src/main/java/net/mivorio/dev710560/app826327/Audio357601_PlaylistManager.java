/*
 * Runs playlist work on the service's worker thread, one intent at a time: loading a named
 * playlist file, expanding the current playlist from string-array resources, and saving it. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so other components can
 * poll progress through the static readers, and reports its outcome as a local broadcast. The
 * static current playlist links the steps: a load or expand sets it, and a later expand or save
 * reads it, so expand and save need a prior load or a call to setCurrentPlaylist. A cancel intent
 * is acted on in onStartCommand on the main thread; the volatile flags and worker objects carry it
 * to the running job.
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

public class Audio357601_PlaylistManager extends IntentService {

    /**
     * Shared prefix for action, broadcast and preference names; receivers can get it from
     * getActionPrefix to build matching filters.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev710560.app826327.Audio357601.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID =
        "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS =
        "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";

    /**
     * Preference file holding only the last status name, under PREF_STATUS.
     */
    private static final String PREFS_NAME = "net.mivorio.dev710560.app826327.Audio357601.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the worker thread and read by onDestroy and broadcastError; volatile so the main
     * thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel in onStartCommand; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Both workers are stored in fields so that onStartCommand and onDestroy, running on the main
     * thread, can cancel whichever one the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a single service instance and is shared with callers through the
     * getter and setter.
     */
    private static Playlist currentPlaylist;


    public Audio357601_PlaylistManager() {
        super("Audio357601_PlaylistManager");
    }


    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    static Intent createLoadIntent(Context context, String playlistName) {
        Intent newIntent =
            new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio357601_PlaylistManager.class
            );
        newIntent.putExtra(EXTRA_FILENAME, playlistName);

        // zero disables the age check, so loaded files never expire
        long ageMilliseconds = 0L;
        newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, ageMilliseconds);

        return newIntent;
    }


    /**
     * Each of these checks reads the persisted status, not the field, so it works without a
     * running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns UNKNOWN when no status has been written yet; a stored string that is not a
     * PlaylistStatus constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                String status = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }



    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // The loader is not cancelled while status is SAVING, so a save in progress keeps its
        // loader state; a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // A load with a null or empty filename skips loading and is reported as ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSeconds = (long)(24 * 60 * 60 * 1000); // default to one day
                maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSeconds);
                if (filename != null && ! "".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                    // Cancellation wins over any result: even a loaded playlist is dropped and
                    // reported as CANCELLED_LOADING if any of the three cancel signals is set.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                    } else { // playlist not loaded
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always works on the current playlist; the intent supplies only the
                // four resource ids, which default to 0 when missing, plus an optional save
                // filename.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistSaveFile = intent.getStringExtra(EXTRA_FILENAME);

                    final boolean saveAfterExpanding;
                    // An empty filename turns saving off; a null one still reads the flag, and if
                    // it is true savePlaylist then reports ERROR_SAVING.
                    if ("".equals(playlistSaveFile)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the source playlist's id and name and
                                // copies its image URLs and artist, so the built playlist keeps
                                // them.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                                                                 playlist.name);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResourceId);
                                    final String[] titles = resources.getStringArray(titlesResourceId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    playlistExpander.largeImageUrl = playlist.largeImageUrl;
                                    playlistExpander.smallImageUrl = playlist.smallImageUrl;

                                    playlistExpander.artist = playlist.artist;

                                    // now expand
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // The expander is checked after the work because a cancel from onStartCommand
                    // can arrive while expand is running; then the result is discarded as
                    // CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService is told before the broadcast and before the current
                        // playlist is replaced, and an optional save afterwards moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistSaveFile);
                        }
                    } else { // playlist not expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a cancel takes effect at
            // once instead of waiting behind the job it should stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service triggers onDestroy, which cancels any worker still pending
                // or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Reports SAVED with a saved broadcast on success; a null playlist, a null or empty filename,
     * or an IOException all end in ERROR_SAVING and an error broadcast carrying the filename when
     * it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                if (false) throw new IOException();
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(resultIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Returns a playlist only when the file loads, is not cancelled or failed, and passes the age
     * check; in all other cases it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String playlistName, long maxSecondsAge) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return result;
        }

        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, playlistName);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return result;
            }

            // maxSecondsAge is compared with this difference in milliseconds; with the one-day
            // default of 86400000, a file stamped two days ago has age 172800000 and is STALE, and
            // a timestamp in the future gives a negative age, which is also STALE, while a limit
            // of 0 accepts any age.
            long age = now - playlistLoader.timestamp;
            if (maxSecondsAge > 0 && (age < 0 || age > maxSecondsAge)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                result = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file is reported as
            // NOT_FOUND and not as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }


    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value; blocking is acceptable here because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * The status extra comes from the field, so each caller sets the status first; null filename
     * or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(resultIntent);
    }


}
