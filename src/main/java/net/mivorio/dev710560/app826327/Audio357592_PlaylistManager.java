/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one request at
 * a time. Each outcome is reported as a local broadcast, and progress is mirrored into shared
 * preferences so other components can poll it through the static helpers. Load reads a file
 * through a PlaylistLoader, checks its age and keeps the result in a static field. Expand builds a
 * new playlist from four string-array resources plus the loaded playlist's metadata, and can then
 * save it; save writes the static playlist to a file. Cancel requests are caught in onStartCommand
 * on the main thread, which flags the running loader or expander.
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

public class Audio357592_PlaylistManager extends IntentService {
	/**
	 * Request actions dispatched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered in this process get
	 * them; ERROR carries EXTRA_STATUS plus whichever of filename or playlist id is known.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Preferences file where setStatus persists the current status under PREF_STATUS as an enum
	 * name; readStatus parses it back.
	 */
	public static final String PREFS_NAME = "net.mivorio.dev710560.app826327.Audio357592.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance while the process lives: set by a load,
	 * replaced by an expand, read by a save and by getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
	 * these while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so any readable file is accepted; a
	 * load intent without this extra gets a one-day limit (86400000 ms) instead.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio357592_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.";
	}

	public Audio357592_PlaylistManager() {
		super("Audio357592_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while status is SAVING, so stopping the service does not mark a save's loader as
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancellation reaches a loader or
		// expander that is busy with an earlier intent; the queued CANCEL intent later does
		// nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename never reaches the loader and ends in ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist finished just
					// before a cancel is dropped rather than published.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							// PLAYLIST_LOADED
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction(Audio357592_PlaylistManager.ACTION_PLAYLIST_LOADED);
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so a receiver calling getLoadedPlaylist sees
							// the new playlist.
							loadedPlaylist = pl;
							loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
							loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);

							broadcastManager.sendBroadcast(loadedBroadcast);
						}
					} else {
						// PLAYLIST_NOT_LOADED
						Intent notLoadedBroadcast = new Intent();
						// The status carries the reason set during loadPlaylist, for example STALE
						// for an old file or NOT_FOUND for a missing one.
						notLoadedBroadcast.setAction(Audio357592_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
						notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedBroadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the checks below use one stable reference even if
				// setLoadedPlaylist runs meanwhile.
				final Playlist loadedPl = loadedPlaylist;
				if (loadedPl != null) {
					final String plId = loadedPl.id;
					// A missing extra yields 0, which is not a valid resource id, so the
					// getStringArray calls below would fail for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still reads the flag,
					// and if it is true savePlaylist rejects the null name and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					Playlist pl = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPl.id);
					} else if (loadedPl != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(loadedPl.id, loadedPl.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied onto the expander so the built playlist keeps
								// the loaded playlist's author, description, website and artwork.
								playlistExpander.author = loadedPl.author;
								playlistExpander.description = loadedPl.description;
								playlistExpander.website = loadedPl.website;
								playlistExpander.artworkUrl = loadedPl.artworkUrl;
								pl = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Expander cancellation wins over a built result, matching the load path.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out.
						AudioService.onPlaylistExpanded(pl);
						if (pl != null) {
							// PLAYLIST_EXPANDED
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(Audio357592_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = pl;
							expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);

							broadcastManager.sendBroadcast(expandedBroadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is held statically; if none is loaded this ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Updates both the in-memory field and the persisted copy; commit writes synchronously, so a
	 * reader in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Get status from shared preference
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				r = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return r;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it is at send time, so callers set the failure status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every failure path (null playlist, null or empty filename, IOException) falls through to
	 * ERROR_SAVING with the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand and onDestroy can see it during the save.
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// PLAYLIST_SAVED
				Intent savedBroadcast = new Intent();
				savedBroadcast.setAction(Audio357592_PlaylistManager.ACTION_PLAYLIST_SAVED);
				savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				savedBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedBroadcast);
				// Returns early so the error tail below runs only on failure.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file is fresh
	 * enough; if the loader is cancelled or fails without an exception, null comes back and the
	 * status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist pl = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so load time counts toward the age; with a
				// two-hour-old timestamp, the age is 7200000 ms, within a one-day limit, so the
				// status is FRESH.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long fileAgeMillis = currentTimeMillis - playlistLoader.timestamp;
					// A timestamp later than now gives a negative age and counts as STALE unless
					// the limit is 0 or less.
					if (maxAgeMilliSecs <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMilliSecs)) {
						pl = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
						return pl;
					} else {
						// Playlist file is too old
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * These helpers read the persisted status, so any component can check progress without a
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
}
