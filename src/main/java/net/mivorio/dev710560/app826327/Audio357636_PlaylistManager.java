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

/** Provides playlist management services using a background thread
 *  <p> The {@link PlaylistStatus} of the playlist manager is kept in shared preferences,
 *  so that it can be queried through the static status methods.
 *
 *  <p>Requests are handled as Intents.  The static {@link #createLoadIntent} method
 *  builds the intent for loading a playlist; expanding, saving and cancelling
 *  use explicit intents with the matching actions.
 *
 *  <p>The {@link LocalBroadcastManager} component is used to broadcast the results of playlist operations.
 */
public class Audio357636_PlaylistManager extends IntentService {

    /*
     *   Private variables
     */

    // The most recently loaded or expanded playlist
    private static Playlist currentPlaylist = null;

    // Broadcast manager for messages intended for local receivers
    private LocalBroadcastManager broadcaster;

    // The playlist loader object
    private volatile Playlist.PlaylistLoader loader;

    // The playlist expander object
    private volatile Playlist.PlaylistExpander expander;

    // Flag to indicate whether playlist operations have been cancelled
    private volatile boolean cancelled;

    // Status of the playlist manager.  Initialized to avoid null pointer exceptions
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     *   Constructors
     */
    /**
     * IntentService creates a worker (the service uses its own thread)
     * to receive playlist-related intents and process them.
     */
    public Audio357636_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio357636_PlaylistManager");
    }

    /*
     *   Static public methods
     */
    /**
     *  Convenience method to create a playlist load Intent
     * @param context                   A context within which the intent will be launched
     * @param filename                  filename of the playlist
     * @return The populated Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // populate the intent
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357636_PlaylistManager.class);
        // Without this extra, onHandleIntent treats the request as an error and loads nothing.
        intent.putExtra(PLAYLIST_FILENAME, filename);
        // a max age of zero disables the freshness check
        intent.putExtra(PLAYLIST_FRESHNESS_MAX, 0L);
        return intent;
    }

    /**
     * Return the action prefix used for playlist manager actions
     * @return action prefix string
     */
    public static String getActionPrefix() {
        // All action and broadcast strings start with this prefix.
        return PLAYLIST_ACTION_PREFIX;
    }

    /*
     *   Instance methods that are only visible internally
     */

    /**
     * loadPlaylist performs the work of loading the playlist.  It optionally
     * checks for freshness against the given maximum age
     *  of the stored playlist.  Nothing is loaded if the playlist is stale.
     * @param remote_filename  filename of the playlist to load
     * @param playlist_max_age longest permissible age for the stored playlist
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String remote_filename, long playlist_max_age) {
        // Null is returned when the playlist is stale, not found, unreadable, cancelled or failed.
        // In the last two cases the status is left as the caller set it.
        Playlist playlist = null;

        // The loader is stored in the volatile field before load runs, so that onStartCommand and
        // onDestroy on the main thread can mark it cancelled while it is working.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count towards the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, remote_filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // determine whether playlist freshness
                    // must be checked
                    if (playlist_max_age > 0) {
                        // A negative age means the stored timestamp is later than now, and it is
                        // treated as stale too. For example, with the one-day default of
                        // 86,400,000 ms, a playlist stored 90,000,000 ms ago is stale.
                        long age = now - loader.timestamp;
                        // determine whether time delta between stored playlist
                        // and current time is out of bounds
                        if (age < 0 || age > playlist_max_age) {
                            setStatus(PlaylistStatus.STALE);
                            return null;        // playlist stale
                        }
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told about the playlist before the loaded broadcast
                    // goes out from onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);

                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static method to allow the status of the playlist manager to be found
     *
     * @param wrapper - an instance of the ContextWrapper
     * @return PlaylistStatus - the current status of the service
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;         // default if no status found
        // The status is stored in SharedPreferences, which
        // are common to both this service and the calling app.
        SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        // UNKNOWN is returned when no status has been written yet. PlaylistStatus.valueOf throws
        // IllegalArgumentException if the stored string is not a constant name.
        if (prefs != null && prefs.contains(PLAYLIST_PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_PREF_STATUS, PlaylistStatus.UNKNOWN.name())  );
        return status;
    }

    /**
     * Broadcast an error during playlist operations
     * @param remote_filename File name at the remote source
     * @param service_playlist_id Playlist id used by this service
     */
    private void broadcastError(String remote_filename, String service_playlist_id) {
        // The filename and id extras are added only when known, so receivers must handle either
        // one being absent.
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the kind of failure only from this status, so callers must call
        // setStatus before broadcastError.
        intent.putExtra(PLAYLIST_STATUS, status.name());
        if (remote_filename != null)
            intent.putExtra(PLAYLIST_FILENAME, remote_filename);
        if (service_playlist_id != null)
            intent.putExtra(PLAYLIST_ID, service_playlist_id);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Set the module-level playlist
     * @param playlist       The playlist to keep
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist
     * @param playlist      The playlist to save
     * @param remote_filename  filename of the playlist to save
     */
    private void savePlaylist(Playlist playlist, String remote_filename) {

        // A missing playlist or filename writes nothing and reports ERROR_SAVING with an error
        // broadcast.
        if (playlist == null || remote_filename == null || "".equals(remote_filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(remote_filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces the loader field, so a cancel that arrives during a save is applied to the
        // saving loader. onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            // write the playlist
            loader.save(this, remote_filename);
            // broadcast the result
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_ACTION_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PLAYLIST_FILENAME, remote_filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(remote_filename, null);
        }

    }

    /**
     * Update the status, writing it to the application's shared
     * preferences
     * @param new_status   The new status to set
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;         // save the status
        // The status is kept in preferences so that the static query methods can read it without a
        // service instance, even after the service has stopped.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Audio357636_PlaylistManager.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_PREF_STATUS, new_status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value. It blocks the worker thread, not the main thread.
                editor.commit();         // commit the change
            }
        }
    }

    /**
     * @return  the playlist currently stored in the module
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Static method to allow the status of an expand operation to be found
     * @param wrapper - the ContextWrapper of a calling activity or application
     * @return true if currently expanding, false if not
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // This reads the stored status, so it reports the last state written by any service
        // instance.
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Static method to allow the status of the load/expand operations to be found
     * @param wrapper - the ContextWrapper of a calling activity or application
     * @return true if currently loading or expanding, false if not
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status =  getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static method to allow the status of the save/expand operations to be found
     * @param wrapper - the ContextWrapper of a calling activity or application
     * @return true if currently saving or expanding, false if not
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status =  getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*
     *   Overrides from the IntentService superclass
     */
    /**
     * Overridden onCreate method gets instance ref to the
     * Broadcast manager so that status can be broadcast
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    /**
     * stop the load or expand operation (if any is running),
     * when the manager service is stopped
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // the loader is left alone while a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // cancel the loader, if running
            if (loader != null && (loader.isPending() || loader.isRunning()) )
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // cancel the expander, if running
        if (expander != null && (expander.isPending() || expander.isRunning()) )
            expander.cancel();
        super.onDestroy();
    }


    /**
     * The IntentService class handles incoming Intent messages asynchronously.
     *
     * @param intent An Intent describing the playlist action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            // Gets the action from the incoming Intent
            String action = intent.getAction();

            // Load, expand and save run on the single worker thread, so they never overlap each
            // other.
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // Get the filename parameter
                final String remote_filename =
                        intent.getStringExtra(PLAYLIST_FILENAME);
                // Get the max age of the playlist,
                // used to check the freshness of the stored version
                final long playlist_max_age =
                        intent.getLongExtra(PLAYLIST_FRESHNESS_MAX, PLAYLIST_DEFAULT_FRESHNESS_MAX);

                // check filename
                if (remote_filename != null && !"".equals(remote_filename)) {
                    // load the playlist
                    Playlist playlist =  loadPlaylist(remote_filename, playlist_max_age);

                    // If loading or expanding was cancelled, report cancellation and quit
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        // This overrides whatever status loadPlaylist set. A cancelled load never
                        // replaces currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(remote_filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            // broadcast that the playlist was loaded
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(PLAYLIST_ACTION_LOADED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is static, so it outlives this service instance.
                            // IntentService stops once its queue is empty, and a later expand or
                            // save may run in a new instance.
                            currentPlaylist = playlist;    // save it for use if caller requests expansion
                            broadcast_intent.putExtra(PLAYLIST_FILENAME, remote_filename);
                            broadcast_intent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast_intent);
                        }
                    } else {
                        // broadcast playlist failure
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(PLAYLIST_ACTION_NOT_LOADED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast_intent.putExtra(PLAYLIST_STATUS, status.name());
                        broadcast_intent.putExtra(PLAYLIST_FILENAME, remote_filename);
                        broadcaster.sendBroadcast(broadcast_intent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(remote_filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // set status to expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always works on the most recently loaded or expanded playlist, not on
                // one named in the intent.
                Playlist primary_playlist =
                        currentPlaylist;
                // nothing to expand without a loaded playlist
                if (primary_playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                // The source id is taken before expansion, so cancel and error broadcasts name the
                // playlist that was being expanded.
                final String service_playlist_id = primary_playlist.id;

                // get and decompose the parameters
                //  the resource IDs default to 0 if not supplied
                final int files_arrays_id = intent.getIntExtra(PLAYLIST_FILENAME_ARRAY_ID, 0);
                final int titles_arrays_id = intent.getIntExtra(PLAYLIST_TITLE_ARRAY_ID, 0);
                final int descriptions_arrays_id = intent.getIntExtra(PLAYLIST_DESCRIPTION_ARRAY_ID, 0);
                final int drawables_arrays_id = intent.getIntExtra(PLAYLIST_DRAWABLE_ARRAY_ID, 0);

                // Get the filename parameter used when saving after expansion
                final String remote_filename = intent.getStringExtra(PLAYLIST_FILENAME);
                // Get the save after expand parameter, default to false
                // if no value is supplied
                final boolean save_after_expand = "".equals(remote_filename) ? false :
                        intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false);

                // This catches a cancel that arrived before this intent was taken off the queue.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, primary_playlist.id);
                } else {
                    if (primary_playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // instantiate the expander
                            // and perform the playlist expansion
                            expander = new Playlist.PlaylistExpander
                                    (primary_playlist.id,
                                            primary_playlist.name);
                            // The expander was stored in the volatile field before expand is
                            // called, so that a cancel from onStartCommand can reach it during
                            // expansion.
                            if (expander != null) {
                                // resources is not null if got to this point
                                String[] files_array = resources.getStringArray(files_arrays_id);
                                String[] titles_array = resources.getStringArray(titles_arrays_id);
                                String[] descriptions_array = resources.getStringArray(descriptions_arrays_id);
                                String[] drawables_array = resources.getStringArray(drawables_arrays_id);
                                // The expander constructor takes only id and name, so the
                                // remaining metadata is copied across from the source playlist.
                                expander.description = primary_playlist.description;
                                expander.author = primary_playlist.author;
                                expander.image = primary_playlist.image;
                                expander.category = primary_playlist.category;
                                playlist = expander.
                                        expand
                                                (files_array,
                                                        titles_array,
                                                        descriptions_array,
                                                        drawables_array)
                                        .build();
                            }
                        }
                    }
                }

                // if cancelled, broadcast cancellation
                if (expander != null && expander.isCancelled()) {
                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, service_playlist_id);
                    return;
                }

                // broadcast the expansion status
                if (playlist != null) {
                    // EXPANDED is set before any save, so the status then moves on to SAVING and
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // tell the audio service that a playlist has been expanded
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(PLAYLIST_ACTION_EXPANDED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later ACTION_SAVE
                        // writes the expanded version.
                        currentPlaylist = playlist;    // save for use in future save actions
                        broadcast_intent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast_intent);
                    }

                    // An empty filename turns the save off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (save_after_expand)
                        savePlaylist(playlist, remote_filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, service_playlist_id);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // save
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded yet, savePlaylist immediately
                // replaces SAVING with ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Handle commands issued to the service.
     * Override cancel action and notify any operational threads that they need to cancel
     *
     * @param intent the intent representing the incoming request to the service
     * @param flags options specified for the request; currently not used.
     * @param startId identifier of this start request
     * @return the return value from super.onStartCommand(...)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // get the action from the intent
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because this runs on the main
            // thread, while onHandleIntent runs one intent at a time on the worker thread. A
            // queued cancel intent would only be handled after the current load or expand
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                // if cancelling, signal this to the executing threads
                cancelled = true;   // set the flag so that we can test for cancel before starting any tasks
                // cancel the loader, if running
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // cancel the expander, if running
                if (expander != null) {
                    expander.cancel();
                    }

                // stop the service itself.  Note that if
                // multiple commands have been issued to
                // the service, it will be destroyed when
                // the last has been completed or cancelled
                stopSelf();
            }
        }
        // The cancel intent is still passed on to the superclass and queued. When it reaches
        // onHandleIntent it matches ACTION_CANCEL there and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The extra keys below are separate literals and do not use this prefix.
     */
    private static final String PLAYLIST_ACTION_PREFIX =
            "net.mivorio.dev710560.app826327.Audio357636.PlaylistManager.";
    /** The action string to signal playlist manager to load a playlist */
    public static final String ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "action.LOAD";
    /** The action string to signal playlist manager to expand a playlist */
    public static final String ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "action.EXPAND";
    /** The action string to signal playlist manager to save a playlist */
    public static final String ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "action.SAVE";
    /** The action string to signal playlist manager to cancel any operations in play */
    public static final String ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "action.CANCEL";

    /** Broadcast when playlist was loaded */
    static final String PLAYLIST_ACTION_LOADED =
            PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Broadcast after playlist is expanded */
    static final String PLAYLIST_ACTION_EXPANDED =
            PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast when playlist is saved*/
    static final String PLAYLIST_ACTION_SAVED =
            PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Broadcast if playlist is not loaded */
    static final String PLAYLIST_ACTION_NOT_LOADED =
            PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast if error occurs during playlist processing */
    static final String PLAYLIST_ACTION_ERROR =
            PLAYLIST_ACTION_PREFIX + "broadcast.ERROR";

    /*
     * The extra string to hold the playlist manager state
     */
    static final String PLAYLIST_STATUS =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";
    /*
     * The extra string define the file name of the playlist
     */
    private static final String PLAYLIST_FILENAME =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";

    /**
     * This extra carries playlist.id in loaded and expanded broadcasts, and the source playlist's
     * id in expand errors.
     */
    static final String PLAYLIST_ID =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
        /*
     * The extra strings define the string array IDs for filenames,
     * titles, descriptions and track types used to expand a playlist
    */
    private static final String PLAYLIST_FILENAME_ARRAY_ID =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLE_ARRAY_ID =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTION_ARRAY_ID =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_DRAWABLE_ARRAY_ID =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /*
     * The extra string to define whether the playlist will be saved
     * after expansion.
     */
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /*
     * The extra string to define the longest permissible age that a
     * playlist can have
     */
    private static final String PLAYLIST_FRESHNESS_MAX =
            "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Default longest permissible playlist age: one day */
    private static final long PLAYLIST_DEFAULT_FRESHNESS_MAX = 1000 * 60 * 60 * 24;
    /** The name of the Shared Preferences used by this service */
    private static final String PLAYLIST_PREFS_NAME =
            "net.mivorio.dev710560.app826327.Audio357636.PlaylistManager";
    /*
     * The name of the SharedPreferences string that maintains the manager state
     */
    private static final String PLAYLIST_PREF_STATUS =
            "STATUS";
}
