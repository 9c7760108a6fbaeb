/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a field
 * and to shared preferences, so the static query methods can read progress from other components.
 * A load reads a file through Playlist.PlaylistLoader and can reject it by age. An expand builds a
 * new playlist from the static current playlist plus string-array resources, and can save the
 * result afterwards. Cancel requests are caught in onStartCommand on the main thread, so they
 * reach work that is already running instead of waiting in the queue.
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

public class Audio357522_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Drops the trailing dot from the prefix, so the preferences file is named
	 * "net.mivorio.dev710560.app826327.Audio357522.PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().lastIndexOf("."));
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	/**
	 * Used only when a load intent carries no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";


	/**
	 * Static, so the loaded or expanded playlist outlives each service instance, which
	 * IntentService stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio357522_PlaylistManager() {
		super("Audio357522_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio357522_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app826327" + ".Audio357522.PlaylistManager.";
	}

	/**
	 * Returns null on cancel, loader failure, staleness or an IOException. For cancel and failure
	 * the status is left at LOADING, and the caller decides what to report. The current time is
	 * taken before the load. Example: with maxAgeMs 86400000 and a timestamp 25 hours old,
	 * loadedAgeMs is 90000000, so the status becomes STALE. A timestamp in the future gives a
	 * negative age and is treated as stale too.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMs ) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				long currentTimeMs = System.currentTimeMillis();
				loader.load( this, filename );
				if ( loader.isCancelled() || loader.hasFailed() ) {
					return playlist;
				}
				long loadedAgeMs = currentTimeMs - loader.timestamp;
				if ( maxAgeMs > 0 && ( loadedAgeMs < 0 || loadedAgeMs > maxAgeMs ) ) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch( FileNotFoundException e ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ( null != prefs && prefs.contains(SHARED_PREFS_KEY_STATUS) ) {
			String statusName = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened. The filename
	 * and playlist id are added only when they are known.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( null != filename ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( null != playlistId ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a loader to write it. Storing it in the loader field lets a cancel
	 * request reach it. On success the status becomes SAVED and a saved broadcast follows; on an
	 * IOException the status becomes ERROR_SAVING and an error broadcast is sent.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ( playlist == null ||  filename == null || "".equals( filename ) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader( playlist );
		if ( null == loader ) {
			return;
		}

		try {
			loader.save( this, filename );
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch( IOException ioe ) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null );
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
		if ( null != prefs ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( null != editor ) {
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These query methods read the persisted status rather than the field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding( ContextWrapper context ) {
		PlaylistStatus state = readStatus( context );
		return state == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context ) {
		PlaylistStatus state = readStatus( context );
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus state = readStatus( context );
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here, before any intent is handled, because every result is reported through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish so the write is not cut short. A pending or
		// running expander is cancelled either way.
		if ( status != PlaylistStatus.SAVING ) {
			if ( null != loader && ( loader.isPending() || loader.isRunning() ) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ( null != expander && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent == null ) {
			return;
		}

		final String action = intent.getAction();

		if ( ACTION_LOAD.equals( action ) ) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// A missing max-age extra falls back to 24 hours; createLoadIntent passes 0 instead.
			final long maxAgeMs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
			if ( filename == null || "".equals( filename ) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist( filename, maxAgeMs );
				// Cancellation is checked after loading and takes priority over the result,
				// whether or not a playlist came back.
				if ( cancelled || ( null != loader && loader.isCancelled() ) || ( null != expander && expander.isCancelled() ) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// The status extra tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					if ( null == playlist ) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if ( null != playlist ) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
		} else if ( ACTION_EXPAND.equals( action ) ) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			Playlist basePlaylist = currentPlaylist;
			String basePlaylistId = null;
			if ( null != basePlaylist ) {
				basePlaylistId = basePlaylist.id;
			}
			// Expanding needs a current playlist to start from, so without one the request fails
			// with no filename or id.
			if ( null == basePlaylist ) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, (String)null);
				return;
			}

			// Each extra must carry a string-array resource id. The default of 0 is not a valid
			// resource id.
			int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			// A save needs both the flag and a filename that is not empty. A null filename still
			// passes this check and is then rejected in savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = ( !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );
			if ( cancelled ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, basePlaylistId);
			} else {
				if ( basePlaylist != null ) {
					Resources resources = getResources();
					if ( resources != null ) {
						expander = new Playlist.PlaylistExpander( basePlaylist.id, basePlaylist.name );
						if ( expander != null ) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The new expander takes the base playlist's sources before expand
							// runs.
							expander.fileSource = basePlaylist.fileSource;
							expander.titleSource = basePlaylist.titleSource;
							expander.descSource = basePlaylist.descSource;
							expander.trackTypeSource = basePlaylist.trackTypeSource;
							playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
				}
			}
			// A cancel that arrives while expand is running overrides the built playlist.
			if ( null != expander && expander.isCancelled() ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, basePlaylistId);
			} else {
				if ( playlist != null ) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if ( null != playlist ) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so a receiver that calls
						// getCurrentPlaylist gets the expanded playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Runs after the expanded broadcast, so receivers get EXPANDED first and then
					// either SAVED or an error.
					if ( saveAfterExpanding ) {
						savePlaylist( playlist, filename );
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, basePlaylistId);
				}
			}
		} else if ( ACTION_SAVE.equals( action ) ) {
			// Saves whatever the current playlist is. If it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			savePlaylist( playlist, filename );
		} else if ( ACTION_CANCEL.equals( action ) ) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Called on the main thread as each intent arrives. A cancel therefore flags the loader or
	 * expander that is running right now. The cancelled flag stays set for the rest of this
	 * instance's life. The cancel intent is still passed to super, where onHandleIntent treats it
	 * as a no-op.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( null != intent ) {
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if ( null != loader ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( null != expander ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
