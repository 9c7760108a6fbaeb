/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each result as
 * a local broadcast. Each step's outcome is also stored as a status name in private shared
 * preferences, so other components can query progress through readStatus and its helpers. A load
 * reads a file through a PlaylistLoader, rejects it when older than the allowed age, and publishes
 * it as the static current playlist. An expand builds a new playlist from the current one plus
 * four string-array resources, then may save it. Cancel intents are acted on in onStartCommand on
 * the main thread, which flags the loader or expander the worker may be using.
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

public class Audio357604_PlaylistManager extends IntentService
{

   public Audio357604_PlaylistManager()
   {
      super("Audio357604_PlaylistManager");
   }

   /**
    * Every action and broadcast name shares this prefix, and getActionPrefix exposes it to outside
    * code.
    */
   private static final String ACTION_PREFIX = "net.mivorio.dev710560.app826327.Audio357604.PlaylistManager.";

   private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

   /**
    * These are sent through LocalBroadcastManager, so only receivers registered with it in this
    * process get them.
    */
   private static final String BROADCAST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

   /**
    * The preferences file holds a single key, "STATUS", written by setStatus and read by
    * readStatus.
    */
   private static final String PREFS_NAME = "net.mivorio.dev710560.app826327.Audio357604.PlaylistManager";

   private static final String PREFIX = "net.mivorio.dev710560.app826327.";

   private static final String EXTRA_FILENAME = PREFIX+"PlaylistManager.extra.FILENAME";
   private static final String EXTRA_FILES_RES_ID = PREFIX+"PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = PREFIX+"PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX+"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX+"PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_STATUS = PREFIX+"PlaylistManager.extra.STATUS";
   private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX+"PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX+"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_PLAYLIST_ID = PREFIX+"PlaylistManager.extra.PLAYLIST_ID";

   /**
    * The field is static, so it outlives a single service instance. A successful load or expand
    * replaces it, and expand and save read it as their source.
    */
   private static Playlist currentPlaylist;
   /**
    * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
    * main thread while the worker may write it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcaster;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a cancel intent in onStartCommand; the load and expand branches check it.
    */
   private volatile boolean cancelled;

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * The extras carry the current status name, so receivers can tell which step failed. The file
    * name and playlist id are added only when non-null.
    */
   private void broadcastError(final String fileName, final String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (null != fileName)
      {
         intent.putExtra(EXTRA_FILENAME, fileName);
      }
      if (null != playlistId)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(intent);
   }

   /**
    * Returns null when the load is cancelled or fails, when the file is stale, or when an
    * exception is caught. Staleness and exceptions set a status; a cancel or failure leaves the
    * LOADING status the caller set.
    */
   private Playlist loadPlaylist(final String fileName, final long maxAge)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (null != loader)
      {
         try
         {
            long startTime = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasFailed())
            {
               return null;
            }
            // Age is measured from a time taken before the load began. For example, with maxAge
            // 86,400,000 and a file timestamp 90,000,000 ms before the start, ageMillis is
            // 90,000,000, which is over the limit, so the result is STALE. A negative age, meaning
            // a timestamp after the start, is also stale, and a maxAge of 0 or less skips the
            // check.
            long ageMillis = startTime - loader.timestamp;
            if ((maxAge > 0) && ((ageMillis < 0) || (ageMillis > maxAge)))
            {
               // file too old
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before the caller stores it as
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Writes with commit, which is synchronous, so the stored status is updated before the caller
    * goes on.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      final SharedPreferences pm = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (null != pm)
      {
         final SharedPreferences.Editor editor = pm.edit();
         if (null != editor)
         {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * A null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING plus an
    * error broadcast. Success ends in SAVED plus a saved broadcast carrying the file name.
    */
   private void savePlaylist(Playlist playlist, String fileName)
   {
      if (playlist != null && fileName != null && !"".equals(fileName))
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (null == loader)
         {
            return;
         }
         try
         {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(intent);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the stored
    * name matches no PlaylistStatus constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences pm = context
         .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (null != pm && pm.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * EXPANDING also counts as loading here, and isSaving counts it as saving too, because an
    * expand may end in a save.
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * A max age of 0 turns off the staleness check. A load intent without this extra falls back to
    * 24 hours in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String playlistFile)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio357604_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, playlistFile);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // onCreate runs before any onHandleIntent call, so broadcaster is set before the first
      // broadcast.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // The loader is not cancelled while status is SAVING, so a save under way is left to finish.
      // A pending or running load is marked cancelled, and the expander is cancelled too.
      if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (null != expander && (expander.isRunning() || expander.isPending()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The fallback is 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the extra is
            // absent.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            if (null == fileName || "".equals(fileName))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
               return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Cancellation is checked before the result is used, so a playlist loaded just as a
            // cancel arrived is dropped and reported as CANCELLED_LOADING.
            if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(fileName, null);
            }
            else if (playlist != null)
            {
               if (null != playlist)
               {
                  Intent out = new Intent();
                  out.setAction(BROADCAST_LOADED);
                  out.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  out.putExtra(EXTRA_FILENAME, fileName);
                  out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcaster.sendBroadcast(out);
               }
            }
            else
            {
               // The status extra tells receivers why there is no playlist, for example STALE or
               // NOT_FOUND.
               Intent fail = new Intent();
               fail.setAction(BROADCAST_NOT_LOADED);
               fail.addCategory(Intent.CATEGORY_DEFAULT);
               fail.putExtra(EXTRA_STATUS, status.name());
               fail.putExtra(EXTRA_FILENAME, fileName);
               broadcaster.sendBroadcast(fail);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist sourcePlaylist = getCurrentPlaylist();
            if (null == sourcePlaylist)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            String playlistId = sourcePlaylist.id;
            // Each resource id falls back to 0 when its extra is absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name disables saving whatever the flag says. A null name passes this test,
            // so then only the boolean extra decides, and savePlaylist rejects the null name with
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName);
            saveAfterExpanding = saveAfterExpanding
               && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            final Playlist expandedPlaylist;
            if (cancelled)
            {
               expandedPlaylist = null;
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, sourcePlaylist.id);
            }
            else if (null != sourcePlaylist)
            {
               Resources res = getResources();
               if (null != res)
               {
                  this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                     sourcePlaylist.name);
                  if (null != expander)
                  {
                     String[] fnames = res.getStringArray(filesResId);
                     String[] titles = res.getStringArray(titlesResId);
                     String[] descs = res.getStringArray(descriptionsResId);
                     String[] types = res.getStringArray(trackTypesResId);
                     // Copies the source playlist's directory, suffix, prefix and category to the
                     // expander before expand and build produce the new playlist.
                     expander.sourceDir = sourcePlaylist.sourceDir;
                     expander.suffix = sourcePlaylist.suffix;
                     expander.prefix = sourcePlaylist.prefix;
                     expander.category = sourcePlaylist.category;
                     expandedPlaylist = expander.expand(fnames, titles, descs, types).build();
                  }
                  else
                  {
                     expandedPlaylist = null;
                  }
               }
               else
               {
                  expandedPlaylist = null;
               }
            }
            else
            {
               expandedPlaylist = null;
            }
            if ((null != expander) && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService is notified first. Then currentPlaylist is replaced, so later save
               // or expand intents work on the expanded playlist.
               AudioService.onPlaylistExpanded(expandedPlaylist);
               if (null != expandedPlaylist)
               {
                  Intent out = new Intent();
                  out.setAction(BROADCAST_EXPANDED);
                  out.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expandedPlaylist;
                  out.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  broadcaster.sendBroadcast(out);
               }
               // The save runs on the same thread after the expanded broadcast, so receivers get
               // EXPANDED first and then SAVED or an error.
               if (saveAfterExpanding)
               {
                  savePlaylist(expandedPlaylist, fileName);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whatever the current playlist is. If none has been loaded, savePlaylist gets
            // null and reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread before the intent joins the worker queue. That lets a cancel mark the
    * loader or expander the worker may be using. The cancel intent still goes to super, gets
    * queued, and does nothing in onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (null != loader)
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander)
            {
               expander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
