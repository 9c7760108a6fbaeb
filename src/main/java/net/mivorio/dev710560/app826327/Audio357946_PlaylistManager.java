/*
 * Loads, expands and saves a playlist one intent at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts and persisting a status name in shared
 * preferences. A load reads a file through Playlist.PlaylistLoader, rejects stale results and
 * stores the playlist in the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources, and can then save it. A save writes
 * currentPlaylist. Expand and save therefore need a prior successful load or a call to
 * setCurrentPlaylist, while cancel intents set flags from the main thread that the worker checks
 * between steps.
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

public class Audio357946_PlaylistManager extends IntentService {
  /**
   * Action and broadcast names share this prefix, which getActionPrefix exposes so receivers can
   * match them; extras use their own prefix.
   */
  private static final String ACTION_PREFIX = "net.mivorio.dev710560.app826327.Audio357946.PlaylistManager.";
  private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app826327.PlaylistManager.extra.";
  private static final String SHARED_PREFS_NAME = "net.mivorio.dev710560.app826327.Audio357946.PlaylistManager";
  /**
   * Key under which setStatus persists the status name and getStatus reads it back, so other
   * components can check progress without binding to the service.
   */
  private static final String PREF_STATUS = "STATUS";

  // Actions
  private static final String ACTION_LOAD                   = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND                 = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE                   = ACTION_PREFIX + "action.SAVE";
  /**
   * Acted on in onStartCommand before the intent is queued, so it can interrupt work already
   * running on the worker thread.
   */
  private static final String ACTION_CANCEL                 = ACTION_PREFIX + "action.CANCEL";
  // Broadcasts
  private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";
  // Extras
  private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID";
  /**
   * A missing resource-id extra is read as 0, which Resources.getStringArray rejects by throwing
   * NotFoundException.
   */
  private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a cancel intent and not cleared afterwards, so later load and expand intents handled by
   * the same instance also see it.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the loader for the latest load or save; the main thread reads it to cancel a load in
   * progress.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static, so it outlives the service instance between intents; load and expand replace it, and
   * save reads it.
   */
  private static Playlist currentPlaylist;

  public Audio357946_PlaylistManager() {
    super("Audio357946_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every result is sent through this manager, so it must exist before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stop any loading
    if (status != PlaylistStatus.SAVING &&
      playlistStore != null &&
      (playlistStore.isPending() || playlistStore.isRunning())) {

      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // Stop any expanding
    if (playlistExpander != null &&
      (playlistExpander.isPending() || playlistExpander.isRunning())) {

      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      // Stop any loading
      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      // Stop any expanding
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Stop the currently running intent (if there is one)
      stopSelf();
    }
    // The cancel intent is still queued, so onHandleIntent receives it later and does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day (86,400,000 ms) when absent; createLoadIntent passes 0, which
        // loadPlaylist treats as no age limit.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Perform clean-up as necessary
          if (cancelled ||
              (playlistStore != null && playlistStore.isCancelled()) ||
              (playlistExpander != null && playlistExpander.isCancelled())) {
            // Cancellation takes precedence over the result, even a fully loaded playlist, and
            // currentPlaylist is left unchanged.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              final Intent playlistLoadedIntent = new Intent();
              playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast so a receiver calling getCurrentPlaylist sees the new
              // playlist.
              currentPlaylist = loadedPlaylist;
              playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              broadcastManager.sendBroadcast(playlistLoadedIntent);
            }
          }
          else {
            final Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status left by loadPlaylist tells receivers why nothing loaded: NOT_FOUND,
            // STALE, ERROR_LOADING, or still LOADING when the loader reported failure without an
            // exception.
            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so a concurrent setCurrentPlaylist cannot swap the base partway
        // through.
        final Playlist basePlaylist = currentPlaylist;
        if (basePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistIdToBroadcast = basePlaylist.id;
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test; savePlaylist then rejects it and reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        // Copy the current playlist and expand items
        Playlist expandedPlaylist = null;
        // A cancel that arrived before this point skips building the expander.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);
        }
        else {
          final Resources resources = getResources();
          // If we are still here, create a PlaylistExpander
          if (resources != null) {
            // Kept in the field before expanding so onStartCommand or onDestroy can cancel it from
            // the main thread.
            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
            if (playlistExpander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Metadata is copied across; id and name went to the constructor, and the tracks
              // come from the four arrays.
              playlistExpander.creator = basePlaylist.creator;
              playlistExpander.info = basePlaylist.info;
              playlistExpander.annotation = basePlaylist.annotation;
              playlistExpander.image = basePlaylist.image;
              // If a cancel arrives during expand, the isCancelled check just below reports it
              // instead of the result.
              expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Perform clean-up as necessary
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistIdToBroadcast);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist before any receiver gets the broadcast.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            final Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(playlistExpandedIntent);
          }
          // Runs on the same worker thread, so the save finishes before the next queued intent
          // starts and its SAVED or error broadcast follows the expanded one.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistIdToBroadcast);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds; if nothing was loaded or set, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist basePlaylist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(basePlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Wraps the playlist in a loader kept in playlistStore, writes it under filename using this
   * service as the Context, then broadcasts SAVED or an error carrying the filename; used by both
   * the save action and expand-then-save.
   */
  private void savePlaylist(Playlist playlistToSave, String filename) {
    if (playlistToSave == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistStore = new Playlist.PlaylistLoader(playlistToSave);
    if (playlistStore == null) {
      return;
    }
    try {
      // An IOException from the write ends with status ERROR_SAVING; other exception types are not
      // caught here.
      playlistStore.save(Audio357946_PlaylistManager.this, filename);
      setStatus(PlaylistStatus.SAVED);
      // Notify that the playlist was saved
      Intent playlistSavedIntent = new Intent();
      playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(playlistSavedIntent);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Returns a playlist only when the loader finished without cancellation or failure and its
   * timestamp is within maxAgeMillis; otherwise returns null, with the status recording why.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try {
        // Captured before the read so the time the load takes does not count toward the file's
        // age.
        final long mostRecentTime = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
          return null;
        }
        final long ageInMillis = mostRecentTime - playlistStore.timestamp;
        // A max age of zero or less disables the check; otherwise a timestamp in the future also
        // counts as stale. Example: with max 86,400,000, a file saved 90,000,000 ms ago gives
        // STALE, and one stamped 1,000 ms ahead gives age -1,000 and STALE too.
        if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        final Playlist loadedPlaylist = playlistStore.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService receives the playlist here, before onHandleIntent checks for cancellation
        // and broadcasts.
        AudioService.onPlaylistLoaded(loadedPlaylist);
        return loadedPlaylist;
      }
      catch (FileNotFoundException fe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * Sends the current status field, so callers set the status first; null arguments are simply
   * left out of the intent.
   */
  private void broadcastError(String filenameBeingLoaded, String playlistIdBeingExpanded) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filenameBeingLoaded != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filenameBeingLoaded);
    }
    if (playlistIdBeingExpanded != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdBeingExpanded);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  private void setStatus(PlaylistStatus newStatus) {
    // commit writes synchronously on the worker thread, so another component calling getStatus
    // sees the new value once this returns.
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Builds an explicit intent for this service with max age 0, so the file is accepted however old
   * it is.
   */
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, ctx, Audio357946_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
   * stored name matches no PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null &&
        prefs.contains(PREF_STATUS)) {

      currentStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return currentStatus;
  }

  /**
   * True only while the last recorded status is LOADING or EXPANDING; any later status, such as
   * FRESH or ERROR_EXPANDING, makes it false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    final PlaylistStatus curStatus = getStatus(ctx);
    return (curStatus == PlaylistStatus.LOADING ||
        curStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    final PlaylistStatus curStatus = getStatus(ctx);
    return (curStatus == PlaylistStatus.SAVING ||
        curStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return (getStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  /**
   * Lets other code supply the base playlist for expand and save without sending a load intent.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
}
