/*
 * Runs playlist loading, expanding and saving as queued intents on a background worker thread, and
 * reports each outcome through local broadcasts while recording a status in shared preferences. A
 * load intent reads a file through a loader, can reject it if it is older than a maximum age, and
 * keeps the result in the static loadedPlaylist. An expand intent builds a new playlist from that
 * stored playlist plus four string-array resources and can then save it; a save intent writes the
 * stored playlist to a file. Cancel intents are acted on at once in onStartCommand, on the main
 * thread, by flagging cancellation and cancelling the current loader or expander while the worker
 * is still busy. Static helpers read the recorded status so other components can check progress.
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

public class Audio357517_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts copy its name, so callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy, running on the main thread, can reach the
     * worker's current loader or expander and cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

	private static final String ACTION_LOAD = "net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_ERROR = "net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String SHARED_PREFS_NAME = "net.mivorio.dev710560.app826327.Audio357517.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";
	
	private static final long ONE_DAY_MILLISECS = 24*60*60*1000L;

	/**
	 * Static, so the playlist outlives this service instance and is shared by later expand and
	 * save intents and by setLoadedPlaylist and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * The returned prefix matches the start of every ACTION_ and BROADCAST_ name, but not the
	 * EXTRA_ keys, which use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app826327.Audio357517.PlaylistManager.";
	}

	public Audio357517_PlaylistManager() {
		super("Audio357517_PlaylistManager");
	}

	/*
	 * Build intent for loading playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357517_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra would instead get the one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns null when the load is cancelled or fails, when the file is missing or unreadable, or
     * when it is too old. In the cancelled or failed case the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the measured
                // age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastModified = loader.timestamp;
                    if (maxAgeMillis > 0) {
                        // check file is not too old
                        long ageMillis = currentTime - lastModified;
                        // Example with the one-day limit (86,400,000 ms): a file stamped two days
                        // earlier has an age of 172,800,000 ms and is marked STALE. A timestamp in
                        // the future gives a negative age and is treated as stale too.
                        if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                        	setStatus(PlaylistStatus.STALE);
                            // too old
                            return null;
                        }
                    }
                    playlist = loader.createPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }
        return playlist;
    }
	
    /* 
     * Read the current status stored in the shared preferences
     */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_STATUS)) {
				// valueOf throws for a name that is not a PlaylistStatus constant. setStatus only
				// ever writes constant names.
				status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/* 
	 * Build intent for broadcasting error
	 */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so the reason in the error broadcast is whatever the
        // caller set just before.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
	}

        /* 
         * Initialize service
         */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/* 
	 * Set loaded playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
    /*
     * Return loaded playlist
     */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

    /**
     * Updates the in-memory field and the preference together. commit writes synchronously, so the
     * static readers see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS, status.name());
				editor.commit();
			}
		}
    }

	private void savePlaylist(final Playlist playlist, final String filename) {
		try {
			// A null playlist, a null or empty filename, or an IOException from save all fall
			// through to ERROR_SAVING and an error broadcast. Only a completed save reaches the
			// return.
			if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
		}  catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/* 
     * Check if loading
     */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, because expansion replaces the loaded playlist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/* 
     * Check if expanding
     */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/* 
     * Check if saving
     */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expand intent may save its result once it
		// finishes.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* 
     * Cancel all work
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued. A cancel therefore takes
		// effect while the worker is still inside onHandleIntent, instead of waiting behind the
		// current job.
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    	 	if (loader != null) {
	    	 		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	 	}
	    	 	if (expander != null) {
	    	 		expander.cancel();
	    	 	}
	    		stopSelf();
	        }
		}
		// The cancel intent is still queued here. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/* 
     * Cancel all work
     */
	@Override
	public void onDestroy() {
		// An active save is left alone so the file write can finish. A pending or running load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) { // saving is not cancelled
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time on the worker thread, in the order they were queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Resources res;
        String titles[] = null;
        String descriptions[] = null;
        String files[] = null;
        String[] trackTypes = null;
		String playlistId = null;
		Playlist newPlaylist = null;
		boolean saveAfterExpanding = false;
		String filename = null;

		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// load playlist from file
	        	setStatus(PlaylistStatus.LOADING);
	            final String intentFilename = intent.getStringExtra(EXTRA_FILENAME);
	            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
	            if (intentFilename != null && !"".equals(intentFilename)) {
	                Playlist playlist = loadPlaylist(intentFilename, maxAgeMillis);
	                // Cancellation is checked before the result, so a playlist that loaded
	                // completely is still dropped if a cancel arrived meanwhile.
	                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(intentFilename, null);
	                } else if (playlist != null) {
		                // Broadcast received playlist
		                if (playlist != null) {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Stored before broadcasting, so receivers of PLAYLIST_LOADED can
		                    // fetch it with getLoadedPlaylist.
		                    loadedPlaylist = playlist;
		                    broadcastIntent.putExtra(EXTRA_FILENAME, intentFilename);
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcaster.sendBroadcast(broadcastIntent);
		                }
	                } else {
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// The status here tells receivers why nothing loaded, for example STALE or
	                	// NOT_FOUND.
	                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                	broadcastIntent.putExtra(EXTRA_FILENAME, intentFilename);
	                	broadcaster.sendBroadcast(broadcastIntent);
	                }
	            } else {
	            	// A missing or empty filename is reported as a loading error without touching
	            	// the loader.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
               		broadcastError(intentFilename, null);
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	// expand the loaded playlist with the track arrays from the resources
	        	setStatus(PlaylistStatus.EXPANDING);
	            final Playlist playlistToExpand = loadedPlaylist;
	            if (playlistToExpand != null) {
	            	playlistId = playlistToExpand.id;
		            // The four resource ids must be supplied. 0 is not a valid resource id, and
		            // getStringArray throws Resources.NotFoundException for it.
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A null filename passes the empty-string test. If saving is requested,
		            // savePlaylist then reports ERROR_SAVING.
		            saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistToExpand.id);
		            } else if (playlistToExpand != null && (res = getResources()) != null &&
		            		(expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name)) != null
		                    ) {
		            	files = res.getStringArray(filesResId);
		            	titles = res.getStringArray(titlesResId);
		            	descriptions = res.getStringArray(descriptionsResId);
	            		trackTypes = res.getStringArray(trackTypesResId);
						// Copies the source playlist's metadata, so the expanded playlist keeps
						// its description, image, source and format.
						expander.description = playlistToExpand.description;
						expander.image = playlistToExpand.image;
						expander.source = playlistToExpand.source;
						expander.format = playlistToExpand.format;
	            		newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		            }
	                // The expander's own cancelled state takes priority over a built result, so a
	                // cancelled expansion is reported even if build returned a playlist.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	                } else if (newPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	AudioService.onPlaylistExpanded(newPlaylist);
	                	// Broadcast received playlist
	                    if (newPlaylist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the stored one before any save, so
	                        // later save intents write the expanded version.
	                        loadedPlaylist = newPlaylist;
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		                    broadcaster.sendBroadcast(broadcastIntent);
	                    }
	                    if (saveAfterExpanding) {
	            				// Runs on the same worker thread after the expanded broadcast.
	            				// Receivers therefore see PLAYLIST_EXPANDED before PLAYLIST_SAVED
	            				// or the save error.
	            				savePlaylist(newPlaylist, filename);
	            		}
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	                }
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		// With no stored playlist there is no id to report, so the error carries
            		// neither a filename nor a playlist id.
            		broadcastError(null, null);
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	        	// save the playlist to file
	        	setStatus(PlaylistStatus.SAVING);
	        	final String intentFilename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Saves whatever playlist is stored at that moment. If none has been loaded,
	        	// savePlaylist reports ERROR_SAVING.
	        	final Playlist playlistToSave = loadedPlaylist;
		        savePlaylist(playlistToSave, intentFilename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancel handled in onStartCommand
	        }
		}
	}

}
