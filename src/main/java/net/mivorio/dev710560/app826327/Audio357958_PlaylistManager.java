/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving a playlist to a file. The current
 * playlist is a static field shared by every instance. The status is kept both in a volatile field
 * and in private SharedPreferences, so static helpers can read it from any context. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE, reports each outcome as a local broadcast under one action
 * prefix, and tells AudioService of loaded and expanded playlists. CANCEL is handled in
 * onStartCommand instead. EXPAND and SAVE need a current playlist, set by a successful LOAD or by
 * setCurrentPlaylist.
 */
package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio357958_PlaylistManager extends IntentService {

	/** Has it been cancelled? */
	private volatile boolean cancelled;
	
	/** The Playlist currently loaded or expanded. */
	private static Playlist currentPlaylist;

	/** The latest status of the PlaylistManager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Loads or saves a Playlist file. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/** Expands the current Playlist from resource arrays. */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	
	/** Broadcast Manager. */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/** Files default. */
	private static final int FILES_RES_ID_DEFAULT = 0;
	
	/** Titles default. */
	private static final int TITLES_RES_ID_DEFAULT = 0;
	
	/** Descriptions default. */
	private static final int DESCRIPTIONS_RES_ID_DEFAULT = 0;
	
	/** Track Types default. */
	private static final int TRACK_TYPES_RES_ID_DEFAULT = 0;
	
	/** Default filename. */
	private static final String FILENAME_DEFAULT = null;

	/** Name of the preferences file holding the status. */
	private static final String PREFERENCES_NAME = "net.mivorio.dev710560.app826327.Audio357958.PlaylistManager";

	/** Preferences key of the status. */
	private static final String STATUS_KEY = "STATUS";


	// Intent actions.
	/** LOAD action. */
	private static final String ACTION_LOAD = "net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.action.LOAD";

	/** EXPAND action. */
	private static final String ACTION_EXPAND = "net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.action.EXPAND";

	/** SAVE action. */
	private static final String ACTION_SAVE = "net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.action.SAVE";
	
	/** CANCEL action. */
	private static final String ACTION_CANCEL = "net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.action.CANCEL";
	

	// Extra keys
	/** Filename extra. */
	private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";

	/** Maximum age extra. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Status extra. */
	private static final String EXTRA_STATUS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";

	/** Playlist id extra. */
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";

	/** Files resource id extra. */
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";

	/** Titles resource id extra. */
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";

	/** Descriptions resource id extra. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Track types resource id extra. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Save after expanding extra. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Default Maximum Age of Playlist file in milliseconds. */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

	// Broadcast actions.
	/** Common broadcast action prefix. */
	private static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";
	
	
	
	/**
	 * Names the worker thread after this service.
	 */
	public Audio357958_PlaylistManager() {
		super("Audio357958_PlaylistManager");
	}

	
	/**
	 * Builds an explicit LOAD intent with a maximum age of 0, which switches off the staleness
	 * check in loadPlaylist because that check only runs when the limit is positive. An intent
	 * without this extra falls back to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Audio357958_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}
	
	
	/**
	 * Returns the common prefix of this service's Intent actions,
	 * with a trailing '.'.
	 */
	public static String getActionPrefix() {
		// Produces "net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.", the start of
		// every ACTION_ constant. BROADCAST_ACTION_PREFIX appends "broadcast.", giving for example
		// "...PlaylistManager.broadcast.PLAYLIST_LOADED".
		return new StringBuilder("net.mivorio.dev710560.app826327").append(".").append("Audio357958").append(
				".PlaylistManager.").toString();
	}

		
	/**
	 * @param filename
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null on cancellation, loader failure, a stale file, a missing file or an I/O
		// error. The loader is kept in the field so onStartCommand and onDestroy can cancel it
		// mid-load. On cancellation or hasFailed no status is set here, so the status stays
		// LOADING.
		Playlist loadedPlaylist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return loadedPlaylist;
				}
				
				// A playlist file older than the maximum age counts as stale.
				long age = now - playlistLoader.timestamp;
				// With the one-day default, a timestamp 90000000 ms before now gives an age above
				// 86400000, so the result is STALE. A timestamp later than now gives a negative
				// age, which is also STALE. A limit of 0 or less accepts any age.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}
				
				// The status becomes FRESH before AudioService is notified, and both happen before
				// the caller sends PLAYLIST_LOADED.
				loadedPlaylist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(loadedPlaylist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	
	/**
	 * Sends a PLAYLIST_ERROR broadcast.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status extra is read from the field, so each caller sets the status first. The
		// filename and id extras are left out when they are null.
		Intent notLoaded = new Intent();
		notLoaded.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		notLoaded.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notLoaded.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			notLoaded.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(notLoaded);
	}

	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status_ = getStatus(context);
		return status_ == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * These helpers read the persisted status. EXPANDING counts as loading and also as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Overridden onCreate().
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. IntentService calls onCreate before it hands
		// any intent to onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Overridden onDestroy().
	 */
	@Override
	public void onDestroy() {
		// Can't cancel the loader while saving.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				// The cancel is done by writing the state directly. loadPlaylist and
				// onHandleIntent then see it through isCancelled.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Called by Android OS.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			Playlist loadedPlaylist;
			Playlist expandedPlaylist;
			String filename;
			String playlistId;
			boolean saveAfterExpanding;
			int filesResourceId;
			int titlesResourceId;
			int descriptionsResourceId;
			int trackTypesResourceId;
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				// A null or empty filename gives ERROR_LOADING, and the error broadcast then
				// carries no filename when it is null.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that did load is
					// discarded. A cancelled expander left from an earlier EXPAND on this instance
					// also counts here.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only when the load succeeds.
							currentPlaylist = loadedPlaylist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(loaded);
						}
					} else {
						// The status here is the one loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed without an
						// exception.
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, FILES_RES_ID_DEFAULT);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, TITLES_RES_ID_DEFAULT);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DESCRIPTIONS_RES_ID_DEFAULT);
					trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, TRACK_TYPES_RES_ID_DEFAULT);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename switches the save off. A null filename passes this test,
					// but savePlaylist then rejects it and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(FILENAME_DEFAULT, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								// Each of the four ids must name a string-array resource.
								// Resources.getStringArray throws Resources.NotFoundException for
								// any other id, including the default 0.
								String[] fileArray = res.getStringArray(filesResourceId);
								String[] titleArray = res.getStringArray(titlesResourceId);
								String[] descriptionArray = res.getStringArray(descriptionsResourceId);
								String[] trackTypeArray = res.getStringArray(trackTypesResourceId);
								// The expander starts from the current playlist's tracks, order,
								// position and next id, so the expansion builds on the existing
								// state rather than on an empty playlist.
								playlistExpander.tracks = currentPlaylist.tracks;
								playlistExpander.trackOrder = currentPlaylist.trackOrder;
								playlistExpander.currentIndex = currentPlaylist.currentIndex;
								// Sets next id to that of currentPlaylist.
								playlistExpander.nextId = currentPlaylist.nextId;
								expandedPlaylist = playlistExpander.expand(fileArray, titleArray,
										descriptionArray, trackTypeArray).build();
							}
						}
					}
					// The expander's cancellation is checked before its result, so a cancelled
					// expand is reported as CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(FILENAME_DEFAULT, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify AudioService before we broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before PLAYLIST_EXPANDED is
							// sent.
							currentPlaylist = expandedPlaylist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expanded);
						}
						if (saveAfterExpanding) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an
							// expand with a save the final status is a save status rather than
							// EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(FILENAME_DEFAULT, playlistId);
					}
				} else {
					// There is no current playlist, so the broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(FILENAME_DEFAULT, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	
	/**
	 * onStartCommand(), handling cancel.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// work already in progress. The flag belongs to this instance, and a later instance starts
		// with it false.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// stopSelf leads to onDestroy, which cancels any loader or expander that is still
			// running or pending.
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and it later reaches the empty CANCEL
		// branch.
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Saves the given Playlist to the specified file.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent saved;
		
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so cancel calls now target the save. onDestroy
			// leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = new Intent();
					saved.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saved);
					// Success returns here, so the lines below run only when saving fails.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * This method is static so other components can query the status without a service instance.
	 * It returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
		String statusName;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains(STATUS_KEY) ) {
			statusName = sharedPreferences.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			status_ = PlaylistStatus.valueOf(statusName);
		}
		return status_;
	}
	
	
	private void setStatus(PlaylistStatus status) {
		// The field is what broadcastError and onDestroy read.
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// any broadcast that follows sees the new value.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The static field is shared by all instances. Setting it lets EXPAND and SAVE run without a
	 * LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


}
