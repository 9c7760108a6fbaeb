/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. A load stores the result in the
 * static currentPlaylist. An expand builds a new playlist from that one plus string-array
 * resources and may save it. A save writes whatever currentPlaylist holds. Every step records a
 * PlaylistStatus, both in memory and in shared preferences, so other components can poll it
 * through readStatus. A cancel intent is caught on the main thread in onStartCommand, so it can
 * stop a load or expand that is already running.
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

public class Audio357596_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "net.mivorio.dev710560.app826327.";
	private static final String LOAD_ACTION = PACKAGE_PREFIX + "Audio357596.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = PACKAGE_PREFIX + "Audio357596.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = PACKAGE_PREFIX + "Audio357596.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = PACKAGE_PREFIX + "Audio357596.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "Audio357596.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "Audio357596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "Audio357596.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "Audio357596.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PREFS_NAME = PACKAGE_PREFIX + "Audio357596.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "Audio357596.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared by every instance of this service and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist. Only a successful load or expand replaces it, and a SAVE intent writes
	 * whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read from the main thread by handleCancel and onDestroy,
	 * hence volatile. It is reused for saving as well as loading.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by handleCancel and never cleared in this instance, so it also blocks later load and
	 * expand intents that this instance handles.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in memory so broadcasts can attach its name; setStatus mirrors every change into
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 disables the staleness test in loadPlaylist, because that test runs only when
	 * maxAgeMillis > 0. A file of any age is therefore accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(LOAD_ACTION, null, context, Audio357596_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

	/**
	 * Returns the part shared by the action and broadcast strings, such as the ERROR broadcast.
	 * The extra keys begin only with PACKAGE_PREFIX, so they do not match it.
	 */
	public static String getActionPrefix() {
	    return PACKAGE_PREFIX.concat("Audio357596.PlaylistManager.");
    }

    public Audio357596_PlaylistManager() {
        super("Audio357596_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        String action = intent.getAction();
    		if (CANCEL_ACTION.equals(action)) {
	    		handleCancel();
	    	}
	    }
	    return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// During a save, fileLoader holds the saving loader, so it is left alone. A running save
		// is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
    		if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
    			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The 24-hour default applies only when the extra is absent; buildLoadIntent
	            // always sets 0.
	            final long maxAgeMillis = intent.getLongExtra(
	            		EXTRA_MAX_AGE_MILLISECS, 86400000);	// Default to max. 24 hours old
	            Playlist playlist = null;
	            if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            } else {
	            	playlist = loadPlaylist(filename, maxAgeMillis);
	            	// loadPlaylist can return normally after a cancel, so all three cancel sources
	            	// are checked before any result is broadcast.
	            	if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	            		if (playlist != null) {
	            	    	if (playlist != null) {
	            	    		Intent loadedIntent = new Intent();
	            	    		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            	    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	    		// Assigned before the broadcast, so receivers that call
	            	    		// getCurrentPlaylist see the new playlist.
	            	    		currentPlaylist = playlist;
	            	    		loadedIntent.putExtra(EXTRA_FILENAME, filename);
	            	    		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            	    		broadcastManager.sendBroadcast(loadedIntent);
	            			}
	            	    	return;
	            		} else {
	                    	// Reached when nothing was cancelled but no playlist came back. The
	                    	// status extra lets receivers tell STALE from NOT_FOUND from
	                    	// ERROR_LOADING.
	                    	Intent notLoadedIntent = new Intent();
	                    	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	                    	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	            			broadcastManager.sendBroadcast(notLoadedIntent);
	            			return;	// No reason to go on.
	                    }
	            	} else {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
	            }
	        } else if (EXPAND_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist newPlaylist = null;
        		// Work on a snapshot, as the shared playlist may be replaced meanwhile.
        		final Playlist sourcePlaylist = currentPlaylist;
        		if (sourcePlaylist != null) {
        			String originalPlaylistId = sourcePlaylist.id;
			        // An absent extra yields 0, and getStringArray throws
			        // Resources.NotFoundException for an id of 0. Callers must therefore supply
			        // all four ids.
			        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is excluded here. A null filename with the flag set
					// still reaches savePlaylist, which rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        // Checked once before building. Later cancellation arrives through
			        // expander.cancel() and is detected after expand returns.
			        if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, sourcePlaylist.id);
			        } else {
			        	if (sourcePlaylist != null) {
			        		final Resources r = getResources();
			        	    if (r != null) {
					        	expander =
					        			new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					        	if (expander != null) {
					        		String[] files, titles, descriptions, trackTypes;
					        		files = r.getStringArray(filesResId);
					        		titles = r.getStringArray(titlesResId);
					        		descriptions = r.getStringArray(descriptionsResId);
					        		trackTypes = r.getStringArray(trackTypesResId);
					        		expander.artist = sourcePlaylist.artist;
					        		expander.album = sourcePlaylist.album;
					        		expander.genre = sourcePlaylist.genre;
					        		expander.artworkUrl = sourcePlaylist.artworkUrl;
					        		newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					        	}
			        	    }
			        	}
			        }

			        // Broadcast the result, and if necessary kick off the save.
					if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, originalPlaylistId);
		            } else if (newPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		                // AudioService is told about the new playlist before currentPlaylist is
		                // replaced and the broadcast goes out.
		                AudioService.onPlaylistExpanded(newPlaylist);
		            	if (newPlaylist != null) {
		            		Intent expandedIntent = new Intent();
		            		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		currentPlaylist = newPlaylist;
		            		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		            		broadcastManager.sendBroadcast(expandedIntent);
						}
		            	if (saveAfterExpanding) {
		            		// The save runs inside the same intent on the worker thread, so the
		            		// status moves from EXPANDED to SAVING to SAVED or ERROR_SAVING.
		            		savePlaylist(newPlaylist, filename);
		            	}
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, originalPlaylistId);
		            }
		            return;
        		} else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
		            return;
        		}
	        } else if (SAVE_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Saves the playlist current when this intent runs; if none is loaded,
	        	// savePlaylist reports ERROR_SAVING.
	        	savePlaylist(currentPlaylist, filename);
	        }
	    }
	}

	/**
	 * Called on the main thread, while the worker may still be inside load or expand; those only
	 * stop when they check the flags set here. stopSelf leads to onDestroy, which cancels the
	 * expander again if it is still pending or running.
	 */
	private void handleCancel() {
		cancelled = true;
		if (fileLoader != null) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			expander.cancel();
		}
		stopSelf();
	}

	/**
	 * The clock is read before load, so the age counts from the request time. For example, with
	 * maxAgeMillis 86400000 and a file timestamp 25 hours earlier, the age is 90000000, which
	 * exceeds the limit and gives STALE with a null result. A timestamp in the future gives a
	 * negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					long sourceFileAge = now - fileLoader.timestamp;
					if (maxAgeMillis > 0 && (sourceFileAge < 0 || sourceFileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;	// playlist = null
					} else {
						playlist = fileLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
				        AudioService.onPlaylistLoaded(playlist);
					}
				} else
					return playlist;
			} catch (FileNotFoundException fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		} else {
        	setStatus(PlaylistStatus.SAVING);
            // Replacing fileLoader while the status is SAVING stops onDestroy from marking this
            // saving loader cancelled.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
        	    try {
					fileLoader.save(this, filename);
                	setStatus(PlaylistStatus.SAVED);
		    		Intent savedIntent = new Intent();
		    		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		    		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		savedIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
                	setStatus(PlaylistStatus.ERROR_SAVING);
                	broadcastError(filename, null);
				}
            }
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * commit writes synchronously, so the new value is visible to readStatus in other components
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the current field, so callers set the error status before
	 * calling this; every call site here does.
	 */
	private void broadcastError(String filename, String recordId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (recordId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, recordId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio357596_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted value, so it reflects the last status written rather than whether a
	 * service is actually running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = Audio357596_PlaylistManager.readStatus(activity);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper activity) {
		return (Audio357596_PlaylistManager.readStatus(activity) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = Audio357596_PlaylistManager.readStatus(activity);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
