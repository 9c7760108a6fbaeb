/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * LOAD reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND rebuilds the
 * current playlist from four string-array resources, and SAVE writes the current playlist to a
 * file. The static currentPlaylist links these steps: a successful load or expand replaces it, and
 * expand and save read it. Every status change is written to private SharedPreferences, so the
 * static status helpers can query it from any context. A CANCEL intent is handled in
 * onStartCommand on the main thread, which sets flags the worker checks after each step.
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
 * IntentService to handle loading, expanding & saving of audio playlists.
 * This runs in a separate thread and broadcasts its results locally.
 */
public class Audio357576_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives each service instance and is shared by later LOAD, EXPAND
	 * and SAVE intents and by the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;		
    /**
     * These three are written on the worker thread and touched from onStartCommand and onDestroy
     * on the main thread, so each is volatile to keep both threads in step.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    public Audio357576_PlaylistManager()
	{
		super("Audio357576_PlaylistManager");
	}

	/**
	 * Passes a maximum age of 0, which loadPlaylist treats as never expiring, so a playlist loaded
	 * through this intent is never reported STALE.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{		
		Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.action.LOAD", null, context, Audio357576_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
    /**
     * Returns the text that every action and broadcast name in this class begins with; the extra
     * keys use a different prefix.
     */
    public static String getPrefix()
    {
        return "net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.";
    }

	/**
	 * Returns the playlist only when loading succeeded and the age check passed; otherwise it
	 * returns null with the reason left in status. On cancel or loader failure no status is set
	 * here, so status still reads LOADING for the caller.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs)
    {
        // Load this playlist into memory
        Playlist pl = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if( playlistLoader != null )
        {
            try
            {
                // Taken before load so that the time spent reading the file doesn't count toward
                // the playlist's age.
                long nowMilliSecs = System.currentTimeMillis();

                // Load the playlist
                playlistLoader.load(this, playlistFilename);

                // It may have been cancelled or stopped meanwhile
                if( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() )
                {
                    // Maximum age of 0 means it doesn't expire
                    long ageMs = nowMilliSecs - playlistLoader.timestamp;
                    // A negative age means the stored timestamp is ahead of the clock, which also
                    // counts as stale. Example: now 10000, timestamp 4000, age 6000; with max 5000
                    // this gives STALE and pl stays null, while with max 0 the playlist is
                    // accepted.
                    if (maxAgeMilliSecs > 0 && (ageMs < 0 || ageMs > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        pl = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            }
            catch (FileNotFoundException fe)
            {
                // Checked before IOException because FileNotFoundException is a subclass and would
                // otherwise be caught as a general load error.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

	// Static method to get playlist loading status from prefs
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager", MODE_PRIVATE);
		if( sharedPrefs != null && sharedPrefs.contains("STATUS"))
		{
			// Falls back to UNKNOWN when the preference file or the STATUS key is absent.
			ps = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}
	
	/**
	 * Sends the current status name, so receivers can tell which failure occurred; filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS", status.name());
		if( filename!=null ) intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
		if( playlistId!=null ) intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	// Static method to set the playlist currently loaded
	static void setCurrentPlaylist(Playlist cpl)
	{
		currentPlaylist = cpl;
	}

	/**
	 * Reports ERROR_SAVING at once for a null playlist or a null or empty filename. Otherwise the
	 * playlist is wrapped in a loader held in playlistLoader, which onDestroy skips while status
	 * is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if( playlist==null || filename==null || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if( playlistLoader != null )
			{
				try
				{
					playlistLoader.save(this, filename);	
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a receiver that calls getStatus on any broadcast sent
	 * afterwards sees the matching status.
	 */
	private void setStatus(PlaylistStatus ps)
	{
		status = ps;
		SharedPreferences sharedPrefs = getSharedPreferences("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager", MODE_PRIVATE);
		if( sharedPrefs != null )
		{
			SharedPreferences.Editor spe = sharedPrefs.edit();
			if( spe != null )
			{
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}
	
	// Static method to get currently loaded playlist
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus ps = getStatus(contextWrapper);
		return ps==PlaylistStatus.LOADING || ps==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus ps = getStatus(contextWrapper);
		return ps==PlaylistStatus.SAVING || ps==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Use a LocalBroadcastManager as this event should only be seen by
		// those listening from the same process
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone during a save so that a partly written file isn't cut short; the
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy ()
	{
		// If the loader or expander are active, stop them
		if( status != PlaylistStatus.SAVING )
		{
			if( playlistLoader != null )
			{
				if( playlistLoader.isPending() || playlistLoader.isRunning() )
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if( playlistExpander != null )
		{
			if( playlistExpander.isPending() || playlistExpander.isRunning() )
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Each branch sets a working status first, so the static query helpers report activity
			// while the request runs.
			if ( "net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
				// An intent without this extra gets a maximum age of 86400000 ms, 24 hours;
				// createLoadIntent always supplies 0.
				long maxAgeMilliSecs = intent.getLongExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if( playlistFilename==null || "".equals(playlistFilename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else
				{
                    Playlist pl = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (pl == null)
                    {
                        // Broadcast that it didn't load
                        Intent newIntent = new Intent();
                        newIntent.setAction("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS", status.name());
                        newIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", playlistFilename);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                    else // Loading finished OK so broadcast its id & filename
                    {
                        Intent newIntent = new Intent();
                        newIntent.setAction("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist, so a failed load
                        // keeps the previous one available to EXPAND and SAVE.
                        currentPlaylist = pl;
                        newIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", playlistFilename);
                        newIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
				}
			}
			else if( "net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				if( p==null )
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String originalPlaylistId = p.id;
					// Each of the four ids defaults to 0 when absent, so callers must supply all
					// four array resource ids for getStringArray to find them.
					int filesId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING for
					// it.
					boolean saveAfterExpanding = !"".equals(filename) 
							   && intent.getBooleanExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist ple = null;
					if( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);						
					}
					else 
					{
						if( p != null )
						{
							Resources resources = getResources();
							if( resources != null )
							{
								// The expanded playlist keeps the original id and name, and copies
								// the title, author, description and artwork from the current
								// playlist.
								playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
								if( playlistExpander != null )
								{
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
		    						String[] descriptions = resources.getStringArray(descsId);
		    						String[] trackTypes = resources.getStringArray(typesId);
		    						playlistExpander.title = p.title;
		    						playlistExpander.author = p.author;
		    						playlistExpander.description = p.description;
		    						playlistExpander.artwork = p.artwork;
									ple = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The expansion may have been cancelled while it ran
					if( playlistExpander != null && playlistExpander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);						
					}
					else if( ple != null )
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Tell the service that the original playlist was expanded
						AudioService.onPlaylistExpanded(ple);
						// Broadcast the id of the expanded playlist
						if( ple != null )
						{
							Intent newIntent = new Intent();
							newIntent.setAction("net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the shared one, so a later SAVE intent
							// writes the expanded form.
							currentPlaylist = ple;
							newIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.PLAYLIST_ID", ple.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// Save if asked to in the intent
						if( saveAfterExpanding )
						{
							// Runs after the EXPANDED broadcast, so receivers see the expansion
							// first and then PLAYLIST_SAVED or an ERROR broadcast.
							savePlaylist(ple, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
			}
			else if( "net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If nothing has loaded yet this is null, and savePlaylist then sets ERROR_SAVING.
				Playlist p = currentPlaylist;
				String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME");
				savePlaylist(p, filename);
			}
			else if( "net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancel is handled in onStartCommand()
			}
		}		
	}

	/**
	 * IntentService calls this on the main thread before it queues the intent, so a CANCEL takes
	 * effect while the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check for Cancel request intent
		if( intent != null )
		{
			String action = intent.getAction();
			if( "net.mivorio.dev710560.app826327.Audio357576.PlaylistManager.action.CANCEL".equals(action) )
			{
				// Stays set for the rest of this instance, so every later LOAD or EXPAND it
				// handles reports as cancelled.
				cancelled = true;
				// Stop the playlist loader or expander and stop this IntentService
				if( playlistLoader != null )
				{
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
				
				if( playlistExpander != null )
				{
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
