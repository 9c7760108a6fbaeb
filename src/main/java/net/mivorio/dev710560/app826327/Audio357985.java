/*
 * Drives an audio playlist screen: tracks are listed in a RecyclerView, transport buttons and row
 * actions go to a bound AudioService, and that service's state flows back into the seek bar, time
 * labels, title and play/pause buttons. The playlist is either built directly from resource arrays
 * or loaded, expanded and saved by Audio357985_PlaylistManager, which answers through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers the receivers, and onStop releases them, so the service fields can be null outside
 * that window. Per-track context menu actions cover track info, ringtone-type sounds behind a
 * permission chain, sharing and cache downloads.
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
 * The activity is its own click, row-click and context-menu listener. The transport buttons,
 * PlaylistAdapter rows and row long-presses therefore all land in onClick, onItemClick and
 * onCreateItemContextMenu below, and every one of those paths reads the shared playlist and
 * audioService fields.
 */
public class Audio357985 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * One checker is shared by every instance of this activity. isParentReachable asks it whether
     * the "material" parent can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The same file name is passed to savePlaylist, loadPlaylist, expandPlaylist and the reload
     * PendingIntent built for cache playback. Changing it moves all four to a new file together,
     * and a playlist saved under the old name would no longer be found.
     */
    private static final String PLAYLIST_FILENAME = "Audio357985_playlist.json";

    // Context menu groups
    private static final int GROUP_ID_SET_RINGTONE = 1;
    /**
     * Each group id selects the action in onContextItemSelected, while the menu item id carries
     * the row position. The first three values, 1 to 3, are also used as permission request codes,
     * which is why onRequestPermissionsResult switches on these same constants.
     */
    private static final int GROUP_ID_SET_NOTIFICATION = 2;
    private static final int GROUP_ID_SET_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_CACHE_PLAY = 11;
    private static final int GROUP_ID_CACHE_DOWNLOAD = 12;
    private static final int GROUP_ID_CACHE_CANCEL = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_STREAM = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESTART = 18;
    private static final int GROUP_ID_REMOVE_DOWNLOADED_FILE = 19;

    /**
     * These dialog ids go through showDialog, onCreateDialog and onPrepareDialog. The progress
     * dialog (3) starts the metadata fetch, and the result dialog (2) displays what that fetch
     * produced.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * This request code is attached to the system write-settings screen and is matched in
     * onActivityResult to resume a pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private int toolbarColor;
    /**
     * statusText holds the last text passed to setTrackTitle. Comparing it with the no_track
     * string decides whether updatePlaybackUi refreshes the title and whether a stop blanks it. It
     * is also saved under "StatusText" across recreation.
     */
    private String statusText;

    /**
     * This value is passed unchanged to ResourceUtils.getAppName whenever the share text falls
     * back to the app name.
     */
    int fallbackNameIndex = -1;

    /**
     * audioService stays null until audioConnection connects and is cleared in onDestroy. Every
     * caller checks it before use, because a disconnect leaves it set while serviceBound goes
     * false.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new CacheSyncTask is created on each cache-service connection. onStop cancels it so that
     * its background loop stops at the next item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * This view is inflated once in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * These fields are the snapshot that the track info dialog displays. showTrackInfo writes
     * them, onPrepareDialog reads them, and they are saved and restored so the dialog can be
     * rebuilt with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrackInfoItem is the item whose info is being fetched. It is set before
     * DIALOG_GETTING_TRACK_INFO is shown and saved as a parcelable so the fetch restarts after
     * recreation. It is cleared when a result arrives or the progress dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task is kept here so that cancelling the progress dialog, or destroying
     * the activity, can cancel it.
     */
    MetadataTask trackInfoTaskRef;
    /**
     * This field holds the URL of a stream for which no track info could be fetched. It is
     * volatile so a write from another thread is seen by the UI thread, and isNewHtml compares
     * against it before starting another fetch.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable is true when the resource arrays need expanding by the playlist manager
     * rather than being built in place. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When pendingPlay is set, track 0 is played once both the playlist and the service are
     * available. onCreate resets it to false, and each consumer clears it after acting.
     */
    private boolean pendingPlay;
    /**
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * startProgressWhenReady records a refresh animation that was requested before the refresh
     * menu item existed. needRefreshAction decides whether the menu keeps that item at all. Both
     * are saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * showingTrackInfo is true while the result dialog is meant to be visible. Either dialog
     * button clears it, and it forces a fresh playlist load with max age 0 in onCreate.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheHelper cacheItemTracker;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingRingtoneType and pendingTrackIndex carry the chosen action and row across the
     * permission dialogs and the settings-screen round trip. -1 in either field means nothing is
     * pending, and every exit path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * playerType is refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new status message replaces the visible one instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * These are the starting tints, kept until applyToolbarColors computes real ones. The shuffle
     * and repeat indicators read them to show active and inactive modes.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBindRequested stops onStart from issuing a second bindService while an earlier bind,
     * possibly started by playTrack, has not yet connected. onStop clears both flags only after an
     * actual unbind.
     */
    private boolean serviceBound = false;

    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds. onContextItemSelected
     * re-checks them, so a disabled action does nothing even if its menu item arrives. Ringtone,
     * notification and alarm start off, and share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When showShareAction is false, onCreateOptionsMenu removes the toolbar share action. When it
     * is true, the action is pinned as always visible.
     */
    private boolean showShareAction = true;
    /**
     * blinkVisible is flipped on every blink tick to alternate the current-time label's
     * visibility.
     */
    private boolean blinkVisible = false;

    /**
     * The Handler is created with the activity on the UI thread, so Runnables posted to it, such
     * as showTrackInfo's dialog work, run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * displayRotation is recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * autoPlayTrackIndex comes from the launching intent's "AutoPlayTrack" extra, where -1 means
     * none. It is consumed by whichever of onServiceConnected or refreshPlaylistAdapter first sees
     * both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * This connection reconciles this screen's playlist with the one the service already holds. It
     * then replays any deferred play request, and finally syncs the shuffle and repeat indicators
     * with the stored preferences.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef.get(). The result is stored as-is,
            // so the null checks below also cover an empty reference.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The playback UI is refreshed first, from whatever the service holds right now,
            // before the playlist swap below can change what isCurrentPlaylistPlaying reports.
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    // A service that is already paused on this playlist makes the current-time
                    // label blink immediately, matching what the Paused broadcast would do.
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // If the service has a playlist, use that, otherwise set ours
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives our playlist from index 0 with auto-play off. This
                // only queues the playlist and does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // When the playlists match, the service's instance is adopted, so this
                    // activity and the service share one object, including its current index. The
                    // adapter is then repointed to that instance. If the service holds a
                    // non-matching playlist, it is left untouched.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit auto-play index takes precedence over pendingPlay, and both are
                // cleared so that a later reconnect does not play again.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingPlay = false;
                }
                else if (pendingPlay)
                {
                    playTrack(0);
                    pendingPlay = false;
                }
            }

            // The indicators read the preferences through getShuffleMode and getRepeatMode rather
            // than the service, so the user's stored choice is what gets drawn.
            Playlist.ShuffleMode mode = getShuffleMode();
            updateShuffleIndicator(mode);

            Playlist.RepeatMode repeat = getRepeatMode();
            updateRepeatIndicator(repeat);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // The cache service is given its data file and preload file first. CacheSyncTask is
            // then started and reads each playlist item's cache record through audioCacheService
            // on a background thread.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio357985_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio357985.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // On disconnect the bound flag drops. audioCacheService itself is not cleared, so
            // later calls still see the old reference.
            cacheServiceBound = false;
            cacheItemTracker = null;
        }
    };

    /**
     * Each tick shows the current-time label when blinkVisible is true and hides it otherwise,
     * then flips the flag, so successive ticks alternate. stopBlinking stops the controller and
     * forces the label visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The runnable reposts itself through seekBar.postDelayed every 1000 ms for as long as the
     * service reports playing. It stops by itself once playback stops, the service is gone, or the
     * seek bar has been dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Get the info from the service and reflect in the SeekBar
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none. The bar still receives -1, which
                // ProgressBar clamps to its minimum, and the label shows "0:00".
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * This static bridge lets outside listeners hand a fetched ShoutcastInfo to showTrackInfo for
     * the given item.
     */
    static void access$3300(Audio357985 audio, AudioItem item, ShoutcastInfo result)
    {
        audio.showTrackInfo(item, result);
    }

    /**
     * These bridges each reset one track-info field (scroll offset, pending item or task
     * reference) and return the value just stored, 0 or null.
     */
    static int access$5100(Audio357985 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem access$5400(Audio357985 audio)
    {
        audio.pendingTrackInfoItem = null;
        return null;
    }

    static MetadataTask access$5600(Audio357985 audio)
    {
        audio.trackInfoTaskRef = null;
        return null;
    }

    /**
     * The fixed prefix is lower-cased and a suffix appended, so the result is always
     * "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The row position becomes every item's id, so onContextItemSelected can recover the row
        // from the MenuItem. Only track info, ringtone, notification, alarm and share are offered
        // here, and ringtone additionally requires phone capability.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasPhoneCapability())
                menu.add(GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(GROUP_ID_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(GROUP_ID_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        // The fetch bookkeeping is cleared at once. The dialog work is posted to handler so it
        // runs on the UI thread even when this is reached from a metadata listener.
        trackInfoTaskRef = null;
        pendingTrackInfoItem = null;

        if (handler == null)
            return;

        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // The progress dialog is removed before the result dialog is shown, so the two
                // never stack.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String endl = System.getProperty("line.separator");
                String shoutcastInfo;
                // With no result, or the empty result, only the item title is shown and the
                // shoutcast section stays empty, which onPrepareDialog then hides.
                if (result == null || result == ShoutcastInfo.empty())
                {
                    trackInfoTitle = item.title;
                    shoutcastInfo = "";
                }
                else
                {
                    // The song title is appended after a blank line. For example, item "Radio"
                    // with song "Tune" becomes "Radio", an empty line, then "Tune". An empty song
                    // title keeps just "Radio".
                    trackInfoTitle = result.getSongTitle().length() > 0 ?
                            item.title + endl + endl + result.getSongTitle() :
                            item.title;
                    // The stream section is built as five lines: an online/offline status chosen
                    // by whether status is non-zero, current and unique listeners, peak listeners,
                    // max listeners, and bitrate, each formatted through a string resource.
                    shoutcastInfo = new StringBuilder()
                            .append(getString(result.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline))
                            .append(endl)
                            .append(getString(
                                    R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners))
                            .append(endl)
                            .append(getString(
                                    R.string.metadata_peak_listeners,
                                    result.peakListeners))
                            .append(endl)
                            .append(getString(
                                    R.string.metadata_max_listeners,
                                    result.maxListeners))
                            .append(endl)
                            .append(getString(
                                    R.string.metadata_bitrate,
                                    result.bitrate))
                            .toString();
                }

                trackInfoShoutcast = shoutcastInfo;
                // Artist, album and year are blanked so that onPrepareDialog hides those sections
                // for this result.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                // The flag is set before showDialog because onPrepareDialog returns early while
                // showingTrackInfo is false.
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    private void savePlaylist()
    {
        // The playlist is handed over through the static setCurrentPlaylist before startService,
        // so the manager finds it when it handles SAVE. Completion comes back as the
        // PLAYLIST_SAVED broadcast.
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357985.PlaylistManager.action.SAVE", null,
                this, Audio357985_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio357985_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusText)
    {
        Playlist servicePlaylist;
        // Our playlist takes the mode first and is shuffled when shuffling is turned on, so its
        // new order can be compared with the service's below.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's copy is reshuffled only when there is no local playlist or
                // hasSameOrder reports a different order. This avoids shuffling the same shared
                // instance twice.
                boolean hasDifferentContent = playlist == null ||
                        !servicePlaylist.hasSameOrder(playlist);
                if (hasDifferentContent)
                    servicePlaylist.shuffle();
            }
        }

        final Playlist.ShuffleMode currentMode = mode;
        updateShuffleIndicator(currentMode);

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null)
            {
                // The mode is stored under "PLAYLIST_MODE", which getShuffleMode reads back first.
                // commit writes synchronously, so an immediate re-read sees the new value.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    /**
     * This named preferences file holds the shuffle and repeat modes. It is separate from
     * getPreferences, which savePlaybackState uses for scroll and track state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
    {
        // The mode goes to the service, the local playlist and the indicator. It is then persisted
        // under "REPEAT_MODE" so getRepeatMode returns it on later reads.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    private void showPermissionRationale(String rationaleText,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument. A
        // back-press cancel goes to the separate cancel listener.
        new android.app.AlertDialog.Builder(Audio357985.this)
            .setMessage(rationaleText)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // The pause button is shown only when the service is playing and also holds this playlist.
        // In every other case, including when a different playlist is playing, the play button is
        // shown.
        boolean mode = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(mode ? ImageButton.GONE : ImageButton.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(mode ? ImageButton.VISIBLE : ImageButton.GONE);
    }

    /**
     * The result is true for any non-null URL other than the one recorded as having no info. A
     * null URL yields false.
     */
    private boolean isNewHtml(String url)
    {
        // lastBadHtml holds the last url for which no track info could be retrieved
        return url != null && !url.equals(lastBadHtml);
    }

    private void setTrackTitle(String titleText)
    {
        // The text is recorded in statusText even when the view cannot be found, so later
        // comparisons with no_track still work.
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    private void showToast(String statusText)
    {
        // Null or empty text shows nothing. Otherwise the shared toast is lazily created and its
        // text replaced, so back-to-back calls show only the latest message.
        if (statusText == null || statusText.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(statusText);
            toast.show();
        }
    }

    private void stopBlinking()
    {
        // The timer is stopped and the label forced visible, since a stop could otherwise land on
        // the hidden half of the blink.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void requestStoragePermission(int type, int trackIndex)
    {
        // The choice is recorded before any dialog appears, because the permission answer arrives
        // later in a separate callback. The group id doubles as the request code, and both fields
        // are read again from there.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String rationaleText = getString(R.string.file_save_permission_request);
                showPermissionRationale(rationaleText,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Only the positive button actually requests the permission, reusing
                            // pendingRingtoneType as the request code. Any other button clears the
                            // pending choice.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio357985.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // With the permission already granted, the action runs immediately. A type other than
            // 1 to 3 does nothing, but still clears the pending fields.
            switch (type)
            {
                case GROUP_ID_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_ID_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ID_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private String getRingtoneTypeName(int type)
    {
        // This maps the three RingtoneManager types to their label strings for error toasts. Any
        // other value throws IllegalArgumentException, so callers must pass one of the three.
        int nameResId;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResId);
    }

    private void setRingtone(int trackIndex, int type)
    {
        // The checks run in order (storage mounted, playlist present, row valid, not a live
        // stream, phone capability for ringtones), and the first failure shows its own toast and
        // returns.
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!isMounted)
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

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
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Only TYPE_RINGTONE needs a phone radio. Notification and alarm sounds are still allowed
        // on devices without one.
        if (!hasPhoneCapability() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The actual work is done by SetRingtoneService. It receives the item, the playlist folder
        // the item lives under and the RingtoneManager type, and it reports back with the
        // RINGTONE_SET or ERROR broadcasts registered in onStart.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private boolean canWriteSettings()
    {
        // Check if we're on Marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(Audio357985.this);

        return true;
    }

    private boolean hasPhoneCapability()
    {
        // A missing TelephonyManager counts as having a phone. Only a device that reports
        // PHONE_TYPE_NONE returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;

        return false;
    }

    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        // The choice is stored first because the user leaves for the system settings screen.
        // onActivityResult then resumes with these fields under request code 50.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        String rationaleText = getString(R.string.write_settings_permission_request);
        showPermissionRationale(rationaleText,
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names this app's package, so the system screen opens on
                            // this app's write-settings switch.
                            intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void applyToolbarColors(int suggestedColor)
    {
        // Color either comes from the toolbar theme, or from the given color
        int theme;
        // -1 means no color was supplied. The primary color is then the readable text color for
        // the toolbar theme's background, and without a resolvable theme the previous primaryColor
        // is kept.
        if (suggestedColor == -1)
        {
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, theme));
        }
        else
            primaryColor = suggestedColor;
        // secondaryColor defaults to the primary color. It only differs when a toolbar theme
        // resolves and getSecondaryTextColor derives it from that background and the primary
        // color.
        secondaryColor = primaryColor;

        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, theme), primaryColor);

        // Transport buttons, title and time labels get the primary tint. The shuffle and repeat
        // indicators get the secondary tint until their update methods recolor active modes.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView playbackTextView = (TextView) findViewById(R.id.track_title);
        if (playbackTextView != null)
            playbackTextView.setTextColor(primaryColor);

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(primaryColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(primaryColor);
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // This returns true whenever the service holds a playlist matching ours, whatever its
        // playback state, paused and stopped included. Many UI updates use it to ignore a service
        // busy with another playlist.
        return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    // Hands the given playlist to the service, carrying over the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // Playlist.ensureLoaded is called before any index lookups on the two playlists.
            Playlist.ensureLoaded();
            if (servicePlaylist != newPlaylist)
            {
                // A service holding an unrelated playlist is left alone and nothing is pushed to
                // it.
                if (!servicePlaylist.matches(newPlaylist))
                    return;

                // The current track is recovered in steps. The service playlist's current index is
                // kept if it still points at the service's current item. Otherwise the item is
                // looked up in the new playlist by identity, then by URI. For example, if the old
                // index 3 now holds another track but the playing item sits at 5 in the new list,
                // index 5 is set.
                int newIndex = servicePlaylist.getCurrentIndex();
                if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                {
                    AudioItem oldItem = audioService.getCurrentItem();
                    if (oldItem != null)
                    {
                        newIndex = newPlaylist.indexOf(oldItem);
                        if (newIndex == -1)
                            newIndex = newPlaylist.indexOfUri(oldItem.uri);
                    }
                    else
                        newIndex = -1;
                }
                // A recovered index of -1, or one out of range, leaves the new playlist's own
                // current index untouched.
                if (newPlaylist.isValidIndex(newIndex))
                    newPlaylist.setCurrentIndex(newIndex);
            }

            // Update the playlist playback state
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        // Both the no-service-playlist case and the recovered case end here with the new playlist
        // queued from index 0.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu. -1 marks an item not
        // built by this activity, so it is passed to super.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        switch (groupId)
        {
            case GROUP_ID_SET_RINGTONE:
                if (!ringtoneEnabled)
                    break;

                // Writing a ringtone-type sound needs two grants in sequence. The write-settings
                // grant comes first, through the settings screen if needed, and then storage
                // permission, before setRingtone runs. The notification and alarm cases follow the
                // same chain.
                if (canWriteSettings())
                    requestStoragePermission(GROUP_ID_SET_RINGTONE, position);
                else
                    requestWriteSettingsPermission(GROUP_ID_SET_RINGTONE, position);
                break;

            case GROUP_ID_SET_NOTIFICATION:
                if (!notificationEnabled)
                    break;

                if (canWriteSettings())
                    requestStoragePermission(GROUP_ID_SET_NOTIFICATION, position);
                else
                    requestWriteSettingsPermission(GROUP_ID_SET_NOTIFICATION, position);
                break;

            case GROUP_ID_SET_ALARM:
                if (!alarmEnabled)
                    break;

                if (canWriteSettings())
                    requestStoragePermission(GROUP_ID_SET_ALARM, position);
                else
                    requestWriteSettingsPermission(GROUP_ID_SET_ALARM, position);
                break;

            case GROUP_ID_SHARE:
            {
                if (!shareEnabled)
                    break;

                Intent intent = null;
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }

                AudioItem itemToShare = playlist.getItem(position);
                if (itemToShare == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    break;
                }

                // The share text is built from the row's own metadata rather than from what the
                // service is playing. If it is empty, the text falls back to a "listening to" line
                // with the app name.
                String nowPlayingText = buildNowPlayingText(itemToShare);
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, ResourceUtils.getAppName(Audio357985.this, fallbackNameIndex));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                if (intent != null)
                {
                    startActivity(intent);
                    break;
                }

                break;
            }

            case GROUP_ID_TRACK_INFO:
            {
                if (playlist == null)
                    break;

                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null)
                {
                    trackItem.type.isLiveStream();
                    // Only the item is recorded here. Showing the progress dialog triggers
                    // onPrepareDialog, which starts the actual metadata fetch for
                    // pendingTrackInfoItem.
                    pendingTrackInfoItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;
            }

            case GROUP_ID_CACHE_PLAY:
            {
                if (playlist == null)
                    break;

                AudioItem trackItem = playlist.getItem(position);
                // Rows that cannot be downloaded and live streams are skipped, since there is no
                // finite file to cache.
                if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isLiveStream())
                    break;

                // The PendingIntent, to be fired once the download finishes, tells AudioService to
                // play this row with player type 0. It also carries the playlist id, the manager's
                // action prefix, the title when present, and a nested PendingIntent that reloads
                // the playlist from PLAYLIST_FILENAME.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = trackItem.title;
                Intent actionIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY",
                        null, this, AudioService.class);
                actionIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);
                actionIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                    actionIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", currentPlaylist.id);

                actionIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio357985_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    actionIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);

                Intent loadPlaylistIntent = Audio357985_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                // Each PendingIntent takes a fresh request code from IdGenerator.next(), so a new
                // one does not reuse an earlier, still-live PendingIntent for an equal Intent.
                actionIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                PendingIntent cacheAutoPlayIntent = PendingIntent.getService(this, requestCode,
                        actionIntent, 0);

                if (cacheAutoPlayIntent != null)
                {
                    // A bound cache service is called directly. Otherwise the same download is
                    // requested by starting the cache service with a DOWNLOAD intent that carries
                    // the URI, the autoplay flag and the PendingIntent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadWithOptions(
                                trackItem.uri, false, true, cacheAutoPlayIntent);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI",
                                trackItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY",
                                true);
                        downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT",
                                cacheAutoPlayIntent);
                        startService(downloadIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case GROUP_ID_CACHE_DOWNLOAD:
            {
                if (playlist == null)
                    break;

                AudioItem trackItem = playlist.getItem(position);
                if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isLiveStream())
                    break;

                if (audioCacheService != null)
                {
                    // A plain download uses no autoplay intent. Without a bound cache service it
                    // is sent as a DOWNLOAD intent with AUTOPLAY set to false.
                    audioCacheService.downloadFile(trackItem.uri);
                }
                else
                {
                    Intent cacheDownloadIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheDownloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI",
                            trackItem.uri);
                    cacheDownloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY",
                            false);
                    startService(cacheDownloadIntent);
                }
                break;
            }

            case GROUP_ID_CACHE_CANCEL:
            {
                // Cancelling needs the bound cache service; without one, nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                        audioCacheService.cancelDownload(trackItem.uri);
                }
                break;
            }

            case GROUP_ID_PLAY:
            case GROUP_ID_PLAY_STREAM:
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case GROUP_ID_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track. For any other row the command is ignored and the code
                // falls through to the shared return.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case GROUP_ID_STOP:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            case GROUP_ID_RESTART:
                if (audioService != null && playlist != null)
                {
                    boolean needUpdate = false;
                    // For the current track, playback seeks to 0 and the stored progress is reset.
                    // For any other row only the cache service's stored progress is reset. In both
                    // cases the list is redrawn so the rows show the new progress.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        needUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // The service is not playing this track, so only reset its stored progress
                        audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        needUpdate = true;
                    }

                    if (needUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case GROUP_ID_REMOVE_DOWNLOADED_FILE:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // Deleting a cached file goes straight to the bound cache service, or
                            // otherwise through a DELETE intent carrying the item URI.
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                        else
                        {
                            Intent cacheDeleteIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheDeleteIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI",
                                    trackItem.uri);
                            startService(cacheDeleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The reachability check is delegated to the shared ParentChecker with the "material" key.
        return Audio357985.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio357985_activity_title); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                // Back from the settings screen, the grant is checked again. If granted, the
                // pending action continues into the storage-permission step; if not, the pending
                // choice is dropped.
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                        requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // A null view maps to -1 and is ignored. Otherwise the view id selects the transport
        // action.
        final int viewId = view != null ? view.getId() : -1;
        if (viewId == -1)
            return;

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Play always pushes this playlist to the service first, so pressing play takes
                // the service over even when it held another playlist. The track index is the
                // playlist's current index, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // If the service holds this playlist, previous and next go to the service. Otherwise
            // only the local cursor moves and the list is redrawn, without starting playback. With
            // no playlist at all, an error toast is shown.
            if (isCurrentPlaylistPlaying())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the stored mode
            // rather than the service's.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF, with a toast naming the new mode.
            switch (repeatMode)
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
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            // The stored preference wins. Because getString falls back to "OFF", the playlist and
            // service fallback below only runs when the preferences object is null. A stored name
            // that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
            String repeatStr = sharedPrefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatStr);
        }

        if (repeat == null)
        {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }

        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            // This works the same way as getRepeatMode, with "PLAYLIST_MODE" falling back to
            // SEQUENTIAL. An unknown stored name makes valueOf throw.
            String shuffleStr = sharedPrefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleStr);
        }

        if (shuffle == null)
        {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        // The first fully visible row is saved so refreshPlaylistAdapter can scroll back to it.
        // -1, meaning no row is fully visible, is stored as 0.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1)
            firstVisible = 0;

        // These values go into the activity's own preferences, not getPrefs. The player state is
        // stored by enum name and the current track as the playlist index, which can be -1.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void updatePlaybackUi()
    {
        // The seek bar is looked up again on every call because onStop drops it. Without the view,
        // no UI is updated at all.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // When the service is missing or busy with another playlist, every control is reset to its
        // idle state: disabled bar, play button, "0:00" times, the no_track title, no blinking,
        // and a redrawn list.
        if (audioService == null || !isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            // The bar's range is the track duration, so progress values from getCurrentPosition
            // and seek positions share one unit.
            seekBar.setMax(audioService.getDuration());
            // The title is replaced with the service's now-playing text only while it still shows
            // the placeholder, so a title set by a broadcast is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                String titleText = audioService.getNowPlayingText();
                setTrackTitle(titleText);
            }

            String timeText;
            int trackPosition = audioService.getCurrentPosition();
            if (trackPosition != -1)
            {
                seekBar.setProgress(trackPosition);
                timeText = TimeFormatter.format(trackPosition);
            }
            else
            {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);

            int totalDuration = audioService.getDuration();
            timeText = totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00";
            setTotalTimeText(timeText);

            // The first progress tick is scheduled one second out only while playing;
            // progressUpdater keeps rescheduling itself from there.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
            seekBar.setProgress(0);

        // A fresh listener is installed on every call. Drags always update the time label, but
        // reach the service only when it holds this playlist, so seeking cannot move another
        // playlist's track.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    if (isCurrentPlaylistPlaying())
                        audioService.seekTo(progress);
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

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // SHUFFLE keeps the current drawable and takes the primary tint. SEQUENTIAL and any
            // other mode reset the shuffle icon with the secondary tint.
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS both use the plain
            // repeat icon and differ only in tint, secondary versus primary. In ALL_TRACKS the
            // last filter applied, primaryColor with SRC_IN, is the one that shows.
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio357985.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void playTrack(int selectedIndex)
    {
        // The playlist's current index moves first. The item is then read through the adapter, so
        // an index the adapter cannot resolve stops here before anything reaches the service.
        if (playlist != null)
            playlist.setCurrentIndex(selectedIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(selectedIndex) : null;
        if (item == null)
            return;

        if (audioService == null)
            return;

        // The service is handed this playlist from index 0 with auto-play off. The PLAY intent
        // then names the selected row, so playback starts exactly there.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", selectedIndex);
        startService(playIntent);
        // The cached title view is dropped so setTrackTitle looks it up afresh on its next use.
        trackTitleView = null;

        // If the service is not bound yet, the same PLAY intent is used to bind.
        // onServiceConnected then refreshes the UI, and otherwise the refresh happens right away.
        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }
        else
            updatePlaybackUi();
    }

    private String buildNowPlayingText(AudioItem itemData)
    {
        String nowPlayingText = "";
        if (itemData != null)
        {
            String title = itemData.title;
            // With a title, any album, artist or year are added in parentheses in that order,
            // separated by commas. For example, "Song" with album "A", artist "B" and no year
            // gives "Song (A, B)". A remote item also gets its URI appended after a space. With no
            // title, the URI alone is used.
            if (title != null && title.length() > 0)
            {
                String album = itemData.album;
                String artist = itemData.artist;
                String year = itemData.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    String parens = title + " (";
                    if (hasAlbum)
                    {
                        parens += album;
                        if (hasArtist)
                            parens += ", " + artist;
                        if (hasYear)
                            parens += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        parens += artist;
                        if (hasYear)
                            parens += ", " + year;
                    }
                    else if (hasYear)
                        parens += year;

                    parens += ")";

                    title = parens;
                }

                nowPlayingText = title;
                if (itemData.isRemote())
                {
                    nowPlayingText = nowPlayingText.length() > 0 ?
                        nowPlayingText + " " + itemData.uri :
                        itemData.uri;
                }
            }
            else
            {
                String url = itemData.uri;
                if (url != null && url.length() > 0)
                    nowPlayingText = itemData.uri;
            }
        }

        // The result is always wrapped in the listening_to format string, including when the text
        // built above is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setCurrentTimeText(String timeText)
    {
        // The view is looked up lazily and cached, and silently skipped if the layout lacks it.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void loadPlaylist(long maxAge)
    {
        // The manager reuses the saved playlist file only if it is younger than maxAge
        // milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357985.PlaylistManager.action.LOAD", null,
                this, Audio357985_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once and afterwards only repointed. The list then scrolls back to
        // the row saved by savePlaybackState, or to 0 when none was saved.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357985));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameQueue = playlist.matches(servicePlaylist);
                // A deferred play is honored only when the service is stopped, or paused on a
                // different playlist. A service that is playing, or paused on this same playlist,
                // is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else
            {
                // With no deferred play, the method returns here, leaving pendingPlay untouched.
                if (!pendingPlay)
                    return;

                Playlist servicePlaylist =  audioService.getPlaylist();
                boolean sameQueue = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue))
                    playTrack(0);
            }
            pendingPlay = false;
        }
    }

    private void expandPlaylist()
    {
        // The builder gives the manager a named, automatic playlist carrying the stored shuffle
        // and repeat modes, handed over through setCurrentPlaylist. The manager expands it from
        // the four resource arrays and saves it to PLAYLIST_FILENAME, then broadcasts
        // PLAYLIST_EXPANDED.
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357985.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio357985_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio357985.this);
        builder.name = "Audio357985/playlist_826327_710560_357985";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio357985_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357985_track_files);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357985_track_titles);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357985_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357985_track_types);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh animation while the playlist is expanded
        startRefreshAnimation();
    }

    private void startRefreshAnimation()
    {
        // Without a menu item yet, the animation starts once the options menu is created
        startProgressWhenReady = refreshMenuItem == null;
        if (!startProgressWhenReady)
            refreshMenuItem.expandActionView();
    }

    private void stopRefreshAnimation()
    {
        // The flag is cleared too, so a later menu rebuild does not restart an animation that was
        // already stopped.
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        startProgressWhenReady = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio357985_activity_title);

        // The music controls are inflated from their stub first, because the button lookups below
        // only find them once inflated. NO_ID lets the inflated root keep its own id.
        ViewStub musicControlsContainer = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsContainer != null)
        {
            musicControlsContainer.setLayoutResource(R.layout.music_controls);
            musicControlsContainer.setInflatedId(View.NO_ID);
            View musicControls = musicControlsContainer.inflate();
            if (musicControls == null)
                musicControlsContainer.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list uses a vertical LinearLayoutManager kept in layoutManager, which
        // savePlaybackState and refreshPlaylistAdapter use to save and restore scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo = false;
        // This restores the dialog, title and refresh state saved by onSaveInstanceState. The
        // keys, including "LastBad7Html", must match that method exactly.
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in flight counts as showing info, so the playlist below is reloaded
            // with max age 0 instead of being taken from an older file.
            if (pendingTrackInfoItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlay = false;
        // If the manager is idle, the playlist is either built synchronously from resources, when
        // it does not need expanding, or requested from the saved file. If the manager is already
        // busy, its broadcast will deliver the playlist and only the refresh state is set up here.
        if (!Audio357985_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio357985_track_types, R.array.Audio357985_track_files);
            if (!playlistExpandable)
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio357985.this);
                builder.name = "Audio357985/playlist_826327_710560_357985";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio357985_track_files, R.array.Audio357985_track_titles, R.array.Audio357985_track_descriptions, R.array.Audio357985_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();

                // A playlist built directly from resources needs no broadcast round trip, so the
                // adapter is filled immediately.
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
            else
            {
                needRefreshAction = true;

                // Reload immediately when the track info is showing, otherwise accept a playlist up to a day old
                long maxAge = showingTrackInfo || showingInfo ? 0 : 1440 * 60 * 1000;
                // 1440 minutes × 60 seconds × 1000 gives 86,400,000 ms as the normal limit. While
                // the track info dialog is involved, max age 0 forces the manager not to reuse the
                // saved file.
                loadPlaylist(maxAge);
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Expandability is only recomputed on a fresh start. After recreation the saved
                // flags from the bundle stay in force.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio357985_track_types, R.array.Audio357985_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio357985_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adFrame);

        // The rotation is read through the window service's default display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The result dialog uses one inflated view that is kept in trackInfoView, so
                // onPrepareDialog can refill the same widgets every time it is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Either dismissal path clears showingTrackInfo, so the dialog is
                                // not treated as open after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running metadata task and forgets the
                // pending item. If no task is running, the cancel changes nothing here.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTaskRef != null)
                        {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share action is pinned to the toolbar with its icon.
        // Otherwise it is removed from the menu.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists. An animation requested earlier,
        // while refreshMenuItem was still null, starts here now that the item is available.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation is finished by the base class's three-argument overload, which receives
        // this inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the scroll and track state first, so the list can return to the same
            // row after the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat menu choices apply only when a playlist exists. Without one, they are
            // reported unhandled and passed to super.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String nowPlayingText = "";
                // With a loaded track, the share text is the service's now-playing text unless
                // that is the no_track placeholder, plus the URI for remote items. Otherwise it is
                // built from the playlist's current item. If nothing is found, it falls back to
                // the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText = nowPlayingText + " ";
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());

                String shareText = nowPlayingText.length() == 0 ?
                        getString(R.string.listening_to, ResourceUtils.getAppName(this, fallbackNameIndex)) :
                        nowPlayingText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // handled stays false for both shuffle entries, so after the mode changes the item is
            // also passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // The track info dialog is filled only while it is meant to be showing. Each section
            // (artist, album, year, shoutcast, description) shows its heading, divider and text
            // when the value is non-empty, and hides all three otherwise.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The artist section follows the rule above: visible with a non-empty value, gone with
            // a null or empty one. The sections that follow repeat the same pattern.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted Runnable, so it runs after
                    // the dialog has been laid out and the ScrollView knows its content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Restore the saved scroll position once laid out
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
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Showing the progress dialog starts the fetch that matches the pending item's kind: a
            // live stream, an asset file, or a remote URL. Each result goes to a listener that
            // eventually calls showTrackInfo.
            AudioItem pendingItem = this.pendingTrackInfoItem;
            if (pendingItem != null)
            {
                if (pendingItem.type.isLiveStream())
                {
                    // A stream is queried by URL unless it is the one last recorded as lacking
                    // info. That one immediately gets the empty result, which shows only its
                    // title.
                    if (isNewHtml(pendingItem.uri))
                    {
                        this.pendingTrackInfoItem = pendingItem;
                        Audio357985ShoutcastListener resultHandler = new Audio357985ShoutcastListener(this, pendingItem);
                        MetadataTask streamTask = new MetadataTask(resultHandler);
                        trackInfoTaskRef = streamTask;
                        streamTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    return;
                }

                this.pendingTrackInfoItem = pendingItem;
                Audio357985TrackInfoListener resultHandler = new Audio357985TrackInfoListener(this, pendingItem);
                // An asset is opened relative to the playlist folder. For example, folder "music"
                // and uri "a.mp3" give "music/a.mp3", while a null or empty folder leaves just
                // "a.mp3".
                if (pendingItem.isAsset())
                {
                    MetadataTask assetTask = new MetadataTask(resultHandler);
                    trackInfoTaskRef = assetTask;
                    try
                    {
                        String url = pendingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the fetch bookkeeping is cleared and a
                        // fallback runnable is posted for the item, so the progress dialog does
                        // not stay up without a task.
                        e.printStackTrace();
                        trackInfoTaskRef = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null)
                            handler.post(new Audio357985TrackInfoFallbackRunnable(this, pendingItem));
                        return;
                    }
                }

                MetadataTask remoteTask = new MetadataTask(resultHandler);
                trackInfoTaskRef = remoteTask;
                remoteTask.execute(new String[] { pendingItem.uri });
                return;
            }

            // With no pending item, for example after recreation without one, an error runnable is
            // posted instead of a fetch.
            if (handler != null)
                handler.post(new Audio357985TrackInfoErrorRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenu checkmarks are set from the stored shuffle and repeat modes each time the
        // menu is prepared. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the group id passed to requestPermissions, and the row comes from
        // pendingTrackIndex. Only an explicit grant of the first permission runs setRingtone.
        switch (requestCode)
        {
            case GROUP_ID_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUP_ID_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_ID_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending choice is cleared after every result, granted or not, and after forwarding
        // unrelated codes to super.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is outstanding, so onCreate can tell by its
        // presence whether to treat the info dialog as in progress.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is captured from the live ScrollView only while the dialog
                // shows. Otherwise nothing is saved under that key and onCreate defaults it to 0.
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
    protected void onStart()
    {
        super.onStart();

        // The player type preference is re-read on every start, so a change made elsewhere takes
        // effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START action and player type 0, unless a bind is
        // already done or in flight. The cache service binds whenever it is not yet connected.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null. onStop unregisters it and nulls
        // the field, so every start and stop pair registers each receiver at most once.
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

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357985.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The UI is refreshed from whatever service is already bound. If the bind is still
        // pending, onServiceConnected runs the same refresh later.
        updatePlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll and track state are saved on every pause, so a refresh or restart can return to
        // the same row.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved only when the manager is not already saving or
        // expanding, so no second save request overlaps a running one.
        if (playlistExpandable && !Audio357985_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both bind flags. onStart will then bind again, and the playlist
        // reconciliation in onServiceConnected runs anew.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped here, and later lookups re-find them through findViewById.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata task is cancelled so its result is not delivered after the activity
        // is gone. The service reference is dropped as well.
        if (trackInfoTaskRef != null)
        {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no swatch background. In that case only the text colors are updated, through
        // applyToolbarColors.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to an expandable playlist, the manager's last status decides the next step.
        // EXPANDED triggers a new expand, and SAVED reloads a file up to 86,400,000 ms (one day)
        // old.
        if (this.playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Audio357985_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1440 * 60 * 1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is set whenever a configuration-change instance is retained. onPause
        // resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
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
            else if ("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * This receiver handles the manager's results. A loaded or expanded playlist replaces ours and
     * is synced with the service, a missing saved playlist triggers an expand, and an expand error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int lastBindCount;
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.Audio357985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The expression groups as (no service, or service playlist present and not
                // matching) ? 0 : 1. For example, a bound service with no playlist gives 1, and a
                // service holding another playlist gives 0. It is evaluated before our playlist is
                // replaced.
                lastBindCount = audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist) ? 0 : 1;

                // The stored modes are read before the swap and applied to the new playlist, so
                // the user's choice overrides whatever the loaded file carried.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist newPlaylist = Audio357985_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is saved right back through the manager.
                    savePlaylist();

                    // When the service held this playlist or none at all, the new instance is
                    // pushed again from index 0.
                    if (lastBindCount != 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // After a reload, a service that is paused on this playlist restarts the
                    // blinking current-time label.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("net.mivorio.dev710560.app826327.Audio357985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist means the playlist is rebuilt by expansion, which also
                // saves it.
                expandPlaylist();
            }
            else if ("net.mivorio.dev710560.app826327.Audio357985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                lastBindCount = audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist) ? 0 : 1;

                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist newPlaylist = Audio357985_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // This works like the loaded case but without savePlaylist, since the expand
                    // request itself asks the manager to save. It then stops the refresh
                    // animation.
                    if (lastBindCount != 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev710560.app826327.Audio357985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev710560.app826327.Audio357985.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only
                    // ERROR_EXPANDING changes anything here, by stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * This receiver mirrors AudioService broadcasts (state, position, now-playing text and errors)
     * into the controls. It ignores every broadcast while the service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This media player is not playing the current playlist, so don't update the UI
            if (!isCurrentPlaylistPlaying())
                return;

            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name. A missing or unknown
                // value makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state)
                {
                    // Preparing already shows the pause button and resets the position to "0:00",
                    // before playback actually begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop, a real track title is blanked. The no_track placeholder is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing runs a full UI refresh, which also restarts the once-per-second
                    // progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so that the rows reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A position broadcast without the extra moves the bar to 0.
                    int pos = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder. Real text received while the service
                // is stopped and a title is displayed becomes an empty string, so a stopped player
                // shows a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null)
                {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action))
            {
                // Service errors are shown in the title area. Only a null message is ignored.
                String messageText = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (messageText != null)
                    setTrackTitle(messageText);
            }
        }
    }

    /**
     * The background pass reconciles each playlist item's cache record with the files on disk and
     * with the service's current track. It returns true when any record changed, so onPostExecute
     * redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio357985 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updateUi = false;
            // The pass needs both a playlist and a bound cache service. Without them it returns
            // false and changes nothing.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean saveTempFilesOnClear = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // isCurrent only matters together with isCurrentPlaylist below. When the
                    // service holds another playlist, the comparison is made against
                    // AudioItem.empty().
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String itemKey = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasCacheItem(itemKey))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                            if (cacheItem.cached)
                            {
                                // A record marked cached keeps its flag only when caching is
                                // enabled and its named file exists. Otherwise the flag is
                                // cleared, so disabling caching unflags every cached item.
                                boolean assumedDownloaded = saveTempFilesOnClear &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                if (!assumedDownloaded)
                                {
                                    activity.audioCacheService.setItemFlag(itemKey, false);
                                    updateUi = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED record whose file exists, with caching enabled,
                                // gets the cached flag. One whose file is gone falls back to NONE.
                                // Either way the list is redrawn.
                                boolean assumedDownloaded = saveTempFilesOnClear &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                if (assumedDownloaded)
                                    activity.audioCacheService.setItemFlag(itemKey, true);
                                else
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                updateUi = true;
                            }

                            // With auto-download on, queued downloadable non-stream items are
                            // started now. PLAYING or STREAMING records that do not belong to the
                            // service's current item are reset to STOPPED.
                            if (downloadQueued && cacheItem.state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.PLAYING ||
                                    cacheItem.state == CacheItem.CacheState.STREAMING)
                            {
                                if (!isCurrentPlaylist || !isCurrent)
                                {
                                    // These states only apply to the item loaded in the service
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }
                        }

                        // The service's current item in this playlist gets STREAMING or PLAYING
                        // while playing, or PAUSED while paused. A stopped current item keeps
                        // whatever state the checks above left.
                        if (isCurrentPlaylist && isCurrent)
                        {
                            // Current item
                            if (activity.audioService.isPlaying())
                            {
                                CacheItem.CacheState newState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setItemStatus(itemKey, newState);
                                updateUi = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                                updateUi = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service
                    int count = activity.playlist.size();
                    // Without an audio service, only the file checks run. Queued downloads and
                    // playback states are left untouched.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String itemKey = item.uri;
                        if (activity.audioCacheService.hasCacheItem(itemKey))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                            if (cacheItem.cached)
                            {
                                boolean assumedDownloaded = saveTempFilesOnClear &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                if (!assumedDownloaded)
                                {
                                    activity.audioCacheService.setItemFlag(itemKey, false);
                                    updateUi = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean assumedDownloaded = saveTempFilesOnClear &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                if (assumedDownloaded)
                                    activity.audioCacheService.setItemFlag(itemKey, true);
                                else
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(updateUi);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean updateUi = (Boolean)obj;
            // The list is redrawn only if the task was not cancelled, something changed, and the
            // RecyclerView still exists.
            if (!isCancelled() && updateUi.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
