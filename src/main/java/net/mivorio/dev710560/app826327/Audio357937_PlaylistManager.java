/*
 * Runs playlist load, expand, save and cancel requests for one static current playlist, one
 * request at a time on the IntentService worker thread. Each step writes a PlaylistStatus both to
 * a field and to private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * checks can read it from other components. Loading and saving go through Playlist.PlaylistLoader
 * and expanding through Playlist.PlaylistExpander. Results go out as local broadcasts, and
 * AudioService is told directly about loaded and expanded playlists. Cancel requests are acted on
 * in onStartCommand rather than in the queue.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio357937_PlaylistManager extends IntentService {
	/**
	 * Every action string starts with the text returned by getActionPrefix, so callers can match
	 * broadcasts or build actions from that prefix.
	 */
	private static final String actionLoad = "net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.action.LOAD";
	private static final String actionExpand = "net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.action.EXPAND";
	private static final String actionSave = "net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.action.SAVE";
	private static final String actionCancel = "net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.action.CANCEL";

	private static final String broadcastErrorAction = "net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.ERROR";
	private static final String broadcastLoadedAction = "net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String broadcastNotLoadedAction = "net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcastExpandedAction = "net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String broadcastSavedAction = "net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use a prefix without the Audio357937 segment, so they do not start with
	 * getActionPrefix(); createLoadIntent spells two of them out literally and must stay in step
	 * with these constants.
	 */
	private static final String extraStatus = "net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS";
	private static final String extraFilename = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME";
	private static final String extraPlaylistId = "net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extraMaxAgeMillis = "net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String extraFilesResId = "net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTitlesResId = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraDescriptionsResId = "net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResId = "net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extraSaveAfterExpanding = "net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file holding the single "STATUS" key that setStatus writes and
	 * readStatus reads.
	 */
	private static final String preferencesFilename = "net.mivorio.dev710560.app826327.Audio357937.PlaylistManager";

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader store;

	/**
	 * In-memory copy of the last status; the extraStatus value in error and not-loaded broadcasts
	 * is taken from here, not from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the current playlist outlives each service instance, which IntentService stops
	 * once its queue is empty.
	 */
	private static Playlist playlist;

	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading as well, since expanding replaces the current playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 turns off the age check in loadPlaylist, which only applies it when maxAge > 0;
	 * without the extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		final Intent loadIntent = new Intent(
				net.mivorio.dev710560.app826327.Audio357937_PlaylistManager.actionLoad, null, context,
				Audio357937_PlaylistManager.class);
		loadIntent.putExtra(
				"net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
		loadIntent
				.putExtra(
						"net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS",
						0L);
		return loadIntent;
	}

	/**
	 * EXPANDING also counts as saving, because an expand request can finish by saving the result.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; stored values come from name(), so valueOf
	 * maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences savedValues = context.getSharedPreferences(
				preferencesFilename, Context.MODE_PRIVATE);
		if ((savedValues != null) && savedValues.contains("STATUS")) {
			result = PlaylistStatus.valueOf(savedValues.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio357937_PlaylistManager.playlist = playlist;
	}

	public Audio357937_PlaylistManager() {
		super("Audio357937_PlaylistManager");
	}

	/**
	 * Receivers tell failures apart by the attached status name; filename and playlist id are
	 * attached only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastErrorAction);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraStatus, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(extraFilename, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(extraPlaylistId, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an IOException.
	 * Only the last three change the status; a cancelled or failed loader leaves it at LOADING.
	 * Example: with maxAge 86400000 and a file stamped 90000000 ms before loading began, age
	 * exceeds maxAge and the status becomes STALE. A future timestamp gives a negative age and is
	 * stale too.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		store = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (store != null) {
			try {
				// Age is measured from the start of loading, so the time spent reading the file
				// does not count.
				final long nowMillis = System.currentTimeMillis();
				store.load(this, filename);
				if (store.isCancelled() || store.hasFailed()) {
					return null;
				}
				final long age = nowMillis - store.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = store.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the new playlist before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress runs to completion.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (actionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(extraFilename);
				final long maxAge = intent.getLongExtra(
						extraMaxAgeMillis,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = null;
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a loaded result. cancelled is never reset, so after
					// one cancel every later load or expand in this instance reports cancellation.
					if (cancelled
							|| (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(broadcastLoadedAction);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							playlist = loadedPlaylist;
							broadcastIntent
									.putExtra(extraFilename, filename);
							broadcastIntent
									.putExtra(extraPlaylistId, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Loading playlist failed
						final Intent broadcastIntent = new Intent();
						// The status tells why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed.
						broadcastIntent.setAction(broadcastNotLoadedAction);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(extraStatus, status.name());
						broadcastIntent.putExtra(extraFilename, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (actionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = net.mivorio.dev710560.app826327.Audio357937_PlaylistManager.playlist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldPlaylistId = pl.id;
				Playlist resultPlaylist = null;
				// Each id defaults to 0, which is not a valid resource id, so callers must supply
				// all four string-array ids.
				final int filesRes = intent.getIntExtra(
						extraFilesResId, 0);
				final int titlesRes = intent.getIntExtra(
						extraTitlesResId, 0);
				final int descriptionsRes = intent.getIntExtra(
						extraDescriptionsResId, 0);
				final int typesRes = intent.getIntExtra(
						extraTrackTypesResId, 0);
				final String filename = intent
						.getStringExtra(extraFilename);
				// A null filename passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(
								extraSaveAfterExpanding,
								false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
				} else if (pl != null) {
					final Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(pl.id, pl.name);
						if (expander != null) {
							final String[] files = r.getStringArray(filesRes);
							final String[] titles = r.getStringArray(titlesRes);
							final String[] descriptions = r
									.getStringArray(descriptionsRes);
							final String[] types = r.getStringArray(typesRes);
							// The expander takes the root URL, suffixes and item count from the
							// current playlist, so the expanded playlist keeps them.
							expander.rootUrl = pl.rootUrl;
							expander.fileSuffix = pl.fileSuffix;
							expander.titleSuffix = pl.titleSuffix;
							expander.itemCount = pl.itemCount;
							resultPlaylist = expander.expand(files, titles,
									descriptions, types).build();
						}
					}
				}
				// The id saved before expanding is reported, because the static playlist has not
				// been replaced on this path.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (resultPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(resultPlaylist);
					if (resultPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastExpandedAction);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlist = resultPlaylist;
						broadcastIntent.putExtra(extraPlaylistId,
								resultPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving happens after the expanded broadcast, so the status goes EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(resultPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (actionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(extraFilename);
				// Saves whichever playlist is current at the moment this request is handled.
				savePlaylist(playlist, filename);
			} else if (actionCancel.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	private void savePlaylist(Playlist outPlaylist, final String filename) {
		if (outPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// store now points at the saving loader, so a cancel or onDestroy during the save
			// finds it here.
			store = new Playlist.PlaylistLoader(outPlaylist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcastSavedAction);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(extraFilename, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences savedValues = getSharedPreferences(
				preferencesFilename, Context.MODE_PRIVATE);
		if (savedValues != null) {
			final SharedPreferences.Editor editor = savedValues.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still running on the worker. stopSelf leads to onDestroy, which cancels
	 * the loader and expander again. The cancel intent is still passed to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (actionCancel.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
