/*
 * Runs playlist work on the service's single background thread: loading a playlist file, expanding
 * the current playlist from string-array resources, and saving a playlist, each chosen by the
 * intent's action. Results go out as local broadcasts whose actions share one prefix and carry
 * filename, playlist id or status extras. The current playlist sits in a static field shared by
 * every instance, and each status change is kept in memory and also written to shared preferences,
 * where the static isLoading, isExpanding and isSaving checks read it. Cancel intents are handled
 * in onStartCommand on the calling thread, which sets flags that the worker checks after each long
 * step.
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

public class Audio357941_PlaylistManager extends IntentService
{
	/**
	 * One prefix is used for both the command actions and the broadcast actions, and receivers can
	 * get it through getActionPrefix.
	 */
	private static final String     ACTION_PREFIX     = "net.mivorio.dev710560.app826327.Audio357941.PlaylistManager.";
	private static final String     ACTION_LOAD       = ACTION_PREFIX +
		"action.LOAD";
	private static final String     ACTION_EXPAND     = ACTION_PREFIX +
		"action.EXPAND";
	private static final String     ACTION_SAVE       = ACTION_PREFIX +
		"action.SAVE";
	private static final String     ACTION_CANCEL     = ACTION_PREFIX +
		"action.CANCEL";

	/**
	 * Broadcast actions sent only through LocalBroadcastManager, so only receivers in this process
	 * get them.
	 */
	protected static final String   ERROR_BASE        = ACTION_PREFIX +
		"broadcast.ERROR";
	protected static final String   PLAYLIST_NOT_LOADED_BASE =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String   PLAYLIST_LOADED_BASE      = ACTION_PREFIX +
		"broadcast.PLAYLIST_LOADED";
	protected static final String   PLAYLIST_EXPANDED_BASE    =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String   PLAYLIST_SAVED_BASE       =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String             EXTRA_FILENAME      =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
	protected static final String   EXTRA_PLAYLIST_ID   =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String   EXTRA_STATUS        =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";
	protected static final String   EXTRA_FILES_RES_ID  =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
	protected static final String   EXTRA_TITLES_RES_ID =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String   EXTRA_DESCRIPTIONS_RES_ID =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String   EXTRA_TRACK_TYPES_RES_ID  =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String   EXTRA_SAVE_AFTER_EXPANDING=
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 turns off the age check in loadPlaylist, because that check needs a positive
	 * limit; an absent extra falls back to one day.
	 */
	private static final String     EXTRA_MAX_AGE_MILLISECS   =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String STATUS_PREFS    = "net.mivorio.dev710560.app826327.Audio357941.PlaylistManager";
	private static final String STATUS_PREF     = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int, so the product does not overflow
	 * before it is widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS	= 24 * 60 * 60 * 1000;   // 1 day

	/**
	 * Volatile because onStartCommand and onDestroy read and change these fields on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	// This will be the current playlist regardless of which activities are alive!
	private static Playlist currentPlaylist;

	public Audio357941_PlaylistManager()
	{
		super("Audio357941_PlaylistManager");
	}

	/**
	 * Puts a max age of 0 in the intent, so a load started here accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio357941_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(null == intent)
			return;

		final String action = intent.getAction();

		if(ACTION_LOAD.equals(action))
		{
			// LOADING is saved before the filename is checked, so the status queries report the
			// request as soon as it starts.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				DEFAULT_MAX_AGE_MILLISECS);

			if(null == filename || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins over any result. The expander field is checked too, because it is
			// not cleared after an earlier expand and may still be marked as cancelled.
			if(cancelled
				|| (null != loader && loader.isCancelled())
				|| (null != expander && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if(null != playlist)
			{
				if(null != playlist)
				{
					final Intent playlistIntent = new Intent();
					playlistIntent.setAction(PLAYLIST_LOADED_BASE);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast goes out, so a receiver
					// that calls getCurrentPlaylist sees the new one.
					currentPlaylist = playlist;
					playlistIntent.putExtra(EXTRA_FILENAME, filename);
					playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistIntent);
				}
			}
			else
			{
				final Intent playlistIntent = new Intent();
				playlistIntent.setAction(PLAYLIST_NOT_LOADED_BASE);
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. If
				// the loader failed without throwing, the status is still LOADING.
				String statusString = status.name();
				playlistIntent.putExtra(EXTRA_STATUS, statusString);
				playlistIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistIntent);
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// This local copy hides the static field, so all of this branch works on one snapshot
			// even if another thread sets a new playlist.
			final Playlist currentPlaylist = getCurrentPlaylist();
			if(null == currentPlaylist)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			final String playlistId = currentPlaylist.id;
			// Callers must supply all four array ids. 0 is not a valid resource id, and
			// getStringArray throws for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
				0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
				0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save needs the flag and a non-empty filename. A null filename gets past this test,
			// but savePlaylist then rejects it and broadcasts ERROR_SAVING.
			final boolean saveAfterExpanding = intent.getBooleanExtra(
				EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
			}
			else if(null != currentPlaylist)
			{
				final Resources rsrc = getResources();
				if(null != rsrc)
				{
					// The expander is stored in the field, so a cancel from onStartCommand or
					// onDestroy can reach it while expand runs. The metadata is copied over from
					// the current playlist.
					expander = new Playlist.PlaylistExpander(
						currentPlaylist.id, currentPlaylist.name);
					if(null != expander)
					{
						final String[] files = rsrc.getStringArray(filesResId);
						final String[] titles = rsrc.getStringArray(titlesResId);
						final String[] descriptions = rsrc.getStringArray(descriptionsResId);
						final String[] trackTypes = rsrc.getStringArray(trackTypesResId);
						expander.creator = currentPlaylist.creator;
						expander.info = currentPlaylist.info;
						expander.annotation = currentPlaylist.annotation;
						expander.image = currentPlaylist.image;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if(null != expander && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if(null != playlist)
			{
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told about the new playlist before any broadcast receiver hears
				// of it.
				AudioService.onPlaylistExpanded(playlist);

				if(null != playlist)
				{
					final Intent playlistIntent = new Intent();
					playlistIntent.setAction(PLAYLIST_EXPANDED_BASE);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio357941_PlaylistManager.currentPlaylist = playlist;
					playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistIntent);
				}

				// The save runs on the same worker thread after the expanded broadcast, and its
				// status (SAVED or ERROR_SAVING) then replaces EXPANDED.
				if(saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final Playlist currentPlaylist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null current playlist or a missing filename goes to savePlaylist's error path,
			// which sets ERROR_SAVING and broadcasts it.
			savePlaylist(currentPlaylist, filename);
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(null != intent)
		{
			final String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so the flags reach work
			// that is already in progress. The intent is still passed to super and queued, and
			// onHandleIntent ignores it.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(null != loader)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(null != expander)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader field also holds the saver while savePlaylist runs, so the SAVING check keeps
		// a save from being marked cancelled.
		if(status != PlaylistStatus.SAVING
			&& null != loader
			&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(null != expander
			&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Reports whatever status was set last. The filename and id extras are added only when they
	 * are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BASE);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		String statusString = status.name();
		errorIntent.putExtra(EXTRA_STATUS, statusString);
		if(null != filename)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(null != playlistId)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio357941_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Each load gets a new loader in the field, so a cancel reaches this load and not a
		// finished one.
		loader = new Playlist.PlaylistLoader();
		if(null == loader)
			return playlist;
		try
		{
			// The time is taken before load, so the age is measured from when the request began.
			long now = System.currentTimeMillis();
			(loader).load(this, filename);
			if((loader).isCancelled() || (loader).hasFailed())
				return null;
			long fileTimestamp = (loader).timestamp;
			long age = now - fileTimestamp;
			// Example: with a 86,400,000 ms limit and a file stamped 90,000,000 ms ago, age >
			// limit, so the result is STALE. A timestamp in the future gives a negative age and is
			// also STALE.
			if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = (loader).createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		if(null == playlist || null == filename || "".equals(filename))
			error = true;
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The saver is built around the playlist and put in the loader field, so the SAVING
			// check in onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if(null == loader)
				return;
			try
			{
				loader.save(Audio357941_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistIntent = new Intent();
				playlistIntent.setAction(PLAYLIST_SAVED_BASE);
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				error = true;
			}
		}
		if(error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * EXPANDING counts as loading here. isSaving below also counts EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING || status
			== PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING|| status
			== PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Mode 0 is MODE_PRIVATE. commit writes at once on the worker thread, so another component
		// that reads the preference right after sees the new value.
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, 0);
		if(null != prefs)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(null != prefsEditor)
			{
				prefsEditor.putString(STATUS_PREF, status.name());
				prefsEditor.commit();
			}
		}
	}

	static PlaylistStatus loadStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, 0);
		if(null != prefs && prefs.contains(STATUS_PREF))
		{
			String statusName = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name does not match a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}
}
