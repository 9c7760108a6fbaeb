/*
 * Runs a music-player screen that lists a playlist in a RecyclerView and drives a bound
 * AudioService by sending it play, pause, stop, next and previous intents. The service's state
 * comes back through local broadcasts and is mirrored in a seek bar, time labels and play/pause
 * buttons. The playlist is built from resource arrays, or, when it is expandable, loaded or
 * expanded by Audio357953_PlaylistManager, whose broadcasts PlaylistManagerReceiver merges into
 * the service. onStart binds the player and cache services and registers the receivers; onStop
 * saves, unbinds and unregisters them.
 */
package net.mivorio.dev710560.app826327;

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

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu callback for PlaylistAdapter. The adapter built in refreshTrackList therefore
 * routes row taps to onItemClick and long-press menus to onCreateItemContextMenu, and menu
 * selections return through onContextItemSelected.
 */
public class Audio357953 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String EVENT_NAME_TEMPLATE = "Audio";
    /**
     * The list scroll position, player state and current track are kept in the activity-private
     * preferences from getPreferences(0), written by savePlayerState and read by refreshTrackList.
     */
    private static final String LISTINDEX_SETTING = "listIndex";
    private static final String PLAYERSTATE_SETTING = "playerState";
    private static final String CURRENTTRACK_SETTING = "currentTrack";
    /**
     * Name of the shared-preferences file that getPreferences13 opens; it holds only the shuffle
     * and repeat modes under the two keys below.
     */
    private static final String PREFS_NAME = "net.mivorio.dev710560.app826327.AudioActivity";
    private static final String PLAYLIST_MODE_SETTING = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SETTING = "REPEAT_MODE";
    private static final String DEFAULT_PLAYLIST_PATH = "Audio357953/playlist_826327_710560_357953";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so the track-info dialog,
     * its scroll offset, the refresh state and the title text survive recreation.
     */
    private static final String SHOWING_TRACK_INFO_ARG = "ShowingTrackInfo";
    private static final String PENDING_TRACK_INFO_ARG = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_ARG = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_ARG = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_ARG = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_ARG = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_ARG = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_ARG = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_ARG = "TrackInfoDescription";
    private static final String REFRESH_IN_PROGRESS_ARG = "StartProgressWhenActionReady";
    private static final String REFRESH_AVAILABLE_ARG = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_ARG = "PlaylistIsExpandable";
    private static final String LAST_BAD_HTML_ARG = "LastBad7Html";
    private static final String STATUS_TEXT_ARG = "StatusText";

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this screen; isParentReachable passes it this activity and a
     * fixed style name.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * The text last given to the title view; it is kept even when the view is missing, and it is
     * compared with the no_track string to decide whether service text may overwrite it.
     */
    private String statusText;
    /**
     * Set when the player connection comes up and cleared in onDestroy; every use checks for null
     * because broadcasts and clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track-info dialog content: setTrackInfo fills these fields, onPrepareDialog reads them,
     * and onSaveInstanceState stores them so a recreated dialog shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. Non-null means a fetch is pending, and onCreate
     * then passes a zero max age when it loads the playlist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Marked volatile so a write from another thread is visible here. When a live stream's uri
     * equals this value, onPrepareDialog skips the network fetch and shows empty stream info.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean playFromStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is
     * unavailable; startRefreshAnimation and stopRefreshAnimation check it.
     */
    private MenuItem refreshItem;
    /**
     * True only while a refresh animation is waiting for the menu item to exist;
     * onCreateOptionsMenu starts the animation when it sees the flag.
     */
    private boolean refreshInProgress;
    private boolean refreshAvailable;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHelper cacheServiceHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ResourceUtils.getAppName to build share text when no track text is available.
     */
    int fallbackTitleIndex = -1;
    /**
     * A request code of 1, 2 or 3 (ringtone, notification, alarm) and the playlist index of the
     * chosen track. They are kept across the permission dialogs, the settings screen and the
     * permission callback, and are set back to -1 when the request finishes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These are the defaults until applyThemeColors runs from onCreate and again when the toolbar
     * swatch is ready.
     */
    private int accentColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;
    /**
     * bindPending stops onStart from binding a second time while a connection is still on its way;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity object is constructed, so posted runnables run on that thread's
     * looper; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation seen in onCreate.
     */
    private int initialRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 when absent; it is
     * consumed once by onServiceConnected or refreshTrackList.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Player-service connection: on connect it aligns the activity's playlist with the service's,
     * refreshes the controls and fires any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and get() can yield null, so the
            // steps below test audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // If the service already holds a non-empty playlist that matches ours, the activity
            // adopts the service's instance, so both share one current index and state. A
            // non-empty list that does not match is left alone, and isServicePlayingPlaylist stays
            // false. An empty or absent list is replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit auto-play index wins over playFromStart; both are cleared after use
                // so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFromStart = false;
                } else if (playFromStart) {
                    playTrack(0);
                    playFromStart = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache-service connection: on connect it points the service at its data files and starts a
     * fresh CacheSyncTask to reconcile each track's cache flags.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio357953_cache.dat");
            // A new task is made on each connect because an AsyncTask runs only once; activity
            // must be set before execute because doInBackground reads the activity's fields.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio357953.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    /**
     * Each tick of the blinker flips the elapsed-time label between visible and invisible;
     * stopTitleBlink stops it and forces the label back to visible.
     */
    private BlinkController titleBlinker = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    /**
     * Copies the service position into the seek bar and time label and posts itself again after
     * 1000 ms only while the service is playing, so the loop ends on its own at pause or stop;
     * updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String text;
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position, and the label then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Static entry point that runs the private showTrackInfo for the given activity on behalf of
     * other classes.
     */
    static void access$3300(Audio357953 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Resets the stored dialog scroll offset and returns the new value, 0.
     */
    static int access$5100(Audio357953 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending track-info item and returns the cleared value, null.
     */
    static AudioItem access$5400(Audio357953 audio) {
        audio.pendingTrackInfoItem = null;
        return null;
    }

    /**
     * Clears the stored metadata task and returns the cleared value, null.
     */
    static MetadataTask access$5600(Audio357953 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Builds the share text for one track. For example, title "Song", album "Live", no artist and
     * year "1999" give "Song (Live, 1999)", and a remote item adds a space and its uri; the result
     * is formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Present fields are joined with ", " in the order album, artist, year, and the
                // whole group is wrapped in parentheses only when at least one of them is
                // non-empty.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += (", " + artist);
                        }
                        if (haveYear) {
                            title += (", " + year);
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += (", " + year);
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Checks the external-storage write permission before setting a sound. The request code and
     * track index are stored first so that the rationale dialog or onRequestPermissionsResult can
     * finish the job later.
     */
    private void setSoundWithPermission(int requestCode, int i) {
        pendingRequestCode = requestCode;
        pendingSoundType = i;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // Shows the rationale dialog first; OK requests the permission with the stored request
            // code, while Cancel, any other button or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio357953.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Without a rationale the permission is requested at once, and
                // onRequestPermissionsResult continues with the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
            return;
        }

        // Maps request codes to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification) and 3 to
        // 4 (alarm), the same values getSoundTypeName accepts.
        switch (requestCode) {
            case 1: startSetSoundService(pendingSoundType, 1); break;
            case 2: startSetSoundService(pendingSoundType, 2); break;
            case 3: startSetSoundService(pendingSoundType, 4); break;
            default: break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than the
     * given age in milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.action.LOAD", null,
                this, Audio357953_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357953_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; the cancel
     * listener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the dialog fields from an item and optional stream info. For example, item title
     * "Radio" with song "Tune" gives "Radio", two line separators, then "Tune"; the status block
     * has five lines: online state, current and unique listeners, peak, maximum and bitrate.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String status;
        // The comparison is by reference, so only the exact object returned by
        // ShoutcastInfo.empty() counts as no info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lf = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lf + lf + info.getSongTitle() : item.title;
            status = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lf
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lf
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lf
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // Artist, album and year are blanked so that onPrepareDialog hides those sections for this
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a metadata fetch finishes. It clears the task state at once, then posts the
     * dialog switch to the handler: the progress dialog 3 is removed and the info dialog 2 is
     * shown with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the muted tint and SHUFFLE keeps the current icon
     * in the accent color; any other value resets to the plain tinted icon and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the activity's playlist and the service's playlist, stores the mode in the named
     * preferences and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled again only when there is no activity playlist or
                // the two orders differ.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPreferences13();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_SETTING, shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value straight
                // away, for example when onClick toggles the mode again.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon in the muted tint, ONE_TRACK the repeat-one icon in the accent
     * color, and ALL_TRACKS the repeat icon in the accent color; the final color filter at the end
     * of the switch applies in the first three cases.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the indicator and
     * persists the mode name under REPEAT_MODE_SETTING.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPreferences13();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_SETTING, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * A true argument is lowered to false unless the service holds this playlist, so another
     * screen's playback never shows a pause button here. Exactly one of the two buttons ends up
     * visible, and each is looked up once and then cached.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (isPlaying)
            isPlaying = isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url returns false, so such an item is treated like the last rejected one and its
     * fetch is skipped.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Returns true only when the cache service is bound, the name is non-empty and the path the
     * service maps it to exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package with request code 50; onActivityResult picks the request up again from there.
     */
    private void requestWriteSettingsThenSet(int type, int i) {
        pendingRequestCode = type;
        pendingSoundType = i;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent wsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        wsIntent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                        startActivityForResult(wsIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * One Toast is made lazily and reused, so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the track that is currently playing
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service already holds this very object there is no index to carry over;
                // only the playback state is copied.
                if (servicePlaylist != newPlaylist) {
                    // A service list that does not match the loaded one is left in place: the
                    // method returns before setPlaylist, so the service keeps playing its own
                    // list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carries the playing position into the new list. If the service is on index 3
                    // and item 3 is its current item, 3 is used; otherwise the current item is
                    // searched for by identity and then by uri, and -1 means nothing is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not valid for the new list leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The loaded list always reaches the service when neither guard returned early,
            // including when the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A value of -1 means the accent comes from the toolbar theme's text color; the icon tint is
     * then derived from that accent as a secondary text color. The transport buttons and time
     * labels take the accent color and the shuffle and repeat indicators take the tint.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarContext = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
                this.accentColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            this.accentColor = accentColor;
        }

        iconTint = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarContext = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
            this.iconTint = ThemeUtils.getSecondaryTextColor(toolbarContext, this.accentColor);
        }

        ImageView buttonView;

        buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null)
            buttonView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null)
            buttonView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.accentColor);

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null)
            buttonView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null)
            buttonView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
            buttonView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null)
            buttonView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.accentColor);
    }

    /**
     * soundId is a playlist index and ringtoneType is 1, 2 or 4. Each failure shows a long toast
     * instead of starting the service: storage not mounted, no playlist, an invalid index, or a
     * live stream.
     */
    private void startSetSoundService(int soundId, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(soundId)) {
                    audioItem = playlist.getItem(soundId);
                }

                if (audioItem != null) {
                    // Live streams cannot be saved as a sound file, so the user is told which
                    // sound type could not be set.
                    if (audioItem.type.isLiveStream()) {
                        String warning;
                        warning = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need telephony; notification and alarm sounds still go through
                        // on a device without it.
                        if (!hasPhoneService() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The item, its folder and the type go to SetRingtoneService, whose result
                        // comes back as a broadcast to SetRingtoneReceiver.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String warning;
            warning = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the track current, hands the playlist to the service and sends a play intent carrying
     * the index. If nothing is bound yet, the same intent is used to bind, and onServiceConnected
     * later refreshes the controls.
     */
    private void playTrack(int trackNo) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNo);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item is read through the adapter, so nothing plays until refreshTrackList has
        // installed one; without a service the index change stays local.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackNo) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", trackNo);
            startService(i);
            // Clearing the cached title view makes updateControls replace the title with the
            // service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event", the lower-cased template followed by "_event".
     */
    private static String getEventName() {
        return EVENT_NAME_TEMPLATE.toLowerCase() + "_event";
    }

    /**
     * Accepts ringtone types 1, 2 and 4 only; any other value, including request code 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int i) {
        int nameId;
        if (i != 4) {
            switch (i) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + i);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * comparisons elsewhere still see the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a playlist shell with the saved modes and this class name as id, hands it to the
     * manager, and asks the manager to fill it from the resource arrays and save it afterwards.
     * The result arrives as PLAYLIST_EXPANDED, which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio357953_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = DEFAULT_PLAYLIST_PATH;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio357953_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio357953_track_files);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio357953_track_titles);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio357953_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio357953_track_types);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357953_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Installs the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position and handles any pending auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio357953));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt(LISTINDEX_SETTING, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Auto-play fires only when the service is stopped, or is paused on a different playlist,
        // so a paused session of this same list is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean wasPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !wasPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (playFromStart) {
                boolean wasPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !wasPlaying)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing to clear, so the method ends here.
                return;
            }
            playFromStart = false;
        }
    }

    /**
     * Opens the named preferences file rather than the activity-private one; only the two mode
     * settings live here.
     */
    private SharedPreferences getPreferences13() {
        return getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * The stored name defaults to OFF; the playlist, the service and then OFF are fallbacks used
     * only when no preferences object is available. A stored name that is not a constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPreferences13();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_SETTING, Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getSavedRepeatMode with SEQUENTIAL as the default; an unknown stored name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPreferences13();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_SETTING, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index. The method does nothing before onCreate has created the
     * layout manager.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == RecyclerView.NO_POSITION)
                trackIndex = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LISTINDEX_SETTING, trackIndex);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYERSTATE_SETTING, playlist.playerState.name());
                        prefsEditor.putInt(CURRENTTRACK_SETTING, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The guard most of the class relies on: true when the service's playlist matches the
     * activity's, whether or not audio is actually playing.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * From API 23 on, writing system settings needs a runtime grant from the settings screen; on
     * older versions the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * reports none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu item exists it is expanded now and nothing stays pending; otherwise the flag is
     * set so that onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            refreshItem.expandActionView();
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Sets the seek bar and the elapsed label back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always clears the pending flag, even when there is no menu item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        refreshInProgress = false;
    }

    /**
     * Rebuilds the whole control panel from the service. When the service holds this playlist the
     * seek bar gets the duration, position, labels and a user-seek listener; otherwise everything
     * is reset to 0:00 and the no-track title, and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service text replaces the title only when no view is cached yet, no text is
                // set, or the no-track text is showing, so a newer broadcast title is not
                // overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitleText(audioService.getNowPlayingText());
                String text;
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the once-a-second progress loop only while audio is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags seek the service only while it holds this playlist, but the elapsed label
            // follows the thumb in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayButtons(audioService.isPlaying());
        } else {
            // Without a matching service the seek bar is disabled and blinking stops so the
            // elapsed label stays visible.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and then asks it to save
     * the file; the setter must come first because the service reads the playlist from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.action.SAVE", null,
                this, Audio357953_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357953_playlist.json");
        Audio357953_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Indicators reflect the stored preferences, not the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int soundId) {
        if (soundId < 0) {
            return;
        }

        playTrack(soundId);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the playlist index, which
     * onContextItemSelected reads back. Track info appears only for a real item, and each sound or
     * share entry depends on its own allowed flag; a ringtone also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio357953_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared parentChecker with the fixed name "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If the grant is now present and a request
     * is pending, setSoundWithPermission resumes it, which may still ask for storage permission;
     * if it is absent, the request is dropped.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go straight to the service as
     * intents, while previous and next go to the service only when it holds this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        Intent i;
        if (id == R.id.play) {
            // Play button
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes at the playlist's current index, or at index 0 without a playlist.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
                i.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause button
            if (audioService != null) {
                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            // Stop button
            if (audioService != null) {
                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // Previous button
            if (isServicePlayingPlaylist()) {
                i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Next button
            if (isServicePlayingPlaylist()) {
                i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle button
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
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
    }

    /**
     * Dispatches context-menu choices by group id, with the item id as the playlist index. Unknown
     * groups and a -1 item id fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AudioItem audioItem;
        Intent i;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Each sound group first needs the write-settings grant, then storage permission;
                // without the grant the request is parked and the settings screen is offered.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                }
                break;
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                }
                break;
                // Shares a text/plain message for the chosen track; if the built text is empty,
                // the app name is used instead.
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ResourceUtils.getAppName(this, fallbackTitleIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                }
                break;
                // Only records the item and shows the progress dialog; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                // Downloads a track and plays it afterwards. A PendingIntent that plays the track
                // and reloads the playlist is handed to the cache service, directly when bound and
                // through a DOWNLOAD intent otherwise.
                case 11: {
                    // Play track that needs caching
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep these PendingIntents distinct, since
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same one.
                            int intentRequestCode = IdGenerator.next();
                            Playlist p = playlist;

                            String title = audioItem.title;
                            Intent mediaPlayIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
                            mediaPlayIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", itemId);
                            mediaPlayIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                            if (p != null)
                                mediaPlayIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", p.id);
                            mediaPlayIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio357953_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty())
                                mediaPlayIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);

                            Intent loadIntent = Audio357953_PlaylistManager.createLoadIntent(this, "Audio357953_playlist.json");
                            mediaPlayIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent onReady = PendingIntent.getService(this, intentRequestCode, mediaPlayIntent, 0);
                            if (onReady != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, onReady);
                                } else {
                                    i = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                    i.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", onReady);
                                    startService(i);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Downloads without playing, directly when bound and otherwise through a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12: {
                    // Cache track without playing it
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                i = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                                i.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                }
                break;
                // Cancelling needs the bound cache service; without it the choice is ignored.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
                // Both groups play the track directly without caching.
                case 14:
                case 15: {
                    // Play media that does not need caching
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // Pauses only when the service holds this playlist and the chosen row is its
                // current track; any other row is ignored.
                case 16: {
                    // Pause
                    boolean isPlaying = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                isPlaying = true;
                            }
                        }
                    }
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
                // Stops under the same rule as pause: the row must be the current track of the
                // playlist the service holds.
                case 17: {
                    // Stop
                    boolean isPlaying = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                isPlaying = true;
                            }
                        }
                    }
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
                // Restarts a track from zero. For the current track it seeks the service to 0 and
                // also clears the stored progress; for any other row only the stored progress is
                // cleared, which needs the cache service. Rows are redrawn only when something
                // changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = false;

                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                isPlaying = true;
                            }
                        }

                        boolean processed = false;
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                            }
                            processed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                                processed = true;
                            }
                        }
                        if (processed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached copy, through the bound service or a DELETE intent.
                case 19: {
                    // Delete cached file
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                i = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                }
                break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the views, restores saved dialog state, chooses how the playlist is obtained and
     * applies the first theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio357953_activity_title);

        // The stub is inflated with a null inflated id and hidden only if inflation yields
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton pb = (ImageButton) findViewById(R.id.prev);
        if (pb != null)
            pb.setOnClickListener(this);

        ImageButton nb = (ImageButton) findViewById(R.id.next);
        if (nb != null)
            nb.setOnClickListener(this);

        // Shuffle and repeat mode
        ImageButton isb = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (isb != null)
            isb.setOnClickListener(this);

        ImageButton irb = (ImageButton) findViewById(R.id.indicator_repeat);
        if (irb != null)
            irb.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A parcelled pending item marks a metadata fetch that was running when the previous
        // instance went away.
        boolean fetchingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_ARG);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_ARG);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_INFO_ARG);
            if (pendingTrackInfoItem != null) {
                fetchingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_ARG);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_ARG);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_ARG);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_ARG);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_ARG);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_ARG);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_ARG, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_ARG);
            if (statusText != null)
                setTrackTitleText(statusText);
            refreshInProgress = savedInstanceState.getBoolean(REFRESH_IN_PROGRESS_ARG);
            refreshAvailable = savedInstanceState.getBoolean(REFRESH_AVAILABLE_ARG);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_ARG);
        }

        // AutoPlayTrack from the launching intent asks for a track to start as soon as the list
        // and the service are ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;

        // If the manager is idle, an expandable list is loaded from its saved file, while a fixed
        // list is built synchronously from resources and shown at once.
        if (!Audio357953_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357953_track_types, R.array.Audio357953_track_files);
            if (playlistExpandable) {
                // Load playlist from cache
                refreshAvailable = true;
                // 86400000 ms is 24 hours; while the track-info dialog is showing or being
                // fetched, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !fetchingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.name = DEFAULT_PLAYLIST_PATH;
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this, R.array.Audio357953_track_files,
                        R.array.Audio357953_track_titles, R.array.Audio357953_track_descriptions,
                        R.array.Audio357953_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // Playlist arrives asynchronously
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio357953_track_types, R.array.Audio357953_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio357953_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys control the music stream even if nothing is playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad does the same again later.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display's rotation at creation is recorded in initialRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress shown during a
     * metadata fetch. Closing dialog 2 by OK or cancel clears showingTrackInfo, so it is not
     * restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // the next showDialog(3) builds it afresh and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * The share item is pinned to the action bar or removed according to shareMenuVisible; the
     * refresh item is kept only when a refresh is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding itself has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options-menu actions. The shuffle items return false so the superclass also sees them;
     * anything unhandled goes to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position and player state before the expansion replaces the
            // playlist.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text plus the uri of a remote item, then the
            // playlist's current item, then the app name, so a message is always sent.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ResourceUtils.getAppName(this, fallbackTitleIndex));
                }

                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(i);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop button
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlayerState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the title and shows each section only
     * when its text is non-empty; for the progress dialog it starts the matching metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                TextView lineTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (lineTextView != null) {
                        lineTextView.setText(trackInfoArtist);
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                lineTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (lineTextView != null) {
                        lineTextView.setText(trackInfoAlbum);
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                lineTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (lineTextView != null) {
                        lineTextView.setText(trackInfoYear);
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                lineTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (lineTextView != null) {
                        lineTextView.setText(trackInfoShoutcast);
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                lineTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (lineTextView != null) {
                        lineTextView.setText(trackInfoDescription);
                        lineTextView.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a posted runnable so it applies after
                        // the dialog has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams query stream metadata unless this uri equals lastBadHtml, in which
                // case empty stream info is shown straight away.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        Audio357953ShoutcastListener completionHandler = new Audio357953ShoutcastListener(this, audioItem);
                        MetadataTask metadataTask = new MetadataTask(completionHandler);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackInfoItem = audioItem;
                Audio357953TrackInfoListener completionHandler = new Audio357953TrackInfoListener(this, audioItem);
                // Asset tracks open a file descriptor under the playlist folder. For example,
                // folder "music" and uri "a.mp3" give "music/a.mp3", and an empty folder gives
                // "a.mp3". An IOException clears the task state and posts the fallback runnable.
                if (audioItem.isAsset()) {
                    MetadataTask assetInfoTask = new MetadataTask(completionHandler);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = audioItem.uri;
                        String path = playlist != null ? playlist.folder : null;
                        String assetPath = path != null && !"".equals(path) ? path + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio357953TrackInfoFallbackRunnable(this, audioItem));
                        }
                    }
                    return;
                }
                // Any other item is fetched by its uri string.
                MetadataTask remoteInfoTask = new MetadataTask(completionHandler);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, an error runnable is posted.
            if (handler != null) {
                handler.post(new Audio357953TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, with repeat off
     * as the default choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemAtPosition = subMenu.findItem(itemId);
                if (itemAtPosition != null) {
                    itemAtPosition.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all; break;
                    default:
                        break;
                }
                MenuItem itemAtPosition = subMenu.findItem(itemId);
                if (itemAtPosition != null) {
                    itemAtPosition.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 resume the parked sound request with types 1, 2 and 4 when the
     * first result is granted. The pending pair is cleared afterwards in every case, including a
     * denial or an unknown code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingSoundType, 1);
                }
            } break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingSoundType, 2);
                }
            } break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingSoundType, 4);
                }
            } break;

            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * When returning to an expandable list, the manager's file status decides the next step:
     * EXPANDED expands again, SAVED loads with a 24-hour age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio357953_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets the flag before the superclass builds the retained object; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view only while the info dialog is showing;
     * otherwise the value from an earlier save or restore is kept in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(PENDING_TRACK_INFO_ARG, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_ARG, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_ARG, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_ARG, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_ARG, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_ARG, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_ARG, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_ARG, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_ARG, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_ARG, trackInfoDescription);

        outState.putBoolean(REFRESH_IN_PROGRESS_ARG, refreshInProgress);
        outState.putBoolean(REFRESH_AVAILABLE_ARG, refreshAvailable);
        outState.putBoolean(PLAYLIST_EXPANDABLE_ARG, playlistExpandable);
        outState.putString(STATUS_TEXT_ARG, statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers, then draws the
     * controls from whatever is connected so far.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with BIND_AUTO_CREATE; bindPending keeps a second onStart from
        // binding again before the connection arrives.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist, stops the cache sync, unbinds both services
     * and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding; expansion saves its own
        // result.
        if (playlistExpandable && !Audio357953_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so that the next lookups find them again through findViewById.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A value of -1 for the theme color keeps the controls background unchanged; the accent color
     * is always passed on to applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int accentColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout podcastControls = (LinearLayout) findViewById(R.id.music_controls);
            if (podcastControls != null) {
                podcastControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone-set and ringtone-error broadcasts registered in onStart.
     */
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
     * Applies the playlist manager's results: a loaded or expanded list replaces the activity's
     * list and is merged into the service, a missing saved list triggers expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the service counts as playing this list
                // when it has no playlist or its playlist matches the old one.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode saveRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager hands its result over through a static getter, not through the
                // broadcast extras.
                Playlist playlist = Audio357953_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio357953.this.playlist = playlist;
                    // The stored shuffle and repeat modes override whatever the loaded file held.
                    Audio357953.this.playlist.repeatMode = saveRepeatMode;
                    Audio357953.this.playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(Audio357953.this.playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Saving right away writes the merged state and modes back to the file.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(Audio357953.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources, which also saves
                // it.
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that the expansion has already saved the file,
                // and the spinner is stopped afterwards.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode saveRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist playlist = Audio357953_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio357953.this.playlist = playlist;
                    Audio357953.this.playlist.repeatMode = saveRepeatMode;
                    Audio357953.this.playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(Audio357953.this.playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (wasPlaying) {
                        audioService.setPlaylist(Audio357953.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev710560.app826327.Audio357953.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the UI; save and load errors are ignored. An
                // unknown status name makes valueOf throw.
                String status = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this
     * playlist, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            // Preparing shows the new title and resets the time, Stopped clears the progress and
            // any real title, Playing redraws all controls, and Paused shows the play button and
            // blinks the time label. The rows are then redrawn for every state.
            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(statusString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitleText(message);
            }
        }
    }

    /**
     * Updates the cache states of the playlist items in the background.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground and onPostExecute read
         * everything through it.
         */
        Audio357953 activity;

        /**
         * Walks each track and brings the cache service's flags into line with the files on disk
         * and with what the service is playing; it stops early when cancelled and returns whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean anythingChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service holds another playlist, an empty item stands in as the
                    // current one, so no row matches it.
                    boolean isServicePlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A track marked as cached loses the mark when caching is disabled or
                            // its file is gone.
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    anythingChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                anythingChanged = true;
                            }

                            // Queued tracks start downloading when auto-download is on. Rows left
                            // in PLAYING or STREAMING that are not the service's current track are
                            // set to STOPPED.
                            CacheItem.CacheState oldState = cacheItem.state;
                            if (autoDownloadEnabled && oldState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING)
                                    && (!isServicePlayingPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                anythingChanged = true;
                            }
                        }

                        // The current track's state is set to STREAMING, PLAYING or PAUSED to
                        // match the service.
                        if (isServicePlayingPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                anythingChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                anythingChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached-file reconciliation runs, and no
                    // play state is touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            anythingChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so onPostExecute can unbox it; true asks for a redraw of the list.
            return new Boolean(anythingChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the task was not cancelled, something changed and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean anythingChanged = (Boolean) result;
            if (!isCancelled() && anythingChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
