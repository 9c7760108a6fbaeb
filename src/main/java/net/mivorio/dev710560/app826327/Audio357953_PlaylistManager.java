/*
 * Runs queued load, expand and save requests for playlists on the IntentService worker thread and
 * reports each outcome as a local broadcast. The playlist being worked on is kept in a static
 * field, so a load or expand replaces it and a later expand or save reads it. Each step records a
 * PlaylistStatus in the volatile field and in SharedPreferences, so other components can poll it
 * through the static helpers. A CANCEL intent is acted on at once in onStartCommand on the main
 * thread. It sets flags that the running request checks after its long steps.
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

// This is the service that manages loading, saving, and expanding playlists.
public class Audio357953_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences key under which setStatus stores the status name and readStatus reads it
	 * back.
	 */
	private static final String STATUS_PREF = "STATUS";
	/**
	 * Used as the SharedPreferences file name, so writer and readers must agree on it, and as the
	 * base of getPrefix.
	 */
	private static final String CLASS_NAME =
			"net.mivorio.dev710560.app826327.Audio357953.PlaylistManager";

	/**
	 * Static so it outlives each service instance. IntentService stops itself when its queue
	 * empties, and a later EXPAND or SAVE still needs the playlist from an earlier LOAD.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset on this instance. Every later LOAD on the same
	 * instance reports CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;


	public Audio357953_PlaylistManager() {
		super("Audio357953_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the staleness test. An intent without
	 * that extra falls back to 86400000 ms in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.action.LOAD", null,
				context, Audio357953_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getPrefix() {
		return CLASS_NAME + '.';
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise it maps the stored name back
	 * with valueOf, so the stored text must be an exact PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
				ctx.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF)) {
				String strStatus = prefs.getString(STATUS_PREF,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}

	// Getters and Setters
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Reads the persisted status rather than the instance field, so it works with no running
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Intercepts CANCEL before it is queued. If it only reached onHandleIntent, it would wait
	 * behind the running task. The intent is still passed to super, where it is queued and
	 * ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Respond to the cancel action by cancelling the onHandleIntent
		// loading-playlist, saving-playlist, or expanding-playlist tasks.
		if (intent != null) {
			String action = intent.getAction();
			if ("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel any running tasks
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
				long maxAge =
						intent.getLongExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				Playlist playlist = null;
				// An empty or missing filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation can arrive from onStartCommand while loadPlaylist runs, so it is
				// checked after loading and overrides any result.
				if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so a receiver that calls getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						localIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
						localIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist set, such as STALE or NOT_FOUND, so
						// receivers can tell why no playlist came back.
						localIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			else if ("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String[] files = null, titles = null, descriptions = null, types = null;
				String filename = null, playlistId = null;
				boolean saveAfterExpanding = false;
				// Expansion works from the current playlist. Without a prior load or set, it fails
				// with ERROR_EXPANDING and an error broadcast that has no filename or id.
				Playlist settings = currentPlaylist, expandedPlaylist = null;
				if (settings != null)
					playlistId = settings.id;
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				int filesResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
				// A null filename also passes this test. In that case savePlaylist later reports
				// ERROR_SAVING.
				if (!"".equals(filename))
				{
					saveAfterExpanding =
							intent.getBooleanExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, settings.id);
				}
				else if (settings != null) {
					Resources res = getResources();
					if (res != null) {
						// Assigned to the field so that a CANCEL arriving during expand() can
						// reach it through onStartCommand or onDestroy.
						expander = new Playlist.PlaylistExpander(settings.id, settings.name);
						if (expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							types = res.getStringArray(typesResId);
							expander.filesSource = settings.filesSource;
							expander.titlesSource = settings.titlesSource;
							expander.descriptionsSource = settings.descriptionsSource;
							expander.typesSource = settings.typesSource;
							expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before receivers hear the broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						localIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}
					// Runs only after the expanded playlist has become current and been announced,
					// so a save failure does not undo the expansion.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			}
			else if ("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename =
						intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current. With none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null on cancellation, loader failure, staleness or an I/O exception. Only a usable
	 * playlist sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		long age = 0, now = 0;

		if (loader != null) {
			try {
				// The time is taken before load, so the age measures the stored timestamp against
				// the request's start.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						age = now - loader.timestamp;
						// With now=100000, timestamp=40000 and maxAge=86400000, age is 60000 and
						// the load is fresh. A timestamp later than now gives a negative age and
						// counts as STALE.
						if (maxAge > 0 && (age < 0 || age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one wrapping the playlist. onDestroy therefore avoids
		// cancelling it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
			localIntent.setAction("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
			localBroadcastManager.sendBroadcast(localIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the status field, so callers set the failure status first, as every caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			localIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			localIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Updates the field for this instance and persists the name. commit() writes synchronously, so
	 * a readStatus on another thread right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

}
