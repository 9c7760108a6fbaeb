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
 * An {@link android.app.IntentService} subclass for loading, expanding and
 * saving play lists in the background.
 */
public class Audio357645_PlaylistManager extends IntentService {
	// the currently loaded playlist
	private static Playlist loadedPlaylist;
	// item used to load and save play lists
	private volatile Playlist.PlaylistLoader playlistStore;
	// the status of the current activity
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// expands the play list
	private volatile Playlist.PlaylistExpander playlistExpander;
	// has the loading or saving of the play list been cancelled
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

 /**
  * Each action string is matched with equals in onHandleIntent and onStartCommand, so senders must
  * use these constants exactly.
  */
 public static final String ACTION_LOAD =
"net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.action.LOAD";
 public static final String ACTION_SAVE =
"net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.action.SAVE";
 public static final String ACTION_CANCEL =
"net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.action.CANCEL";
 public static final String ACTION_EXPAND =
"net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.action.EXPAND";

 public static final String BROADCAST_PLAYLIST_LOADED = 
"net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.PLAYLIST_LOADED";
 public static final String BROADCAST_PLAYLIST_EXPANDED = 
"net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
 public static final String BROADCAST_PLAYLIST_SAVED = 
"net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.PLAYLIST_SAVED";
 public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
"net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 public static final String BROADCAST_ERROR =
"net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.ERROR";

 public static final String EXTRA_FILENAME =
"net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
 public static final String EXTRA_PLAYLIST_ID =
"net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
 public static final String EXTRA_STATUS =
"net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";
 public static final String EXTRA_FILES_RES_ID =
"net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
 public static final String EXTRA_TITLES_RES_ID =
"net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
 public static final String EXTRA_DESCRIPTIONS_RES_ID =
"net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 public static final String EXTRA_TRACK_TYPES_RES_ID =
"net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 public static final String EXTRA_SAVE_AFTER_EXPANDING =
"net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 // 1 day
 public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
 public static final String EXTRA_MAX_AGE_MILLISECS =
"net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";

 // helper methods. (These ones actually create the intents,
	// and fill in the data, so the calling component does not need
	// to worry about it.)
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
                                   null, context,
                                   Audio357645_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 makes loadPlaylist accept a stored playlist of any age, so loads started
		// through this helper never come back STALE. Intents without this extra get the one-day
		// default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public static String getActionPrefix() {
		// This prefix matches the ACTION_ and BROADCAST_ strings but not the EXTRA_ keys, which
		// lack the Audio357645 segment. The trailing dot is stripped to name the preferences file,
		// so readStatus and setStatus must derive that name the same way or they will use
		// different files.
		return "net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.";
	}

	// load a play list from local storage
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

		// A new loader is created for each load and stored in the volatile field. The main thread
		// reads that field in onStartCommand and onDestroy, so it can cancel the operation that is
		// currently running.
		playlistStore = new Playlist.PlaylistLoader();

		boolean loadedPlaylist;
		if (playlistStore != null) {
			// see if the play list is stored locally
			try {
				// get the current time
				long millis = System.currentTimeMillis();

				// try to load the play list
				playlistStore.load(this, fileName);

				// has the play list loaded
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// find the age of the play list in milliseconds
					long age = millis - playlistStore.timestamp;

					// A max age of zero or less turns the age check off. Otherwise the age must
					// fall in [0, max]. With the default of 86,400,000 ms, a file saved 2 hours
					// ago (age 7,200,000) is FRESH, and one saved 25 hours ago (age 90,000,000) is
					// STALE. A timestamp later than now gives a negative age, which is also
					// treated as STALE.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						// get the play list
						playlist = playlistStore.createPlaylist(this);
						loadedPlaylist = true;
						// and set the status
						setStatus(PlaylistStatus.FRESH);

                 	    // make sure the audio service knows about it
                        AudioService.onPlaylistLoaded(playlist);
					} else {
						loadedPlaylist = false;
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					// loading was cancelled or failed
					loadedPlaylist = false;
				}
			} catch (FileNotFoundException e) {
				loadedPlaylist = false;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				loadedPlaylist = false;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			loadedPlaylist = false;
		}

		// The result is null for every outcome except a fresh playlist. Callers tell these apart
		// by the persisted status. If the loader failed without an exception, the status is left
		// at LOADING.
		return loadedPlaylist ? playlist : null;
	}

	// get the status of the PlaylistManager
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// get the shared preferences
		SharedPreferences prefs = context.getSharedPreferences(
				                      getActionPrefix()
                                            .substring(0, 
                                                getActionPrefix()
                                                   .length() - 1), 
                                           MODE_PRIVATE);

		// if the preferences were found
		if (prefs != null) {
			// and contain the expected key
			if (prefs.contains("STATUS")) {
				// then read the value
				String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant, for example after a constant is renamed.
				status = PlaylistStatus.valueOf(value);
			}
		}

		return status;
	}

    // send a broadcast message indicating an error
    private void broadcastError(String fileName, String playListId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status this instance holds at the moment it is sent, so
        // setStatus must be called before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playListId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

	static void setLoadedPlaylist(Playlist playlist) {
		Audio357645_PlaylistManager.loadedPlaylist = playlist;
	}

	// save the play list to local storage
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without creating
		// a loader.
		if ((playlist != null) && (fileName != null) && (!("".equals(fileName)))){
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
	            try {
	                // SAVED and its broadcast follow only a save that returned without
	                // IOException.
	                playlistStore.save(this, fileName);
	    			setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

				    broadcastManager.sendBroadcast(broadcastIntent);
			    } catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
					}
			}
	   } else {
		   setStatus(PlaylistStatus.ERROR_SAVING);
		   broadcastError(fileName, null);
	   }
	}

	// set the status of the current component.
	// The status is persisted, so that it can be retrieved
	// by passing a Context object to the readStatus method.
	private void setStatus(PlaylistStatus status) {
		// set the status
		this.status = status;

		// persist the status
		// get the shared preferences
		SharedPreferences prefs = getSharedPreferences(
				                      getActionPrefix().substring(0, 
                                            getActionPrefix().length() 
                                               - 1), 
                                           MODE_PRIVATE);

		// check if preferences were found
		if (prefs != null) {
			// then get the edit object
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after it returns sees the new value.
				editor.commit();
			}
		}
	}
	
/**
 * Creates the service with a named worker thread.
 */
public Audio357645_PlaylistManager() {
	// This string names the worker thread that runs onHandleIntent.
	super("Audio357645_PlaylistManager");
}

static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
}

static boolean isExpanding(ContextWrapper context) {
    // The status comes from shared preferences rather than this instance, so any component with a
    // Context can query it. It stays at the last committed value until the service writes a new
    // one.
    PlaylistStatus status = Audio357645_PlaylistManager.readStatus(context);

    return status == PlaylistStatus.EXPANDING;
}

static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = Audio357645_PlaylistManager.readStatus(context);

    // EXPANDING counts as loading. isSaving also counts it, because an expand can finish with a
    // save.
    return (status == PlaylistStatus.LOADING)
               || (status == PlaylistStatus.EXPANDING);
}

static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = Audio357645_PlaylistManager.readStatus(context);

    return (status == PlaylistStatus.SAVING)
               || (status == PlaylistStatus.EXPANDING);
}

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this
        // process receive them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way, onDestroy leaves the loader alone, so only loads are cut off
        // here.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    // The loader is cancelled by setting its state directly. onHandleIntent then
                    // sees isCancelled() and reports CANCELLED_LOADING.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending()
                          || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
 * This method is invoked on the worker thread with a request to process.
 * Only one Intent is processed at a time, but the processing happens on a
 * worker thread that runs independently from other application logic.
 */
@Override
protected void onHandleIntent(Intent intent) {
	if (intent != null) {
		String action = intent.getAction();

        // LOADING is persisted before the filename is checked, so even an invalid request briefly
        // reports LOADING.
        if (ACTION_LOAD.equals(action)) {
            // set the status of the Playlist Loader
        	setStatus(PlaylistStatus.LOADING);

            String fileNmae = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
             // A null or empty filename is rejected before storage is touched, and the broadcast
             // carries the filename only when it is not null.
             if ((fileNmae == null) || ("".equals(fileNmae))) {
                 // signal an error
                 setStatus(PlaylistStatus.ERROR_LOADING);
                 broadcastError(fileNmae, null);
             } else {
                 // load the play list
                 Playlist playList = loadPlaylist(fileNmae, maxAgeMillisecs);

                 // if the playlist store has been cancelled, stop now
                 if (cancelled
                         || ((playlistStore != null) && (playlistStore.isCancelled()))
                         || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                     // signal an error
                     setStatus(PlaylistStatus.CANCELLED_LOADING);
                     broadcastError(fileNmae, null);
                 } else if (playList == null) {
                     // the requested playlist was not found in local memory
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(
                            BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(
                                         Intent.CATEGORY_DEFAULT);
                     // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                     // ERROR_LOADING, or LOADING if the loader failed without an exception.
                     broadcastIntent.putExtra(EXTRA_STATUS,
                                              status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME,
                                              fileNmae);
                     broadcastManager.sendBroadcast(broadcastIntent);
                 } else {
                      Intent broadcastIntent = null;

                      if (playList != null) {
                          broadcastIntent = new Intent();
                          broadcastIntent.setAction(
                                     BROADCAST_PLAYLIST_LOADED);
                          broadcastIntent.addCategory(
                                              Intent.CATEGORY_DEFAULT);

                          // store the loaded play list
                          loadedPlaylist = playList;
                          // loadedPlaylist is set before the broadcast goes out, so a receiver
                          // calling getLoadedPlaylist sees the new playlist.
                          broadcastIntent.putExtra(EXTRA_FILENAME,
                                                       fileNmae);
                          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                   playList.id);

                          broadcastManager.sendBroadcast(broadcastIntent);
                      }
                  }
              }
        } else if (ACTION_EXPAND.equals(action)) {
            // set the status of the play list manager
        	setStatus(PlaylistStatus.EXPANDING);

        	Playlist playlist = loadedPlaylist;

            if (playlist != null) {
                String playListId = playlist.id;

                // The resource ids default to 0. getStringArray throws Resources.NotFoundException
                // for an id that is not a string array, so callers must supply all four ids.
                int filesResID =
                  intent.getIntExtra(EXTRA_FILES_RES_ID,
                                     0);
                int titlesResID =
                  intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                     0);
                int descrResID =
                  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                     0);
                int trackTypesResID =
                  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                     0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A missing filename (null) passes this check,
                // and savePlaylist then reports ERROR_SAVING.
                boolean savePlayList =
                  !("".equals(fileName)) && 
                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                             false);
                Intent broadcastIntent = null;
                // the play list produced by the expander
                Playlist expandedPlaylist = null;

                // if the playlist has been cancelled, broadcast a
                // message indicating this
                if (cancelled) {
                    // set the status of the Playlist manager
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // This broadcast carries only the playlist id, with no filename extra.
                    broadcastError(null, playlist.id);
                } else {
                    if (playlist != null) {
                        // get the resources
                        Resources resources = getResources();

                        if (resources != null) {
                            // create a play list expander
                            playlistExpander =
                                new Playlist.PlaylistExpander(playlist.id,
                                                     playlist.name);

                            if (playlistExpander != null) {
                                // get the URIs to use for expanding the play-list
                                String[] urisToAdd =
                                    resources.getStringArray(filesResID);
                            // get the AudioItem names to use to augment the URIs
                                String[] titlesToAdd =
                                    resources.getStringArray(titlesResID);
                                // get the file descriptions to include in the play
                                // -list
                                String[] descriptionsToAdd =
                                    resources.getStringArray(descrResID);
                                String[] trackTypesToAdd =
                                    resources.getStringArray(trackTypesResID);

                                // copy the play list's settings to the
                                // play-list expander
                                playlistExpander.artist =
                                                playlist.artist;
                                playlistExpander.genre =
                                                playlist.genre;
                                playlistExpander.album =
                                                playlist.album;
                                playlistExpander.artworkUrl =
                                                playlist.artworkUrl;

                                // now add to the existing play list
                                expandedPlaylist = playlistExpander.expand(urisToAdd,
                                                   titlesToAdd,
                                                   descriptionsToAdd,
                                                   trackTypesToAdd).build();
                            }
                        }
                    }
                }

                // Cancellation is checked after expanding and takes priority over a result, so a
                // playlist built while a cancel arrived is discarded.
                if ((playlistExpander != null)
                        && (playlistExpander.isCancelled())) {
                    // set the status of the play list manager
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playListId);
                } else if (expandedPlaylist != null) {
                    // set the status of the play list manager
                    setStatus(PlaylistStatus.EXPANDED);

                    // make sure the play service knows it's changed
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // broadcast a message to inform other components.
                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                          BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(
                                              Intent.CATEGORY_DEFAULT);

                        // store the expanded play list
                        loadedPlaylist = expandedPlaylist;
                        // As with loading, the static playlist is replaced before receivers are
                        // told about the expansion.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                 expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving happens after the EXPANDED broadcast, so the status moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (savePlayList) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    // set the status of the play list manager
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playListId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // set the status of the Playlist Store
        	setStatus(PlaylistStatus.SAVING);

             // save the play list
             String fileName = intent.getStringExtra(EXTRA_FILENAME);
             // This saves the shared static playlist. If nothing has been loaded or expanded yet,
             // the save is reported as ERROR_SAVING.
             savePlaylist(loadedPlaylist, fileName);
         } else if (ACTION_CANCEL.equals(action)) {
             // cancelling is handled in onStartCommand
         }
	}
}

/**
 * This runs on the main thread before the intent is queued. That lets a cancel take effect while
 * the worker is still busy with an earlier intent.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	// we need to cancel loading or saving play list.
    if ((intent != null)
        && (ACTION_CANCEL.equals(intent.getAction()))) {
        // flag that the user has requested that the
        // loading or saving operation be cancelled
        cancelled = true;

        // if the PlaylistLoader is currently loading a play list
        if (playlistStore != null) {
            playlistStore.state =
                                 Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // stop the play list expander
        if (playlistExpander != null) {
                playlistExpander.cancel();
        }

        // stopSelf() without a start id stops the service even while other intents are queued.
        // onDestroy then cancels the expander.
        stopSelf();
    }

	// The super call queues every intent, the cancel one included, for onHandleIntent, where
	// ACTION_CANCEL does nothing.
	return super.onStartCommand(intent, flags, startId);
}

}
