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
 * Loads, saves and expands Playlists on a background thread.
 */
public class Audio357634_PlaylistManager extends IntentService {

    private static final String ACTION = "net.mivorio.dev710560.app826327.Audio357634.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION + "LOAD";
	private static final String ACTION_EXPAND = ACTION + "EXPAND";
	private static final String ACTION_SAVE = ACTION + "SAVE";
	private static final String ACTION_CANCEL = ACTION + "CANCEL";

	private static final String BROADCAST = "net.mivorio.dev710560.app826327.Audio357634.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	/**
	 * These keys are package-visible, and every status reader uses them through getStatus.
	 */
	static final String STATUS_PREFS = "net.mivorio.dev710560.app826327.Audio357634.PlaylistManager";
    static final String GROUP_PREF = "STATUS";

    private static final String EXTRA = "net.mivorio.dev710560.app826327.PlaylistManager.extra.";
    private static final String FILENAME_EXTRA = EXTRA + "FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA + "MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = EXTRA + "STATUS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA + "PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = EXTRA + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA + "TRACK_TYPES_RES_ID";

    // Most recently loaded or expanded playlist, shared with the activities
    private static Playlist currentPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA + "SAVE_AFTER_EXPANDING";

	
	public Audio357634_PlaylistManager() {
		super("Audio357634_PlaylistManager");
	}

    /**
     * Creates an intent that loads a playlist from the given file, whatever
     * the age of the file.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357634_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistFilename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * ACTION and BROADCAST both begin with this prefix, so receivers can match every action of
     * this service by the prefix alone.
     */
    public static String getActionPrefix() {
    	return "net.mivorio.dev710560.app826327.Audio357634.PlaylistManager.";
    }
    
    /**
     * Loads a playlist, given its filename, but only if its age is less than a
     * given maximum age.
     * @param filename A filename that is assumed to be readable by the playlist
     *  loader, else the requested file will not be found.
     * @param maxAgeMillis The maximum age of the file. If zero, then any file can be
     *  loaded. If positive and the file is not older than this age, then the file is
     *  loaded.
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// The time is read before loading, so the age is measured from when the load
            	// started.
            	long now = System.currentTimeMillis();
            	loader.load(this, filename);
            	if (loader.isCancelled() || loader.hasFailed()) {
            		return null;
            	}
            	// Abort if too old, providing the maximum age is set
            	long age = now - loader.timestamp;
            	// A maxAgeMillis of zero turns the age check off. A timestamp in the future gives
            	// a negative age, which also counts as stale. With a one-day maximum of 86400000
            	// ms, a file stamped 25 hours ago has an age of 90000000 ms and is rejected as
            	// STALE.
            	if (maxAgeMillis > 0) {
					if (age < 0 || age > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

				// Update the in-memory playlist.
				AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(GROUP_PREF)) {
            String untrim = prefs.getString(GROUP_PREF, PlaylistStatus.UNKNOWN.name());
            // valueOf throws on any string that is not an enum constant's name. Values are only
            // stored by setStatus, which uses name(), so renaming a PlaylistStatus constant leaves
            // stored values unreadable.
            result = PlaylistStatus.valueOf(untrim);
        }
        return result;
    }

	/**
	 * The filename and id extras are added only when they are non-null. The status name is always
	 * sent, so receivers can tell the kinds of error apart.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (id != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, id);
		}
		broadcaster.sendBroadcast(intent);
	}

    /**
     * Sets the playlist that is shared in memory between this service and
     * the activities.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
	 * Every path that does not return early ends in ERROR_SAVING and an error broadcast. This
	 * covers a null playlist, a null or empty filename and an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Let the app know
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME_EXTRA, filename);
				broadcaster.sendBroadcast(intent);
				// Returning here skips the error handling that follows.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
     * Records the status in memory and in the shared preferences, where
     * other components can query it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
    	// The status is kept in shared preferences so that activities can poll it through
    	// getStatus and the is* helpers. commit writes synchronously, so the value is stored
    	// before the next step runs.
    	SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor pedit = prefs.edit();
            if (pedit != null) {
                pedit.putString(GROUP_PREF, status.name());
                pedit.commit();
            }
        }
    }

    /**
     * Returns the playlist that is shared in memory between this service and
     * the activities.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Results are sent as local broadcasts.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A loader that is saving is not marked cancelled, so a save already under way is left to
    	// run when the service is destroyed.
    	if (status != PlaylistStatus.SAVING) {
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
     * Handles the load, expand, save and cancel actions.
     * @param intent
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Maximum age of a saved playlist; one day unless given
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				Playlist playlist = null;
				if (filename != null && !("".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// This is checked after loading, so a cancel that arrives mid-load is reported as
				// CANCELLED_LOADING rather than as a plain failure to load.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(STATUS_EXTRA, status.name());
					i.putExtra(FILENAME_EXTRA, filename);
					broadcaster.sendBroadcast(i);
					return;
				}
				if (playlist != null && playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Place the *loading* playlist in a store for easy access
					currentPlaylist = playlist;
					// Pass the filename and id instead of the playlist itself
					i.putExtra(FILENAME_EXTRA, filename);
					// Receivers get only the id and read the playlist itself through
					// getCurrentPlaylist. That is why currentPlaylist is assigned before the
					// broadcast is sent.
					i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					broadcaster.sendBroadcast(i);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// The intent holds the resource ids of the track arrays to expand with
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist must already be loaded into memory
				Playlist playlist = null;
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist != null) {
                    // The id is kept aside so that the error broadcasts below still name the
                    // playlist that was being expanded.
                    String origPlaylistId = expandingPlaylist.id;
					int expandedFilesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int expandedTitlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int expandedDescriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int expandedTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String expandedPlaylistFilename = intent.getStringExtra(FILENAME_EXTRA);
					// Save only if a filename is given and saving was requested
					final boolean writeExpandedPlaylist = (!"".equals(expandedPlaylistFilename)) &&
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					if (cancelled) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
					} else if (expandingPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
							if (expander != null) {
								final String[] expandedFiles = resources.getStringArray(expandedFilesResId);
								final String[] expandedTitles = resources.getStringArray(expandedTitlesResId);
								final String[] expandedDescriptions = resources.getStringArray(expandedDescriptionsResId);
								final String[] expandedTypes = resources.getStringArray(expandedTypesResId);
                                // Copy the original playlist's details
                                expander.creator = expandingPlaylist.creator;
                                expander.summary = expandingPlaylist.summary;
                                expander.info = expandingPlaylist.info;
								expander.image = expandingPlaylist.image;
                                // Do the expansion
								playlist = expander.
										expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).build();
							}
						}
					}
					if (expander != null && (expander.isCancelled())) {
                        // Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
						return;
					}
					// The expanded playlist replaces currentPlaylist, but only when expansion
					// produced one. On failure the loaded playlist stays current.
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Update the in-memory playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Place the playlist in a store for easy access
							currentPlaylist = playlist;
							// Pass the id instead of the playlist itself
							i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(i);
						}
						// Maybe write playlist
						if (writeExpandedPlaylist) {
							// Saving runs after the EXPANDED broadcast, so receivers see the
							// expansion before the status moves on to SAVING.
							savePlaylist(playlist, expandedPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
					return;
				}
				// This is reached only when no playlist was loaded into memory before the expand
				// was requested.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
				return;
			}
        }
    }

	/**
	 * Cancel is handled here, on the main thread, because onHandleIntent runs queued intents one
	 * at a time on a single worker thread, so a cancel queued there would wait until the running
	 * load or expansion ended. The flags are volatile because they are set here and read on that
	 * worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId){
		final String action = intent == null ? null : intent.getAction();
		if (intent != null) {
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
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
