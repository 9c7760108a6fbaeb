/*
 * Runs playlist jobs on a background worker, one queued intent at a time, and reports each outcome
 * as a local broadcast. LOAD reads a playlist file into the static loadedPlaylist. EXPAND builds a
 * full playlist from it using string-array resources and can then save it. SAVE writes
 * loadedPlaylist to a named file. Each step is written to private SharedPreferences, so other
 * components can read the current state through the static helpers without binding. CANCEL is
 * caught in onStartCommand on the main thread and stops the running job through volatile flags.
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

public class Audio357639_PlaylistManager extends IntentService {
  /**
   * Action and broadcast names are BASE_NAME plus a suffix, e.g.
   * "net.mivorio.dev710560.app826327.Audio357639.PlaylistManager.action.LOAD".
   */
  public static final String
      INTENT_BASE_NAME = "net.mivorio.dev710560.app826327.",
      CLASS_SPEC = "Audio357639.",
      CLASS_NAME = "PlaylistManager",
      BASE_NAME = INTENT_BASE_NAME + CLASS_SPEC + CLASS_NAME;

  private static final String
      ACTION_LOAD = "." + "action.LOAD",
      ACTION_EXPAND = "." + "action.EXPAND",
      ACTION_SAVE = "." + "action.SAVE",
      ACTION_CANCEL = "." + "action.CANCEL";

  public static final String
      BCAST_PLAYLIST_LOADED = "." + "broadcast.PLAYLIST_LOADED",
      BCAST_PLAYLIST_NOT_LOADED = "." + "broadcast.PLAYLIST_NOT_LOADED",
      BCAST_PLAYLIST_SAVED = "." + "broadcast.PLAYLIST_SAVED",
      BCAST_PLAYLIST_EXPANDED = "." + "broadcast.PLAYLIST_EXPANDED",
      BCAST_PLAYLIST_ERROR = "." + "broadcast.ERROR";

  /**
   * Extra keys drop CLASS_SPEC, e.g.
   * "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", so senders and receivers
   * must both build keys from these constants.
   */
  private static final String
      EXTRA_BASE_NAME = INTENT_BASE_NAME + CLASS_NAME,
      EXTRA_FILENAME = "." + "extra.FILENAME",
      EXTRA_MAX_AGE_MILLISECS = "." + "extra.MAX_AGE_MILLISECS",
      EXTRA_FILES_RES_ID = "." + "extra.FILES_RES_ID",
      EXTRA_TITLES_RES_ID = "." + "extra.TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID = "." + "extra.DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID = "." + "extra.TRACK_TYPES_RES_ID",
      EXTRA_SAVE_AFTER_EXPANDING = "." + "extra.SAVE_AFTER_EXPANDING",
      EXTRA_STATUS = "." + "extra.STATUS",
      EXTRA_PLAYLIST_ID = "." + "extra.PLAYLIST_ID";

  /**
   * Default staleness limit of 24 h (24 × 3600 × 1000 ms), used only when a LOAD intent carries no
   * max-age extra.
   */
  private static final long CACHED_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

  /**
   * The preferences file is named after BASE_NAME and holds the last status as an enum name under
   * the key "STATUS".
   */
  private static final String
      SHARED_PREFS_BASE_NAME = BASE_NAME,
      PREF_STATUS = "STATUS";

  public static String getActionPrefix() {
    return BASE_NAME + ".";
  }

  /**
   * Builds an explicit LOAD intent for this service; the file name goes under the FILENAME extra
   * key.
   */
  static Intent createLoadIntent(Context context, String filome) {
    Intent intent = new Intent(BASE_NAME + ACTION_LOAD, null, context,
                               Audio357639_PlaylistManager.class);
    intent.putExtra(EXTRA_BASE_NAME + EXTRA_FILENAME, filome);
    // a maximum age of 0 disables the staleness check
    intent.putExtra(EXTRA_BASE_NAME + EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Static, so it outlives one service instance and is shared with callers; EXPAND and SAVE read
   * it, so a LOAD or setLoadedPlaylist must come first.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  /**
   * Returns UNKNOWN when nothing is stored; stored strings come only from setStatus writing enum
   * names, so valueOf gets a valid constant.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sharedPrefs = context.
        getSharedPreferences(SHARED_PREFS_BASE_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(sharedPrefs.getString(
          PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * EXPANDING also counts as loading, since expansion produces a new in-memory playlist.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStoredStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING also counts as saving, since an EXPAND intent may save its result right afterwards.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStoredStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStoredStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  public Audio357639_PlaylistManager(){
    super("Audio357639_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.
        getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is running the loader is not cancelled, so a file write is not cut short; the
    // expander is cancelled in every case.
    if(status != PlaylistStatus.SAVING) {
      if(loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if(expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Reports failure or cancellation, with the current status name so receivers can tell them
   * apart; file name and id are added only when known.
   */
  private void broadcastError(final String filome, final String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BASE_NAME + BCAST_PLAYLIST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_BASE_NAME + EXTRA_STATUS, status.name());

    if(filome != null) {
      broadcast.putExtra(EXTRA_BASE_NAME + EXTRA_FILENAME, filome);
    }
    if(playlistId != null) {
      broadcast.putExtra(EXTRA_BASE_NAME + EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(
        broadcast);
  }
  
  /**
   * commit() writes synchronously, so getStoredStatus in another component sees the new value as
   * soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    final SharedPreferences sharedPrefs = getSharedPreferences(
        SHARED_PREFS_BASE_NAME, Context.MODE_PRIVATE);
    if(sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if(editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }
  
  @Override
  protected void onHandleIntent(final Intent intent) {

    if(intent == null) {
      return;
    }

    final String action = intent.getAction();

    if((BASE_NAME + ACTION_LOAD).equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filome = intent.getStringExtra(EXTRA_BASE_NAME +
                                                EXTRA_FILENAME);
      final long maxAgeMillisecs = intent.getLongExtra(EXTRA_BASE_NAME +
                        EXTRA_MAX_AGE_MILLISECS,
              CACHED_PLAYLIST_MAX_AGE_MILLISECS);
      // A null or empty file name fails at once, before any loader is created.
      if (filome == null || "".equals(filome)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filome, null);
        return;
      }

      Playlist playlist = loadPlaylist(filome, maxAgeMillisecs);
      // Cancellation may arrive during loadPlaylist through onStartCommand, so flags are checked
      // before any success result is reported.
      if(cancelled || (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filome, null);
        return;
      }

      // A null result means stale, missing or failed; the status that loadPlaylist left (STALE,
      // NOT_FOUND, ERROR_LOADING or still LOADING) goes with the broadcast.
      if(playlist == null) {
        final Intent broadcast = new Intent();
        broadcast.setAction(
            BASE_NAME + BCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BASE_NAME + EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_BASE_NAME + EXTRA_FILENAME, filome);

        broadcastManager.sendBroadcast(
            broadcast);
      }
      else if(playlist != null) {
        final Intent broadcast = new Intent();
        broadcast.setAction(
            BASE_NAME + BCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Published before the broadcast, so a receiver that reacts to LOADED finds the playlist
        // through getLoadedPlaylist.
        loadedPlaylist = playlist;
        broadcast.putExtra(EXTRA_BASE_NAME + EXTRA_FILENAME, filome);
        broadcast.putExtra(EXTRA_BASE_NAME + EXTRA_PLAYLIST_ID,
                           playlist.id);

        broadcastManager.sendBroadcast(
            broadcast);
      }
    }
    else if((BASE_NAME + ACTION_EXPAND).equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      PlaylistStatus finalStatus = PlaylistStatus.EXPANDED;
      Playlist playlist = loadedPlaylist;
      if(playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // The id is taken from the source playlist, so error broadcasts still name it when expansion
      // yields null.
      final Playlist sourcePlaylist = playlist;
      String playlistId = playlist.id;
      // Resource ids default to 0 when absent; getStringArray is then asked for id 0.
      final int
          filesResId =
              intent.getIntExtra(EXTRA_BASE_NAME +
                                 EXTRA_FILES_RES_ID,
                                 0),
          titlesResId =
              intent.getIntExtra(EXTRA_BASE_NAME +
                                 EXTRA_TITLES_RES_ID,
                                 0),
          descriptionsResId =
              intent.getIntExtra(EXTRA_BASE_NAME +
                                     EXTRA_DESCRIPTIONS_RES_ID,
                                 0),
          trackTypeResId =
              intent.getIntExtra(EXTRA_BASE_NAME +
                                 EXTRA_TRACK_TYPES_RES_ID,
                                 0);
      final String filome =
          intent.getStringExtra(EXTRA_BASE_NAME + EXTRA_FILENAME);
      // An empty file name turns off saving; a null name still passes the flag through, but
      // savePlaylist then rejects it and broadcasts ERROR_SAVING.
      final boolean saveAfterExpanding = "".equals(filome) ? false :
          intent.getBooleanExtra(EXTRA_BASE_NAME + EXTRA_SAVE_AFTER_EXPANDING,
                                 false);
      
      String[]
          files = null,
          titles = null,
          descriptions = null,
          trackTypes = null;
      
      if(cancelled){
        playlist = null;
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      }
      else if(playlist != null) {
        final Resources res = getResources();
        if(res != null) {
          // The expander is stored in the field before the work starts, so onStartCommand or
          // onDestroy can cancel it mid-expand.
          expander = new Playlist.PlaylistExpander(playlistId, playlist.name);
          if(expander != null) {
            files = res.getStringArray(filesResId);
            titles = res.getStringArray(titlesResId);
            descriptions = res.getStringArray(descriptionsResId);
            trackTypes = res.getStringArray(trackTypeResId);
  
            expander.description = playlist.description;
            expander.imageUrl = playlist.imageUrl;
            expander.author = playlist.author;
            expander.linkUrl = playlist.linkUrl;

            // The four arrays are passed in the same order they were read: files, titles,
            // descriptions, track types.
            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
          else {
            playlist = null;
          }
        }
        else {
          playlist = null;
        }
      }
      // A cancel during expand() takes priority over any result that was produced.
      if(expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      
      if(playlist != null) {
        setStatus(finalStatus);
        // AudioService is told before the EXPANDED broadcast goes out, and loadedPlaylist is then
        // replaced by the expanded playlist.
        AudioService.onPlaylistExpanded(playlist);
        if(playlist != null) {
          final Intent broadcast = new Intent();
          broadcast.setAction(
              BASE_NAME + BCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          loadedPlaylist = playlist;
          broadcast.putExtra(EXTRA_BASE_NAME + EXTRA_PLAYLIST_ID, playlist.id);

          broadcastManager.sendBroadcast(
              broadcast);
        }
        // The save runs on this same worker thread, so the status moves EXPANDED, then SAVING,
        // then SAVED or ERROR_SAVING.
        if(saveAfterExpanding) {
          savePlaylist(playlist, filome);
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if((BASE_NAME + ACTION_SAVE).equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever loadedPlaylist holds now; a null playlist leads to ERROR_SAVING.
      Playlist playlist = loadedPlaylist;
      final String filome = intent.getStringExtra(EXTRA_BASE_NAME +
                                                EXTRA_FILENAME);
      savePlaylist(playlist, filome);
    }
    else if((BASE_NAME + ACTION_CANCEL).equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }
  
  /**
   * Wraps the playlist in a loader, writes it to the named file, and broadcasts SAVED. On an
   * IOException or bad arguments it falls through to ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filome) {
    PlaylistStatus finalStatus = PlaylistStatus.SAVED, errStatus = PlaylistStatus.ERROR_SAVING;
    if(playlist != null && filome != null && !"".equals(filome)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader == null) {
        return;
      }
      try {
        loader.save(this, filome);
        
        setStatus(finalStatus);
        final Intent broadcast = new Intent();
        broadcast.setAction(BASE_NAME + BCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BASE_NAME + EXTRA_FILENAME, filome);
  
        broadcastManager.sendBroadcast(
            broadcast);

        return;
      }
      catch(IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(errStatus);
    broadcastError(filome, null);
  }

  /**
   * Loads the file, rejects cached data older than maxAgeMillisecs, then builds the playlist and
   * notifies AudioService. Returns null on cancel, failure, staleness or I/O error.
   */
  private Playlist loadPlaylist(final String filome,
                      final long maxAgeMillisecs) {

    loader = new Playlist.PlaylistLoader();
    if(loader == null) {
      return null;
    }
    Playlist retVal = null;
    PlaylistStatus errStatus = PlaylistStatus.ERROR_LOADING;
    try {
      // The time is read before the load, so time spent reading the file does not count toward the
      // playlist's age.
      final long nowMillisecs = System.currentTimeMillis();
      loader.load(this, filome);
      if(loader.isCancelled() || loader.hasFailed()) {
        return null;
      }
      // Example: with the default 86400000 ms limit and a timestamp 90000000 ms in the past, age
      // exceeds the limit, giving STALE. A timestamp in the future gives a negative age, also
      // STALE. With a limit of 0 the check is skipped.
      final long ageMillisecs = nowMillisecs - loader.timestamp;
      if(maxAgeMillisecs > 0L &&
         (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      retVal = loader.createPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(retVal);
      return retVal;
    }
    catch(FileNotFoundException e) {
      // A missing file is reported as NOT_FOUND rather than as a general load error.
      errStatus = PlaylistStatus.NOT_FOUND;
    }
    catch(IOException ioe){
      ioe.printStackTrace();
    }
    setStatus(errStatus);
    return retVal;
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL can stop the job now running
   * on the worker instead of waiting behind it.
   */
  @Override
  public int onStartCommand(Intent intent, final int flags,
                            final int startId) {
    if(intent != null) {
      final String action = intent.getAction();
      if((BASE_NAME + ACTION_CANCEL).equals(action)) {
        cancelled = true;
        if(loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null) {
          expander.cancel();
        }
        // stopSelf ends the service once the queue is done; the CANCEL intent is still passed on
        // to super and queued, and onHandleIntent ignores it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
