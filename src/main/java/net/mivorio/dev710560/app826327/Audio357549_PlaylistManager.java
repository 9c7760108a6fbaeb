/*
 * Runs playlist loading, expansion and saving as queued IntentService requests on a worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and in SharedPreferences, so the static helpers can read progress from any
 * component without a service instance. The current playlist lives in a static field: a successful
 * load or expand replaces it, and save and expand read it. Cancel requests are handled in
 * onStartCommand on the main thread, and onHandleIntent checks the resulting flags after loading
 * or expanding.
 */
package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev710560.app826327.Playlist.PlaylistExpander;
import net.mivorio.dev710560.app826327.Playlist.PlaylistLoader;
import net.mivorio.dev710560.app826327.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio357549_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "net.mivorio.dev710560.app826327.";
	private static final String BROADCAST_NAME = "Audio357549.PlaylistManager";
	/**
	 * Actions share the same prefix that getActionPrefix returns, so receivers can match any
	 * action or broadcast from this service by that prefix.
	 */
	private static final String ACTION_BASE = PACKAGE_NAME + BROADCAST_NAME + ".";
	private static final String PREFS_NAME = "net.mivorio.dev710560.app826327.Audio357549.PlaylistManager";
	private static final String EXTRA_BASE = PACKAGE_NAME + "PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String KEY_STATUS = "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + BROADCAST_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + BROADCAST_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String ACTION_BROADCAST_ERROR = PACKAGE_NAME + BROADCAST_NAME + ".broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + BROADCAST_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + BROADCAST_NAME + ".broadcast.PLAYLIST_SAVED";
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic before
	 * being widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistLoader playlistLoader = null;

	private volatile PlaylistExpander playlistExpander = null;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private volatile boolean cancelled = false;

	/**
	 * Static, so the playlist outlives any single service instance and is shared with callers
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public Audio357549_PlaylistManager() {
		super("Audio357549_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PACKAGE_NAME + BROADCAST_NAME + ".";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
	 * maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio357549_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
	/**
	 * Returns null when the loader is cancelled or fails, the data is stale, the file is missing
	 * or an IOException occurs. On a cancel or failure the status is left as the caller set it. On
	 * success the status becomes FRESH and AudioService is told before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus = null;

			try {
				// Taken before load, so the time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = now - playlistLoader.timestamp;
					// Example: maxAgeMillis 86,400,000 and a timestamp 25 hours old gives an age
					// of 90,000,000, which exceeds the limit, so the result is STALE. A negative
					// age, meaning a timestamp in the future, is treated as stale too.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						errorStatus = PlaylistStatus.STALE;
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else {
					return playlist;
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only for STALE, NOT_FOUND or ERROR_LOADING. Each of these sets a status and
			// returns null.
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context. Until the
	 * key is first written it returns UNKNOWN. Enum.valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.
				getSharedPreferences(PREFS_NAME, 0);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			String statusName = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * The current status name goes with the broadcast so receivers can tell which failure
	 * occurred. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. The playlist loader is replaced with one that wraps the playlist being
	 * saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
}
	/**
	 * commit writes synchronously, so the persisted status is in place before the broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These queries read SharedPreferences, not the instance field, so callers outside the service
	 * see the last committed status.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) { PlaylistStatus playlistStatus = readStatus(contextWrapper); return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING; }
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) { PlaylistStatus playlistStatus = readStatus(contextWrapper); return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING; }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sent from onHandleIntent depends on this being set here.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is in progress, so a save
		// is not flagged as cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state= LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent supplies 0
				// instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and overrides the result: even a
					// loaded playlist leads to CANCELLED_LOADING. An expander left by an earlier
					// expand request in the same instance also counts here.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before sending, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND, or
							// still LOADING when the loader was cancelled or failed without an
							// exception.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String sourcePlaylistId = sourcePlaylist.id;
				Playlist expandedPlaylist = null;

				// Missing extras default to 0, which is not a valid resource id;
				// Resources.getStringArray throws NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test; savePlaylist then rejects it and
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expanded playlist keeps the source's id and name, and the metadata
						// below is copied from the source.
						playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.artist = sourcePlaylist.artist;
							playlistExpander.artwork = sourcePlaylist.artwork;
							playlistExpander.album = sourcePlaylist.album;
							playlistExpander.genre = sourcePlaylist.genre;
							expandedPlaylist = playlistExpander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation takes priority over a built playlist, as in the load branch.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast, and the current playlist is
					// replaced before receivers get the new id.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Save the expanded playlist if requested
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Without a current playlist, savePlaylist finds null and ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, so it can interrupt work the
			// worker thread is doing. The cancelled flag stays set for the rest of this instance,
			// so load or expand requests still queued in it report as cancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state= LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued through super and reaches onHandleIntent, where it has
		// no effect.
		return super.onStartCommand(intent, flags, startId);
	}

}
