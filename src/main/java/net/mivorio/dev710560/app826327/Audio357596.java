/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and hands the actual playback to a bound AudioService and downloads to a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or loaded and
 * expanded by the Audio357596_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, merges with the one the player holds and
 * pushes into the PlaylistAdapter. User commands leave as startService intents to the player, and
 * its state comes back as broadcasts to AudioServiceReceiver, which drives the seek bar, time
 * labels, title line and play/pause buttons. Service bindings and receivers are created in onStart
 * and released in onStop, so every use of audioService and audioCacheService first checks for
 * null. Long-press menus add ringtone setting behind a two-step permission flow, sharing,
 * downloads and a track info dialog filled by a background MetadataTask.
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
 * The activity registers itself as click listener for the control buttons and as item-click and
 * context-menu listener for the PlaylistAdapter, so all list and button input arrives in the
 * methods below.
 */
public class Audio357596
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Static and therefore shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Dialog IDs for showDialog/removeDialog: the "get" dialog is an indeterminate progress shown
     * while metadata is fetched, and the "show" dialog displays the result once showTrackInfo
     * removes the progress dialog.
     */
    private static final int DIALOG_ID_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_ID_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; it is checked in onActivityResult and
     * kept apart from the permission request codes 1, 2 and 3 used for ringtone, notification and
     * alarm.
     */
    final static int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Context menu group IDs: each menu entry carries the playlist index as its item ID and the
     * action as its group ID, and onContextItemSelected switches on the group to decide what to do
     * with that index.
     */
    protected static final int SET_RINGTONE_MENU_GROUP_ID = 1;
    protected static final int SET_NOTIFICATION_MENU_GROUP_ID = 2;
    protected static final int SET_ALARM_MENU_GROUP_ID = 3;
    protected static final int SHARE_MENU_GROUP_ID = 4;
    protected static final int FILE_INFO_MENU_GROUP_ID = 6;
    protected static final int PLAY_AFTER_DOWNLOAD_MENU_GROUP_ID = 11;
    protected static final int DOWNLOAD_MENU_GROUP_ID = 12;
    protected static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    protected static final int PLAY_MENU_GROUP_ID = 14;
    protected static final int STREAM_MENU_GROUP_ID = 15;
    protected static final int PAUSE_MENU_GROUP_ID = 16;
    protected static final int STOP_MENU_GROUP_ID = 17;
    protected static final int REWIND_MENU_GROUP_ID = 18;
    protected static final int DELETE_DOWNLOAD_MENU_GROUP_ID = 19;

    /**
     * Toolbar background colour received in onToolbarSwatchReady and copied onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it survives rotation through the saved instance state and
     * is compared with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * Player service reference set in onServiceConnected; it stays null until the first bind
     * completes and is cleared in onDestroy, which is why callers test it before every use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation started on each cache service connection and cancelled in
     * onStop so it does not outlive the bindings it reads.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Inflated once in onCreateDialog and filled again in each onPrepareDialog;
     * onSaveInstanceState also reads the dialog's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, restored after rotation and reset to 0
     * whenever a new track info dialog is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of the info dialog; setTrackInfo fills them and
     * onSaveInstanceState/onCreate carry them across recreation so onPrepareDialog can redraw the
     * dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; a non-null value means a fetch is in flight, and it is
     * saved as a parcelable so a recreated activity restarts the fetch.
     */
    AudioItem trackInfoItem;
    MetadataTask trackInfoTask; // Only use on UI thread!
    /**
     * Compared with an item uri in isNewTrackInfo; when they are equal, onPrepareDialog shows
     * empty stream info instead of starting another fetch. Being volatile, a write made on another
     * thread is seen by the next read here.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources have to be expanded by the playlist manager rather than built
     * in place; it gates loading in onCreate, onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point where both playlist and service are ready starts track 0 once and
     * clears the flag.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view shows progress while the playlist is expanded;
     * null when the menu has not been built or the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress should be displayed but could not be yet because the menu item
     * did not exist; onCreateOptionsMenu consumes it.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps the refresh action; only expandable playlists need it.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until OK or cancel; persisted so the dialog
     * content survives rotation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown by this activity; it may be swapped for the service's own instance when
     * the two match, so both sides then share one object.
     */
    private Playlist playlist;
    private CacheHelper progressHandler;
    /**
     * These views are looked up lazily and cached; onStop clears seekBar and trackTitleView so
     * they are found again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // GUI CONTROLS
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to ResourceUtils.getAppName when a share text needs the app name instead of a track.
     */
    int appThemeId = -1;
    /**
     * Pending ringtone request: 1, 2 or 3 for ringtone, notification or alarm, with pendingItemId
     * as the playlist index; -1 means nothing pending. These survive the permission dialogs and
     * the write-settings round trip and are cleared when the flow ends.
     */
    private int permissionRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the text of the old one instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyToolbarColors replaces both once theme or swatch colours are
     * known.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound tracks a live connection and bindRequested a bind already asked for, so onStart
     * does not issue a second bindService while the first is still pending; onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Context menu switches: onCreateItemContextMenu adds the matching entry only when its flag is
     * true, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Visibility to apply on the next blink tick of the current time label; flipped after every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread where
     * dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none, and it is consumed once by
     * onServiceConnected or refreshPlaylistView, whichever first finds both playlist and service
     * ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to the player: on connect the reference is stored, the controls are redrawn and the
     * activity and service playlists are reconciled before any pending auto-play starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the UI to reflect the service state.
            refreshPlayerUi();
            isDebugEnabled();

            // A paused player on this playlist makes the current time label blink, matching the
            // Paused broadcast handling.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // Reconciling playlists: if the service holds a non-empty playlist that matches ours,
            // the activity adopts the service's object so both share current index and state; if
            // the service has none or an empty one, ours is handed over; a non-empty playlist that
            // does not match is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist sPlaylist = audioService.getPlaylist();
                if (sPlaylist != null && sPlaylist.size() != 0)
                {
                    if (playlist.matches(sPlaylist))
                    {
                        playlist = sPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCacheUpdateEnabled());
                        isCacheUpdateEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(sPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheUpdateEnabled());
                }

                isCacheUpdateEnabled();

                // A requested auto-play track wins over a pending refresh; both paths clear
                // refreshPending so refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators come from saved preferences, not from whichever playlist the service
            // holds.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference, which is why playTrack
            // can reach its rebind path with a non-null service while serviceBound is false.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service; the reconciliation task can only run once audioCacheService is
     * set, so it is created and started here.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The file names are passed to the cache service before the task starts, so the task
            // reads cache records for these files.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio357596_cache.dat");
            // A fresh task per connection because an AsyncTask executes only once; its activity
            // field must be set before execute since doInBackground reads it right away.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio357596.this;
            cacheTask.execute();
            isCacheUpdateEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The cache task is not cancelled here; onStop does that.
            cacheBound = false;
            progressHandler = null;
            isCacheUpdateEnabled();
        }
    };

    /**
     * Tick action for BlinkController: each run toggles the current time label. Worked example:
     * with blinkVisible false the label is hidden and the flag becomes true, so the next tick
     * shows it again.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Poll loop for the seek bar and current time, reposted every 1000 ms on the seek bar while
     * the service reports playing; it stops by itself when playback stops and refreshPlayerUi or a
     * Playing broadcast restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentTime = audioService.getCurrentPosition();

                    // -1 stands for an unknown position; the label then reads 0:00 instead of a
                    // formatted time.
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    // If we are still playing, post the update again to continue the update loop.
                    if (audioService.isPlaying())
                    {
                        // Only reposted while playing, so a paused or stopped player ends the loop
                        // without any explicit removal.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                isDebugEnabled();
            }
        }
    };

    /**
     * Builds the share text for one item as "Title (artist, album, year)" with only the parts
     * present, separated by ", ". Example: title "Song", no artist, album "A", year "1999" gives
     * "Song (A, 1999)"; an item with only a title gives "Song". Remote items get their uri
     * appended after a space; with no title the uri alone is used; with neither, an empty string
     * is passed to the listening_to format.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String trackInfo = "";

        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artistName = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtistName = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is only opened when at least one detail exists, so a bare title
                // never ends in "()".
                if (hasArtistName || hasAlbum || hasYear)
                {
                    String timeStamp = trackTitle + " (";

                    if (hasArtistName)
                    {
                        timeStamp = timeStamp + artistName;
                        if (hasAlbum)
                        {
                            timeStamp = timeStamp + ", " + album;
                        }

                        if (hasYear)
                        {
                            timeStamp = timeStamp + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        timeStamp = timeStamp + album;
                        if (hasYear)
                        {
                            timeStamp = timeStamp + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        timeStamp = timeStamp + year;
                    }

                    trackTitle = timeStamp + ")";
                }

                // For remote items the link is part of the shared text so the recipient can open
                // the stream.
                if (item.isRemote())
                {
                    trackInfo = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                }
                else
                {
                    trackInfo = trackTitle;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    trackInfo = item.uri;
                }
            }
        }

        // The result always goes through the listening_to format string, including when trackInfo
        // stays empty.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Runs a ringtone request once storage write permission exists. The code and index are stored
     * first because the rationale dialog and onRequestPermissionsResult finish the job
     * asynchronously. Three outcomes: show a rationale dialog, ask directly, or, when already
     * granted, call setRingtoneForItem at once and clear the pending fields.
     */
    private void setRingtoneWithPermission(int requestCode, int itemId)
    {
        permissionRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // This returns true when the user denied the permission earlier without choosing never
            // to be asked, so an explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String rationale = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener fileChoiceListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The stored code is used so onRequestPermissionsResult receives
                                // the same 1, 2 or 3 that started the flow.
                                ActivityCompat.requestPermissions(Audio357596.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Clear saved request code and item ID.
                                Audio357596.this.permissionRequestCode = -1;
                                Audio357596.this.pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clear saved request code and item ID.
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                showPermissionDialog(rationale, fileChoiceListener, cancelListener);
                return;
            }

            // Ask for permission
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return;
        }

        // Codes 1, 2 and 3 map to the RingtoneManager types; any other code does nothing and only
        // clears the pending fields below.
        switch (requestCode)
        {
            case 1:
            {
                setRingtoneForItem(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                setRingtoneForItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                setRingtoneForItem(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age
     * of the saved file; the answer comes back later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. Callers pass 86,400,000 ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent playlistManagerIntent = new Intent("net.mivorio.dev710560.app826327.Audio357596.PlaylistManager.action.LOAD",
                null,
                this,
                Audio357596_PlaylistManager.class);

        playlistManagerIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357596_playlist.json");
        playlistManagerIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        // Start the playlist manager to load the playlist.
        startService(playlistManagerIntent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with Back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Fills the info dialog fields. With stream info present the title becomes the item title, a
     * blank line and the current song, e.g. "Station", "", "Song"; the stream block lists online
     * status, current and unique listeners, peak, max and bitrate. Artist, album and year are
     * blanked so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastInfoText;
        // The empty marker is compared by reference with ShoutcastInfo.empty(), so only that
        // returned object counts as no stream info.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? (item.title + lineSeparator + lineSeparator + info.getSongTitle()) : item.title;

            // Any non-zero status reads as online; 0 reads as offline.
            int statusId = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcastInfoText = new StringBuilder()
                    .append(getString(statusId)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfoText = "";
        }

        trackInfoShoutcast = shoutcastInfoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a metadata fetch and shows the result. The fetch fields are cleared immediately, while
     * dialog work is posted to the main-thread handler: remove the progress dialog, fill the
     * fields, reset the scroll, mark showing and show the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next fetch builds
                    // a new one and its cancel listener again.
                    removeDialog(DIALOG_ID_GET_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_SHOW_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary tint and SHUFFLE tints it with the
     * primary colour, keeping whatever drawable is set; the default branch only serves other enum
     * values and returns after tinting itself.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = primaryColor;
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, redraws the
     * indicator, persists the mode under "PLAYLIST_MODE" and optionally shows a toast. Turning
     * shuffle off only changes the mode field and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            // Update the current playlist
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist sPlaylist = null;
        if (audioService != null)
        {
            sPlaylist = audioService.getPlaylist();
        }

        if (sPlaylist != null)
        {
            sPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // With no activity playlist the two are treated as equal, so the service list is
                // not shuffled; otherwise it is shuffled only when hasSameOrder reports a
                // different order, which keeps a list already shuffled above from being shuffled
                // again when it is in the same order.
                boolean arePlaylistsTheSame = (playlist != null) ? sPlaylist.hasSameOrder(playlist) : true;

                // Shuffle the service playlist if it is not the same as the activity playlist.
                if (!arePlaylistsTheSame)
                {
                    sPlaylist.shuffle();
                }
            }
        }

        // Update the shuffle GUI
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name; getSavedShuffleMode turns it back with valueOf, so
                // renaming a constant breaks reading old preferences.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getSavedShuffleMode right after this sees the
                // new mode.
                editor.commit();
            }
        }

        // Display confirmation
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary colour; the final setColorFilter applies the
     * chosen tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the repeat mode first so playback follows it at once; the activity
     * playlist copy and the saved "REPEAT_MODE" preference follow, and the indicator is redrawn.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat GUI
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display confirmation
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible. The incoming flag is forced false unless the
     * service holds this playlist, so playback of another playlist still shows the play button
     * here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = (playing && isServicePlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isRefreshEnabled()
    {
        return true;
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null every
     * non-null uri counts as new, and a null uri never does.
     */
    private boolean isNewTrackInfo(String lastAttemptedHtml)
    {
        return (lastAttemptedHtml != null && !lastAttemptedHtml.equals(lastBadHtml));
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks on
     * disk the path the cache service maps the name to. Called from the background cache task.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Explains why changing system settings is needed before a ringtone can be set. OK opens the
     * system write-settings screen for this package and the pending request is finished in
     * onActivityResult; Cancel or dismiss clears it.
     */
    private void showWriteSettingsPermissionDialog(int requestCode, int itemId)
    {
        permissionRequestCode = requestCode;
        pendingItemId = itemId;

        String rationale = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener fileChoiceListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // Clear saved request code and item ID.
                        Audio357596.this.permissionRequestCode = -1;
                        Audio357596.this.pendingItemId = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Clear saved request code and item ID.
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showPermissionDialog(rationale, fileChoiceListener, cancelListener);
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created once with empty text and
     * then given each message.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Static entry point for code outside the class to finish a metadata fetch by showing the info
     * dialog.
     */
    static void access$3300(Audio357596 activity, AudioItem item, ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    /**
     * Static helper that resets the dialog scroll offset and returns the new value, 0.
     */
    static int access$5100(Audio357596 activity)
    {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Static helper that ends a fetch by clearing the item; it returns the new value, null.
     */
    static AudioItem access$5400(Audio357596 activity)
    {
        activity.trackInfoItem = null;
        return null;
    }

    /**
     * Static helper that forgets the running metadata task and returns the new value, null.
     */
    static MetadataTask access$5600(Audio357596 activity)
    {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Gives the service a newly loaded playlist while keeping the current track. If the service
     * holds a different but matching playlist, its active index is carried over; when that index
     * is -1 or points at another item than the one playing, the playing item is searched by
     * identity and then by uri. A playlist that does not match leaves the service untouched.
     */
    private void mergePlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist sPlaylist = audioService.getPlaylist();
            if (sPlaylist != null)
            {
                Playlist.ensureLoaded();

                // If the service is playing another playlist, try to carry over its current track.
                if (sPlaylist != playlist)
                {
                    if (!sPlaylist.matches(playlist))
                    {
                        // Playlists that do not match are not merged and not handed to the
                        // service, so playback of another list continues unchanged.
                        return;
                    }

                    int activeTrackIndex = sPlaylist.getCurrentIndex();

                    // If the track at the active position doesn't match the currently playing track,
                    // try to find the track based on its URI.
                    if (activeTrackIndex == -1
                            || !AudioItem.areSame(sPlaylist.getItem(activeTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem activeTrackItem = audioService.getCurrentItem();
                        if (activeTrackItem != null)
                        {
                            activeTrackIndex = playlist.indexOf(activeTrackItem);
                            if (activeTrackIndex == -1)
                            {
                                activeTrackIndex = playlist.indexOfUri(activeTrackItem.uri);
                            }
                        }
                        else
                        {
                            activeTrackIndex = -1;
                        }
                    }

                    // Mark the appropriate item active.
                    if (playlist.isValidIndex(activeTrackIndex))
                    {
                        playlist.setCurrentIndex(activeTrackIndex);
                    }
                }

                // Copy the playback state from the current service playlist.
                playlist.playerState = audioService.getPlaybackState();
            }

            // Reached when the service has no playlist or the two matched; startIndex is reset to
            // 0 like every other hand-over in this class.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private static boolean isDebugEnabled()
    {
        return false;
    }

    /**
     * Derives the control colours. -1 means no swatch colour, so the primary colour becomes the
     * text colour for the toolbar theme background, when that theme attribute resolves; otherwise
     * the previous primaryColor is kept. The secondary colour starts as the primary and is
     * replaced by a theme-based secondary text colour when possible.
     */
    private void applyToolbarColors(int swatchPrimaryColor)
    {
        if (swatchPrimaryColor == -1)
        {
            int toolbarThemeColorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeColorId != 0)
            {
                swatchPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeColorId));
                primaryColor = swatchPrimaryColor;
            }
        }
        else
        {
            primaryColor = swatchPrimaryColor;
        }

        secondaryColor = primaryColor;
        int toolbarThemeColorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeColorId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeColorId), primaryColor);
        }

        // Main controls and time labels take the primary colour, while shuffle and repeat take the
        // secondary one until their own update picks a colour by mode.
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null)
        {
            playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null)
        {
            pauseIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingTitleText = (TextView) findViewById(R.id.track_title);
        if (nowPlayingTitleText != null)
        {
            nowPlayingTitleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null)
        {
            prevIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null)
        {
            nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for the ringtone type only, that the device has telephony;
     * each failure shows a long toast and stops. On success SetRingtoneService receives the item,
     * its playlist folder and the type.
     */
    private void setRingtoneForItem(int itemId, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(itemId))
        {
            item = playlist.getItem(itemId);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
        // devices without a phone radio.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Plays one index: marks it current in the playlist, reads the item from the adapter, hands
     * the playlist to the service with auto-play off and sends a play intent carrying the index.
     * Nothing happens when the adapter has no item there or the service reference is null.
     */
    private void playTrack(int track)
    {
        // Set the playlist current track index
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }

        // Get the track that was selected.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(track);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", track);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // After a disconnect the service reference remains while serviceBound is false;
            // binding again with the same intent lets onServiceConnected redraw the controls, so
            // the refresh below is skipped.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static boolean isCacheUpdateEnabled()
    {
        return false;
    }

    /**
     * Returns "audio_event", the lower-cased type name with a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * statusText is recorded even when the view cannot be found, so later comparisons and saved
     * state still see the latest title.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resources in the manager service. The empty playlist
     * with name, source, saved modes and id is stored as the manager's current playlist before the
     * intent is sent, because the manager expands that stored playlist; it then saves the result
     * and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent playerIntent = new Intent("net.mivorio.dev710560.app826327.Audio357596.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio357596_PlaylistManager.class);

        // Create a playlist and save it for the playlist manager to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio357596/playlist_826327_710560_357596";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode(); // User-selected shuffle mode
        expander.repeatMode = getSavedRepeatMode(); // User-selected repeat mode
        expander.id = getClass().getName();

        Audio357596_PlaylistManager.setCurrentPlaylist(expander.build());

        // Tell the playlist manager to expand the current playlist (set above) and save it.
        playerIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357596_track_files);
        playerIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357596_track_titles);
        playerIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357596_track_descriptions);
        playerIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357596_track_types);
        playerIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357596_playlist.json");
        playerIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playerIntent);

        // Shows refresh progress, or records that it should be shown once the menu exists.
        updateRefreshItem();
    }

    /**
     * Binds the playlist to the list: the adapter is created on first call and refreshed later,
     * the scroll position saved under "listIndex" is restored, and then at most one start of
     * playback is made when both playlist and service exist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio357596);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            // Always update the adapter content.
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int savedTop = settings.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedTop);
            }
        }

        // Start a requested track if the player is stopped, or paused on another playlist.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so this reads stopped, or paused on another playlist.
                // Example: paused on this playlist means no restart, while paused on a different
                // one starts the requested track here.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    // Switch to the required track.
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when the player was busy, so a later refresh does
                // not start it unexpectedly.
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending refresh nothing starts, and refreshPending is not touched.
                if (!refreshPending)
                {
                    return;
                }

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Named preferences file in private mode (0) that holds shuffle and repeat modes; scroll
     * position and player state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", 0);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default, so a missing key yields OFF. The playlist, service
     * or OFF fallbacks are used only when no preferences object is returned; a stored name that is
     * no longer an enum constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode savedRepeatMode = null;

        if (prefs != null)
        {
            String repeatModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            savedRepeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }

        if (savedRepeatMode == null)
        {
            if (playlist != null)
            {
                savedRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                savedRepeatMode = audioService.getRepeatMode();
            }
            else
            {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return savedRepeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL when the key
     * is missing.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode savedShuffleMode = null;

        if (prefs != null)
        {
            String playlistModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            savedShuffleMode = Playlist.ShuffleMode.valueOf(playlistModeText);
        }

        if (savedShuffleMode == null)
        {
            if (playlist != null)
            {
                savedShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                savedShuffleMode = audioService.getShuffleMode();
            }
            else
            {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return savedShuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
     * player state name and current index. Nothing is written before a layout manager exists.
     * refreshPlaylistView reads "listIndex" back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            // Save the current scroll position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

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
     * True when the service holds a playlist that matches this one, whatever its playback state;
     * nearly every control decision uses this to tell our playlist from another.
     */
    private boolean isServicePlayingPlaylist()
    {
        // Is the service playing the current playlist?
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * From Android 6.0 writing system settings is a special permission checked at run time;
     * earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is counted as having telephony; only PHONE_TYPE_NONE, as on
     * Wi-Fi-only tablets, returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Tablets and Wi-Fi only devices have no phone type.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present its action view is expanded now and progressStarted ends false;
     * without it the flag becomes true so onCreateOptionsMenu expands it once the item exists.
     */
    private void updateRefreshItem()
    {
        boolean done = true;

        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            done = false;
        }

        progressStarted = done;
    }

    /**
     * Resets the bar to 0 and the label to 0:00, finding the seek bar first when it is not cached.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        progressStarted = false;
    }

    /**
     * Redraws the controls from the service. When the service is absent or holds another playlist,
     * the controls are disabled and zeroed with a "no track" title; otherwise they show position,
     * duration and title and the poll loop starts if playing. The seek bar is fetched anew each
     * call because onStop clears it.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isServicePlayingPlaylist())
            {
                // Displayed playlist is not the one that is currently active, disable controls.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // The list is redrawn so per-row state stops reflecting a playlist the service no
                // longer plays.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Playlist sent to the player is the one that is displayed, enable controls
            // and run the progress update task if playing.
            seekBar.setEnabled(true);

            if (!audioService.hasTrack())
            {
                seekBar.setProgress(0);
            }
            else
            {
                // The bar's maximum is the track duration, so progress values and seek positions
                // share the service's position units.
                seekBar.setMax(audioService.getDuration());

                // The service text is used only when no real title is shown yet, so a title set by
                // a broadcast is not replaced here.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                // If we are playing, start the progress update process.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

            // Always reset the listener.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only on our own playlist; the time label
                    // follows the thumb even when no seek is sent.
                    if (fromUser && audioService != null)
                    {
                        if (isServicePlayingPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the playlist as the manager's current one and then asks the manager to write it to
     * the JSON file; that order is required because the SAVE intent names only the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357596.PlaylistManager.action.SAVE",
                null,
                this,
                Audio357596_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357596_playlist.json");

        // Save the current playlist.
        Audio357596_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the playlist manager service to save the playlist.
        startService(intent);
    }

    private void startBlink()
    {
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    /**
     * After stopping, the label is forced visible since the last tick may have hidden it; nothing
     * is done before the label has been found.
     */
    private void stopBlink()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Indicators follow the saved preferences, which onCreate and the playlist receiver also copy
     * into the playlist.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a click on a row no longer in the adapter, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row; every entry stores the playlist index as its item ID
     * so onContextItemSelected can find the track again. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemId)
    {
        // Only set up these items if the user has long-clicked on a track.
        if (playlist != null && playlist.isValidIndex(itemId))
        {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(FILE_INFO_MENU_GROUP_ID, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtoneForItem.
            if (ringtoneEnabled && hasTelephony())
            {
                contextMenu.add(SET_RINGTONE_MENU_GROUP_ID, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                contextMenu.add(SET_NOTIFICATION_MENU_GROUP_ID, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                contextMenu.add(SET_ALARM_MENU_GROUP_ID, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                contextMenu.add(SHARE_MENU_GROUP_ID, itemId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio357596_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the write-settings screen: if the permission is now held and a request is pending,
     * it continues with the storage permission step; if not, the pending request is dropped. Other
     * request codes go straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingItemId != -1)
                {
                    setRingtoneWithPermission(permissionRequestCode, pendingItemId);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play and pause go to the service as intents; previous and next
     * control the service only while it holds this playlist and otherwise just move the
     * highlighted track in the list without playing.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // The activity playlist replaces the service's before playing, so Play
                        // always starts this screen's list at its current index, or 0 without a
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev:
                {
                    if (isServicePlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // Without the service on this playlist only the local current index
                        // changes, and the list is redrawn to show it.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next:
                {
                    if (isServicePlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                {
                    String message;
                    // Toggling starts from the saved mode rather than the playlist field, so the
                    // button and the preference cannot disagree.
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        message = getString(R.string.audio_shuffle_is_on);
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    }
                    else
                    {
                        message = getString(R.string.audio_shuffle_is_off);
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }

                    setShuffleMode(shuffleMode, message);
                    break;
                }

                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                    // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // for the new mode.
                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Dispatches long-press menu actions by group ID on the track whose index is the item ID. An
     * item ID of -1 and unknown groups go to super; any recognised group that breaks out still
     * reaches the final return true, so the click counts as handled even when a guard skipped the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId)
        {
            case FILE_INFO_MENU_GROUP_ID:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        // trackInfoItem must be set before showDialog because onPrepareDialog
                        // reads it to start the fetch.
                        trackInfoItem = item;
                        showDialog(DIALOG_ID_GET_TRACK_INFO);
                    }
                }
                break;
            }

            // Ringtone, notification and alarm share one flow: the write-settings permission
            // first, then the storage permission, then SetRingtoneService, with codes 1, 2 and 3
            // selecting the type.
            case SET_RINGTONE_MENU_GROUP_ID:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, itemId);
                    }
                    else
                    {
                        showWriteSettingsPermissionDialog(1, itemId);
                    }
                }
                break;
            }

            case SET_NOTIFICATION_MENU_GROUP_ID:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, itemId);
                    }
                    else
                    {
                        showWriteSettingsPermissionDialog(2, itemId);
                    }
                }
                break;
            }

            case SET_ALARM_MENU_GROUP_ID:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, itemId);
                    }
                    else
                    {
                        showWriteSettingsPermissionDialog(3, itemId);
                    }
                }
                break;
            }

            case SHARE_MENU_GROUP_ID:
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            String shareBody = getNowPlayingText(item);
                            if (shareBody.length() == 0)
                            {
                                shareBody = getString(R.string.listening_to, ResourceUtils.getAppName(this, appThemeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Downloads the track and plays it afterwards: a PendingIntent to the player's PLAY
            // action carries the index, playlist id, manager prefix, optional title and a nested
            // PendingIntent that reloads the saved playlist. The cache service fires it when the
            // download completes, or the DOWNLOAD intent passes it along when the cache service is
            // not bound.
            case PLAY_AFTER_DOWNLOAD_MENU_GROUP_ID:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // A fresh request code per PendingIntent keeps the system from matching it
                        // with an earlier one that has equal intent fields and reusing that
                        // instead.
                        int code = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null,
                                this,
                                AudioService.class);

                        intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", itemId);
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio357596_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio357596_PlaylistManager.buildLoadIntent(this, "Audio357596_playlist.json");
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, code, intent, 0);

                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Cache it and start autoplay after download.
                                audioCacheService.downloadWithOptions(item.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            // Downloads without auto-play, directly through the bound cache service or through a
            // DOWNLOAD intent otherwise.
            case DOWNLOAD_MENU_GROUP_ID:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(item.uri);
                            return true;
                        }

                        Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item.uri);
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the action is skipped.
            case CANCEL_DOWNLOAD_MENU_GROUP_ID:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }

            case PLAY_MENU_GROUP_ID:
            case STREAM_MENU_GROUP_ID:
            {
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only on the row that is current in the playlist the service
            // holds; long-pressing another row does nothing.
            case PAUSE_MENU_GROUP_ID:
            {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            case STOP_MENU_GROUP_ID:
            {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            // Rewinds a track: on the playing row the player seeks to 0, and where the cache
            // service is bound the stored progress for the item key is reset to 0 too, which for
            // another row is the only change. The list is redrawn to show the reset.
            case REWIND_MENU_GROUP_ID:
            {
                if (audioService != null && playlist != null)
                {
                    boolean processed = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }
                        processed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        processed = true;
                    }

                    if (processed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the cached file through the bound cache service, or sends a DELETE intent to
            // start it when unbound.
            case DELETE_DOWNLOAD_MENU_GROUP_ID:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }

                        Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The binding flags and receivers are set up later in onStart; here only views, saved
        // state and the playlist source are prepared.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio357596_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the root ID from their own layout,
            // which onToolbarSwatchReady later looks up as R.id.music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track info dialog is shown or being fetched.
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was open or a fetch was in flight,
        // and then makes the playlist load accept a saved file of any age.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON file with
        // a 24-hour limit, or 0 while track info is being restored, and arrives by broadcast; a
        // non-expandable one is built here straight from the resource arrays and displayed at
        // once. When the manager is busy, only the flags are worked out and refresh progress is
        // shown if it is expanding.
        if (!Audio357596_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357596_track_types, R.array.Audio357596_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio357596/playlist_826327_710560_357596";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio357596_track_files,
                        R.array.Audio357596_track_titles,
                        R.array.Audio357596_track_descriptions,
                        R.array.Audio357596_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // After rotation these flags come from the saved state; only a fresh start works
                // them out again.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio357596_track_types, R.array.Audio357596_track_files);
            }
            if (Audio357596_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // Theme-derived colours are used until onToolbarSwatchReady supplies a swatch colour.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two track info dialogs. The info dialog keeps its inflated view in trackInfoView
     * so onPrepareDialog can fill it, and OK or cancel clear showingTrackInfo. The progress
     * dialog's cancel stops the fetch and removes the dialog so the next request creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_ID_SHOW_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_ID_GET_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is pinned to the action bar; the refresh action stays only when the
     * playlist is expandable, and any progress requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown)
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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStarted)
            {
                updateRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The running fetch is cancelled so it does not deliver into a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast here. Refresh saves the scroll position before
     * expanding so the list returns to it. Share prefers the service's now-playing text and falls
     * back to the playlist's current item, then to the app name. The two shuffle cases leave
     * keyHandled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Key press is not handled - do not consume key
        boolean keyHandled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                keyHandled = true;
                break;
            }

            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                keyHandled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    keyHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    keyHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    keyHandled = true;
                }
                break;
            }

            case R.id.share:
            {
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlayingTitle != null &&
                            nowPlayingTitle.length() > 0 &&
                            !nowPlayingTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                String shareBody = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, ResourceUtils.getAppName(this, appThemeId))
                        : nowPlayingText;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(intent);

                keyHandled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                keyHandled = true;
                break;
            }

            default:
                break;
        }

        if (!keyHandled)
        {
            keyHandled = super.onOptionsItemSelected(item);
        }

        return keyHandled;
    }

    /**
     * The scroll position and player state are saved on every pause, so they are in place even if
     * the process ends while in the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills or drives the two dialogs each time they are shown. For the info dialog each optional
     * section hides or shows its heading, divider line and text together, depending on whether its
     * string is non-empty. For the progress dialog it starts the metadata fetch suited to the
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_SHOW_TRACK_INFO)
        {
            // Nothing is filled unless the info dialog is meant to be shown and its view was
            // inflated.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null)
            {
                title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistNameTextHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistNameTextLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistNameText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistNameTextHeading != null)
                {
                    artistNameTextHeading.setVisibility(View.VISIBLE);
                }
                if (artistNameTextLine != null)
                {
                    artistNameTextLine.setVisibility(View.VISIBLE);
                }
                if (artistNameText != null)
                {
                    artistNameText.setText(trackInfoArtist);
                    artistNameText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistNameTextHeading != null)
                {
                    artistNameTextHeading.setVisibility(View.GONE);
                }

                if (artistNameTextLine != null)
                {
                    artistNameTextLine.setVisibility(View.GONE);
                }

                if (artistNameText != null)
                {
                    artistNameText.setVisibility(View.GONE);
                }
            }

            View albumTextHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumTextLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumTextHeading != null)
                {
                    albumTextHeading.setVisibility(View.VISIBLE);
                }
                if (albumTextLine != null)
                {
                    albumTextLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumTextHeading != null)
                {
                    albumTextHeading.setVisibility(View.GONE);
                }
                if (albumTextLine != null)
                {
                    albumTextLine.setVisibility(View.GONE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearTextHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearTextLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearTextHeading != null)
                {
                    yearTextHeading.setVisibility(View.VISIBLE);
                }
                if (yearTextLine != null)
                {
                    yearTextLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearTextHeading != null)
                {
                    yearTextHeading.setVisibility(View.GONE);
                }
                if (yearTextLine != null)
                {
                    yearTextLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            TextView currentText;
            View shoutcastTextHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
            currentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastTextHeader != null)
                {
                    shoutcastTextHeader.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextLine != null)
                {
                    shoutcastTextLine.setVisibility(View.VISIBLE);
                }
                if (currentText != null)
                {
                    currentText.setText(trackInfoShoutcast);
                    currentText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastTextHeader != null)
                {
                    shoutcastTextHeader.setVisibility(View.GONE);
                }
                if (shoutcastTextLine != null)
                {
                    shoutcastTextLine.setVisibility(View.GONE);
                }
                if (currentText != null)
                {
                    currentText.setVisibility(View.GONE);
                }
            }

            View descriptionTextHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
            currentText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionTextHeader != null)
                {
                    descriptionTextHeader.setVisibility(View.VISIBLE);
                }
                if (descriptionTextLine != null)
                {
                    descriptionTextLine.setVisibility(View.VISIBLE);
                }
                if (currentText != null)
                {
                    currentText.setText(trackInfoDescription);
                    currentText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionTextHeader != null)
                {
                    descriptionTextHeader.setVisibility(View.GONE);
                }

                if (descriptionTextLine != null)
                {
                    descriptionTextLine.setVisibility(View.GONE);
                }

                if (currentText != null)
                {
                    currentText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_ID_GET_TRACK_INFO)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams fetch stream info by uri, unless the uri equals lastBadHtml, in
                // which case empty stream info is shown straight away.
                if (item.type.isLiveStream())
                {
                    if (isNewTrackInfo(item.uri))
                    {
                        trackInfoItem = item;

                        // Retrieve stream info from background task
                        Audio357596ShoutcastListener listener = new Audio357596ShoutcastListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = item;

                // Retrieve track info from background task
                Audio357596TrackInfoListener listener = new Audio357596TrackInfoListener(this, item);

                // Assets are opened from the playlist folder when it has one. Example: folder
                // "audio" and uri "a.mp3" open "audio/a.mp3"; no folder opens "a.mp3".
                if (item.isAsset())
                {
                    // This file is in the assets folder.
                    MetadataTask assetInfoTask = new MetadataTask(listener);
                    trackInfoTask = assetInfoTask;

                    try
                    {
                        String fileName = item.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        String absoluteFile = (folderName != null && !"".equals(folderName))
                                ? folderName + "/" + fileName : fileName;

                        assetInfoTask.execute(getAssets().openFd(absoluteFile));
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened the fetch state is cleared and a
                        // fallback runnable is posted to show what is known about the item.
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Audio357596TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }

                // This file is remote.
                MetadataTask remoteInfoTask = new MetadataTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(item.uri);
                return;
            }

            // Without an item there is nothing to fetch, so an error runnable is posted instead.
            if (handler != null)
            {
                handler.post(new Audio357596TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown; ONE_TRACK and ALL_TRACKS select their entries and any other mode leaves the "off"
     * entry.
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
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request started by setRingtoneWithPermission using codes 1, 2
     * or 3. Nothing is set when the grant is missing or grantResults is empty, as after an
     * interrupted request; other codes go to super. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * On return to the screen an expandable playlist is refreshed from the manager's last status:
     * EXPANDED triggers a new expansion and SAVED a load of the saved file with the 24-hour limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Audio357596_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones read in onCreate exactly, including "LastBad7Html". The description
     * scroll is read from the live view only while the info dialog is showing; otherwise the
     * stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player once per start, binds the cache service, registers the three receivers with
     * LocalBroadcastManager, so only broadcasts from this process arrive, and draws the controls;
     * before the player connects they show the disabled "no track" state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null,
                    this,
                    AudioService.class);

            // Player type 0 is the same value the Play button and play-after-download intents
            // send.
            intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the broadcast receivers.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers are created only when the previous ones were removed in onStop, so each
            // start registers one of each.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357596.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Set up the GUI with the current player status.
        refreshPlayerUi();
    }

    /**
     * Releases what onStart acquired in reverse: saves an expandable playlist unless the manager
     * is already saving or expanding, cancels the cache task, unbinds both services, unregisters
     * the receivers and clears the cached views and refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio357596_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            // bindRequested is reset together with serviceBound so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * -1 means no toolbar colour; otherwise the music controls bar takes the toolbar colour, and
     * the control tints are recomputed from the swatch colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int swatchPrimaryColor)
    {
        if (toolbarPrimaryColor != -1)
        {
            toolbarColor = toolbarPrimaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchPrimaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED take the manager's current
     * playlist, reapply the saved modes, merge it with the service's playlist and redisplay it;
     * NOT_LOADED falls back to expanding from resources; ERROR with ERROR_EXPANDING hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.Audio357596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service should take the new playlist if it has none or is playing this one.
                boolean playing = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(Audio357596.this.playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist playlist = Audio357596_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio357596.this.playlist = playlist;
                    // Saved preferences win over the modes stored in the loaded file.
                    Audio357596.this.playlist.repeatMode = repeatMode;
                    Audio357596.this.playlist.shuffleMode = shuffleMode;

                    mergePlaylist(Audio357596.this.playlist);

                    // Set playlist for adapter.
                    refreshPlaylistView();

                    updateModeIndicators();

                    // A loaded playlist is written back at once, so the file reflects the merged
                    // index and saved modes.
                    savePlaylist();

                    // The service only takes the new object when it had no playlist or was playing
                    // this one, which leaves playback of another playlist alone.
                    if (playing)
                    {
                        audioService.setPlaylist(Audio357596.this.playlist);
                        audioService.startIndex = 0;
                    }

                    isRefreshEnabled();
                    refreshPlayerUi();
                    isDebugEnabled();

                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }

                    isCacheUpdateEnabled();
                }
                return;
            }

            if ("net.mivorio.dev710560.app826327.Audio357596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("net.mivorio.dev710560.app826327.Audio357596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as for a loaded playlist, except that no save is sent, as the expand
                // request asked the manager to save after expanding.
                boolean playing = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(Audio357596.this.playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist playlist = Audio357596_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio357596.this.playlist = playlist;
                    Audio357596.this.playlist.repeatMode = repeatMode;
                    Audio357596.this.playlist.shuffleMode = shuffleMode;

                    mergePlaylist(Audio357596.this.playlist);

                    // Set playlist for adapter.
                    refreshPlaylistView();

                    updateModeIndicators();

                    if (playing)
                    {
                        audioService.setPlaylist(Audio357596.this.playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheUpdateEnabled();
                }

                hideRefreshItem();
                return;
            }

            // Together the conditions come down to the action being ERROR.
            if (!"net.mivorio.dev710560.app826327.Audio357596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev710560.app826327.Audio357596.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheUpdateEnabled();
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service holds this playlist;
     * broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist())
            {
                return;
            }

            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name; Enum.valueOf throws on a missing or unknown
                // name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // While a track is being prepared the pause button already shows and the time
                    // is reset, so the controls do not display the previous track's position.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // A stop clears the title, unless it already shows the "no track" text.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // A full refresh restarts the poll loop and reloads duration and title for the
                    // new track.
                    case Playing:
                    {
                        isRefreshEnabled();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change because they show per-track play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }

                isDebugEnabled();
                return;
            }

            // An empty text becomes "no track". A non-empty text arriving after playback stopped
            // is replaced by "" when a real title is shown, so a stopped player leaves an empty
            // title line rather than a stale one.
            if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();

                String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    // Clear now playing text once playback has stopped.
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // Any error message from the player replaces the title so the user sees why playback
            // failed.
            if (!"net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action))
            {
                // The audio service was not able to play the stream, show the error message.
                String errorDescription = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (errorDescription != null)
                {
                    setTrackTitle(errorDescription);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache records for each playlist item in line with the files
     * on disk and with the player's state, returning whether the list needs redrawing. It reads
     * the activity's fields from the worker thread, and onPostExecute redraws on the main thread.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio357596 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean refreshViews = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                // With the player bound, the pass also queues downloads and corrects play states;
                // without it, only downloaded-file flags are checked.
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist an empty item is used, so no row is treated as the
                    // playing one.
                    AudioItem playing = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playing);

                            if (activity.audioCacheService.hasCacheItem(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // A record marked cached loses that flag when caching is off or
                                // its file is gone; a DOWNLOADED record without the flag gets it
                                // when the file exists and drops back to NONE otherwise.
                                if (cacheItem.cached)
                                {
                                    // Make sure files are still downloaded.
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        refreshViews = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshViews = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayingItem))
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    refreshViews = true;
                                }
                            }

                            // The playing item gets STREAMING or PLAYING while the service plays,
                            // PAUSED while paused, and is left unchanged in any other state.
                            if (isCurrentPlaylist && isPlayingItem)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(fromUri, newState);
                                refreshViews = true;
                            }
                        }
                    }
                }
                else
                {
                    // The audio service isn't running; synchronize the playlist with the cache contents.
                    int count = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // after at most one more item.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.hasCacheItem(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // Records whose file is still present with caching on, and records
                                // that are neither cached nor DOWNLOADED, are skipped without
                                // marking a redraw.
                                if (cacheItem.cached)
                                {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshViews = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(refreshViews);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; no redraw happens after cancellation or when nothing changed.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean refreshViews = (Boolean) obj;

            if (!isCancelled() && refreshViews && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
