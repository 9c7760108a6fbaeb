/*
 * Runs playlist loading, saving and expanding as queued background requests, and reports each
 * outcome to the app through local broadcasts. Every handled action records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so the static helpers can
 * report the state to other components. The current playlist is kept in a static field. A
 * successful load or expand replaces it, while save and expand read from it, so an expand needs an
 * earlier load or a call to setCurrentPlaylist. A cancel request is caught in onStartCommand,
 * which marks the loader and expander cancelled and stops the service.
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

/**
 * As an IntentService, intents are handled one at a time on a worker thread, so load, save and
 * expand never overlap within one instance, but onStartCommand and onDestroy run on the main
 * thread.
 */
public class Audio357922_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "net.mivorio.dev710560.app826327.Audio357922.PlaylistManager.";
	static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND =  ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app826327.PlaylistManager.extra.";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PREFIX = "net.mivorio.dev710560.app826327.Audio357922.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * The action prefix without its trailing dot, e.g. "...PlaylistManager." becomes
	 * "...PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * Static so the playlist outlives the service instance, which is destroyed once its queue is
	 * empty.
	 */
	private static Playlist sharedPlaylist = null;	
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because these are written on the worker thread and read or changed from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio357922_PlaylistManager() {
	    super("Audio357922_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not interrupted, so the file write can finish; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = net.mivorio.dev710560.app826327.Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio357922_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a saved playlist of any age; without this
		// extra, onHandleIntent would use a 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds a stale file, finds no file or hits an
	 * IOException. Only the stale, missing and IO error cases set a status here; otherwise the
	 * status the caller set stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();		
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.hasFailed()) {
						// Example: a timestamp 1,000 ms before now with a max age of 86,400,000
						// gives age 1,000 and is accepted; a timestamp in the future gives a
						// negative age and is rejected unless the max age is non-positive.
						long age = now - playlistLoader.timestamp;
						// a non-positive max age accepts a saved playlist of any age
						if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
							playlist = playlistLoader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent sends the loaded
							// broadcast.
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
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
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
   		if (prefs != null && prefs.contains(SHARED_PREF_KEY_STATUS)) {
   			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
   		}
		return status;
	}	
	
	/**
	 * Carries the current status name so receivers can tell which kind of failure happened;
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean saved = false;
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new status before
	 * this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
	    boolean saveAfterExpanding = false;
	    String filename = "";
	    String playlistId = null;
	    Playlist playlist = null;
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Without the extra, the max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
		    	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
		        if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
		        } else {
		        	playlist = loadPlaylist(filename, maxAgeMilliSecs);
			        // The cancelled flag set by onStartCommand is never reset, so once cancelled,
			        // later loads handled by this same instance also report CANCELLED_LOADING.
			        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
			        } else if (playlist != null) {
						if (playlist != null) {
				            Intent loadedIntent = new Intent();
				            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            sharedPlaylist = playlist;
				            loadedIntent.putExtra(EXTRA_FILENAME, filename);
				            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            broadcastManager.sendBroadcast(loadedIntent);

						}
						return;
			        } else {
			        	Intent notLoadedIntent = new Intent();
			        	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			        	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			        	broadcastManager.sendBroadcast(notLoadedIntent);
			        }
		        }
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Expanding works from the current shared playlist; if there is none, status
		    	// becomes ERROR_EXPANDING and the error carries no id.
		    	Playlist playlistToExpand = sharedPlaylist;
		    	if (playlistToExpand != null) {
		    		playlistId = playlistToExpand.id;
			    	// Each ID defaults to 0, which is not a valid resource, so getStringArray
			    	// would throw unless the caller supplies all four.
			    	int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	filename = intent.getStringExtra(EXTRA_FILENAME);
			        // A null filename also passes this check; savePlaylist then treats it as a
			        // failed save.
			        if (!"".equals(filename)) {
			        	if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
			        		saveAfterExpanding = true;
			        	}
			        }
			        // Checked before the expander is created, so a cancel that arrived earlier
			        // skips the resource reads.
			        if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
			        } else if (playlistToExpand != null) {
			        	Resources resources = getResources();
			        	if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
								String[] tracks = resources.getStringArray(tracksResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander gets the source playlist's metadata so the built
								// playlist keeps it alongside the new tracks.
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.version = playlistToExpand.version;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.createdTime = playlistToExpand.createdTime;
								playlist = playlistExpander.expand(tracks, titles, descriptions, trackTypes).build();
							}
			        	}
			        }
		        	
		    		// A second check catches a cancel that arrived during expand(); the broadcast
		    		// then uses the id captured before expanding.
		    		if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
			        } else if (playlist != null) {
						// AudioService is told before the broadcast and before any save.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
				            Intent expandedIntent = new Intent();
				            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The expanded playlist replaces the shared one, so a later
				            // ACTION_SAVE writes the expanded version.
				            sharedPlaylist = playlist;
				            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            broadcastManager.sendBroadcast(expandedIntent);									
						}
							
			        	// Saving sets its own status, so a save replaces EXPANDED with SAVED or
			        	// ERROR_SAVING.
			        	if (saveAfterExpanding)
			        		savePlaylist(playlist, filename);
			        	return;
			        } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
		        	}
		        } else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        }
		    } else if (ACTION_SAVE.equals(action)) {
		    	// Saves whatever playlist is currently shared, which may be null and then fails as
		    	// an error.
		    	setStatus(PlaylistStatus.SAVING);
		    	filename = intent.getStringExtra(EXTRA_FILENAME);
		    	playlist = sharedPlaylist;
		    	savePlaylist(playlist, filename);
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// cancelling is handled in onStartCommand
		    }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect even
		// while the worker is busy with an earlier request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// The loader is cancelled by setting its state directly, while the expander has a
			// cancel() method.
			if (playlistLoader != null)
				playlistLoader.state = net.mivorio.dev710560.app826327.Playlist.PlaylistLoader.LoaderState.CANCELLED;			
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}		
		// super still queues the intent, and onHandleIntent does nothing for ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
