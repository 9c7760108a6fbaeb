/*
 * Runs playlist loading, expansion and saving as queued background work, one request at a time,
 * and reports each outcome to in-process listeners through local broadcasts. A LOAD request reads
 * a cached playlist file and rejects it if it is older than a maximum age. An EXPAND request
 * builds a fuller playlist from four parallel string-array resources, and can then save it. A SAVE
 * request writes the current playlist to a file. The most recent playlist is kept in a static
 * field, and a status value is stored in shared preferences so static helpers can query progress
 * without a service instance.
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

public class Audio357932_PlaylistManager extends IntentService {

	/**
	 * Action strings that select the branch taken in onHandleIntent; CANCEL is also intercepted
	 * earlier in onStartCommand.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev710560.app826327.Audio357932.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Keys for request extras; a missing resource ID extra reads as 0 and a missing max age reads
	 * as one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PREFIX = "net.mivorio.dev710560.app826327.Audio357932.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Carries the status enum name in NOT_LOADED and ERROR broadcasts, so receivers can tell
	 * STALE, NOT_FOUND and error cases apart.
	 */
	private static final String EXTRA_STATUS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";

	/**
	 * Sends broadcasts only within this process; it is set in onCreate, which runs before any
	 * request is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private static final String SHARED_PREFERENCES_NAME = "net.mivorio.dev710560.app826327.Audio357932.PlaylistManager";
	
	/**
	 * Static, so it outlives any one service instance; it is replaced on a successful load or
	 * expand, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request on the main thread and checked by the worker between steps; nothing
	 * resets it on this instance.
	 */
	private volatile boolean cancelled;

//############### CLASS METHODS ############################

	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    public static String getActionPrefix() { return ACTION_PREFIX;}

	/**
	 * Expansion counts as loading, and isSaving also counts it as saving, since an expand may end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) { return (readStatus(cw) == PlaylistStatus.EXPANDING); }

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * Reads the value persisted by setStatus, returning UNKNOWN if none was written yet;
	 * Enum.valueOf throws if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) { result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())); }
		}
		return result;
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio357932_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any
        // age is accepted.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
	}
	
//############### INSTANCE METHODS ############################
	
	public Audio357932_PlaylistManager() {
        super("Audio357932_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop any previous long running load operation
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) { if (loader.isPending() || loader.isRunning()) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; } }
		}
		if (expander != null) { if (expander.isPending() || expander.isRunning()) { expander.cancel(); } }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// or expander while the worker thread is still busy with an earlier request.
		if (intent != null) { if (ACTION_CANCEL.equals(intent.getAction())) { cancelled = true;
			if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			if (expander != null) { expander.cancel(); }
			stopSelf();
		}}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) { setStatus(PlaylistStatus.LOADING); String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return; }
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins over any result, so a playlist finished just as a cancel arrived
			// is discarded and reported as CANCELLED_LOADING.
			if(cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) { 
				setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null); return; 
			} else if(playlist == null) { 
				Intent instructions = new Intent(); 
				instructions.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
				instructions.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
				// or still LOADING if the loader failed or was cancelled.
				instructions.putExtra(EXTRA_STATUS, status.name());
				instructions.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(instructions); return;
			}
			// Playlist loaded ensure that there is a callback if it wasn't cancelled
			if (playlist != null) { Intent instructions = new Intent(); instructions.setAction(BROADCAST_PLAYLIST_LOADED); instructions.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting so receivers can fetch it with getLoadedPlaylist when
				// they handle the event.
				Audio357932_PlaylistManager.setLoadedPlaylist(playlist);
				instructions.putExtra(EXTRA_FILENAME, filename);
				instructions.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(instructions);
			}
		} else if (ACTION_EXPAND.equals(action)) { setStatus(PlaylistStatus.EXPANDING); Playlist playlist = loadedPlaylist;
			// Expansion needs a playlist from an earlier successful load.
			if (playlist == null) { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return; }
			String playlistId = playlist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			Playlist expandedPlaylist = null;
    		if (cancelled) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlist.id); 
        	} else if (playlist != null) { Resources resources = getResources();
    	    	if (resources != null) { expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
    	    		if (expander != null) { String[] files = resources.getStringArray(filesResId); 
    	    			String[] titles = resources.getStringArray(titlesResId);
    	    			String[] descriptions = resources.getStringArray(descriptionsResId);
    	    			String[] trackTypes = resources.getStringArray(trackTypesResId);
                		// Uses a single read of the volatile field for setup and expansion.
                		Playlist.PlaylistExpander currentExpander = expander;
                		currentExpander.title = playlist.title;
                		currentExpander.subtitle = playlist.subtitle;
                		currentExpander.description = playlist.description;
                		currentExpander.image = playlist.image;
                		// The four arrays are passed together to expand, which receives files,
                		// titles, descriptions and track types in that order.
                		expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
    	    		}	
    	    	}	
        	}
	        // Checked after expanding, so a cancel during expansion discards the result even if
	        // one was built.
	        if ((expander != null) && (expander.isCancelled())) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId); return; 
	        } else if (expandedPlaylist != null) { 
		        setStatus(PlaylistStatus.EXPANDED);
    			// The audio service receives the expanded playlist before the broadcast goes out.
    			AudioService.onPlaylistExpanded(expandedPlaylist);
		        if (expandedPlaylist != null) { // Playlist expanded so notify listeners
		        	Intent instructions = new Intent(); instructions.setAction(BROADCAST_PLAYLIST_EXPANDED); instructions.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the static playlist means a later SAVE request writes the expanded
					// version.
					Audio357932_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
			        instructions.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        broadcastManager.sendBroadcast(instructions);
		        }
	        	// Check if expanded playlist should be saved
	        	if (saveAfterExpanding) { savePlaylist(expandedPlaylist, filename); }
	        } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId); };
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is currently stored; if none is stored, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING); savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME)); return;
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws, and records the reason
	 * in the status where there is one.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	loader = new Playlist.PlaylistLoader(); if (loader == null) { return null; }
    	Playlist result = null;
		try {
    		long now = System.currentTimeMillis();
    		loader.load(this, filename);
    		if ((loader.isCancelled()) || (loader.hasFailed())) { 
    			return result;
    		}
			// Example: now = 1,000,000 and timestamp = 900,000 give age 100,000, well under the
			// one-day default, so the playlist is fresh; a timestamp later than now gives a
			// negative age and counts as stale.
			long age = now - loader.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) { setStatus(PlaylistStatus.STALE); return result; }
			result = loader.createPlaylist(this);
        	setStatus(PlaylistStatus.FRESH);
			// The audio service is told only after a fresh playlist is built.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		return result;
	}
	
	/**
	 * Invalid input is reported at once, before any loader is created.
	 */
	private void savePlaylist(Playlist playlist, String filename) { if (playlist == null || filename == null || "".equals(filename)) { setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); return; }
		// A new loader wraps the playlist for writing, and replaces any earlier loader in the
		// shared field.
		setStatus(PlaylistStatus.SAVING); loader = new Playlist.PlaylistLoader(playlist); if (loader == null) { return; }
		boolean saved = false; 
		// The save counts as done only if no IOException is thrown.
		try { loader.save(this, filename); saved = true; } catch (IOException e) { e.printStackTrace(); } 
		if (saved) { setStatus(PlaylistStatus.SAVED); Intent instructions = new Intent(); instructions.setAction(BROADCAST_PLAYLIST_SAVED); instructions.addCategory(Intent.CATEGORY_DEFAULT);
        	instructions.putExtra(EXTRA_FILENAME, filename);
        	broadcastManager.sendBroadcast(instructions); return;
		} else { setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); return; }
	}

	private void setStatus(PlaylistStatus status) 
    {
		// Updates the field used for broadcasts and persists the name with commit(), which writes
		// synchronously, so readStatus in another component sees it straight away.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }

    /**
     * The status extra comes from the current field, so callers set the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) { 
    	Intent instructions = new Intent(); 
    	instructions.setAction(BROADCAST_ERROR); 
    	instructions.addCategory(Intent.CATEGORY_DEFAULT);
    	instructions.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { instructions.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { instructions.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(instructions);
	}

}
