package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on its worker
 * thread. The current status is kept in the shared preferences and the
 * results are sent to clients as local broadcasts.
 */
public class Audio357581_PlaylistManager extends IntentService {
	/** actions */
	public static final String ACTION_PLAYLIST_LOAD = 
		"net.mivorio.dev710560.app826327.Audio357581.PlaylistManager.action.LOAD";
	public static final String ACTION_PLAYLIST_EXPAND = 
		"net.mivorio.dev710560.app826327.Audio357581.PlaylistManager.action.EXPAND";
	public static final String ACTION_PLAYLIST_SAVE = 
		"net.mivorio.dev710560.app826327.Audio357581.PlaylistManager.action.SAVE";
	public static final String ACTION_PLAYLIST_CANCEL = 
		"net.mivorio.dev710560.app826327.Audio357581.PlaylistManager.action.CANCEL";

	/** extras */
	public static final String EXTRA_FILENAME =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
	public static final String BROADCAST_PLAYLIST_LOADED =
		"net.mivorio.dev710560.app826327.Audio357581.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"net.mivorio.dev710560.app826327.Audio357581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"net.mivorio.dev710560.app826327.Audio357581.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"net.mivorio.dev710560.app826327.Audio357581.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = 
		"net.mivorio.dev710560.app826327.Audio357581.PlaylistManager.broadcast.ERROR";
	
	public static final String PREFS_NAME = "net.mivorio.dev710560.app826327.Audio357581.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";
	
	public static final String ID_DOT = "net.mivorio.dev710560.app826327.Audio357581.PlaylistManager.";
	
	/**
	 * This is static so the playlist outlives a single service instance and is reachable from the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
	
	/** the current status of the playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** the object to load and save a playlist */
	private volatile Playlist.PlaylistLoader loader;
	
	/** the object to expand a playlist with more items */
	private volatile Playlist.PlaylistExpander expander;
	
	/** set once a cancel request has been received */
	private volatile boolean cancelled;
	
	/** used to broadcast information back to our clients */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Provide an action-prefix for use in android.content.Intent instances
	 * 
	 * @return prefix
	 */
	public static String actionPrefix() {
		return ID_DOT;
	}

	/**
	 * Helper method to format intent to request a playlist be loaded
	 * 
	 * @param cntxt
	 *            context of the caller
	 * @param fnme
	 *            name of the playlist file
	 */
	static Intent createLoadIntent(Context cntxt, String fnme) {
		Intent i = new Intent(ACTION_PLAYLIST_LOAD, null, cntxt, Audio357581_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fnme);
		// An age of 0 turns the staleness check off. Without this extra, onHandleIntent would
		// default to 86400000 ms, one day.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	public Audio357581_PlaylistManager() {
		super("Audio357581_PlaylistManager");
	}

	/**
	 * Loads the playlist stored in the given file.
	 * 
	 * @param fname
	 *            name of the playlist file
	 * @param maxAgeMs
	 *            maximum age of the stored playlist, not checked if 0 or less
	 * 
	 * @return null on error, if stale or if loading was cancelled
	 */
	private Playlist loadPlaylist(String fname, long maxAgeMs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the load's own duration does not count
				// towards the playlist's age.
				long l = System.currentTimeMillis();
				loader.load(this, fname);
				// A cancelled or failed load returns null without changing the status set by the
				// caller.
				if (loader.isCancelled() || loader.hasFailed()) {
					p = null;
				}
				else {
					// reject the stored playlist if it is older than maxAgeMs
					long mbte = l - loader.timestamp;
					// A zero or negative maxAgeMs skips the age check. A stored timestamp later
					// than the start time (negative difference) counts as stale. Example: with the
					// one-day default of 86400000 ms, a playlist stored 172800000 ms earlier is
					// stale, so p stays null.
					if (maxAgeMs > 0 && (mbte < 0 || mbte > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);	
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				// This catch must stay before IOException because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Retrieve the current status of the playlist manager
	 * 
	 * @param cntxt cannot be null
	 * @return status
	 */
	static PlaylistStatus readStatus(ContextWrapper cntxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status lives in the preferences so that these static methods can read it without a
		// service instance.
		SharedPreferences p = cntxt.getSharedPreferences(PREFS_NAME, 0);
		if (p != null
				&& p.contains(PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name, so the constants must keep the names written by setStatus.
			status = PlaylistStatus
					.valueOf(p.getString(PREFS_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Broadcast an error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as it stands, so callers set the error status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Set the current playlist
	 * 
	 * @param p playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Saves a {@link Playlist} object to the filename specified
	 * 
	 * @param p
	 *            playlist
	 * @param fname
	 *            filename
	 */
	private void savePlaylist(Playlist p, String fname) {
		try {
			// A null playlist or a null or empty filename falls through to ERROR_SAVING and an
			// error broadcast.
			if (p != null && fname != null && !"".equals(fname)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(p);
				if (loader == null) {
					return;
				}
				loader.save(this, fname);
				// at this point the file has been saved successfully
				setStatus(PlaylistStatus.SAVED);
				// broadcast that current playlist is now saved
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						EXTRA_FILENAME, fname);
				broadcaster.sendBroadcast(broadcastIntent);
				// This skips the error reporting below, which is reached only on invalid input or
				// IOException.
				return;
			}
		}
		catch (IOException ie) {
			ie.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fname, null);
	}

	/**
	 * Set the current status of playlist manager
	 * 
	 * @param s status
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences p = getSharedPreferences(PREFS_NAME, 0);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, s.name());
				// commit() writes synchronously, so a readStatus right after sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Retrieve the current playlist
	 * 
	 * @return playlist, null if not set
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determine if the playlist manager is expanding a playlist
	 * 
	 * @param cntxt
	 *            cannot be null
	 * @return true if playlist manager is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper cntxt) {
		return readStatus(cntxt) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the playlist manager is loading a playlist or expanding one
	 * 
	 * @param cntxt
	 *            cannot be null
	 * @return true if playlist manager is loading or expanding a playlist
	 */
	static boolean isLoading(ContextWrapper cntxt) {
		PlaylistStatus s = readStatus(cntxt);
		return s == PlaylistStatus.LOADING
				|| s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the playlist manager is saving or expanding a playlist
	 * 
	 * @param cntxt
	 *            cannot be null
	 * @return true if playlist manager is saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper cntxt) {
		PlaylistStatus s = readStatus(cntxt);
		return s == PlaylistStatus.SAVING
				|| s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel any asynchronous stuff that is outstanding
		if (status != PlaylistStatus.SAVING ) {
			if (loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // try and cancel process as soon as possible
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel(); // try and cancel process as soon as possible
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				Playlist thePlaylist = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				long maxAgeMs = 
								intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
										86400000L);

				// load the playlist if necessary
				if (filename != null && !"".equals(filename)) {
					// A null result covers stale, not found, load error and cancelled loads.
					thePlaylist = loadPlaylist(filename, maxAgeMs); // might
																	// return
																	// null
				} 
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// check the service wasn't cancelled
				if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					// By now loadPlaylist may already have set FRESH and notified AudioService.
					// This overwrites the status with the cancellation.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (thePlaylist != null) {
					// broadcast the new playlist
					if (thePlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so receivers calling
						// getCurrentPlaylist see the new one.
						currentPlaylist = thePlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} 
				else {
					// broadcast the status instead
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}					
			else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				// A local copy keeps this request working on one playlist even if the static field
				// is reassigned meanwhile.
				Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist != null) {
					playlistId = initialPlaylist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// resource ids of the string arrays holding the items to add
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);

				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				String screenPlaylistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a missing filename with the save flag still sets
				// saveAfterExpanding. savePlaylist then reports ERROR_SAVING.
				if (!"".equals(screenPlaylistFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false)) {
					saveAfterExpanding = true;
				}
				// check the service wasn't cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
				}
				else if (initialPlaylist != null ) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
						if (expander != null) {
							// All four array ids must be supplied. A missing extra leaves 0, which
							// getStringArray rejects with Resources.NotFoundException.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							// Expansion starts from the current playlist's entries, titles,
							// descriptions and track types.
							expander.entries = initialPlaylist.entries;
							expander.titles = initialPlaylist.titles;
							expander.descriptions = initialPlaylist.descriptions;
							expander.trackTypes = initialPlaylist.trackTypes;
							expandedPlaylist = expander
									.expand(files,
											titles,
											descriptions,
											trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting for the same reason as after loading.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// savePlaylist moves the status on to SAVED or ERROR_SAVING, replacing
					// EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, screenPlaylistFilename);
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				// Setting SAVING here makes isSavingOrExpanding true from the start of the
				// request.
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// we can handle some aspects of the intent before
		// sending it for handling by our worker-thread
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// at once instead of waiting behind queued work.
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// The flag stays set for the rest of this service instance, so later load and
				// expand requests handled by it report cancellation.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // try and cancel process as soon as
											// possible
				}
				if (expander != null) {
					expander.cancel(); // try and cancel process as soon as possible
				}
				// stopSelf() without a start id stops the service even with requests still queued.
				// onDestroy then cancels the outstanding loader and expander.
				stopSelf(); // we can stop servicing the intent immediately
			}
		}

		// make sure the method of the super-class is executed as per usual
		// so that the intent is received by onHandleIntent(..)
		return super.onStartCommand(intent, flags, startId);
	}
}
