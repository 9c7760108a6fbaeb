/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can poll it
 * through readStatus and the is* helpers. Load reads a file through Playlist.PlaylistLoader,
 * checks its age and stores the result in the static currentPlaylist. Expand and save both work on
 * currentPlaylist, so they depend on an earlier load or on setCurrentPlaylist. Cancel is handled
 * on the main thread in onStartCommand by flagging the loader and expander the worker is using.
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

public class Audio357526_PlaylistManager extends IntentService {

	/**
	 * Volatile because these are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * The in-memory copy of the status that broadcastError and the NOT_LOADED broadcast report;
	 * setStatus also mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance, which stops once its queue is empty;
	 * expand and save read it on later runs.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	
	public Audio357526_PlaylistManager() {
		super("Audio357526_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.";
	}

	@Override
	public void onDestroy() {
		// Gracefully stop loading (only if we aren't SAVING the playlist) and expanding by flagging them as cancelled
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null  && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled even while saving, unlike the loader above.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		// Each action sets its own starting status first, so broadcasts sent on early returns
		// already carry a matching status.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours when the extra is absent; buildLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECS);
				// A null file name yields an error broadcast with no file name extra, because
				// broadcastError only adds non-null values.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist p = loadPlaylist(fileName, maxAgeMilliSecs);
				// Cancellation wins even when a playlist was returned, so a cancelled load never
				// becomes currentPlaylist.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (p != null) {
					Intent broadcast;
					if (p != null) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending so receivers can fetch the playlist through
						// getCurrentPlaylist.
						currentPlaylist = p;
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// The status here is the one left by loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the loader reported failure, since that
					// path returns without setting a status.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// All four resource ids are needed; a missing extra gives id 0, which
				// getStringArray does not accept.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes the empty-string test, but savePlaylist rejects it later
				// and broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
				} else if (p != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in the field rather than only in a local, so onStartCommand and
						// onDestroy can cancel it while expand runs.
						playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.autoPlay = p.autoPlay;
							expander.shuffle = p.shuffle;
							expander.retryOnNetworkError = p.retryOnNetworkError;
							expander.minSampleRate = p.minSampleRate;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrived during expansion is reported even if a playlist was built,
				// and that playlist is discarded.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out and before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent broadcast;
					if (expandedPlaylist != null) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// Saving runs on this same worker thread after the expanded broadcast, moving
					// the status from EXPANDED to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, p.id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no file name, savePlaylist falls through to
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
		}
    }

	/**
	 * Reads the status field, so callers must call setStatus before calling this for the broadcast
	 * to carry the right status.
	 */
	private void broadcastError(String playlistFile, String playlistAssetId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio357526_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio357526_PlaylistManager.EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			broadcast.putExtra(Audio357526_PlaylistManager.EXTRA_FILENAME, playlistFile);
		}
		if (playlistAssetId != null) {
			broadcast.putExtra(Audio357526_PlaylistManager.EXTRA_PLAYLIST_ID, playlistAssetId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Returns the playlist only if the file loads and is young enough. For example, with maxAge
	 * 86,400,000 and a timestamp two hours old, age is 7,200,000, which is within the limit, so
	 * status becomes FRESH. A timestamp in the future gives a negative age and counts as STALE
	 * unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist p = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;	
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so the time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// Returns without setting a status; onHandleIntent then reports either a
				// cancellation or NOT_LOADED.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}
				long age = now - playlistLoader.timestamp;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					p = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
					return p;
				}
				else {
					errorStatus = PlaylistStatus.STALE;
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return p;
    }

    /**
     * Wraps the playlist in a new loader that replaces the field, and onDestroy leaves that loader
     * alone while the status is SAVING.
     */
    private void savePlaylist(Playlist p, String outputFile) {
		if (p != null && outputFile != null && !"".equals(outputFile)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, outputFile);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(Audio357526_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio357526_PlaylistManager.EXTRA_FILENAME, outputFile);
				broadcaster.sendBroadcast(broadcast);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid input and for an IOException from save; success returns earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputFile, null);
    }

	/**
	 * Lets other code install the playlist that a later expand or save will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the service has never stored a status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE); 
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread as soon as the intent arrives, so a cancel takes effect while an
	    // earlier intent is still being handled on the worker.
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
	    // The cancel intent is still queued; onHandleIntent matches no action for it and does
	    // nothing.
	    return super.onStartCommand(intent, flags, startId);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Also true while expanding, so callers treat expansion as part of loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Also true while expanding, because an expand may save once it finishes.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent buildLoadIntent(Context packageContext, String fileName) {
    	// A max age of 0 accepts the file whatever its timestamp.
    	Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio357526_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Name of the preferences file that holds the status shared between setStatus and readStatus.
	 */
	final private static String PLAYLIST_PREFS = "net.mivorio.dev710560.app826327.Audio357526.PlaylistManager";
	final private static String PREFS_STATUS = "STATUS";
	/**
	 * 24 hours in milliseconds: 24 × 3,600,000 = 86,400,000.
	 */
	final private static long MAX_AGE_DEFAULT_MILLISECS = 24L * (60L * 60L * 1000L);
	final public static String EXTRA_FILENAME =
			"net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
	final private static String EXTRA_MAX_AGE_MILLISECS =
			"net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final private static String EXTRA_FILES_RES_ID =
			"net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
	final private static String EXTRA_TITLES_RES_ID =
			"net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
	final private static String EXTRA_DESCRIPTIONS_RES_ID =
			"net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final private static String EXTRA_TRACK_TYPES_RES_ID =
			"net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final private static String EXTRA_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final public static String EXTRA_PLAYLIST_ID =
			"net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
	final public static String EXTRA_STATUS =
			"net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";

	// Actions
	final public static String ACTION_LOAD =
			"net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.action.LOAD";
	final public static String ACTION_EXPAND =
			"net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.action.EXPAND";
	final public static String ACTION_SAVE =
			"net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.action.SAVE";
	final public static String ACTION_CANCEL =
			"net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.action.CANCEL";

	// Broadcasts
	final public static String BROADCAST_PLAYLIST_NOT_LOADED =
			"net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final public static String BROADCAST_PLAYLIST_LOADED =
			"net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final public static String BROADCAST_PLAYLIST_EXPANDED =
			"net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final public static String BROADCAST_PLAYLIST_SAVED =
			"net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final public static String BROADCAST_PLAYLIST_ERROR =
			"net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.ERROR";

}
