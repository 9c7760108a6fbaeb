/*
 * An Android activity that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, with a bound AudioCacheService tracking downloads. At creation it either
 * builds the playlist directly from resource arrays or asks a playlist manager service to load a
 * JSON file. The manager's answers arrive as local broadcasts in PlaylistManagerReceiver, which
 * installs the playlist, hands it to the player service and refreshes the list. Player state,
 * position and now-playing text come back through AudioServiceReceiver, which updates the controls
 * only while the service plays this activity's playlist. onStart binds both services and registers
 * three receivers, and onStop undoes each of them. Context-menu actions for track info, ringtones,
 * sharing and cache downloads run through dialogs, permission requests and intents to other
 * services.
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

public class Audio357992 extends MivorioActivity implements View.OnClickListener, 
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;

	/**
	 * Shared by every instance; isParentReachable asks it about the key "material" for this
	 * activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker(); 

	/**
	 * Request codes passed to the storage permission request. They also serve as values of
	 * pendingPermissionCode, and each one selects the RingtoneManager type that sendSetRingtone
	 * receives.
	 */
	protected static final int FILE_SAVE_PERMISSION_RINGTONE = 1;
	protected static final int FILE_SAVE_PERMISSION_NOTIFICATION = 2;
	protected static final int FILE_SAVE_PERMISSION_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone action.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Context-menu group ids. Each entry carries the adapter position as its item id, and
	 * onContextItemSelected switches on the group to pick the action.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int INFO_MENU_GROUP = 6;

	/**
	 * Passed to ResourceUtils.getAppName to build the fallback share text when no track text is
	 * available.
	 */
	int shareLabelResId = -1;

	/**
	 * Root view of track-info dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info scroll view. It is restored in onCreate, applied through
	 * post in onPrepareDialog and reset to 0 by showTrackInfo.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track-info dialog, saved and restored across recreation so that dialog 2 can
	 * be refilled without fetching again.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, 
		trackInfoShoutcast, trackInfoDescription;

	/**
	 * Track whose metadata is being fetched. It is set before showDialog(3) and saved as
	 * "GettingTrackInfo", so a fetch interrupted by recreation is restarted when the progress
	 * dialog is prepared again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask pendingTask;
	/**
	 * URL compared by isNewBadHtml: when a live stream's uri equals it, the Shoutcast fetch is
	 * skipped and empty info is shown. Kept across recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable means the playlist comes from the manager service rather than straight
	 * from resources. autoPlayOnLoad requests a one-time play of track 0. retainingInstance is set
	 * while a non-configuration instance is retained and cleared in onPause.
	 */
	private boolean playlistExpandable, autoPlayOnLoad, retainingInstance;


	// Whether onCreateOptionsMenu shows the Share action
	private boolean shareMenuVisible = true;
	/**
	 * Gates for the context-menu entries; as initialised here, only the share entry is added.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;

	/**
	 * This activity's playlist. It is replaced when the manager broadcasts a loaded or expanded
	 * playlist, or by the service's own instance when that one matches.
	 */
	private Playlist playlist;
	private CacheHelper pendingRequest;
	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected. bindingStarted stops onStart from issuing a
	 * second bind while the first is still pending. onStop resets both.
	 */
	private boolean serviceBound = false, bindingStarted = false;
	/**
	 * Track index from the launching intent, with -1 meaning none. refreshList or playerConnection
	 * consumes it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item whose action view shows progress. It is null until the options menu
	 * exists, or when the refresh item has been removed.
	 */
	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady remembers a refresh animation requested before the menu existed, and
	 * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
	 * the menu.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	/**
	 * True while dialog 2 is open. It drives the field filling in onPrepareDialog and forces a
	 * fresh playlist load (maxAge 0) after recreation.
	 */
	boolean showingTrackInfo;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Cache reconciliation task started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask metadataTask;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Display rotation recorded in onCreate, or -1 when no display was obtained.
	 */
	private int rotationAtStart = -1;

	/**
	 * Bound to the looper of the thread that constructs the activity (the main thread), so dialog
	 * work posted from metadata callbacks runs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Preferences file for the repeat and shuffle modes, kept apart from the getPreferences file
	 * that holds the list position.
	 */
	private String getPlayerPrefsName() {
		return "net.mivorio.dev710560.app826327.AudioActivity";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio357992_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds the "listening to" text for one track. For title "Song", artist "A", no album and
	 * year "1999", it gives "Song (A, 1999)". A remote track then gets " " plus its uri. With no
	 * title, only the uri is used. With a null item, the format argument is the empty string.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parenthesis lists artist, album and year in that order, skipping empty
				// parts; with album and year only, it reads "Song (B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String tmp = title + " (";
					if (hasArtist) {
						tmp += artist;
						if (hasAlbum)
							tmp += ", " + album;
						if (hasYear)
							tmp += ", " + year;
					} else if (hasAlbum) {
						tmp += album;
						if (hasYear)
							tmp += ", " + year;
					} else if (hasYear) {
						tmp += year;
					}
					tmp += ")";
					title = tmp;
				}
				// Remote tracks get their uri appended after a space, so the shared text points at
				// the stream.
				if (item.isRemote()) {
					String url = item.uri;
					if (title.length() > 0)
						title += " ";
					title += url;
				}
				result = title;
			} else {
				// No title: the uri stands alone, and if it is also empty the result stays "".
				String url = item.uri;
				if (url != null && url.length() > 0)
					result = item.uri;
			}
		}
		// The assembled text is always wrapped in the listening_to format string, even when it is
		// empty.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Asks the manager service to load the JSON playlist file, accepting a saved copy no older
	 * than maxAge milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
	 * playlistReceiver, and NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("net.mivorio.dev710560.app826327.Audio357992.PlaylistManager.action.LOAD", null,
				this, Audio357992_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357992_playlist.json");
		loadIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Returns "audio_event"; the call sites in this class discard the result.
	 */
	static private String getAnalyticsEvent() {
		return "Audio".toLowerCase() +"_event";
	}

	private static boolean isPlayerRefreshAllowed() {
		return true;
	}

	private static boolean isProgressDebugEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Returns false, so every setAutoPlay(syncCache()) in playerConnection passes false and the
	 * other calls have no effect.
	 */
	private static boolean syncCache() {
		return false;
	}

	/**
	 * Static entry point that forwards to the private showTrackInfo for the given activity.
	 */
	static void access$3300(Audio357992 audio, AudioItem item, ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	/**
	 * Resets the activity's track-info scroll offset to 0 and returns that value.
	 */
	static int access$5100(Audio357992 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Clears the activity's pending track item and returns the new null value.
	 */
	static AudioItem access$5400(Audio357992 audio) {
		audio.pendingTrackItem = null;
		return null;
	}

	/**
	 * Clears the activity's pending metadata task and returns the new null value.
	 */
	static MetadataTask access$5600(Audio357992 audio) {
		audio.pendingTask = null;
		return null;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it records the request,
	 * so that onCreateOptionsMenu starts the animation once the item is created.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view and clears the deferred flag, so that a later menu creation does
	 * not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	/**
	 * True when no TelephonyManager is available or the phone type is anything but NONE. It gates
	 * the ringtone menu entry and the ringtone branch of sendSetRingtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION value of -1, are ignored; any other
	 * position plays that row.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;
		playTrackAt(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row, only for a valid index. The header shows the track
	 * title, or a generic title when the item is null. The info entry is added only for a real
	 * item, and each other entry depends on its gate flag.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService())
				menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Sets up the controls and list, restores saved fields, and then either requests the playlist
	 * from the manager or builds it at once. Binding and receivers wait until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio357992_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub becomes the music_controls layout. With NO_ID, the inflated root keeps the id
		// from its own layout instead of taking one from the stub.
		if (controlsStub != null) {
			// inflate
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility on every state change.
		if (playButton == null) {
			playButton =(ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton =(ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip measuring itself again when only the adapter
		// contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when a track-info fetch was in flight at save time; it forces maxAge 0 below so the
		// playlist is reloaded fresh.
		boolean handlingRotation = false;
		// Keys here mirror those written in onSaveInstanceState.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				handlingRotation = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title text is shown at once, so the controls do not flash the no_track
			// text before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent; refreshList or playerConnection acts on it once.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnLoad = false; 

		// The manager is idle, so this activity decides how to get the playlist. The expandable
		// case loads the saved JSON, with a max age of 0 during recreation, otherwise
		// 24*60*60*1000 = 86,400,000 ms. The other case builds the playlist synchronously from the
		// four resource arrays.
		if (!Audio357992_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio357992_track_types, R.array.Audio357992_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// For example, rotating while dialog 2 is open gives maxAge 0, so the saved copy
				// is not accepted by age.
				long maxAge = (showingTrackInfo || handlingRotation) ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			} else {
				// Builds the playlist directly, with the stored shuffle and repeat modes and the
				// class name as id; refreshList then attaches it to the adapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio357992/playlist_826327_710560_357992";
				Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Audio357992_track_files, R.array.Audio357992_track_titles, 
						R.array.Audio357992_track_descriptions, R.array.Audio357992_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.id = getClass().getName();
				playlist = resources.build();
				refreshList();
			}
		} else {
			// The manager is still busy with an earlier request, whose broadcast will reach
			// playlistReceiver after onStart. On a fresh start both flags are recomputed; on
			// recreation the restored values are kept.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio357992_track_types, R.array.Audio357992_track_files);
			// Resumes the spinner for an expansion that started before recreation.
			if (Audio357992_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotationAtStart = display.getRotation();

		// -1 means no palette swatch yet, so colours come from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);

	}

	/**
	 * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog shown while
	 * metadata is fetched. Both are managed dialogs, so onPrepareDialog runs before each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog d;
		switch (id) {
		case 2:
			// The inflated view is kept in a field so that onPrepareDialog and onSaveInstanceState
			// can reach its children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			d = (new android.app.AlertDialog.Builder(this))
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;
		// Progress dialog; onPrepareDialog starts the actual fetch when it is shown.
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling interrupts the fetch and clears both pending fields, so
			// onSaveInstanceState no longer saves the item and no fetch restarts after recreation.
			// removeDialog drops the managed instance.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			d = pd;
			break;
		default:
			d = super.onCreateDialog(id);
		}
		return d;
	}

	/**
	 * For dialog 2, fills each section from the trackInfo fields. For dialog 3, starts the
	 * metadata fetch for pendingTrackItem, or posts an error runnable when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or null title falls back to the track_has_no_title text.
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					tv.setText(title);
				}

				// Each optional section (artist, album, year, Shoutcast, description) has a
				// heading, a divider line and a text view. All three are shown when the value is
				// non-empty and set to GONE otherwise, so no empty heading remains.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the dialog lays out;
						// scrolling an unmeasured view would clamp the saved offset.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Runs each time dialog 3 is prepared, which includes re-showing after recreation with
			// a restored pendingTrackItem.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// A live stream queries Shoutcast metadata from its uri. When isNewBadHtml reports
				// the uri as the remembered one (or the uri is null), empty info is shown directly
				// instead.
				if (item.type.isLiveStream()) {
					// pendingTrackItem stays set while the task runs, so a rotation saves it and
					// the fetch restarts.
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						Audio357992ShoutcastListener urlCallback = new Audio357992ShoutcastListener(this, item);
						MetadataTask task = new MetadataTask(urlCallback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// File tracks read their tags: assets through an AssetFileDescriptor, and
					// everything else by passing the uri string to the task.
					pendingTrackItem = item;
					Audio357992TrackInfoListener callback = new Audio357992TrackInfoListener(this, item);
					// Assets are opened relative to the playlist folder. Folder "tracks" and uri
					// "a.mp3" give "tracks/a.mp3"; with a null or empty folder the uri is used as
					// is.
					if (item.isAsset()) {
						MetadataTask task = new MetadataTask(callback);
						pendingTask = task;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio357992TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						MetadataTask task = new MetadataTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Dialog 3 was shown without an item, for example after the task was cleared; an
				// error runnable is posted.
				if (uiHandler != null) {
					uiHandler.post(new Audio357992TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stores the list position and playback info on each pause, because refreshList reads them
	 * back on the next load.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Cancels an in-flight metadata fetch and drops the service reference, since the binding
	 * itself ended in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Reads the player type, binds the player and cache services, and registers the three local
	 * receivers. Each step is skipped if it is already done, and onStop undoes each one.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		// bindingStarted prevents a second bind while the first connection is pending; playTrackAt
		// also sets it when it binds.
		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Binding the cache service triggers cacheConnection, which starts CacheSyncTask.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are nulled in onStop, so these checks register each receiver exactly once per
		// start.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter();
			ringtoneFilter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("net.mivorio.dev710560.app826327.Audio357992.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev710560.app826327.Audio357992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev710560.app826327.Audio357992.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev710560.app826327.Audio357992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev710560.app826327.Audio357992.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		// audioService may still be null or stale here; playerConnection refreshes the controls
		// again once the service connects.
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, stops cache sync, unbinds
	 * and unregisters. It also drops the cached views so that the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipping the save while one is in progress avoids queueing a second SAVE for the same
		// file.
		if (playlistExpandable && !Audio357992_PlaylistManager.isSaving(this))
			savePlaylist();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// Both flags are reset so that the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// clear cached View references
		titleView = null;
		seekBar = null;
		// Also clears the deferred flag, so a menu rebuilt after restart does not spin unless
		// asked to again.
		stopRefreshAnimation();
	}

	/**
	 * Keys mirror those read in onCreate; pendingTrackItem is written only when a fetch is in
	 * flight.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the open dialog so that the restored dialog can
		// return to it.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * On return from the background, an expandable playlist is refreshed from the manager's
	 * persisted status: EXPANDED rebuilds it, and SAVED reloads the file if it is at most
	 * 86,400,000 ms old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();
			// Statuses other than EXPANDED or SAVED leave the current playlist as it is.
			PlaylistStatus status = Audio357992_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Flags a configuration change that keeps this instance's retained object; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Inflates the list menu. Share is shown as an action when enabled, and the refresh item is
	 * kept only when needRefreshAction is set; any animation deferred by startRefreshAnimation
	 * starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The second null check repeats the first, so the icon is set whenever the share item
		// exists.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Without refresh, refreshItem stays null, and start requests only set the deferred flag.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates to the parent's three-argument overload with false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio entries that match the stored modes each time the menu opens, so they
	 * follow changes made through the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode play_mode = getShuffleMode();
				int resId = play_mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mode = shuffleSubMenu.findItem(resId);
				if (mode != null)
					mode.setChecked(true);
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				}
				;
				MenuItem mode = repeatSubMenu.findItem(resId);
				if (mode != null)
					mode.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * True when url is non-null and differs from lastBadHtml. A null url yields false, so the
	 * caller shows empty Shoutcast info.
	 */
	private boolean isNewBadHtml(String url) {
		boolean result = (url != null && !url.equals(lastBadHtml));
		return result;
	}

	/**
	 * Clears the pending fetch, then on the UI thread closes the progress dialog, fills the
	 * trackInfo fields from the item and the optional Shoutcast info, and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clearing these before posting means a rotation in between does not restart the fetch.
		pendingTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					// The comparison is by reference against the value empty() returns, so that
					// value counts as no Shoutcast data.
					if (info != null && info != ShoutcastInfo.empty()) {
						String infoText = info.getSongTitle();
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (infoText.length() > 0)
							trackInfoTitle += lineSeparator + lineSeparator + infoText;
						// A non-zero status reads as online. The lines that follow add current and
						// unique listeners, peak, maximum and bitrate, each on its own line.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
					} else { // no or bad Shoutcast info
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so dialog 2 shows only title, Shoutcast
					// and description sections here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// ///////////////////////////////////
	// Options Menu Handler
	// ///////////////////////////////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that set result to false fall through to the parent handler at the end.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.share:
			String shareText = "";

			// The service's now-playing text wins, unless it equals the no_track text. If the
			// current item is remote, its uri follows after a space, for example
			// listening_to("Song") + " " + uri.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item_ = audioService.getCurrentItem();
				if (item_ != null && item_.isRemote()) {
					String trackUrl = item_.uri;
					if (shareText.length() > 0)
						shareText += " ";
					shareText += trackUrl;
				}
			} else {
				// With no loaded track in the service, the playlist's current item is described
				// instead.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
			}
			// The last resort names the app.
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareLabelResId));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;
		// Repeat choices need a playlist; without one, the item goes to the parent handler.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// Stores the list position, then asks the manager to rebuild the playlist; expandPlaylist
		// starts the spinner.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		// The shuffle mode is applied, but result is false, so the parent handler also receives
		// the item.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			result = false;
		}
		// Anything handled here returns true, and the rest goes to the parent handler.
		if (result)
			return result;

		return super.onOptionsItemSelected(item) ? true : false;
	}

	/**
	 * Dispatches a long-press action. The item id is the row position and the group picks the
	 * action. Groups 11 to 19 have no constants here and come from outside
	 * onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// -1 carries no row, so the parent handler gets it.
		if (position == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		// Sets the item and opens dialog 3, whose onPrepareDialog starts the fetch.
		case INFO_MENU_GROUP:
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					track.type.isLiveStream();
					pendingTrackItem = track;
					showDialog(3);
				}
			}
			break;
		// Without system write-settings access, a rationale dialog leads to the system screen and
		// onActivityResult resumes. With access, the flow goes straight to the storage-permission
		// step.
		case RINGTONE_MENU_GROUP:
			if (ringtoneAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsAndSet(FILE_SAVE_PERMISSION_RINGTONE, position);
				} else {
					requestAndSetAudio(FILE_SAVE_PERMISSION_RINGTONE, position);
				}
				return true;
			}
			break;
		case NOTIFICATION_MENU_GROUP:
			if (notificationAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsAndSet(FILE_SAVE_PERMISSION_NOTIFICATION, position);
				} else {
					requestAndSetAudio(FILE_SAVE_PERMISSION_NOTIFICATION, position);
				}
				return true;
			}
			break;
		case ALARM_MENU_GROUP:
			if (alarmAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsAndSet(FILE_SAVE_PERMISSION_ALARM, position);
				} else {
					requestAndSetAudio(FILE_SAVE_PERMISSION_ALARM, position);
				}
				return true;
			}
			break;
		// Shares the describeTrack text for the chosen row, or shows a toast when the playlist or
		// item is missing.
		case SHARE_MENU_GROUP:
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem item_ = playlist.getItem(position);
					if (item_ != null) {
						String shareText = describeTrack(item_);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareLabelResId));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		// Download then play. A PLAY intent for this row is wrapped in a PendingIntent together
		// with a playlist-load PendingIntent and handed to the cache service. If the cache service
		// is not bound, it is sent as an AUTOPLAY download request. Non-downloadable and live
		// tracks are skipped.
		case 11:
			if (playlist != null) {
				AudioItem item_ = playlist.getItem(position);
				if (item_ != null && item_.isDownloadable() && !item_.type.isLiveStream()) {
					// A fresh request code keeps this PendingIntent from matching, and so
					// replacing, an earlier one for the same service.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = item_.title;
					Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);
					playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357992_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", trackTitle);
					}
					// The load intent travels with the play request, so the play path receives a
					// way to load the saved playlist file.
					Intent loadIntent = Audio357992_PlaylistManager.createLoadIntent(this, "Audio357992_playlist.json");
					playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					// If no PendingIntent is obtained, the user sees a toast and no download
					// starts.
					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.downloadWithOptions(item_.uri, false, true, pendingIntent);
						} else {
							Intent queueIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item_.uri);
							queueIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
							queueIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(queueIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			break;
		// Download only. The bound service is used directly; otherwise a DOWNLOAD intent with
		// AUTOPLAY false is queued.
		case 12:
			if (playlist != null) {
				AudioItem item_ = playlist.getItem(position);
				if (item_ != null && item_.isDownloadable() && !item_.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadFile(item_.uri);
					} else {
						Intent queueIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						queueIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item_.uri);
						queueIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
						startService(queueIntent);
					}
					return true;
				}
			}
			break;
		// Cancelling needs a bound cache service; without one nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem item_ = playlist.getItem(position);
				if (item_ != null) {
					cacheService.cancelDownload(item_.uri);
					break;
				}
			}
			break;
		// Both groups play the row the same way an item click does.
		case 14:
		case 15:
			playTrackAt(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		// Pauses only when the service plays this playlist and the row is its current track; other
		// rows are ignored.
		case 16:
			if (audioService != null && playlist != null) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (isThisPlaylist && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					break;
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (isThisPlaylist && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					break;
				}
			}
			break;
		// Resets progress. The current track seeks to 0 and its cached progress is zeroed; any
		// other row only has its cached progress zeroed. The list is redrawn when something
		// changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean stopped = false;
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				// setAutoPlay(false) and startIndex 0 are applied before seeking, as in the other
				// service commands.
				if (isThisPlaylist && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setItemProgress(playlist.getItemKey(position), 0);
					stopped = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getItemKey(position), 0);
					stopped = true;
				}
				if (stopped) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem item_ = playlist.getItem(position);
				if (item_ != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(item_.uri);
					} else {
						Intent deleteIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item_.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Groups handled above report true even when their preconditions failed and nothing was
		// done.
		return true;
	}

	/**
	 * Marks the row as current, and if the service exists, gives it this playlist and sends PLAY
	 * with the index. If the service is not bound yet, the same intent is used to bind; otherwise
	 * the controls refresh at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// The item is taken from the adapter, so a position past the adapter's data yields no
		// play.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track_ = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (track_ != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);
				startService(playIntent);
				titleView = null;
				// An unbound service is bound with the play intent, so playerConnection refreshes
				// the UI on connect.
				if (!serviceBound) {
					bindingStarted = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Reads the stored mode, with OFF as the default. valueOf throws on an unknown name instead of
	 * returning null, so the fallback chain runs only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences params = getPrefs();
		if (params != null)
			repeatMode = Playlist.RepeatMode.valueOf(params.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		// The fallback order is the local playlist, then the service, then OFF.
		if (repeatMode == null) {
			// fall back to the current playlist or service mode
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to the service and to the local playlist, updates the indicator, stores the
	 * name under "REPEAT_MODE" and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences params = getPrefs();
		if (params != null) {
			SharedPreferences.Editor editor = params.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a read straight after, as in onClick, sees the
				// new mode.
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * OFF draws the repeat icon in the dimmer indicatorColor. ALL_TRACKS and ONE_TRACK use
	 * iconColor, and ONE_TRACK switches to the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (mode) {
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			// The second setColorFilter replaces the first, so iconColor with SRC_IN is what
			// shows.
			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same scheme as getRepeatMode, stored under "PLAYLIST_MODE", with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences params = getPrefs();
		if (params != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(params.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			// fall back to the current playlist or service mode
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Sets the mode on the local playlist, reshuffling it when shuffle is turned on, and then on
	 * the service's playlist. The indicator and preferences are updated afterwards.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		// The service copy is reshuffled only when its order differs from the local one. If both
		// are the same object, the first shuffle already covers it and a second shuffle is
		// avoided.
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle;
				if (playlist != null)
					shuffle = !p.hasSameOrder(playlist);
				else
					shuffle = true;
				if (shuffle)
					p.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences params = getPrefs();
		if (params != null) {
			SharedPreferences.Editor editor = params.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Private preferences named by getPlayerPrefsName, shared by the mode getters and setters.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(getPlayerPrefsName(), Context.MODE_PRIVATE);
	}

	/**
	 * SEQUENTIAL shows the plain shuffle icon in the dim colour. SHUFFLE keeps the current
	 * drawable and only changes the tint to iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			// No drawable is set here, so the icon set by the layout or an earlier call stays.
			case SHUFFLE:
				color = iconColor;
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Handles the control buttons. Commands go to the service when it is bound, and the local
	 * playlist moves when the service plays something else.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		// Play hands over this playlist and starts at its current index, or at 0 when there is no
		// playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// getCurrentIndex may be -1 when nothing is selected, and that value is sent
				// unchanged.
				int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", currentTrack);
				playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, prev and next are sent as service commands.
			// Otherwise only the local selection moves and the list is redrawn.
			if (isPlayingThisPlaylist() ) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
					audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist() ) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				Playlist p = playlist;
				if (p != null)
					p.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast for
			// each step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
	}

	/**
	 * A single Toast is reused, so rapid taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * Defaults until applyThemeColors runs in onCreate; iconColor tints the main controls and
	 * indicatorColor tints the inactive mode indicators.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;

	private int toolbarColor;

	/**
	 * Chooses iconColor and indicatorColor and tints the controls with them.
	 */
	private void applyThemeColors(int swatchColor) {
		// A swatch colour is used as is. For -1, iconColor becomes a text colour that contrasts
		// with the toolbar theme's background, and if that theme does not resolve, the current
		// value stays.
		if (swatchColor != -1) {
			iconColor = swatchColor;
		} else {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
				iconColor = ThemeUtils.getTextColor(iconColor);
			}
		}
		// indicatorColor starts equal to iconColor and becomes the theme's secondary text colour
		// when a toolbar theme resolves.
		indicatorColor = iconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int toolbarColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
			indicatorColor = ThemeUtils.getSecondaryTextColor(toolbarColor, iconColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		play = (ImageView) findViewById(R.id.pause);
		if (play != null)
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(iconColor);
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(iconColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(iconColor);

	}

	/**
	 * A toolbarColor of -1 leaves the controls background alone; any other value paints it. The
	 * swatch is then applied as the icon colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			// find linear layout that contains the music controls
			LinearLayout llMock = (LinearLayout) findViewById(R.id.music_controls);
			if (llMock != null) {
				// set its background
				llMock.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(swatchColor);
	}

	/**
	 * Cached view references. onStop and playTrackAt null some of them so that the next refresh
	 * looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Polls the service position once per 1000 ms while playing. It reschedules itself through the
	 * seek bar and stops when playback stops, the seek bar is gone or the service is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 from the service is shown as "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					// Rescheduling only while playing keeps the poll from running during pause or
					// stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
					return;
				}
				isProgressDebugEnabled();
			}
		}
	};

	/**
	 * Background pass that reconciles cache records with files on disk and with player state, then
	 * redraws the list if any record changed. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio357992 activity;

		@Override
		protected final Object doInBackground(Object[] arguments) {
			// changed becomes true whenever a record is updated, and onPostExecute redraws the
			// list only in that case.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// A file counts as present only when caching is enabled, the record names a
				// non-empty file and that file exists under the cache path.
				final boolean cacheMounted = CacheSettings.isCacheEnabled();
				final boolean doQueue = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For another playlist the current track is an empty item, so the per-row
					// current-track checks compare against it.
					AudioItem currentTrack = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean same = item.isSameAs(currentTrack);
							// Rows with no cache record skip the file checks, but may still get a
							// playing state below.
							if (activity.cacheService.hasCacheItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								boolean test;
								if (cacheItem.cached) {
									// A record flagged cached whose file is missing loses the
									// flag.
									test = cacheMounted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
										new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists() : false;
									if (!test) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record is flagged cached when its file exists,
									// and reset to NONE otherwise; either way changed becomes
									// true.
									test = cacheMounted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
										new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists() : false;
									if (test)
										activity.cacheService.setItemFlag(url, true);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
								// The state read here was read before the updates above.
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, QUEUED downloadable non-live rows start
								// downloading. Every other case clears PLAYING or STREAMING marks
								// on rows that are not the service's current track in this
								// playlist.
								if (!doQueue || state != CacheItem.CacheState.QUEUED) {
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !same)) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								} else if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							}
							// The service's current row is marked STREAMING, PLAYING or PAUSED
							// according to the service state.
							if (isThisPlaylist && same) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only the file checks run.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasCacheItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									boolean test = cacheMounted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
										new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists() : false;
									if (!test) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean test = cacheMounted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
										new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists() : false;
									if (test)
										activity.cacheService.setItemFlag(url, true);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			final Boolean result = new Boolean(changed);
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result1) {
			Boolean result = (Boolean) result1;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear it.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Resets the bar and time text used when playback stops.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Attaches the playlist to the list and scrolls to the saved row. It then performs any pending
	 * one-time auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap in the playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357992);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// "listIndex" comes from savePlaybackState; 0 scrolls to the top.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int firstCompletelyVisible = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstCompletelyVisible);
		}
		// Auto-play needs both the playlist and the service; otherwise the flags wait for
		// playerConnection.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				// A play request is made only when the service is stopped, or paused on another
				// playlist, so auto-play does not interrupt the user's own playback.
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					int trackIndex = autoPlayTrack;
					playTrackAt(trackIndex);
				}
				// Flags are cleared whether or not playback started, so each request is tried
				// once.
				autoPlayTrack = -1;
				autoPlayOnLoad = false;
			} else if (autoPlayOnLoad) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrackAt(0);
				}
				autoPlayOnLoad = false;
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it to the JSON
	 * file afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR at playlistReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357992.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio357992_PlaylistManager.class);
		// The playlist's name, modes and id are set on the manager's current playlist before the
		// service starts.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio357992/playlist_826327_710560_357992";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio357992_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357992_track_files);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357992_track_titles);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357992_track_descriptions);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357992_track_types);
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357992_playlist.json");
		// Because the manager saves after expanding, the EXPANDED handler does not call
		// savePlaylist.
		intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when it plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// Called before the playlists are compared or searched.
				Playlist.ensureLoaded();
				// A different object that does not match means the service plays something else,
				// so its playlist is left untouched.
				if (current != newPlaylist) {
					if (!current.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the item is looked up in the new playlist, first by item and
					// then by uri. For example, if the track moved from row 3 to row 5, indexOf
					// finds 5.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's selection
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the new playlist reflects what is
				// playing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist, the same object or a matching one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies player broadcasts to the controls, and ignores all of them while the service plays a
	 * different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checked before the action, so even ERROR messages from another playlist are dropped.
			final boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
			if (!isPlayingThisPlaylist)
				return;

			RecyclerView.Adapter adapter = null;
			if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
				intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, because valueOf throws for
				// null or unknown names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// On Stopped, the seek bar resets, play is shown and blinking stops. The title is
				// blanked unless it already shows no_track.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					resetBlink();
					// Keeps the no_track text in place rather than replacing it with an empty
					// string.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					resetBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				// On Playing, a full refresh sets the duration, title and poller.
				case Playing:
					isPlayerRefreshAllowed();
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					resetBlink();
					break;
				// On Paused, the current time starts blinking.
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				default:
					break;
				}
				// The list is redrawn so that rows can reflect the new state.
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					isProgressDebugEnabled();
				}
			} else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked when the service is stopped
				// and the title is not no_track.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else {
					// audioService may be null here, in which case the text is shown as received.
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Stopped 
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			syncCache();
		}
	}

	/**
	 * Remembers the action and row, then explains the need for write-settings access. OK opens the
	 * system screen for this package, and onActivityResult continues from there. The other button
	 * or cancelling clears the pending values.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int position) {
		pendingPermissionCode = requestCode;
		pendingRingtoneType = position;
		String message = getString(R.string.write_settings_permission_request);
		// Both buttons share this handler, so which tells them apart.
		showPermissionRationale(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
					break;
				default:
					pendingPermissionCode = -1; // No Permission
					pendingRingtoneType = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1; // No Permission
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Makes sure storage permission is granted and then sets the sound. If permission is granted
	 * already, it acts at once. Otherwise the answer arrives in onRequestPermissionsResult, which
	 * uses the stored row.
	 */
	private void requestAndSetAudio(int requestCode, int position) {
		pendingPermissionCode = requestCode;
		pendingRingtoneType = position;

		boolean haveAccess = 
			ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;

		// Without permission, a rationale is shown when the platform advises one; otherwise the
		// request goes straight to the system.
		if (!haveAccess) {
			boolean showRationale = 
				ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// OK requests permission with pendingPermissionCode, which still holds requestCode
			// unless a cancel cleared it.
			if (showRationale) {
				String rationale = getString(R.string.file_save_permission_request);
				showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio357992.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionCode);
							break;
						default:
							pendingPermissionCode = -1; // No Permission
							pendingRingtoneType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1; // No Permission
						pendingRingtoneType = -1;
					}
				});
			} else {
				// The request code returns in onRequestPermissionsResult and selects the sound
				// type there.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Each request code maps to one RingtoneManager type, and other codes send nothing;
			// the pending values are cleared either way.
			switch (requestCode) {
			case FILE_SAVE_PERMISSION_ALARM:
				sendSetRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			case FILE_SAVE_PERMISSION_NOTIFICATION:
				sendSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case FILE_SAVE_PERMISSION_RINGTONE:
				sendSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			pendingPermissionCode = -1;
			pendingRingtoneType = -1;
		}

	}

	/**
	 * -1 means nothing pending. pendingRingtoneType holds the row position passed in, not a
	 * RingtoneManager type.
	 */
	private int pendingPermissionCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * The same handler serves both buttons, so handlers must check which. Cancelling the dialog
	 * runs cancelHandler instead.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
		(new android.app.AlertDialog.Builder(this))
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okHandler)
			.setNegativeButton(android.R.string.cancel, okHandler)
			.setOnCancelListener(cancelHandler)
			.create().show();
	}

	/**
	 * From API 23 write-settings access is checked at runtime; on earlier versions the code treats
	 * it as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Audio357992.this);
		} else {
			return true;
		}
	}

	/**
	 * A granted result sets the matching sound type for the stored row. Pending values are cleared
	 * after any result, including denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case FILE_SAVE_PERMISSION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sendSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		case FILE_SAVE_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sendSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case FILE_SAVE_PERMISSION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sendSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Also cleared for codes passed to the parent handler.
		pendingPermissionCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Checks that external storage is mounted, that a playlist and item exist, that the track is
	 * not a live stream, and that a phone exists for ringtones. It then asks SetRingtoneService to
	 * apply the track; ringtoneReceiver listens for RINGTONE_SET and ERROR.
	 */
	private void sendSetRingtone(int position, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(
				this, 
				getString(
					R.string.unable_to_set_no_external_storage, 
					getRingtoneTypeName(type)),
				Toast.LENGTH_LONG)
				.show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			// An invalid row yields a null item and the could-not-get-item toast.
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				// Live streams have no file to use as a sound, so they are refused with the sound
				// type named in the toast.
				if (item.type.isLiveStream()) {
					Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
						.show();
				} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// The playlist folder goes with the item so that the service can resolve asset
					// paths the same way onPrepareDialog does.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws, and the
	 * callers in this class pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		int nameResId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(nameResId);
	}

	/**
	 * After the system write-settings screen returns, continues to the storage step only if access
	 * is now granted and the pending action survived.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (!canWriteSettings()) {
				pendingPermissionCode = -1; // No Permission
				pendingRingtoneType = -1;
			} else {
				// Both values must still be set; a cancel in between leaves them at -1.
				if (pendingPermissionCode != -1 && pendingRingtoneType != -1)
					requestAndSetAudio(pendingPermissionCode, pendingRingtoneType);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * blinkVisible toggles on every blinker tick, switching the current-time view between visible
	 * and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * The runnable does nothing while currentTimeView is null.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Started on pause, both from broadcasts and when connecting to a paused service.
	 */
	private void startBlink() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Stops blinking and leaves the time visible; with no cached time view it does nothing.
	 */
	private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED install the playlist, NOT_LOADED falls
	 * back to expansion, and ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev710560.app826327.Audio357992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the previous local one.
				boolean shouldStartPlaying = audioService != null &&
					(audioService.getPlaylist() == null || 
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's current playlist is the loaded one; the modes stored in
				// preferences override whatever it carried.
				Playlist loaded = Audio357992_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing first keeps the service's current track selected in the new object
					// before the list is redrawn.
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					// Writes the loaded playlist back through the manager.
					savePlaylist();
					// The service gets the new object when it had no playlist or a matching one.
					if (shouldStartPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isPlayerRefreshAllowed();
					refreshPlayerUi();
					isProgressDebugEnabled();

					// A paused service on this playlist resumes the blinking time after the
					// reload.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							startBlink();
						} 
					}
					syncCache();
				}
			} else if ("net.mivorio.dev710560.app826327.Audio357992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("net.mivorio.dev710560.app826327.Audio357992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED but without saving, since the expansion request already
				// asked the manager to save. The spinner stops afterwards.
				boolean shouldStartPlaying = audioService != null &&
					(audioService.getPlaylist() == null || 
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio357992_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					if (shouldStartPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					syncCache();
				}
				// Runs even when no playlist came back, so the spinner cannot keep running.
				stopRefreshAnimation();
			} else if ("net.mivorio.dev710560.app826327.Audio357992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev710560.app826327.Audio357992.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes the UI; load and save errors are ignored.
				String status = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus errorValue = PlaylistStatus.valueOf(status);
					switch (errorValue) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;

	private String statusText;
	/**
	 * statusText keeps the last title even without a view, for saving across recreation and for
	 * the no_track comparisons.
	 */
	private void setTrackTitle(String string) {
		statusText = string;
		if (titleView == null) {
			titleView =(TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(string);
	}

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Gets the cache service through the binder's reference, points it at its data files and
	 * starts CacheSyncTask on the newly bound service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Sets the general cache file as current and preloads this activity's own cache file.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Audio357992_cache.dat");
			// The task reads this activity's fields, so activity is set before execute.
			metadataTask = new CacheSyncTask();
			metadataTask.activity = Audio357992.this;
			metadataTask.execute();
			syncCache();
		}

		// Only the flag is cleared; the stale cacheService reference stays until the next connect
		// replaces it.
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingRequest = null;
			syncCache();
		}
	};

	/**
	 * On connect, refreshes the controls and shares playlists with the service. It then performs
	 * any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			isProgressDebugEnabled();
			// Resumes the blinking time when the service is paused on this playlist.
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					startBlink();
				}
			}
			// A service with no playlist, or an empty one, receives this one. A matching service
			// playlist replaces the local copy, so both sides share one object.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// In this branch setAutoPlay receives false, because syncCache returns false.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(syncCache());
				} else if (playlist.matches(p)) {
					// The adapter is pointed at the adopted object so that the rows follow the
					// service's order and selection.
					playlist = p;
					audioService.startIndex = 0;
					audioService.setAutoPlay(syncCache());
					syncCache();
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(p);
				}
				syncCache();
				// Unlike refreshList, this auto-play does not check whether the service is already
				// playing.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					playTrackAt(0);
					autoPlayOnLoad = false;
				}
			}
			updateIndicators();
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * True only when both sides exist and the service's playlist matches this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. When the service is
	 * absent or plays another playlist, everything resets to idle and the list is redrawn.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// The idle state also disables the seek bar, so dragging cannot seek another playlist.
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}

		// A loaded track sets the bar's maximum to the duration, so progress in the same unit
		// lines up.
		seekBar.setEnabled(true);
		boolean prepared = audioService.hasTrack();
		if (prepared) {
			int total = audioService.getDuration();
			seekBar.setMax(total);
			// The service title replaces the shown title only when none is shown or it reads
			// no_track, so error messages set earlier remain.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());
			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			// Starts the poller; progressUpdater reschedules itself while playback continues.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else {
			seekBar.setProgress(0);
		}

		// A fresh listener is installed on each refresh. Only drags by the user seek, and only
		// while this playlist plays; the time text follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean thisPlaylist = isPlayingThisPlaylist();
					if (thisPlaylist)
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				// Do nothing
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Do nothing
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Pause is shown only while playing this playlist; every other case shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the first fully visible row for refreshList, plus the playlist's player state name
	 * and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager == null)
			return;
		// -1 means no row is fully visible, for example an empty list, and is stored as 0.
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == -1)
			firstVisibleItem = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
				// Without a playlist, only the list position is saved.
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Publishes this playlist as the manager's current one and asks the manager to save it to the
	 * same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("net.mivorio.dev710560.app826327.Audio357992.PlaylistManager.action.SAVE", null,
				this, Audio357992_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357992_playlist.json");
		// The playlist goes to the manager before the intent, so the save uses this playlist
		// object.
		Audio357992_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

}
