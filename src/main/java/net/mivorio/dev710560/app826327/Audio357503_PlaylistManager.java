/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast that carries the file name, the playlist id or the
 * status. Each step records a PlaylistStatus both in the status field and in private shared
 * preferences, so static helpers such as isLoading can answer from any context without a running
 * instance. A successful load or expansion replaces the static current playlist, which later
 * expand and save requests work on, so a load or a setCurrentPlaylist call has to come first.
 * Cancel requests skip the queue in onStartCommand and mark the loader and expander that a running
 * request checks afterwards.
 */
package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev710560.app826327.Playlist.PlaylistExpander;
import net.mivorio.dev710560.app826327.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands or saves playlists asynchronously.
 * Results are reported as local broadcasts.
 */
public class Audio357503_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file that holds the last status under the key STATUS;
	 * setStatus writes it and readStatus reads it.
	 */
	private static final String PREFS_KEY = "net.mivorio.dev710560.app826327.Audio357503.PlaylistManager";

	/**
	 * Written by onHandleIntent on the worker thread and read by onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onStartCommand and onDestroy, running on the main thread, can mark the
	 * request in progress as cancelled.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a service instance: the next expand or save request works on whatever
	 * the last load, expansion or setCurrentPlaylist call left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel request, and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an IntentService and names the worker thread accordingly.
	 */
	public Audio357503_PlaylistManager() {
		super(Audio357503_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns an Intent that asks this service to load the playlist stored at the given path.
	 *
	 * @param context context to use when sending this intent
	 * @param path    path to the file from which to load the playlist.
	 * @return an Intent that can be passed to startService()
	 */
	static Intent loadIntent(Context context, String path) {
		Intent result = new Intent(LOAD_ACTION, null, context, Audio357503_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, path);
		// A max age of 0 accepts a stored playlist of any age
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns the prefix that the preference key and every action and broadcast name start with,
	 * including the trailing dot.
	 */
	public static String getPrefix() {
		return "net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.";
	}

	/**
	 * Attempts to load the file at the given path as a playlist, and returns the Playlist object
	 * obtained from the file if found, or null otherwise. Also updates the status appropriately
	 * depending on the result.
	 *
	 * @param path      The path to the file from which to load the playlist.
	 * @param maxAgeMSs The maximum age in milliseconds which should be considered still fresh, or
	 *                  0, if ANY age is OK.
	 * @return The loaded playlist, if it is 'fresh' enough, or 'null'.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMSs) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load so that age is measured from the start of the
				// request, not after a slow read.
				long nowTS	= System.currentTimeMillis();
				loader.load(this, path);
				// A cancelled or failed load returns null without setting a status, so the status
				// stays at LOADING and onHandleIntent's cancel check or not-loaded broadcast
				// decides what is reported.
				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				}
				long age = nowTS - loader.timestamp;
				// With maxAgeMSs 86400000 and a stored timestamp 90000000 ms before now, age is
				// 90000000, which is greater than the limit, so the result is STALE. A negative
				// age, meaning a timestamp after now, is also stale; with maxAgeMSs 0 the age is
				// ignored.
				if (maxAgeMSs > 0L && (age < 0L || age > maxAgeMSs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string must match an enum constant name exactly, or valueOf throws, so
			// renaming a PlaylistStatus constant invalidates stored values.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent errIntent = new Intent();
		errIntent.setAction(BROADCAST_ERROR);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra copies the status at the time of the call, so every caller sets the status
		// before calling this.
		errIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			errIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String path) {
		// A null playlist, or a null or empty path, fails at once with ERROR_SAVING and an error
		// broadcast, before any loader is created.
		if (playlist == null || path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets onDestroy see this loader; while the status is SAVING,
		// onDestroy leaves it running.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, path);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, path);
			broadcastManager.sendBroadcast(savedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString("STATUS", value.name());
		// commit writes synchronously, so a readStatus call made after this returns sees the new
		// value; the blocking write happens on the worker thread.
		editor.commit();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, so isLoading and isSavingOrExpanding both return true
		// during an expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any request is handled, because every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running or pending load or expansion is
		// cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isRunning() || loader.isPending()))
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService delivers requests here one at a time, in the order they were started.
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String path = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit falls back to 24 hours; loadIntent always sends 0,
				// which accepts any age.
				long maxAgeMSs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				if (path == null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
					return;
				}
				Playlist playlist = loadPlaylist(path, maxAgeMSs);
				// A cancel that arrived during the load overrides the result, so even a loaded
				// playlist is reported as CANCELLED_LOADING and is not made current.
				if (this.cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(path, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on success, so a failed load keeps
						// the previous one.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, path);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING after
					// a loader that failed or was cancelled without throwing.
					loadedIntent.putExtra(EXTRA_STATUS, status.name());
					loadedIntent.putExtra(EXTRA_FILENAME, path);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist, so a load or setCurrentPlaylist call
				// must have happened before.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
				Playlist expandedPlaylist = null;
				// A missing resource id extra comes back as 0.
				int expansionsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String path = intent.getStringExtra(EXTRA_FILENAME);
				// With a null path and the flag set, saveIt is true and savePlaylist then reports
				// ERROR_SAVING; an empty path turns saving off whatever the flag says.
				boolean saveIt = !"".equals(path) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							String[] mediaFiles = resources.getStringArray(expansionsResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expander receives the current playlist's own files,
							// descriptions, titles and track types before expand is given the
							// resource arrays.
							expander.files = currentPlaylist.files;
							expander.descriptions = currentPlaylist.descriptions;
							expander.titles = currentPlaylist.titles;
							expander.trackTypes = currentPlaylist.trackTypes;
							PlaylistExpander expandedFiles = expander.expand(mediaFiles, titles,
								descriptions, trackTypes);
							expandedPlaylist = expandedFiles.build();
						}
					}
				}
				// A cancel seen by the expander takes precedence over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so a receiver
						// that calls getCurrentPlaylist gets the expanded one.
						currentPlaylist = expandedPlaylist;
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					// Saving starts only after the expanded broadcast, so receivers get EXPANDED
					// before the saved or error broadcast.
					if (saveIt)
						savePlaylist(expandedPlaylist, path);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// Saves whatever playlist is current; if that is null, savePlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String path = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, path);
			} else if (CANCEL_ACTION.equals(action)) {
				// The cancel request is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when a request is started, before it is queued, so a cancel
		// reaches a request that is still running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and when it reaches onHandleIntent
		// nothing happens.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Actions handled by onHandleIntent; CANCEL_ACTION is also acted on at once in onStartCommand.
	 */
	private static final String LOAD_ACTION = "net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.action.CANCEL";

	/** Broadcast actions sent by this class. */
	private static final String BROADCAST_ERROR = "net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev710560.app826327.Audio357503.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Extras used by the intents received and the broadcasts sent by this class. */
	private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** 24 hours */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
}
