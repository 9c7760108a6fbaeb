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
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread. Outcomes are reported by local
 * broadcast, and the status is persisted so activities can query it.
 */
public class Audio357651_PlaylistManager extends IntentService {
	
	
	// Properties.
	// -----------
	
	// The playlist-io for this instance.
	private volatile Playlist.PlaylistLoader playlistIo;
	
	// The playlist-expander for this instance.
	private volatile Playlist.PlaylistExpander expander;
	
	// The playlist-manager's last status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The shared playlist.
	private static Playlist sharedPlaylist;
	
	// Did the activity say to cancel loading?
	private volatile boolean cancelled;
	
	// The broadcast-manager. Used to report status information back to activities.
	private LocalBroadcastManager broadcaster;
	
	// Constructor.
	public Audio357651_PlaylistManager() {
		super("Audio357651_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app826327.Audio357651.PlaylistManager.";
	} // getActionPrefix
	
	// Get an intent to load a playlist.
	static Intent createLoadIntent(final Context context, final String titles) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio357651_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", titles);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	} // createLoadIntent
	
	// Read the status stored in persistent storage.
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final String keyPrefix = "net.mivorio.dev710560.app826327.Audio357651.PlaylistManager";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(keyPrefix, 0);
		if(settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} // if
		return status;
	} // readStatus
	
	// Is a playlist currently loading or expanding?
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	} // isLoading
	
	// Is a playlist currently expanding?
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	} // isExpanding
	
	// Is a playlist currently saving or expanding?
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving, since an EXPAND intent may end by saving.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	} // isSaving
	
	// The currently-defined in-memory playlist, if any.
	static Playlist getSharedPlaylist() {
		// The playlist is static, so it is shared by every instance and outlives the service.
		return sharedPlaylist;
	} // getSharedPlaylist
	
	// Sets the in-memory playlist. This playlist will be returned to subsequent invocations of getSharedPlaylist().
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	} // setSharedPlaylist
	
	// Save the status in persistent storage.
	private void setStatus(final PlaylistStatus status) {
		// The field is kept as well, because broadcasts read status from it rather than from
		// preferences.
		this.status = status;
		final String keyPrefix = "net.mivorio.dev710560.app826327.Audio357651.PlaylistManager";
		SharedPreferences settings = getSharedPreferences(keyPrefix, 0);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus sees the new value before any
				// broadcast that follows.
				editor.commit();
			}
		}
	} // setStatus
	
	private void broadcastError(final String filePath, final String playlistId) {
		final String keyPrefix = "net.mivorio.dev710560.app826327";
		Intent broadcast = new Intent();
		broadcast.setAction(keyPrefix + ".Audio357651.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The action equals getActionPrefix() + "broadcast.ERROR". Extras keys drop the
		// Audio357651 part and must match those used elsewhere exactly.
		broadcast.putExtra(keyPrefix + ".PlaylistManager.extra.STATUS", status.name());
		// Extras are added only when non-null, so receivers must allow for their absence.
		if(filePath != null) {
			broadcast.putExtra(keyPrefix + ".PlaylistManager.extra.FILENAME", filePath);
		}
		if(playlistId != null) {
			broadcast.putExtra(keyPrefix + ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	} // broadcastError
	
	// Loads a playlist from file.
	private Playlist loadPlaylist(final String filePath, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Load the playlist.
		try {
			// Get an object to provide input-output of the playlist.
			playlistIo = new Playlist.PlaylistLoader();
			if(playlistIo != null) {
				// Get the current time now, so we can measure elapsed time soon.
				final long now = System.currentTimeMillis();
				// Open the playlist file.
				playlistIo.load(this, filePath);
				// A cancelled or failed loader leaves the status unchanged and returns null. The
				// caller then decides between the cancelled and not-loaded cases.
				if(!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					// Get the elapsed time since the playlist file was created.
					final long elapsedMillisecs = now - playlistIo.timestamp;
					// A max age of zero or less turns the age check off, and createLoadIntent
					// always passes zero. A negative elapsed time, meaning the file's timestamp is
					// ahead of the clock, also counts as stale. With the default of 86,400,000 ms,
					// a file written 90,000,000 ms ago is stale.
					final boolean isStale =
						maxAgeMillisecs > 0 && (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs);
					// Is this an acceptable playlist?
					if(!isStale) {
						// Load the playlist from file.
						playlist = playlistIo.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The playlist file was too old.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} // if
		} catch(final FileNotFoundException ex) {
			// This catch must stay ahead of IOException, because FileNotFoundException is a
			// subclass of it and would otherwise be unreachable.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	} // loadPlaylist
	
	
	// Operation.
	// ----------
	
	// Called when this service gets created.
	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	} // onCreate
	
	// Called when the service is no longer needed.
	@Override public void onDestroy() {
		// If loading, then cancel it.
		if(status != PlaylistStatus.SAVING && playlistIo != null) {
			if(playlistIo.isPending() || playlistIo.isRunning()) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	} // onDestroy
	
	// This service's work.
	@Override protected void onHandleIntent(Intent intent) {
		
		// Sanity checks.
		if(intent == null) {
			return;
		}
		
		// Dispatch on the requested action.
		final String action = intent.getAction();
		if((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Extract other info from the intent.
			final String filePath = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
			// The default of 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) applies only when the
			// extra is absent.
			final long maxTitlesAgeMillisecs = intent.getLongExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
			// Get a playlist object.
			if(filePath == null || "".equals(filePath)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filePath, null);
				return;
			}
			Playlist playlist = loadPlaylist(filePath, maxTitlesAgeMillisecs);
			// We might have been cancelled while loading.
			if(cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filePath, null);
				return;
			}
			// Notify the activity that the playlist was not loaded.
			if(playlist == null) {
				// If fails, notify the activity.
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filePath);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			// Sanity checks.
			if(playlist == null) {
				return;
			}
			// If succeeds, notify the activity.
			Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is set before the broadcast is sent, so receivers calling
			// getSharedPlaylist() get the new one.
			sharedPlaylist = playlist;
			broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filePath);
			broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(broadcast);
			return;
		} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = sharedPlaylist;
			// Sanity checks.
			if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, (String)null);
				return;
			}
			// The id is captured before expansion, so failure broadcasts name the playlist that
			// was being expanded.
			final String oldPlaylistId = playlist.id;
			// The resource ids default to 0. Resources.getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so callers must supply
			// all four.
			final int audioListResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titleListResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionListResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypeListResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filePath = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
			// Saving is requested only with a non-empty path and the extra set. A null path
			// reaches savePlaylist, which reports ERROR_SAVING.
			final boolean save = "".equals(filePath) ? false : intent.getBooleanExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			// Get a playlist object.
			Playlist expandedPlaylist = null;
			// This thread might have been cancelled while starting up.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, playlist.id);
			} else if(playlist != null) {
				// Perform the expansion.
				final Resources resources = getResources();
				if(resources != null) {
					Playlist newPlaylist = null;
					// Get the playlist expander.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if(expander != null) {
						// Get the arrays of resources.
						final String[] audioListResources = resources.getStringArray(audioListResId);
						final String[] titleListResources = resources.getStringArray(titleListResId);
						final String[] descriptionListResources = resources.getStringArray(descriptionListResId);
						final String[] trackTypeListResources = resources.getStringArray(trackTypeListResId);
						expander.filesList = playlist.files;
						expander.descriptionsList = playlist.descriptions;
						expander.titlesList = playlist.titles;
						expander.trackTypesList = playlist.trackTypes;
						// Expand and get the new playlist.
						newPlaylist = expander.expand(audioListResources, titleListResources, descriptionListResources, trackTypeListResources).build();
					} // if
					expandedPlaylist = newPlaylist;
				}
			} // if
			// We might have been cancelled while asynch expanding. Be sure.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, oldPlaylistId);
				return;
			}
			// If failed, notify the activity and exit thread.
			if(expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, oldPlaylistId);
				return;
			}
			// EXPANDED is set before the optional save, which then moves the status to SAVING and
			// then to SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDED);
			// Let the audio service know about the expansion.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			// If succeeds, notify the activity.
			final Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// This is set before sending for the same reason as in LOAD.
			sharedPlaylist = expandedPlaylist;
			broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			broadcaster.sendBroadcast(broadcast);
			// Save the newly-expanded playlist to persistent storage.
			if(save) {
				savePlaylist(expandedPlaylist, filePath);
			}
			return;
		} else if((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Extract other info from the intent.
			final String filePath = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
			// Save the playlist.
			savePlaylist(sharedPlaylist, filePath);
			return;
		} else if((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Ignore the action. It is handled in onStartCommand.
			return;
		}
		
	} // onHandleIntent
	
	/**
	 * CANCEL is handled here because onStartCommand runs on the main thread as soon as the intent
	 * arrives, while onHandleIntent takes intents one at a time on the worker thread. A cancel
	 * queued behind a running LOAD or EXPAND would otherwise only be seen after that work ended.
	 * The intent is still passed to super, so it is queued and later ignored in onHandleIntent.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// The flag stays set for the rest of this instance's life.
				cancelled = true;
				if(playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand
	
	// Save a playlist to persistent storage.
	private void savePlaylist(final Playlist playlist, final String filePath) {
		// Sanity checks.
		if(playlist != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			// Get an object to provide input-output of the playlist.
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if(playlistIo == null) {
				return;
			}
			try {
				// Save the playlist to file.
				playlistIo.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);
				// If succeeds, notify the activity.
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filePath);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch(final IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty path, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	} // savePlaylist
	
	
}
