package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio357586_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand sets it on the main thread while onAction reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader; // used to load and save playlist files
	private volatile Playlist.PlaylistExpander expander; // used to expand playlists
	
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist; // used to store current playlist state
	
	/*
	 * Plain action constants
	 * 
	 * For requesting actions
	 */

	// action name for loading playlist
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	// when this action is received, the manager expands the current playlist
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	// when this action is received, the manager attempts to save the playlist	
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	// when this action is received, manager cancels current operation
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";




	/*
	 * Broadcast actions
	 * 
	 * For getting notified about results
	 */
		
	// Broadcast action: an operation failed or was cancelled. Contains the status
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Broadcast action: Playlist loaded  
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	// Broadcast action: Playlist not loaded because file too old or some other problem
	// Check status extra for more information
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Broadcast action: Playlist saved
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Broadcast action: Playlist expanded
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	
	/*
	 * Parameter extras
	 */

	// Extra key for the status of the manager
	static final String EXTRA_STATUS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";
	// Extra key for the playlist filename
	static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
	// Extra key for the playlist ID
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
	

	// Extra key for sending max age parameter to this service from the client 
	// The maximum age of the playlist file
	static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Extra key for sending resources for expanding a playlist
	static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	
	// Extra key for optionally sending whether the user wanted to save the file after expanding
	static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
    public Audio357586_PlaylistManager() {
    	super("Audio357586_PlaylistManager");
    }

	/**
	 * Creates an intent that asks this service to load a playlist file
	 * without a limit on the age of the file.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio357586_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// no limit on the age of the playlist file
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}	
	
	/**
	 * Actions and broadcasts share this prefix, so receivers must filter on these exact strings.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app826327." + "Audio357586" + ".PlaylistManager.";
	}

	/**
	 * Loads the playlist from the save file. If the file does not exist or it is older than maxAgeMillisecs, null is returned.
	 * @param filename
	 * @param maxAgeMillisecs if not positive, then limit is ignored
	 * @return a playlist of tracks for this app
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// opens the playlist file
				long currentTimeMillis = System.currentTimeMillis();
				
				// The current time is taken before the load, so time spent reading the file does
				// not add to its age.
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
	
				// A zero or negative limit skips the age check entirely, which is what
				// createLoadIntent relies on by passing 0.
				if (maxAgeMillisecs > 0) {
		        	long fileAgeMillisecs = currentTimeMillis - loader.timestamp;
		        	// A negative age, meaning a timestamp in the future, is also treated as stale.
		        	// For example, with the one-day default of 86,400,000 ms, a file written
		        	// 90,000,000 ms ago is STALE.
		        	if ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs) ) {
						setStatus(PlaylistStatus.STALE);
						
						return null;
		        	}
		        }
	
				playlist  = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
	
				
				AudioService.onPlaylistLoaded(playlist);
				
	        } catch (FileNotFoundException e) {
		    	// Caught ahead of its superclass IOException, so a missing file reports NOT_FOUND
		    	// rather than ERROR_LOADING.
		    	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	    		e.printStackTrace();
		      	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			        		
		return playlist;
	}

	/**
	 * Reads the shared prefs directly so an activity can query the status without binding to the
	 * service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// could be called from activity or service, so get status directly
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		// This name must match the one in setStatus, or clients will only ever see UNKNOWN.
		SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			// valueOf throws if the stored name is not a constant of PlaylistStatus.
			currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return currentStatus;
	}


	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();		
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
        // Sends the last status passed to setStatus, so callers set the error status before
        // calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
       	if (filename != null) {
       		errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
       	if (playlistId != null) {
       		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		
		// LocalBroadcastManager delivers only to receivers registered in this process.
		broadcaster.sendBroadcast(errorIntent);
	}
    
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist, or a null or empty filename, fails without touching any file.
		if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
		   	setStatus(PlaylistStatus.ERROR_SAVING);			
		   	broadcastError(filename, null);
		} else {
			// While the status is SAVING, onDestroy does not cancel the loader.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			
		   	try {
				loader.save(this, filename);
			   	setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();		
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		       	savedIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcaster.sendBroadcast(savedIntent);

		   	} catch (IOException e) {
		   		e.printStackTrace();
			   	setStatus(PlaylistStatus.ERROR_SAVING);			
			   	broadcastError(filename, null);
			}
		}
	}
    
	/**
	 * Sets the application status and stores it in shared prefs
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
    	// shared prefs for client and service to coordinate
    	SharedPreferences preferences = getSharedPreferences("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager", MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
        		editor.putString("STATUS", newStatus.name());
        		// commit writes synchronously, so the new status is readable through getStatus
        		// before any broadcast that follows.
        		editor.commit();
    		}
    	}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	


    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate(); 

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	
	@Override
	public void onDestroy() {
		// A running save is left to finish; only loads are cancelled here.
		if (status != PlaylistStatus.SAVING) {
			// don't try to interrupt save
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// loading or saving ends
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
				
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// expanding ends
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            onAction(intent.getAction(), intent);
        }
    }

    private void onAction(String action, Intent intent) {
		if (action == null) {
			return;
		}
		
		Playlist playlist;
		
		if (ACTION_LOAD.equals(action)) { // load playlist
			setStatus(PlaylistStatus.LOADING);
		    String file = intent.getStringExtra(EXTRA_FILENAME);
		    // 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening. It is used
		    // only when the intent has no max-age extra.
		    long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000, defaultMaxAgeMillisecs = MILLISECS_PER_DAY;
			long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);			
		
		    if ((file == null) || ("".equals(file))) {
			   	setStatus(PlaylistStatus.ERROR_LOADING);			
			   	broadcastError(file, null);
		    } else {
				playlist  = loadPlaylist(file, maxAgeMs);
				
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even when no playlist came back.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) { // task has been cancelled 
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(file, null);				
		    	} else if (playlist == null) {
		    		Intent playerIntent = new Intent();
		    		playerIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);			
		    		playerIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Carries whatever status loadPlaylist left behind, such as STALE, NOT_FOUND
		    		// or ERROR_LOADING.
		    		playerIntent.putExtra(EXTRA_STATUS, status.name());		    		
		        	playerIntent.putExtra(EXTRA_FILENAME, file);
		    		
		    		broadcaster.sendBroadcast(playerIntent);
		        } else if (playlist != null){
					// let anyone who needs to know know the playlist has been loaded
		    		
					Intent playerIntent = new Intent();		
					playerIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playerIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
					// currentPlaylist is replaced only after a successful load. Failures keep the
					// previous one.
					currentPlaylist = playlist;
					playerIntent.putExtra(EXTRA_FILENAME, file);
					playerIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					
					broadcaster.sendBroadcast(playerIntent);
		        }
	        }
		} else if (ACTION_EXPAND.equals(action)) {
        	
			// expand the current playlist; add items to playlist
			setStatus(PlaylistStatus.EXPANDING);
			Playlist sourcePlaylist = currentPlaylist;
			
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				// Taken before expanding, so error broadcasts name the playlist that was
				// requested.
				String requestedPlaylistId = sourcePlaylist.id;
				
				// get saved info for expansion	
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String newFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves only when the flag is set and the filename is not empty. A null filename
				// passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) { // task has been cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
				
				} else {
					// expand playlist
	
					String[] audioFiles = null, audioTitles = null, audioDescs = null;
					String[] audioTypes = null;
					
					playlist = null;
					if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								audioFiles = resources.getStringArray(filesResId);
								audioTitles = resources.getStringArray(titlesResId);					
								audioDescs = resources.getStringArray(descResId);					
								audioTypes = resources.getStringArray(trackTypesResId);
								// Playback state is copied over so the expanded playlist resumes
								// at the same track and position.
								expander.currentIndex = sourcePlaylist.currentIndex;
								expander.shuffle = sourcePlaylist.shuffle;
								expander.currentPosition = sourcePlaylist.currentPosition;
								expander.repeat = sourcePlaylist.repeat;
								playlist = expander.expand(audioFiles, audioTitles, audioDescs, audioTypes).build();								
							}
						}
					}
				}
				
				// Cancellation takes priority over a playlist that may already have been built.
				if ((expander != null) && expander.isCancelled()) { // task has been cancelled 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, requestedPlaylistId);				
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the new playlist before the broadcast is sent and before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						// let anyone who needs to know know the playlist has been expanded
			    		
						Intent playerIntent = new Intent();		
						playerIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playerIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		
						currentPlaylist = playlist;
						playerIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						
						broadcaster.sendBroadcast(playerIntent);
					}
					
					// The save runs after the EXPANDED broadcast, so the final status becomes
					// SAVED or ERROR_SAVING.
					if (save) {
						// save the updated playlist if they want to save it
					   	savePlaylist(playlist, newFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);			
					broadcastError(null, requestedPlaylistId);
				}
			}
        } else if (ACTION_SAVE.equals(action)) {
        	// save the playlist we have in memory
        	setStatus(PlaylistStatus.SAVING);
        	
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		
			// Saves the shared in-memory playlist. If none has been loaded, this ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            // Cancel is handled here because onStartCommand runs on the main thread as soon as the
            // intent arrives, while onHandleIntent would reach it only after the running job has
            // finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
            	cancelled = true;
    			if (loader != null) {
    				// loading or saving ends
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}

    			if (expander != null) {
    				// expanding ends
    				expander.cancel();
    			}
    			// stopSelf without a start id stops the service even with intents still queued, so
    			// those intents are not handled.
    			stopSelf();
    		}
        }
        
    	// The cancel intent is still passed on and queued, so it later reaches onAction, where it
    	// does nothing.
    	return super.onStartCommand(intent, flags, startId);
	}

}
