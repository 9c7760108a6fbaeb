/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. The three
 * jobs are loading a saved playlist file, expanding the current playlist with tracks from resource
 * string arrays, and saving a playlist to a file. Each outcome goes out as a local broadcast
 * carrying a status name, filename or playlist id. Each step's status is also committed to shared
 * preferences, where the static query methods read it. A static field holds the current playlist,
 * which loading and expanding replace and saving reads. Cancel requests arrive in onStartCommand
 * on the main thread while a job may still be running, which is why the loader, expander, flag and
 * status fields are volatile.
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

public class Audio357654_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.mivorio.dev710560.app826327.Audio357654.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev710560.app826327.Audio357654.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev710560.app826327.Audio357654.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev710560.app826327.Audio357654.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_ERROR = "net.mivorio.dev710560.app826327.Audio357654.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev710560.app826327.Audio357654.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev710560.app826327.Audio357654.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev710560.app826327.Audio357654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev710560.app826327.Audio357654.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_PLAYLIST = "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "net.mivorio.dev710560.app826327.Audio357654.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance and outlives a destroyed service within the
	 * process; successful loads and expansions, and setCurrentPlaylist, replace it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by every load and every save, so it may refer to a writer rather than a reader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent; the load and expand branches check it before reporting a
	 * result.
	 */
	private volatile boolean cancelled;
	/**
	 * The last value passed to setStatus; broadcasts read it, so callers set the status before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio357654_PlaylistManager() {
		super("Audio357654_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
	 * is greater than zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio357654_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Shared start of the action and broadcast names; the extra keys use a different prefix
	 * without the Audio357654 segment.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app826327.Audio357654.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is in progress, so a save
		// is never interrupted here; the expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled on arrival because onHandleIntent would only see it after the
			// running job finished; the intent is still passed on to super, where the matching
			// branch does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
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
				// Without the extra, the age limit defaults to 86400000 ms, one day;
				// createLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a playlist that finished loading
				// as a cancel arrived is dropped.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success and before the
						// broadcast, so receivers calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						msg.putExtra(EXTRA_FILENAME, filename);
						msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(msg);
					}
				} else {
					// The status sent here explains the failure: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader reported failure without
					// throwing.
					Intent msg = new Intent();
					msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(msg);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null) {
					// Captured up front so the error broadcasts below can name the playlist being
					// expanded.
					String currentPlaylistId = currentPlaylist.id;
					
					Playlist expandedPlaylist = null;
					
					final Resources res = getResources();
					// Each id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					final int urlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null && res != null) {
						// Only the id and name go to the constructor; the other metadata is copied
						// onto the expander below.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							final String[] paths = res.getStringArray(urlsResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypeStrings = res.getStringArray(trackTypesResId);

							expander.author = currentPlaylist.author;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.description = currentPlaylist.description;
							
							expander.link = currentPlaylist.link;

							// Builds a new playlist; currentPlaylist stays unchanged until the
							// expansion is known to have succeeded.
							expandedPlaylist = expander.expand(paths, titles, descriptions, trackTypeStrings).build();
						}
					}
					
					// A cancel during expansion takes priority over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(msg);
						}
						// Saving runs after the broadcast and moves the status on to SAVING and
						// then SAVED or ERROR_SAVING, so EXPANDED does not remain in preferences.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared field holds; a null playlist or empty filename
				// produces ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		// This local shadows the status field and only carries the outcome of an exception to
		// setStatus below.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// Taken before loading. For example, with maxAge 86400000 and a file timestamp
				// 90000000 ms before now, age is 90000000, larger than maxAge, so the result is
				// STALE. A timestamp later than now gives a negative age and is also stale.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns without changing the status, so the caller's cancel check or NOT_LOADED
				// broadcast decides what is reported.
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				final long age = now - loader.timestamp;
				if (maxAge > 0L && (age < 0L || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here on the worker thread, before onHandleIntent checks
				// for cancellation.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through one of the catch blocks.
			setStatus(status);
		}
		return playlist;	
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a loader used for writing. Because status is SAVING at this point,
		// onDestroy will not cancel it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try {
			loader.save(this, filename);
			// SAVED is committed before the broadcast, so receivers that query getStatus see the
			// final state.
			setStatus(PlaylistStatus.SAVED);
			
			Intent msg = new Intent();
			msg.setAction(BROADCAST_PLAYLIST_SAVED);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(msg);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status name comes from the field, and filename and id are added only when non-null, so
	 * receivers must expect either one to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			msg.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(msg);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, which is fine on this worker thread and makes the
				// value visible to getStatus straight away.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last status committed by any instance and returns UNKNOWN if none was ever
	 * written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// True while a load or expansion has started but not yet set a final status.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Used to tell whether the playlist may still change or is being written.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Read from any thread without synchronization, so callers may see the previous playlist while
	 * an update is in flight.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the shared playlist that a later ACTION_SAVE or ACTION_EXPAND will use.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
}
