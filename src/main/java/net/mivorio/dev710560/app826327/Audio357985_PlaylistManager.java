/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts plus a status value stored in shared preferences.
 * Callers build intents with the action and extra keys defined here. onHandleIntent sends each
 * request to loadPlaylist, the expansion block or savePlaylist, and each path calls setStatus
 * before it broadcasts. A loaded or expanded playlist is kept in a static field that other
 * components read through getCurrentPlaylist. Cancel requests are seen in onStartCommand on the
 * main thread, which flags the running loader or expander; the worker checks those flags after the
 * long step returns.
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

public class Audio357985_PlaylistManager extends IntentService {
	/**
	 * Extras use a different prefix from actions, so receivers must build extra keys and action
	 * strings from the matching prefix.
	 */
	private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app826327.PlaylistManager.";
	private static final String ACTION_PREFIX = "net.mivorio.dev710560.app826327.Audio357985.PlaylistManager.";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Lets code outside the class match the broadcast action strings, which are otherwise private.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFS_NAME= "net.mivorio.dev710560.app826327.Audio357985.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and is shared with anything calling
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel request and never cleared, so every later load or expand request handled by
	 * this instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio357985_PlaylistManager() {
		super("Audio357985_PlaylistManager");		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}	

    @Override
    public void onDestroy() {
		// Skipped while status is SAVING, so a loader being used for a save is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        // This runs before the intent is queued, so it can stop work already running in
	        // onHandleIntent; the intent still goes to super and later reaches the empty CANCEL
	        // branch.
	        if (CANCEL_ACTION.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
    	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	        // Default is one day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000);
    	        // createLoadIntent passes 0, which turns off the age check in loadPlaylist.
    	        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            	// A null filename gives an error broadcast with no filename extra, because
            	// broadcastError only adds non-null values.
            	if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            	return;
            	}
            	final Playlist playlist = loadPlaylist(filename, maxAge);
            	// Cancellation is checked after the load returns, so a playlist that was read
            	// successfully is still reported as CANCELLED_LOADING if any of the three flags is
            	// set.
            	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            		if (playlist != null) {
	            		if (playlist != null) {
		             		final Intent browadcastIntent = new Intent();
		            		browadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
	            			browadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The shared playlist is replaced before the broadcast, so receivers
	            			// calling getCurrentPlaylist see the new one.
	            			Audio357985_PlaylistManager.setCurrentPlaylist(playlist);
	            			browadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            			browadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	            	broadcastManager.sendBroadcast(browadcastIntent);
	            		}
            		} else {
	            		// The status sent here is whatever loadPlaylist left, such as NOT_FOUND,
	            		// STALE or ERROR_LOADING, and it lets receivers tell these cases apart.
	            		final Intent browadcastIntent = new Intent();
	            		browadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            			browadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			browadcastIntent.putExtra(EXTRA_STATUS, status.name());
            			browadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	            	broadcastManager.sendBroadcast(browadcastIntent);
    	            	return;
            		}
            	} else {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
            	}
            } else if (EXPAND_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
    	        final Playlist sourcePlaylist = getCurrentPlaylist(); 
            	if (sourcePlaylist == null) {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	                return;
            	}
    	        final String sourcePlaylistId = sourcePlaylist.id;
    	        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	        final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
    	        // A missing filename is null, which passes the empty-string test; savePlaylist
    	        // then rejects it and reports ERROR_SAVING.
    	        final boolean saveAfterExpanding = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    	        
    	        Playlist expandedPlaylist = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, sourcePlaylist.id);
            	} else if (sourcePlaylist != null) {
            		final Resources res = getResources();            		
            		if (res != null) {
            			// The expander gets the source playlist's id and name, and the metadata
            			// below is copied from the source so the expanded playlist keeps it.
            			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
	            		if (expander != null) {
		                	final String files[] = res.getStringArray(filesResId);
		                	final String titles[] = res.getStringArray(titlesResId);
		                	final String descriptions[] = res.getStringArray(descriptionsResId);
		                	final String trackTypes[] = res.getStringArray(trackTypesResId);
		    	            expander.artist = sourcePlaylist.artist;
		    	            expander.album = sourcePlaylist.album;
		    	            expander.year = sourcePlaylist.year;
		    	            expander.artwork = sourcePlaylist.artwork;
		                	// The four string arrays are passed in a fixed order: files, titles,
		                	// descriptions, track types.
		                	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	            		}
            		}
            	} 
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, sourcePlaylistId);
            	} else {
	            	if (expandedPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// AudioService hears of the new playlist before the broadcast goes out.
		            	AudioService.onPlaylistExpanded(expandedPlaylist);
		            	if (expandedPlaylist != null) {
		            		final Intent browadcastIntent = new Intent();
		            		browadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
	            			browadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			Audio357985_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
	            			browadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    	            	broadcastManager.sendBroadcast(browadcastIntent);
		            	}
		            	// The save runs on the same worker thread after the expanded broadcast, so
		            	// a SAVED or ERROR_SAVING broadcast always follows the expanded broadcast.
		            	if (saveAfterExpanding) {
		                	savePlaylist(expandedPlaylist, saveToFilename);
		            	}
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, sourcePlaylistId);
	            	}
            	}
            } else if (SAVE_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// savePlaylist sets SAVING again itself, and reports ERROR_SAVING if no playlist
            	// has been loaded or expanded yet.
            	savePlaylist(getCurrentPlaylist(), 
            			intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL_ACTION.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
	}
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file's age
	 * fits maxAge; in every other case it returns null and the reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
        		// The time is taken before loading, so the time spent reading the file does not
        		// add to the computed age.
        		long now = System.currentTimeMillis();
				loader.load(this, filename);	
				if (!loader.isCancelled() && !loader.hasFailed()) {
		    		final long age = now - loader.timestamp; 
					// With maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000,
					// which is too old, so the result is STALE and null; a timestamp in the future
					// gives a negative age and is also STALE unless maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.createPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
			        	AudioService.onPlaylistLoaded(playlist);
					} else {
			        	setStatus(PlaylistStatus.STALE);
					}
		    	}
	    	} catch (FileNotFoundException e) {
	        	// FileNotFoundException is a subclass of IOException, so it must be caught first
	        	// to get its own NOT_FOUND status.
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader and writes it to the file; a null playlist, a null
	 * filename or an empty filename falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// The loader field is replaced, so onDestroy and cancel requests act on the loader
        	// doing this save.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
	    	try {
				loader.save(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
	    		final Intent browadcastIntent = new Intent();
				browadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
			    browadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    browadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(browadcastIntent);
	            return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    	// Reached for invalid arguments or after an IOException; a successful save returns before
    	// this.
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * Reads the status field for the STATUS extra, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent browadcastIntent = new Intent();
		browadcastIntent.setAction(ERROR_BROADCAST);
	    browadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    browadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	browadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	browadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
        broadcastManager.sendBroadcast(browadcastIntent);		
	}

	// the status is also persisted so other components can query it
	private void setStatus(PlaylistStatus status) {
		// commit() writes to disk before it returns, so once setStatus returns, readStatus in
		// another component sees the new value.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString(STATUS_PREF, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; stored values come only from setStatus, so valueOf
	 * gets an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks use the last stored status, which stays in preferences after the service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The caller still has to pass this intent to startService; the max age of 0 means a saved
	 * playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlist) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio357985_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlist);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Null until a load or expand succeeds in this process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio357985_PlaylistManager.currentPlaylist = currentPlaylist;
	}

}
