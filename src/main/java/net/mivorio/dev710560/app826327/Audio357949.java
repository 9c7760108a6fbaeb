/*
 * Shows a fixed list of audio tracks, lets the user play them through a bound AudioService, and
 * manages their downloads through a bound AudioCacheService. The playlist is either built directly
 * from resource arrays or loaded, expanded and saved by Audio357949_PlaylistManager, which reports
 * back through local broadcasts handled by PlaylistManagerReceiver. Playback state comes back
 * through AudioServiceReceiver, and both receivers update the shared playlist and audioService
 * fields that the buttons, seek bar and list adapter read. Service bindings and receivers are set
 * up in onStart and released in onStop. The row context menu opens a track-info dialog fed by a
 * background MetadataTask, shares a track, or sets a track as a system sound after the
 * write-settings and storage permissions are granted.
 */
package net.mivorio.dev710560.app826327;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance handles the control buttons, list row clicks and row context-menu creation;
 * refreshPlaylistUi passes it three times to PlaylistAdapter for those roles.
 */
public class Audio357949 extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent is
	 * reachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Track whose details the progress dialog is fetching. Context-menu group 6 sets it,
	 * onPrepareDialog reads it to start the fetch, and onSaveInstanceState saves it so a recreated
	 * activity can resume the fetch. It is cleared when the info arrives or the dialog is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Metadata fetch in flight for pendingItem. Cancelling the progress dialog or destroying the
	 * activity cancels it.
	 */
	MetadataTask infoTask;
	/**
	 * isNewBadUrl compares against this value, and it is saved and restored with the instance
	 * state.
	 */
	volatile String lastBadUrl;
	/**
	 * True while the track-info dialog should show its contents; onPrepareDialog fills the dialog
	 * only when this is set, and the dialog's OK and cancel handlers reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the playlist comes from the manager service (load, expand, save) rather than being
	 * built in place; onStop and onRestart act only when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit auto-play track is pending, the first point where both the
	 * playlist and the service exist plays track 0 and then clears the flag.
	 */
	private boolean restoreTrackPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu starts the spinner once refreshItem is available.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefresh;
	int lastColorIndex = -1;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) held across the permission dialog,
	 * the system permission prompt and the write-settings screen. A value of -1 means no request
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Row position of the track to set as a sound, paired with pendingRequestCode. A value of -1
	 * means nothing is pending.
	 */
	private int pendingRequestExtra = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	private String statusText;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Toast toast = null;
	private CacheHelper cacheHolder;
	/**
	 * applyToolbarColors replaces this starting value, and it survives only if the theme has no
	 * toolbar theme attribute.
	 */
	private int accentColor = -536870913;
	private int toolbarColor;
	private int tintColor = -536870913;
	/**
	 * serviceBinding blocks a second bindService from onStart while a bind is already in flight.
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * These flags decide which sound and share entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides whether the share action is pinned to the toolbar or removed from the options menu.
	 */
	private boolean shareEnabled = true;
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * Toggled by titleBlinker on each tick, so the current-time view alternates between shown and
	 * hidden.
	 */
	private boolean titleVisible = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created with the activity on the UI thread, so showTrackInfo and the info fallbacks post
	 * their work here to touch views from background callbacks.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent extra "AutoPlayTrack". It is consumed once, by whichever
	 * of onServiceConnected or refreshPlaylistUi first has both a playlist and a service, and then
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask syncTask;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Binding to AudioService. On connect it adopts or seeds the service's playlist and performs
	 * any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(
			ComponentName componentName,
			IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder)iBinder;
			// The binder exposes the service through serviceRef. The null checks below on
			// audioService skip playlist syncing if no service is obtained.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// Refreshes first so the seek bar and buttons reflect the service before the playlist
			// is reconciled.
			refreshPlayerUi();

			// A service that is paused on this playlist resumes the blinking time display that
			// signals the paused state.
			if (audioService != null &&
				isCurrentPlaylistPlaying() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (titleBlinker != null)
					titleBlinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// A service with no tracks takes this activity's playlist without starting
				// playback.
				if (serviceList == null || serviceList.size() == 0)
				{
					// nothing playing, update service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(serviceList))
				{
					// take over the service's playlist
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}

				// An explicit track from the launch intent takes priority over restoring track 0.
				// Both paths clear restoreTrackPending so neither runs again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					restoreTrackPending = false;
				}
				else if (restoreTrackPending)
				{
					playTrack(0);
					restoreTrackPending = false;
				}
			}

			// Icons are drawn from the saved preferences rather than from the service's own modes.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Binding to AudioCacheService. Each connection starts a fresh CacheSyncTask that reconciles
	 * this playlist's cache records, and onStop cancels it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(
			ComponentName componentName,
			IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder)iBinder;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Audio357949_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio357949.this;
			// The task receives the activity through a field and reads playlist, cacheService and
			// audioService from its background thread.
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheHolder = null;
		}
	};
	/**
	 * Each tick flips the current-time view between visible and invisible. It is started when
	 * playback pauses, and stopTitleBlink stops it and leaves the view visible.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * Polls the service position once per second. It reposts itself only while isPlaying() is
	 * true, so pausing or stopping ends the loop; refreshPlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				// A position of -1 means the service has none. The bar is still given that value,
				// but the time text shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Static helpers that let other classes in this package reach private state: deliver fetched
	 * info, reset the dialog scroll offset, or clear the pending item or task. The helpers other
	 * than the first return the value they stored.
	 */
	static void access$3300(Audio357949 activity, AudioItem item, ShoutcastInfo info)
	{
		activity.showTrackInfo(item, info);
	}

	static int access$5100(Audio357949 activity)
	{
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem access$5400(Audio357949 activity)
	{
		activity.pendingItem = null;
		return null;
	}

	static MetadataTask access$5600(Audio357949 activity)
	{
		activity.infoTask = null;
		return null;
	}

	/**
	 * Builds the share text for one track. For example, title "Song", empty album, artist "A" and
	 * year "1999" give "Song (A, 1999)", and a remote item then gets " " plus its uri appended.
	 * With no title the uri alone is used. The result is always wrapped in the listening_to
	 * string, even when the description is empty.
	 */
	private String describeItem(AudioItem item)
	{
		String desc = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesis is added only if at least one of album, artist or year is
				// non-empty, and its parts are comma-separated in that order.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					}
					else
					if (hasArtist)
					{
						title += artist;
						if (hasYear)
							title += ", " + year;
					}
					else
					if (hasYear)
						title += year;
					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}

				desc = title;
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
					desc = item.uri;
			}
		}

		return getString(R.string.listening_to, desc);
	}

	/**
	 * requestCode 1, 2 or 3 selects ringtone, notification or alarm. The second argument is the
	 * row position from the context menu and is passed on as setAsSound's track index.
	 */
	private void setSoundWithPermission(int requestCode, int soundType)
	{
		pendingRequestCode = requestCode;
		pendingRequestExtra = soundType;
		// With storage permission already granted, the sound is set at once and the pending
		// request is cleared. Otherwise the request stays pending until onRequestPermissionsResult
		// arrives with the same code.
		if (ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case 1: setAsSound(soundType, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsSound(soundType, RingtoneManager.TYPE_ALARM); break;
			}

			pendingRequestCode = -1;
			pendingRequestExtra = -1;
		}
		else
		{
			// When the platform asks for a rationale, a dialog explains the request first. Its
			// positive button starts the permission request, and the negative button or a cancel
			// drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// show dialog then ask for permission
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio357949.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than
	 * maxAgeMillis. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357949.PlaylistManager.action.LOAD",
			null, this, Audio357949_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357949_playlist.json");
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, so callers switch on which button was pressed.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the service's playback state. It returns true when any record changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio357949 activity;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Settings are read once per run. With caching disabled, every file check below
				// counts as missing.
				boolean useCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// currentItem is the empty item unless the service is playing this same
					// playlist, so no row is treated as the current track otherwise.
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (this.isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String fromUri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						if (activity.cacheService.hasCacheItem(fromUri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							// A record marked cached whose file is gone, or whose cache is
							// disabled, loses its cached flag.
							if (cacheItem.cached)
							{
								boolean fileExists = useCache &&
									activity.cacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									(new File(activity.cacheService.getCachedFilePath(cacheItem.fileName))).exists();
								if (!fileExists)
								{
									activity.cacheService.setItemFlag(fromUri, false);
									result = true;
								}
							}
							else
							{
								// A record in DOWNLOADED state that is not flagged gets the flag
								// if its file exists, or falls back to NONE. For example, a
								// deleted file takes DOWNLOADED to NONE.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = useCache &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(activity.cacheService.getCachedFilePath(cacheItem.fileName))).exists();
									if (fileExists)
										activity.cacheService.setItemFlag(fromUri, true);
									else
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									result = true;
								}
							}

							// The state comes from the record read before the updates above.
							CacheItem.CacheState state = cacheItem.state;
							// When auto-download is on, queued items start downloading, but only
							// downloadable ones that are not live streams.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.downloadFile(item.uri);
							}
							else
							if (state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING)
							{
								if (!isCurrentPlaylist || !isCurrentTrack)
								{
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						// The service's current track gets its status from the live player:
						// STREAMING or PLAYING while playing, PAUSED while paused, and unchanged
						// otherwise.
						if (isCurrentPlaylist && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setItemStatus(fromUri,
										CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setItemStatus(fromUri,
										CacheItem.CacheState.PLAYING);
								}

								result = true;
							}
							else
							if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemStatus(fromUri,
									CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else
				{
					// With no bound audio service, only the file checks run. Each continue skips
					// an item whose record needed no change, so result stays false for it.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (this.isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String fromUri = item.uri;
						if (activity.cacheService.hasCacheItem(fromUri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							if (cacheItem.cached)
							{
								boolean fileExists = useCache &&
									activity.cacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									(new File(activity.cacheService.getCachedFilePath(cacheItem.fileName))).exists();
								if (fileExists)
									continue;
								activity.cacheService.setItemFlag(fromUri, false);
							}
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = useCache &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(activity.cacheService.getCachedFilePath(cacheItem.fileName))).exists();
									if (fileExists)
										activity.cacheService.setItemFlag(fromUri, true);
									else
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								else
									continue;
							}

							result = true;
						}
					}
				}
			}
			else
			if (activity.playlist != null && activity.cacheService == null)
			{
			}

			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean changed = (Boolean)o;
			// A cancelled task, or a run with no changes, leaves the list alone.
			if (!this.isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Called when a metadata fetch finishes. It clears the task and pending item at once, then
	 * posts to the UI thread to dismiss the progress dialog, fill the dialog texts and show the
	 * track-info dialog.
	 */
	private void showTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		infoTask = null;
		pendingItem = null;
		if (handler == null)
			return;

		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(DIALOG_PROGRESS);
				// With non-empty stream info, the title gets the current song after a blank line,
				// and the stats text lists status, listeners, peak, maximum and bitrate on
				// separate lines. Otherwise only the item title is shown and the stats section is
				// hidden.
				if (info != null && info != ShoutcastInfo.empty())
				{
					String sep = System.getProperty("line.separator");
					trackInfoTitle = info.getSongTitle().length() > 0 ?
						item.title + sep + sep + info.getSongTitle() : item.title;
					trackInfoShoutcast = getString(
						info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
						sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
						sep + getString(R.string.metadata_peak_listeners, info.peakListeners) +
						sep + getString(R.string.metadata_max_listeners, info.maxListeners) +
						sep + getString(R.string.metadata_bitrate, info.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are cleared so onPrepareDialog hides those sections for
				// fetched info.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewBadUrl(item.uri);
			}
		});
	}

	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist. The service
	 * list is shuffled only when the activity has no playlist or its order differs from the
	 * activity's, so a shared or already matching list is not shuffled twice. The mode is then
	 * saved under PLAYLIST_MODE and the optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String prefix)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !serviceList.hasSameOrder(playlist)))
			{
				serviceList.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (prefix != null && prefix.length() > 0)
			showToast(prefix);
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the accent color; SEQUENTIAL and any other value
	 * use the plain shuffle icon with the tint color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		int color;
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. The colored modes use the accent color and
	 * OFF uses the tint color, and the final filter set at the end decides what is drawn.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		int color;
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			switch (mode)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;

				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the playlist, redraws the icon, saves it under
	 * REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String prefix)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (prefix != null && prefix.length() > 0)
			showToast(prefix);
	}

	/**
	 * Pause is shown only when canShow is true and the service holds this playlist; in every other
	 * case play is shown. Buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean canShow)
	{
		canShow = canShow && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (canShow)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (canShow)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a non-null url that differs from lastBadUrl. onPrepareDialog uses it to decide
	 * whether to query a live stream for metadata.
	 */
	private boolean isNewBadUrl(String html)
	{
		return html != null && !html.equals(lastBadUrl);
	}

	/**
	 * Records the pending sound request, then offers the system write-settings screen for this
	 * package. That screen's result returns to onActivityResult under code 50, which retries the
	 * request if access was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int soundType)
	{
		pendingRequestCode = requestCode;
		pendingRequestExtra = soundType;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
							startActivityForResult(intent, 50);
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		});
	}

	/**
	 * One Toast is reused, so rapid presses replace its text instead of queueing more toasts. Null
	 * or empty text shows nothing.
	 */
	private void showToast(String tag)
	{
		if (tag != null && tag.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(tag);
				toast.show();
			}
		}
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	/**
	 * accentColor -1 means deriving the accent from the toolbar theme's text color. The tint for
	 * the shuffle and repeat icons is the theme's secondary text color, which falls back to the
	 * accent when no toolbar theme resolves. onCreate calls this with -1, and onToolbarSwatchReady
	 * calls it with the swatch accent.
	 */
	private void applyToolbarColors(int accentColor)
	{
		if (accentColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				int themedContext = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
				this.accentColor = ThemeUtils.getTextColor(themedContext);
			}
		}
		else
		{
			this.accentColor = accentColor;
		}

		tintColor = this.accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			int themedContext = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
			tintColor = ThemeUtils.getSecondaryTextColor(themedContext, this.accentColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.accentColor);
	}

	/**
	 * Validates in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone needs a phone radio. Each failure shows a toast
	 * and stops. On success SetRingtoneService does the work, with the playlist folder passed so
	 * it can locate the file.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		Playlist playlist = this.playlist;
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this,
				R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	/**
	 * Starts the service on trackIndex with this playlist and no auto-play. The item is looked up
	 * through the adapter, so nothing happens if the adapter or service is missing. The cached
	 * title view is dropped so the next title update looks it up again. If the service is not
	 * bound, binding it lets onServiceConnected refresh the UI.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		titleView = null;
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlayerUi();
		}
	}

	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + soundType);
	}

	/**
	 * statusText keeps the last title for instance-state saving and for comparisons with the
	 * no_track text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Publishes a playlist shell carrying the name, id and saved modes before asking the manager
	 * to fill it from the resource arrays and save it. The spinner runs until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357949.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio357949_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio357949/playlist_826327_710560_357949";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();
		Audio357949_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357949_track_files);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357949_track_titles);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357949_track_descriptions);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357949_track_types);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357949_playlist.json");
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	// hands the loaded playlist to the service, keeping the track it is on
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.ensureLoaded();
				// A different instance is synced only if it matches; a service busy with another
				// playlist is left untouched and this method returns early.
				if (serviceList != loadedPlaylist)
				{
					if (!serviceList.matches(loadedPlaylist))
						return;
					int trackIndex = serviceList.getCurrentIndex();
					// If the service's index no longer points at its current item, that item is
					// looked up in the new list, first by equality and then by uri. For example,
					// with the service on index 4 and the track now at 2 in the loaded list, index
					// 2 becomes current.
					if (trackIndex == -1 ||
						!AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							trackIndex = loadedPlaylist.indexOf(item);
							if (trackIndex == -1)
								trackIndex = loadedPlaylist.indexOfUri(item.uri);
						}
						else
							trackIndex = -1;
					}
					if (loadedPlaylist.isValidIndex(trackIndex))
						loadedPlaylist.setCurrentIndex(trackIndex);
				}
				// The loaded list inherits the service's player state so its rows show the right
				// playback status.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies results from the playlist manager service. A loaded or expanded list replaces the
	 * activity's playlist, gets the saved modes, is synced to the service and redrawn. A missing
	 * saved list triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean needsRefresh;
			String action = intent.getAction();
			if ("net.mivorio.dev710560.app826327.Audio357949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service against the
				// old list.
				needsRefresh = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio357949_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistUi();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// The playlist is written back after loading, which stores the saved modes
					// just applied.
					savePlaylist();
					if (needsRefresh)
					{
						Audio357949.this.audioService.setPlaylist(playlist);
						Audio357949.this.audioService.startIndex = 0;
					}

					refreshPlayerUi();
					if (audioService != null &&
						isCurrentPlaylistPlaying() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
			}
			else
			if ("net.mivorio.dev710560.app826327.Audio357949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// expand
				expandPlaylist();
			}
			else
			if ("net.mivorio.dev710560.app826327.Audio357949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				needsRefresh = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio357949_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistUi();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (needsRefresh)
					{
						Audio357949.this.audioService.setPlaylist(playlist);
						Audio357949.this.audioService.startIndex = 0;
					}
				}

				stopRefreshSpinner();
			}
			else
			if ("net.mivorio.dev710560.app826327.Audio357949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else
			if ("net.mivorio.dev710560.app826327.Audio357949.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status name must be a PlaylistStatus constant, or valueOf throws. Only
					// ERROR_EXPANDING needs the spinner stopped.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * When the menu is not yet created, the request is recorded in progressWhenReady and replayed
	 * by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null)
		{
			refreshItem.expandActionView();
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
			refreshItem.collapseActionView();
		progressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist. It then restores
	 * the saved scroll row and runs a pending auto-play. Playback starts only when the service is
	 * stopped, or paused on a different playlist, so a track of this list that is already playing
	 * or paused is not restarted.
	 */
	private void refreshPlaylistUi()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio357949));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// update scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean same = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			if (restoreTrackPending)
			{
				boolean same = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same))
					playTrack(0);
			}
			else return;

			// Reached only when one of the pending branches ran, so a later call cannot replay it.
			restoreTrackPending = false;
		}
	}

	/**
	 * Shared preferences file for shuffle and repeat modes. This is separate from getPreferences,
	 * which holds the list scroll index and track state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is saved. The fallbacks to the playlist or service apply only
	 * when no preferences object is available. A stored name that is not a RepeatMode constant
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null ?
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else
			if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same lookup as getSavedRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
	 * key.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs != null ?
			Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
			if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, with -1 for an empty list stored as 0, plus the
	 * playlist's player state and current track. Nothing is written until the layout manager
	 * exists.
	 */
	private void savePlaylistState()
	{
		// save list index
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service's playlist matches this one, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null &&
			playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Write-settings access needs a runtime grant only from API 23 on; earlier versions report
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			if ("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies playback broadcasts from AudioService. They are ignored entirely unless the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
				return;

			if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action))
			{
				AudioService.PlaybackState state;
				String stateName = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
				intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant, or valueOf throws.
				state = AudioService.PlaybackState.valueOf(stateName);

				RecyclerView.Adapter baseAdapter;
				switch (state)
				{
					// Paused shows the play button and starts the blinking time display.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
							titleBlinker.start();
						break;

					// Preparing shows the service's now-playing text, switches to the pause button
					// and resets the position to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// Stopped resets the position and blanks the title unless it already shows the
					// no_track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// Playing calls refreshPlayerUi, which sets the duration and restarts the
					// once-per-second progress updater.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					default:
						break;
				}

				// Every state change redraws the rows so their status indicators follow the
				// service.
				baseAdapter = recyclerView.getAdapter();
				if (baseAdapter != null)
					baseAdapter.notifyDataSetChanged();
			}
			else
			if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else
			if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty now-playing text shows no_track. When the service is stopped and the
				// title shows anything else, the title is blanked.
				String tag = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
				if (tag == null || tag.length() == 0)
					tag = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							tag = "";
					}
				}
				setTrackTitle(tag);
			}
			else
			if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	/**
	 * Negative positions are ignored; any other row starts playback at that index.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		String eventName = getEventName();
		String activityName = getActivityTitleForAnalytics();
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio357949_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Sets up the controls and list, restores saved dialog and menu state, and then gets a
	 * playlist. When the manager service is idle, the playlist is either requested from it or
	 * built directly from resource arrays. When the manager is busy, the activity waits for its
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio357949_activity_title);
		// The music controls are inflated from a stub. If inflation yields no view, the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager lm = new LinearLayoutManager(this);
		layoutManager = lm;
		recyclerView.setLayoutManager(lm);

		boolean shouldExpand = false;
		// A saved pendingItem means a track-info fetch was in progress, which forces a fresh
		// playlist load below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG);
			lastBadUrl = savedInstanceState.getString(LAST_BAD_7_URL);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(PENDING_AUDIO_ITEM);
			shouldExpand = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		restoreTrackPending = false;
		// When the manager is idle, an expandable playlist is loaded with a max age of 0 while
		// info was pending or shown, and 86400000 ms (one day) otherwise. A non-expandable one is
		// built in place and shown at once.
		if (!Audio357949_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio357949_track_types, R.array.Audio357949_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				loadPlaylist(shouldExpand || showingTrackInfo ? 0 : 86400000L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio357949/playlist_826327_710560_357949";
				expander = expander.withResources(this, R.array.Audio357949_track_files, R.array.Audio357949_track_titles, R.array.Audio357949_track_descriptions, R.array.Audio357949_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistUi();
			}
		}
		else
		{
			// While the manager is still busy, expandability is recomputed only on a fresh start;
			// a restored instance already has it from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio357949_track_types, R.array.Audio357949_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio357949_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		applyToolbarColors(-1);
	}

	/**
	 * Binds both services and registers the three local receivers. Each step is guarded so
	 * repeated onStart calls do not double-bind or double-register, and onStop undoes each one.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The bind intent carries the START action and player type 0.
			Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"net.mivorio.dev710560.app826327.Audio357949.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev710560.app826327.Audio357949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev710560.app826327.Audio357949.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev710560.app826327.Audio357949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev710560.app826327.Audio357949.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		refreshPlayerUi();
	}

	/**
	 * A bgColor of -1 leaves the controls background unchanged, while the accent is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int accentColor)
	{
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (bottomLayout != null)
				bottomLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(accentColor);
	}

	/**
	 * The refresh item is kept only when needRefresh is set, and a spinner requested earlier is
	 * started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Radio-style checks mirror the saved shuffle and repeat modes, so the menu matches the
	 * indicator icons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				boolean atTop = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem option = subMenu.findItem(
					atTop ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (option != null)
					option.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int optionId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK: optionId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: optionId = R.id.repeat_mode_all; break;
					default: break;
				}
				MenuItem option = subMenu.findItem(optionId);
				if (option != null)
					option.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items return true. The shuffle cases leave changed false, so their return value
	 * comes from super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean changed = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					changed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					changed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					changed = true;
				}
				break;

			case R.id.goto_current_track:
				changed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The scroll position is saved before expansion replaces the list, so
			// refreshPlaylistUi can restore it.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();
				changed = true;
				break;

			// Prefers the service's now-playing text plus the stream uri for remote items. Without
			// a service track it describes the playlist's current item, and it falls back to the
			// app name when the text is empty.
			case R.id.share:
				{
					String desc = "";
					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
						{
							desc = getString(R.string.listening_to, title);
						}

						AudioItem stream = audioService.getCurrentItem();
						if (stream != null && stream.isRemote())
						{
							if (desc.length() > 0)
								desc += " ";
							desc += stream.uri;
						}
					}
					else
					if (playlist != null && playlist.getCurrentIndex() != -1)
						desc = describeItem(playlist.getCurrentItem());

					if (desc.length() == 0)
						desc = getString(R.string.listening_to, ResourceUtils.getAppName(this, lastColorIndex));

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, desc);
					startActivity(intent);
					changed = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				changed = true;
				break;
		}

		return changed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();

		retainingConfig = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * When returning to an expandable playlist, an EXPANDED status expands again and a SAVED
	 * status reloads with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio357949_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * Cancels any metadata fetch so its callback does not show a dialog for a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Ids passed to showDialog and removeDialog; the framework creates each dialog once through
	 * onCreateDialog and refills it in onPrepareDialog.
	 */
	private static final int DIALOG_PROGRESS = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Bundle keys for state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String TRACK_INFO_DIALOG = "ShowingTrackInfo";
	private static final String LAST_BAD_7_URL = "LastBad7Html";
	private static final String PENDING_AUDIO_ITEM = "GettingTrackInfo";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Builds the dialog frames only; the track-info text is filled in onPrepareDialog each time
	 * the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			// Cancelling the progress dialog cancels the running fetch and clears the pending
			// item, so no info dialog follows.
			case DIALOG_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return progressDialog;
			}

			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * For track info, each optional section (artist, album, year, stream stats, description) is
	 * shown only when its text is non-empty, and its heading, divider and text toggle together.
	 * For progress, preparing the dialog is what starts the metadata fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView tv;
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout, when the
								// description height is known.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_PROGRESS:
				if (pendingItem != null)
				{
					// Live streams are queried by URL only when isNewBadUrl allows it; otherwise
					// the dialog shows the title with empty stream info.
					if (pendingItem.type.isLiveStream())
					{
						// try to get metadata
						if (isNewBadUrl(pendingItem.uri))
						{
							AudioItem item = pendingItem;
							pendingItem = item;
							MetadataTask task = new MetadataTask(
								new Audio357949ShoutcastListener(this, item));
							infoTask = task;
							String urlStr = item.uri;
							task.execute(new String[]{urlStr});
						}
						else
							showTrackInfo(pendingItem, ShoutcastInfo.empty());
					}
					else
					{
						AudioItem item = pendingItem;
						pendingItem = item;
						Audio357949TrackInfoListener callback = new Audio357949TrackInfoListener(this, item);
						// Asset tracks are opened from the app's assets under the playlist folder.
						// For example, folder "music" and uri "a.mp3" open "music/a.mp3"; other
						// tracks are fetched by their uri.
						if (item.isAsset())
						{
							MetadataTask task = new MetadataTask(callback);
							infoTask = task;
							try
							{
								// read the track from the app's assets
								String path = item.uri;
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
									path = playlist.folder + "/" + path;
								AssetFileDescriptor afd =
									getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException ie)
							{
								// When the asset cannot be opened, the fetch is abandoned and the
								// fallback runnable shows the info that is available.
								ie.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new Audio357949TrackInfoFallbackRunnable(this, item));
							}
						}
						else
						{
							MetadataTask task = new MetadataTask(callback);
							infoTask = task;
							String urlStr = item.uri;
							task.execute(new String[]{urlStr});
						}
					}
				}
				else
				{
					// With nothing pending, the error runnable is posted instead.
					if (handler != null)
						handler.post(new Audio357949TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	/**
	 * The menu item id carries the row position and the group id selects the action, as added by
	 * onCreateItemContextMenu. Groups that break out of the switch still return true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();
		if (position != -1)
		{
			Intent intent;
			int groupId = menuItem.getGroupId();
			switch (groupId)
			{
				case 1: // as ringtone
					if (ringtoneAllowed)
					{
						// Setting a sound needs write-settings access first, on API 23 and later,
						// and then storage permission inside setSoundWithPermission.
						boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
							(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
								canWriteSettings());
						if (canWrite)
							setSoundWithPermission(1, position);
						else
							requestWriteSettingsPermission(1, position);
					}
					break;

				case 2: // as notification sound
					if (notificationAllowed)
					{
						boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
							(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
								canWriteSettings());
						if (canWrite)
							setSoundWithPermission(2, position);
						else
							requestWriteSettingsPermission(2, position);
					}
					break;

				case 3: // as alarm sound
					if (alarmAllowed)
					{
						boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
							(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
								canWriteSettings());
						if (canWrite)
							setSoundWithPermission(3, position);
						else
							requestWriteSettingsPermission(3, position);
					}
					break;

				case 4: // send
					if (shareAllowed)
					{
						// Share builds the description with describeItem and falls back to the app
						// name when it is empty.
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(position);
							if (item != null)
							{
								String desc = describeItem(item);
								if (desc.length() == 0)
									desc = getString(R.string.listening_to, ResourceUtils.getAppName(this, lastColorIndex));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (shareIntent != null)
						{
							startActivity(shareIntent);
							return true;
						}
					}
					break;

				case 6: // information
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							item.type.isLiveStream();
							// Storing the item and showing the progress dialog starts the fetch,
							// because onPrepareDialog reads pendingItem.
							pendingItem = item;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

				case 11: // download, then play
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							// Builds a PendingIntent that plays this row on AudioService once the
							// download completes, and nests a second PendingIntent that reloads
							// the saved playlist. Each PendingIntent gets its own IdGenerator
							// request code, so they do not replace one another. The cache service
							// gets them directly when bound, or through a DOWNLOAD intent
							// otherwise.
							if (item.isDownloadable() && !item.type.isLiveStream())
							{
								int id = IdGenerator.next();
								Playlist playlist = this.playlist;
								String title = item.title;
								intent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY",
									null, this, AudioService.class);
								intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);
								intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
								if (playlist != null)
									intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", playlist.id);
								intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX",
									Audio357949_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									intent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
								Intent loadIntent = Audio357949_PlaylistManager.createLoadIntent(this, "Audio357949_playlist.json");
								intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pi = PendingIntent.getService(this, id, intent, 0);
								if (pi != null)
								{
									if (cacheService != null)
										cacheService.downloadWithOptions(item.uri, false, true, pi);
									else
									{
										intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item.uri);
										intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
										intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", pi);
										startService(intent);
									}
								}
								else
								{
									Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
									return true;
								}
								String eventName = getEventName();
								String activityName = getActivityTitleForAnalytics();
								return true;
							}
						}
					}
					break;

				case 12: // download track
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							// Plain download without auto-play, again limited to downloadable
							// non-live items.
							if (item.isDownloadable() && !item.type.isLiveStream())
							{
								if (cacheService != null)
									cacheService.downloadFile(item.uri);
								else
								{
									intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item.uri);
									intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
									startService(intent);
								}
								return true;
							}
						}
					}
					break;

				case 13: // remove download
					// Cancelling a download needs a bound cache service; otherwise the menu action
					// does nothing here.
					if (playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							cacheService.cancelDownload(item.uri);
							return true;
						}
					}
					break;

				case 14: // play
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;

				// Pause and stop act only on the row that is the service's current track on this
				// playlist.
				case 16: // pause current track
					if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;

				case 17: // stop current track
					if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;

				case 18: // restart current track
					{
						if (audioService != null && playlist != null)
						{
							// For the current track, restarting seeks the player to 0 and resets
							// the stored progress. For any other row, only the stored progress is
							// reset, and only when the cache service is bound.
							boolean refreshUi = false;
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null)
									cacheService.setItemProgress(playlist.getItemKey(position), 0);
								refreshUi = true;
							}
							else
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getItemKey(position), 0);
								refreshUi = true;
							}

							if (refreshUi)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
					}
					break;

				case 19: // delete cached file
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							if (cacheService != null)
								cacheService.deleteCachedFile(item.uri);
							else
							{
								intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		else
		{
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Items are added with the action as group id and the row position as item id, which
	 * onContextItemSelected decodes. The ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// ring, notification, alarm, share
		if (ringtoneAllowed && hasPhoneRadio())
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		switch (v.getId())
		{
			// Play hands this playlist to the service and starts at its current index, or 0 when
			// there is no playlist.
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
					startService(intent);
					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// When the service holds this playlist, prev and next are sent to it. Otherwise only
			// the local selection moves and the rows are redrawn.
			case R.id.prev:
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// The shuffle indicator toggles between the two modes, starting from the saved mode.
			case R.id.indicator_shuffle:
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;

			case R.id.indicator_repeat:
				{
					// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
					// again.
					Playlist.RepeatMode mode = getSavedRepeatMode();
					switch (mode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
				}
				break;
		}
	}

	/**
	 * The dialog scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise the stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable(PENDING_AUDIO_ITEM, pendingItem);
		outState.putString(LAST_BAD_7_URL, lastBadUrl);
		outState.putBoolean(TRACK_INFO_DIALOG, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Codes 1 to 3 match setSoundWithPermission, and pendingRequestExtra holds the track index.
	 * The pending request is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		if (requestCode == 50) // write settings
		{
			boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					canWriteSettings());
			if (canWrite)
			{
				// Retrying through setSoundWithPermission still checks storage permission before
				// the sound is set.
				if (pendingRequestCode != -1 && pendingRequestExtra != -1)
					setSoundWithPermission(pendingRequestCode, pendingRequestExtra);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves the playlist unless the manager is already saving or expanding, to avoid a second
		// write.
		if (playlistExpandable && !Audio357949_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached view references are dropped so the next refresh looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Looks up the seek bar on every call. When the service holds this playlist and has a track,
	 * it sets the duration, position and title and restarts polling while playing. When another
	 * playlist or no service is active, it disables the bar, zeroes the times and shows the
	 * no_track text.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no text is set or it
					// shows no_track, so an existing title such as an error message is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// The listener is installed on each refresh. User drags seek the service only
				// while it holds this playlist, but the time text always follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// only seek when the service is playing this playlist
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the current playlist to the manager before the SAVE request, because the service
	 * reads it from there. Completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		// save to file
		Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357949.PlaylistManager.action.SAVE",
			null, this, Audio357949_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357949_playlist.json");
		Audio357949_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A device with no TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE counts
	 * as none.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void stopTitleBlink()
	{
		// Blinking stops only once the time view has been found, which then stays visible.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
