/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, and announces each outcome through local broadcasts. Every phase change goes through
 * setStatus, which keeps the status in a field and in private SharedPreferences, so other
 * components can query it through readStatus and its helpers. LOAD reads a file with
 * Playlist.PlaylistLoader, EXPAND builds a new playlist from string-array resources with
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. The static currentPlaylist is
 * shared state: a successful load or expand replaces it, and expand and save read it. CANCEL is
 * intercepted in onStartCommand on the main thread, so it can flag the loader or expander that the
 * worker is still running.
 */
package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio357564_PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so one value is shared by every instance of the service and by the static getter and
     * setter.
     */
    private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read by the worker. Nothing in this class
	 * resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel the load or save that is in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio357564_PlaylistManager() {
        super(Audio357564_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev710560.app826327.Audio357564.PlaylistManager.";
    }

    /**
     * A MAX_AGE of 0 turns off the staleness check, because loadPlaylist only applies it for
     * positive values. Without this extra, onHandleIntent would use a one-day default.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio357564_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Reads the stored preference rather than the field, so code outside the running service sees
     * the last value setStatus committed. It returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences info = context.getSharedPreferences("net.mivorio.dev710560.app826327.Audio357564.PlaylistManager", Context.MODE_PRIVATE);
        if (info != null) {
            if(info.contains("STATUS"))
                status = PlaylistStatus.valueOf(info.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
		// A save still in progress is allowed to finish. Loads and expansions are only flagged as
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning()))
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * The STATUS extra comes from the current field, so callers call setStatus before
     * broadcasting.
     */
    private void broadcastError(String filename, String expandingId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
        if (expandingId != null)
            broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", expandingId);
        broadcaster.sendBroadcast(broadcast);
    }

    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is rejected without touching storage and
		// reported as ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
    			try {
    				playlistStorage.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
    			} catch (IOException e) {
    				e.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(filename, null);
    			}
            }
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IOException.
	 * Cancellation and failure leave the status unchanged, usually LOADING. Example: with maxAge
	 * 86,400,000 and a timestamp two days before now, loadTime is 172,800,000, which exceeds
	 * maxAge and gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// Captured before the load, so the time the load takes is not counted in the age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				long loadTimeMilliseconds = now - playlistStorage.timestamp;
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed())
					return playlist;
				// A negative age, meaning the timestamp lies after now, is also treated as stale.
				if (maxAgeMilliseconds > 0 && (loadTimeMilliseconds < 0 || loadTimeMilliseconds > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistStorage.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent stores the playlist and
				// broadcasts.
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

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences info = getSharedPreferences("net.mivorio.dev710560.app826327.Audio357564.PlaylistManager", Context.MODE_PRIVATE);
		if (info != null) {
			SharedPreferences.Editor editor = info.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        Playlist expandingPlaylist = null;
        if ((getActionPrefix()+"action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
            // Falls back to one day, 86,400,000 ms, when the extra is absent.
            long maxAgeMilliseconds = intent.getLongExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
            } else {
    			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
    			// Any of the three cancel flags wins, even if a playlist was loaded. In that case
    			// currentPlaylist is left unchanged.
    			if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    			} else {
    				if (playlist != null) {
    					if (playlist != null) {
    					    Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
    					}
    				} else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader was cancelled or failed.
                        broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
    				}
    			}
            }
        } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot
            // change it during expansion.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String id = playlist.id;
                // Each resource id defaults to 0 when the caller leaves the extra out.
                int filesResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                boolean save = false;
                String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, so save may be true and savePlaylist then
                // reports ERROR_SAVING.
                if (!"".equals(filename))
                    save = intent.getBooleanExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes id and name in its constructor. Folder, extension,
                        // format and options are copied onto it below.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.folder = playlist.folder;
                            playlistExpander.extension = playlist.extension;
                            playlistExpander.format = playlist.format;
                            playlistExpander.options = playlist.options;
                            expandingPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
				}
				// A cancellation during expansion takes precedence over any playlist produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else {
					if (expandingPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before it becomes
                        // currentPlaylist and before the broadcast.
                        AudioService.onPlaylistExpanded(expandingPlaylist);
						if (expandingPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandingPlaylist;
                            broadcast.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", expandingPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expandingPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
            }
        } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
			// savePlaylist sets SAVING again for valid input, or ERROR_SAVING for a null playlist
			// or filename.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
        } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is busy. super still queues the CANCEL intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if((getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (playlistStorage != null)
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
                // stopSelf with no start id asks the service to stop. onDestroy then flags any
                // loader or expander that is still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
