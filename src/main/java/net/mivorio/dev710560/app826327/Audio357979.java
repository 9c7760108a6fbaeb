/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * at once from four resource arrays, or requested from Audio357979_PlaylistManager, which loads or
 * expands a saved JSON copy and answers with a local broadcast while handing the result back
 * through its static last-playlist slot. onStart binds the audio and cache services and registers
 * three receivers, and onStop undoes all of it, so every service callback and broadcast arrives
 * between those two calls. The activity and the service often share one Playlist object, and
 * shuffle and repeat choices are kept in shared preferences and copied onto each new playlist. Row
 * context menus set ringtones after permission checks, share, manage cached downloads and open a
 * track-info dialog that a background MetadataTask fills in.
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
 * Serves as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so every user action on the screen lands in a method of this class.
 */
public class Audio357979 extends MivorioActivity
    implements View.OnClickListener
    , PlaylistAdapter.ItemClickListener
    , PlaylistAdapter.ContextMenuListener
{
    // For analytics:
    private static String getAnalyticsEventName()
    {
        // Lower-casing the literal gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns AudioService broadcasts into UI updates; it is registered in onStart and unregistered
     * in onStop, so it only runs while the activity is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlaylistActive needs a bound service whose playlist matches this one, so every
            // broadcast is dropped before binding finishes or while the service plays some other
            // playlist.
            if (!isPlaylistActive()) return;

            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action))
            {
                String strState = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                // The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
                // throws on an unknown name and on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state)
                {
                    // A new track is loading: show its title, switch to the pause button, make
                    // sure the time text is not left hidden by the blinker, and rewind the bar and
                    // time to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again here before
                        // it is reset.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        // The title is blanked unless it already reads the "no track" text;
                        // statusText holds whatever setTrackTitleText last displayed, so this
                        // compares against the screen's current text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        logPlaybackUpdate();
                        // Refreshes bar range, position and total time from the service and starts
                        // the once-a-second progress loop when the service reports it is playing.
                        updateSeekBarAndButtons();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;

                    // While paused the current-time text blinks; the Preparing, Stopped and
                    // Playing cases call resetStatusBlink to end it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null)
                        {
                            statusBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows show per-track play state, so the whole list is redrawn after any state
                // change; recyclerView is set in onCreate and assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra is in the same units as the seek bar's range, which
                // updateSeekBarAndButtons sets from the service's duration.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    logSeekBarState();
                }
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                logNowPlayingUpdate();
                String title = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                // A missing or empty title shows the "no track" string instead of a blank line.
                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    // A non-empty title that arrives while the service is stopped is blanked,
                    // unless the screen already shows "no track"; for example with the service
                    // stopped and "Song A" on screen, a new "Song B" results in an empty title.
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitleText(title);
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action))
            {
                // Errors reuse the title line; an intent without a message leaves the title
                // unchanged.
                String strError = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (strError != null) {
                    setTrackTitleText(strError);
                }
            }
        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateCacheStatus();
        }
    }

    /**
     * Applies the results of load, expand and error reports sent by the playlist manager service
     * in answer to loadPlaylist and expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The new playlist is pushed to the service only when the service holds no
                // playlist or one that matches the current one, so a service playing another
                // screen's playlist is left alone.
                boolean friendlyService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));

                // Save Playlist-specific options...
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before the playlist field is replaced, because when no
                // preferences are available getRepeatMode and getShuffleMode fall back to the old
                // playlist's values.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy the playlist from the playlist manager's storage...
                Playlist pl = Audio357979_PlaylistManager.getLastPlaylist();
                // The manager's static slot may be empty; in that case nothing here changes and
                // the current playlist stays on screen.
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lines up the new playlist's current index with the track the service is
                    // actually playing before the adapter shows it.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded playlist straight back through the manager so the
                    // saved copy reflects the restored shuffle and repeat modes.
                    savePlaylist();
                    if (friendlyService) {
                        audioService.setPlaylist(playlist);
                        // Every place that hands the service a playlist also resets startIndex to
                        // 0.
                        audioService.startIndex = 0;
                    }
                    logPlaybackUpdate();
                    updateSeekBarAndButtons();
                    logSeekBarState();
                    // Replays the paused-state blink, which the broadcast receiver would otherwise
                    // only start on the next state change.
                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                        }
                    }
                    updateCacheStatus();
                }
            } else if ("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not supply a saved playlist, so the list is rebuilt from the
                // resource arrays; the answer comes back as PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING status.
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the loaded case, but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean friendlyService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));

                // Save Playlist-specific options...
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy the playlist from the playlist manager's storage...
                Playlist pl = Audio357979_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (friendlyService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateCacheStatus();
                }
                // Ends the refresh spinner that expandPlaylist started.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // The status extra must be an exact PlaylistStatus constant name or valueOf
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        // Only the expanding error stops the spinner, because only expandPlaylist
                        // starts it; load and save errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean firstLaunch = true;

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog so a rotation keeps the reader's place in a long description.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are the text of dialog 2; showTrackInfo fills them, onPrepareDialog
     * displays them and the instance-state bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched for dialog 3; set from the context menu, cleared when
     * the fetch ends or is cancelled, and saved across recreation so the fetch restarts.
     */
    AudioItem pendingTrackItem;
    /**
     * The MetadataTask currently fetching track details; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    MetadataTask currentInfoTask;
    /**
     * Compared against a stream uri by isNewBadHtml and carried through the instance-state bundle
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager; such
     * playlists are saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter and onServiceConnected start the first track; onCreate sets it
     * false and both consumers reset it after acting.
     */
    private boolean needsAutoScroll;

    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action, present only when needRefreshAction was set while the options menu was
     * built.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested while the menu item did not exist yet, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is on screen; the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    // The playlist we're currently working with:
    private Playlist playlist;
    private CacheHelper pendingCacheService;

    // The Android broadcast manager that's used to send broadcasts between activities and services:
    private LocalBroadcastManager broadcastManager;
    /**
     * Receiver for manager broadcasts; non-null only between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    // Interface to the bound audio service
    private AudioService audioService;
    // Interface to the cache service
    private AudioCacheService audioCacheService;

    /**
     * Shared by all instances; used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // The activity's UI elements:
    private SeekBar seekBar;
    /**
     * View references are looked up lazily on first use because onStop clears some of them and the
     * inflated controls may not exist yet.
     */
    private TextView trackTitleText;
    private TextView totalTimeText;
    private TextView statusText2;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private int toolbarColor;

    /**
     * Resource selector passed to ResourceUtils.getAppName when a share message has no track text
     * of its own.
     */
    int listeningSourceId = -1;

    /**
     * The text last passed to setTrackTitleText, kept even when the view is missing, so later
     * checks can tell whether "no track" is showing.
     */
    private String statusText;

    /**
     * Ringtone kind code, 1 ringtone, 2 notification, 3 alarm, waiting on a permission answer; -1
     * when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting on the permission answer; -1 when nothing is pending.
     */
    private int pendingPermissionType = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is created on first use and then reused by showToast.
     */
    private android.widget.Toast toast = null;

    /**
     * Colour for primary controls and for an indicator that is on; replaced by applyThemeColors.
     */
    private int shuffleColorOn = 0xdfffffff;
    /**
     * Colour for indicators that are off; applyThemeColors derives it from shuffleColorOn.
     */
    private int repeatColorOn = 0xdfffffff;

    /**
     * serviceBound is set in onServiceConnected; bindRequested is set as soon as bindService is
     * called, so onStart does not bind a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context-menu entries and the handlers for them, so a disabled
     * action can neither be offered nor run.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean statusVisible = false;

    /**
     * Created while the activity is constructed, so posted runnables run on the main thread and
     * may touch views.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Playlist index passed in the launching intent's "AutoPlayTrack" extra; consumed once by
     * refreshAdapter or onServiceConnected and then set back to -1.
     */
    private int autoPlayTrack = -1;

    private static boolean logPlaybackUpdate()
    {
        return true;
    }

    private static boolean logSeekBarState()
    {
        return false;
    }

    private static boolean logNowPlayingUpdate()
    {
        return true;
    }

    private static boolean updateCacheStatus()
    {
        return false;
    }

    /**
     * Gives code outside this class a way to reach the private showTrackInfo.
     */
    static void access$3300(Audio357979 activity, AudioItem audioItem, ShoutcastInfo shoutcastInfo)
    {
        activity.showTrackInfo(audioItem, shoutcastInfo);
    }

    /**
     * Resets the dialog scroll offset; the return value is always 0.
     */
    static int access$5100(Audio357979 activity)
    {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending track item; the return value is always null.
     */
    static AudioItem access$5400(Audio357979 activity)
    {
        activity.pendingTrackItem = null;
        return null;
    }

    /**
     * Drops the reference to the running metadata task; the return value is always null.
     */
    static MetadataTask access$5600(Audio357979 activity)
    {
        activity.currentInfoTask = null;
        return null;
    }

    /**
     * The save intent carries only the file name; the playlist itself is handed over through
     * setLastPlaylist, which is called before startService so it is in place when the request is
     * handled.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.action.SAVE", null, this, Audio357979_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357979_playlist.json");
        Audio357979_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * duration is the largest accepted age of the saved file in milliseconds; onCreate passes
     * 86400000, which is 24 × 60 × 60 × 1000, or 0. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long duration)
    {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.action.LOAD", null, this, Audio357979_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357979_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with an empty playlist carrying name, id and current modes, then
     * asks the manager to fill it from four parallel resource arrays and save it; the answer is
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status, either of which stops the spinner started
     * here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357979_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio357979/playlist_826327_710560_357979";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio357979_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357979_track_files);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357979_track_titles);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357979_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357979_track_types);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357979_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Makes the service and a newly received playlist agree. With no service or no new playlist
     * nothing happens; if the service has no playlist it simply gets the new one; if its playlist
     * does not match, the method returns without touching the service; otherwise the new
     * playlist's cursor is moved to the service's track and the playback state is copied before
     * the service takes the new object.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                if (servicePlaylist != newPlaylist)
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // Find the service's current track in the new playlist:
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is the one
                    // it is playing. For example, if its index is 2 but its current item now sits
                    // at 4 in the new list, indexOf finds 4.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                // If the item is not found as an object, a second search by uri
                                // lets a reloaded copy of the same track still be matched.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A failed search leaves -1, and the new playlist then keeps the current index
                    // it already had.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state lets the list rows show the right playing
                // or paused marker.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Attaches an adapter the first time and swaps the playlist into it afterwards, restores the
     * scroll position saved by savePlaybackState, then handles any pending auto-play. Auto-play
     * starts a track only when the service is stopped, or is paused on another playlist, so it
     * never interrupts or resumes this playlist's own paused track. Without a bound service the
     * pending request is kept for onServiceConnected.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357979));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's private store for list position and playback state,
        // separate from the named file used by getPrefs for shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int top = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }

        // Now see if we have an item we need to play:
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                // The request is used up even when the service was busy and nothing was started.
                autoPlayTrack = -1;
            }
            else if (needsAutoScroll)
            {
                boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }
            needsAutoScroll = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE".
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Exactly one of play and pause is visible. playing is forced false when the service plays
     * another playlist, so a call with true on a foreign playlist still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = (playing && isPlaylistActive());

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * swatchTextColor of -1 means "use the toolbar theme's text colour"; if that theme attribute
     * resolves to 0, shuffleColorOn keeps its previous value. repeatColorOn is then derived as a
     * secondary colour against the same background. SRC_IN tinting replaces each icon's colour
     * while keeping its shape.
     */
    private void applyThemeColors(int swatchTextColor)
    {
        if (swatchTextColor == -1)
        {
            // Use the toolbar theme's text color:
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, theme));
                shuffleColorOn = swatchTextColor;
            }
        }
        else
        {
            shuffleColorOn = swatchTextColor;
        }

        repeatColorOn = shuffleColorOn;
        int accent = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (accent != 0)
        {
            repeatColorOn = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, accent), shuffleColorOn);
        }

        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        ImageView pb = findViewById(R.id.play);
        if (pb != null)
        {
            pb.setColorFilter(shuffleColorOn, mode);
        }

        ImageView pa = findViewById(R.id.pause);
        if (pa != null)
        {
            pa.setColorFilter(shuffleColorOn, mode);
        }

        TextView tb = findViewById(R.id.track_title);
        if (tb != null)
        {
            tb.setTextColor(shuffleColorOn);
        }

        TextView ta = findViewById(R.id.time_current);
        if (ta != null)
        {
            ta.setTextColor(shuffleColorOn);
        }

        ImageView pr = findViewById(R.id.prev);
        if (pr != null)
        {
            pr.setColorFilter(shuffleColorOn, mode);
        }

        ImageView nx = findViewById(R.id.next);
        if (nx != null)
        {
            nx.setColorFilter(shuffleColorOn, mode);
        }

        ImageView sh = findViewById(R.id.indicator_shuffle);
        if (sh != null)
        {
            sh.setColorFilter(repeatColorOn, mode);
        }

        ImageView rp = findViewById(R.id.indicator_repeat);
        if (rp != null)
        {
            rp.setColorFilter(repeatColorOn, mode);
        }

        ta = findViewById(R.id.time_total);
        if (ta != null)
        {
            ta.setTextColor(shuffleColorOn);
        }
    }

    /**
     * The kinds 1, 2 and 3 double as permission request codes, which onRequestPermissionsResult
     * maps back to ringtone types, and the pending pair is recorded first so that callback knows
     * which track was chosen. With the storage permission already granted the sound is set at
     * once; otherwise a rationale dialog or the system prompt is shown.
     */
    private void startSetAudioWithPermission(int ringtoneType, int item)
    {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = item;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String permissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still equals ringtoneType here unless a
                                // cancel cleared it, so the request code matches one of the cases
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio357979.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };
                showPermissionDialog(permissionRequest, clickListener, cancelListener);
            }
            else
            {
                // Without a rationale the system prompt is shown directly and the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Any other code sets nothing, but the pending pair is still cleared.
            switch (ringtoneType)
            {
                case 1: setRingtoneFromItem(item, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtoneFromItem(item, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneFromItem(item, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as a
     * device that cannot ring.
     */
    private boolean isPhoneDevice()
    {
        boolean isPhone = true;
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (service != null)
        {
            int phoneType = service.getPhoneType();
            isPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: nameId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: nameId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and, for ringtones only, that the device has
     * telephony. Each failure ends in a long toast; otherwise SetRingtoneService receives the
     * item, the playlist folder and the type and does the work.
     */
    private void setRingtoneFromItem(int item, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Warn the user that the item can't be saved because there's no external storage...
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem selected = (playlist.isValidIndex(item)) ? playlist.getItem(item) : null;

            if (selected != null)
            {
                if (selected.type.isLiveStream())
                {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                boolean isPhone = isPhoneDevice();
                if (!isPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The service does the actual work:
                    Intent startIntent = new Intent(this, SetRingtoneService.class);
                    startIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", selected);
                    startIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    startIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(startIntent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Warn the user that the item can't be saved because there's no playlist...
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor, then starts the service's play action with the track index and
     * binds if not yet bound. The item is read from the adapter, so without an adapter or a bound
     * service only the cursor moves. recyclerView must already exist.
     */
    private void playTrackAt(int item)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(item);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(item) : null;
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            // Start playing the audio...
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                  audioService.getPlayAction()
                , null
                , this
                , audioService.getClass()
            );
            intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", item);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitleText look it up again.
            trackTitleText = null;

            if (!serviceBound) {
                bindRequested = true;
                // The play intent is reused for the bind; bindRequested stops onStart from binding
                // a second time before onServiceConnected runs.
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            } else {
                // For UI-updating purposes:
                updateSeekBarAndButtons();
            }
        }
    }

    /**
     * The time view is looked up on first use and skipped silently if the layout has none.
     */
    private void setCurrentTimeText(String text)
    {
        if (statusText2 == null)
        {
            statusText2 = findViewById(R.id.time_current);
        }
        if (statusText2 != null)
        {
            statusText2.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    /**
     * statusText is updated before the view check so comparisons against "no track" reflect what
     * was asked for, even when the view is missing.
     */
    private void setTrackTitleText(String title)
    {
        statusText = title;
        if (trackTitleText == null)
        {
            trackTitleText = findViewById(R.id.track_title);
        }
        if (trackTitleText != null)
        {
            trackTitleText.setText(title);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the on colour; SEQUENTIAL and any other value
     * reset the shuffle icon and use the off colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color = repeatColorOn;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = repeatColorOn;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(shuffleColorOn, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = repeatColorOn;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the off colour, ONE_TRACK the repeat-one icon in the on
     * colour, and ALL_TRACKS the plain icon in the on colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatLabel = findViewById(R.id.indicator_repeat);
        if (repeatLabel != null)
        {
            int color = repeatColorOn;
            switch (repeatMode)
            {
                case OFF:
                    repeatLabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = repeatColorOn;
                    repeatLabel.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatLabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = shuffleColorOn;
                    repeatLabel.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatLabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatLabel.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = shuffleColorOn;
                    repeatLabel.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatLabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = repeatColorOn;
                    repeatLabel.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist. When shuffling, the
     * service's list is shuffled only if its order now differs from the activity's; when both
     * fields hold the same object that check finds the same order, so the list is shuffled once,
     * not twice. The mode is stored by name with commit, which writes synchronously, and the toast
     * appears only for non-empty text.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toasttext)
    {
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((currentPlaylist == null) || !servicePlaylist.hasSameOrder(currentPlaylist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toasttext != null) && (toasttext.length() > 0))
        {
            showToast(toasttext);
        }
    }

    /**
     * Applies the repeat mode to the service, the playlist, the icon and the preferences, in that
     * order; each step is skipped when its target is missing.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toasttext)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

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
        if ((toasttext != null) && (toasttext.length() > 0))
        {
            showToast(toasttext);
        }
    }

    /**
     * The stored name wins and defaults to OFF when absent; only when no preferences object is
     * available does it fall back to the playlist, then the service, then OFF. A stored name that
     * is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String tag = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(tag);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Mirrors getRepeatMode for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String tag = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(tag);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index; for example a list scrolled so row 7 is the top full row stores listIndex 7,
     * which refreshAdapter later scrolls back to. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState()
    {
        int itemSelectedInList = 0;
        if (layoutManager != null)
        {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            itemSelectedInList = (first == RecyclerView.NO_POSITION) ? 0 : first;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", itemSelectedInList);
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
     * True only when both the service and a playlist exist and the service's playlist matches this
     * one; most UI updates depend on it.
     */
    private boolean isPlaylistActive()
    {
        boolean isOurPlaylist = (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
        return isOurPlaylist;
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back-key dismissal.
     */
    private void showPermissionDialog(String permissionRequestString, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(permissionRequestString)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Records the pending pair, then on OK opens the system screen for this package's
     * write-settings permission with request code 50; onActivityResult picks up from there and
     * continues to the storage permission step.
     */
    private void startWriteSettingsPermission(int ringtoneType, int item)
    {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = item;

        String permissionRequest = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface di, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse("package:net.mivorio.dev710560.app826327");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };
        showPermissionDialog(permissionRequest, clickListener, cancelListener);
    }

    /**
     * A null uri is never new; otherwise any value different from lastBadHtml counts as new.
     */
    private boolean isNewBadHtml(String strHtml)
    {
        boolean isNew = (strHtml != null) && !strHtml.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Reusing one Toast and replacing its text means repeated taps update the same message instead
     * of creating a new Toast each time.
     */
    private void showToast(String toasttext)
    {
        if ((toasttext != null) && (toasttext.length() > 0))
        {
            if (toast == null)
            {
                toast = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toasttext);
                toast.show();
            }
        }
    }

    /**
     * The seek bar is always looked up again because onStop clears the field. With an active
     * playlist the bar is enabled and filled from the service and, while playing, a
     * progressUpdater tick is scheduled one second later; otherwise everything is reset to zero
     * and "no track". Each call also installs a fresh seek listener.
     */
    private void updateSeekBarAndButtons()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is shown only when nothing or "no track" is on screen,
                    // so a title set by a broadcast is not overwritten.
                    if ((trackTitleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when no position is known; that case shows 0:00.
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
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser filters out setProgress calls made by the updater and
                        // broadcasts, so only drags seek. Drags on a foreign playlist move the
                        // time text but do not seek.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlaylistActive())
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
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with files on disk and with the current
     * playback state, off the main thread. The activity field must be set before execute; the task
     * is started on each cache-service connection and cancelled in onStop. onPostExecute redraws
     * the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio357979 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast cannot fail.
            boolean modified = (Boolean) result;
            if (!isCancelled() && modified)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] p1)
        {
            boolean updated = false;
            // Nothing is checked until both the playlist and the cache service are available; the
            // result is then false.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean currentTrack = false;
                    boolean isPlaylistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // row is treated as the current track.
                    AudioItem currentItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            currentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    // If the file exists when it shouldn't clear the status; if
                                    // it doesn't exist when it should set the status:
                                    boolean shouldBeCached = autoCache && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && !cacheItem.fileName.isEmpty()
                                            && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                    // A record marked cached loses that mark when caching is
                                    // disabled, the file name is empty, or the file is gone from
                                    // the cache folder.
                                    if (!shouldBeCached)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // If the file exists, set the flag. If the file
                                    // doesn't exist set the status:
                                    boolean shouldBeFlagged = autoCache && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && !cacheItem.fileName.isEmpty()
                                            && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                    // A downloaded record whose file exists is marked cached; if
                                    // the file is missing or caching is off it goes back to NONE.
                                    // Either way the row needs redrawing.
                                    if (shouldBeFlagged)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started only when auto-download is on, and only
                                // for downloadable tracks that are not live streams.
                                if (autoQueue && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else
                                if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark on any row other than the track
                                    // now playing in this playlist is stale and becomes STOPPED.
                                    if (!(isPlaylistActive && currentTrack))
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row's mark is rewritten from the service: streaming,
                            // playing or paused. A stopped service skips the row without counting
                            // an update.
                            if (isPlaylistActive && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else
                                if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else
                                {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else
                {
                    // Without a bound audio service only the file and flag checks run; playback
                    // marks are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    // If the file exists when it shouldn't clear the status; if
                                    // it doesn't exist when it should set the status:
                                    boolean shouldBeCached = autoCache && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && !cacheItem.fileName.isEmpty()
                                            && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                    // A consistent cached record needs no change, so continue also
                                    // skips setting updated.
                                    if (shouldBeCached)
                                        continue;
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else
                                {
                                    // Records that are neither cached nor DOWNLOADED are left
                                    // alone.
                                    boolean isDownloaded = (cacheItem.state == CacheItem.CacheState.DOWNLOADED);
                                    if (!isDownloaded)
                                        continue;
                                    // If the file exists, set the flag. If the file
                                    // doesn't exist set the status:
                                    boolean shouldBeFlagged = autoCache && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && !cacheItem.fileName.isEmpty()
                                            && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                    if (shouldBeFlagged)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else
            if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            Boolean result = new Boolean(updated);
            return result;
        }
    }

    /**
     * Connection to AudioService. On connect it refreshes the controls, resumes the paused blink,
     * and reconciles playlists: a matching non-empty service playlist replaces this activity's
     * object so both share one instance, a null or empty one receives this playlist, and a
     * different non-empty one is left alone. A pending auto-play or first-track request is then
     * played right away, without refreshAdapter's state check.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName p1, IBinder binder)
        {
            // The binder exposes the service through serviceRef; the null checks below allow for
            // get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            updateSeekBarAndButtons();
            logSeekBarState();
            if (audioService != null && isPlaylistActive())
            {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // updateCacheStatus returns false, so autoplay is switched off.
                        audioService.setAutoPlay(updateCacheStatus());
                        updateCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(updateCacheStatus());
                }
                updateCacheStatus();
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoScroll = false;
                }
                else
                if (needsAutoScroll)
                {
                    playTrackAt(0);
                    needsAutoScroll = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName p1)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: selects and preloads the cache data files, then starts a
     * fresh CacheSyncTask bound to this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName p1, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio357979_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio357979.this;
            cacheSyncTask.execute();
            updateCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName p1)
        {
            cacheBound = false;
            pendingCacheService = null;
            updateCacheStatus();
        }
    };

    // Blinks the current time while paused:
    private BlinkController statusBlinker = new BlinkController(new Runnable()
    {
        // Each tick applies the stored visibility to the current-time text and flips it, so
        // successive ticks alternate visible and invisible; nothing happens before that view has
        // been looked up.
        @Override
        public final void run()
        {
            if (statusText2 != null) {
                statusText2.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Stops the blinker and forces the time text visible so it is not left hidden mid-blink;
     * skipped while the time view has not been looked up.
     */
    private void resetStatusBlink()
    {
        if ((statusBlinker != null) && (statusText2 != null))
        {
            statusBlinker.stop();
            statusText2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second and reposts itself only while the service is playing, so
     * pausing or stopping ends the loop. It also ends once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                logSeekBarState();
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio357979_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. The ringtone entry also needs a telephony device, and track info needs a
     * non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * getItemId returns the row position stored by onCreateItemContextMenu, -1 is passed to the
     * superclass, and the group id selects the action. Ringtone kinds first check write-settings,
     * then storage permission; groups 11 to 19 handle download, play, pause, stop, progress reset
     * and cache deletion. Cases that break fall through to the shared tail and return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts
            // the fetch for pendingTrackItem.
            if (groupId == 6)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            switch (groupId)
            {
                case 1:
                    // Each ringtone kind passes its group number on as the pending kind code;
                    // write-settings permission is sought first, then storage.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            startSetAudioWithPermission(1, itemId);
                        }
                        else
                        {
                            startWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            startSetAudioWithPermission(2, itemId);
                        }
                        else
                        {
                            startWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            startSetAudioWithPermission(3, itemId);
                        }
                        else
                        {
                            startWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;

                case 4:
                    if (shareAllowed)
                    {
                        // Start sharing...
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // Build the share message text:
                                String text = buildNowPlayingText(audioItem);
                                // buildNowPlayingText wraps its text in the listening_to string;
                                // an empty result falls back to the app name.
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, ResourceUtils.getAppName(this, listeningSourceId));
                                }

                                // Set up the share intent:
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    return true;

                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents with equal intents and the same request code
                            // are treated as one.
                            int requestCode = IdGenerator.next();
                            Playlist thePlaylist = playlist;
                            String itemTitle = audioItem.title;
                            Intent playIntent = new Intent(
                                  "net.mivorio.dev710560.app826327.audio.action.PLAY"
                                , null
                                , this
                                , AudioService.class
                            );
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                            if (thePlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", thePlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357979_PlaylistManager.getPrefix());
                            if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", itemTitle);
                            }
                            // Along with the play request the cache service receives a second
                            // PendingIntent that reloads this playlist from its JSON file.
                            Intent playlistLoadIntent = Audio357979_PlaylistManager.createLoadIntent(this, "Audio357979_playlist.json");
                            PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service gets the request directly; otherwise a
                                // DOWNLOAD intent starts the service with the same uri and
                                // play-after-download PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                break;
                            }
                            // Reached only when PendingIntent.getService returns null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Download without playback, through the bound service or a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }

                case 13:
                {
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed and nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                }

                case 14:
                case 15:
                    playTrackAt(itemId);
                    break;

                case 16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                             audioService.getPauseAction()
                            ,(Uri) null
                            , this
                            , audioService.getClass()
                        );
                        startService(intent);
                        return true;
                    }
                    return true;

                case 17:
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                              audioService.getStopAction()
                            , (Uri) null
                            , this
                            , audioService.getClass()
                        );
                        startService(intent);
                        return true;
                    }
                    return true;

                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean itemReset = false;
                        // For the service's current track the player is also rewound to 0; for any
                        // other row only the stored progress, keyed by getItemKey, is cleared.
                        if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                            }
                            itemReset = true;
                        } else
                        if (audioCacheService != null)
                        {
                            // Clear the item's play status:
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                            itemReset = true;
                        }

                        if (itemReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;

                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Deletion goes through the bound cache service when available,
                            // otherwise through a DELETE intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // Code 50 is the write-settings screen opened by startWriteSettingsPermission.
            case 50:
                if (canWriteSettings())
                {
                    // The pending pair is copied first because startSetAudioWithPermission writes
                    // the fields again.
                    int permissionRequest = pendingPermissionRequest;
                    int permissionType = pendingPermissionType;
                    if ((permissionRequest != -1) && (permissionType != -1))
                    {
                        startSetAudioWithPermission(permissionRequest, permissionType);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int nItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(nItem);
                // Highlight the corresponding item in the shuffle submenu:
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int nItem;
                switch (getRepeatMode()) {
                    case ONE_TRACK: nItem = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: nItem = R.id.repeat_mode_all; break;
                    case OFF:
                    default: nItem = R.id.repeat_mode_off; break;
                }
                MenuItem item = repeatSubMenu.findItem(nItem);
                // Highlight the corresponding item in the repeat submenu:
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up controls and list, restores saved UI state, reads the auto-play extra, then picks
     * the playlist source. If the manager already has a job running, no new request is made and
     * the answer arrives through the broadcast receiver once onStart registers it; an expandable
     * playlist is loaded from its saved file; otherwise the playlist is built synchronously from
     * resources.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio357979_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys read here must match those written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch still in progress counts as restoring track info, which affects the load age
            // passed below.
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            // The spinner flag is restored and replayed once onCreateOptionsMenu creates the
            // refresh item.
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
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
        needsAutoScroll = false;

        if (!Audio357979_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio357979_track_types,
                    R.array.Audio357979_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved playlist up to a day old is accepted; while a track-info dialog
                // is showing or being restored the age passed is 0 instead.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                // Start from static data:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The static build does not wait on the service; if none is bound yet,
                // refreshAdapter keeps autoPlayTrack for onServiceConnected.
                expander.name = "Audio357979/playlist_826327_710560_357979";
                expander = expander
                        .withResources(
                                this
                                , R.array.Audio357979_track_files
                                , R.array.Audio357979_track_titles
                                , R.array.Audio357979_track_descriptions
                                , R.array.Audio357979_track_types
                        );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The Playlist Manager already has a job running; wait for its broadcast:
            if (bundle == null) {
                // On a fresh start the flags are computed here; after recreation they were already
                // restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio357979_track_types,
                        R.array.Audio357979_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner for a job started by an earlier instance.
            if (Audio357979_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 applies toolbar theme colours until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details, and both its OK button and back key clear showingTrackInfo.
     * Dialog 3 is the indeterminate progress shown during a fetch; cancelling it cancels the task,
     * clears the pending item and removes the dialog, but only while a task is recorded.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Button press.
                        public void onClick(DialogInterface di, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // For backkey press
                        public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentInfoTask != null)
                        {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 each section's heading, divider and text are shown or hidden together depending
     * on whether its string is empty, and a missing title falls back to track_has_no_title. For
     * dialog 3 the fetch is started: live streams use a Shoutcast listener on the uri, assets are
     * opened through the asset manager, and other tracks are fetched from their uri. Without a
     * pending item an error runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView tb = trackInfoView.findViewById(R.id.title_text);
                if (tb != null)
                {
                    String titleText;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleText = trackInfoTitle;
                    } else
                    {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    tb.setText(titleText);
                }

                View ah = trackInfoView.findViewById(R.id.artist_heading);
                View al = trackInfoView.findViewById(R.id.artist_line);
                tb = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (ah != null) ah.setVisibility(View.VISIBLE);
                    if (al != null) al.setVisibility(View.VISIBLE);
                    if (tb != null)
                    {
                        tb.setText(trackInfoArtist);
                        tb.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (ah != null) ah.setVisibility(View.GONE);
                    if (al != null) al.setVisibility(View.GONE);
                    if (tb != null) tb.setVisibility(View.GONE);
                }

                ah = trackInfoView.findViewById(R.id.album_heading);
                al = trackInfoView.findViewById(R.id.album_line);
                tb = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (ah != null) ah.setVisibility(View.VISIBLE);
                    if (al != null) al.setVisibility(View.VISIBLE);
                    if (tb != null)
                    {
                        tb.setText(trackInfoAlbum);
                        tb.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (ah != null) ah.setVisibility(View.GONE);
                    if (al != null) al.setVisibility(View.GONE);
                    if (tb != null) tb.setVisibility(View.GONE);
                }

                ah = trackInfoView.findViewById(R.id.year_heading);
                al = trackInfoView.findViewById(R.id.year_line);
                tb = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (ah != null) ah.setVisibility(View.VISIBLE);
                    if (al != null) al.setVisibility(View.VISIBLE);
                    if (tb != null)
                    {
                        tb.setText(trackInfoYear);
                        tb.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (ah != null) ah.setVisibility(View.GONE);
                    if (al != null) al.setVisibility(View.GONE);
                    if (tb != null) tb.setVisibility(View.GONE);
                }

                ah = trackInfoView.findViewById(R.id.shoutcast_heading);
                al = trackInfoView.findViewById(R.id.shoutcast_line);
                tb = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (ah != null) ah.setVisibility(View.VISIBLE);
                    if (al != null) al.setVisibility(View.VISIBLE);
                    if (tb != null)
                    {
                        tb.setText(trackInfoShoutcast);
                        tb.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (ah != null) ah.setVisibility(View.GONE);
                    if (al != null) al.setVisibility(View.GONE);
                    if (tb != null) tb.setVisibility(View.GONE);
                }

                ah = trackInfoView.findViewById(R.id.description_heading);
                al = trackInfoView.findViewById(R.id.description_line);
                tb = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (ah != null) ah.setVisibility(View.VISIBLE);
                    if (al != null) al.setVisibility(View.VISIBLE);
                    if (tb != null)
                    {
                        tb.setText(trackInfoDescription);
                        tb.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description; scrolling earlier would have no content height to
                            // scroll into.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (ah != null) ah.setVisibility(View.GONE);
                    if (al != null) al.setVisibility(View.GONE);
                    if (tb != null) tb.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    // Make sure the HTML is not the same as previous:
                    if (isNewBadHtml(trackItem.uri))
                    {
                        // A new stream uri starts a Shoutcast metadata fetch; otherwise the dialog
                        // opens at once with empty stream info.
                        pendingTrackItem = trackItem;
                        Audio357979ShoutcastListener callback = new Audio357979ShoutcastListener(this, trackItem);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        currentInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                        return;
                    }

                    // Show what we have:
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackItem = trackItem;
                Audio357979TrackInfoListener callback = new Audio357979TrackInfoListener(this, trackItem);
                if (trackItem.isAsset())
                {
                    MetadataTask assetTask = new MetadataTask(callback);
                    currentInfoTask = assetTask;
                    try
                    {
                        String url = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the asset path, so folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3".
                        if ((folder != null) && !"".equals(folder))
                        {
                            url = folder + "/" + url;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(url);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        currentInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // fallback is posted to run after onPrepareDialog returns.
                            uiHandler.post(new Audio357979TrackInfoFallbackRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                MetadataTask remoteTask = new MetadataTask(callback);
                currentInfoTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.uri});
                return;
            }
            if (uiHandler != null)
            {
                // Without a pending item, for example if it was cleared before the dialog was
                // prepared, an error runnable is posted instead.
                uiHandler.post(new Audio357979TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Cancels any running metadata fetch so its callback does not reach a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (currentInfoTask != null)
        {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves list position and current track every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * The share item is pinned to the action bar when showShareAction is set and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Shuffle choices leave handled false, so the superclass also sees them and its answer decides
     * the return value. Repeat choices count as handled only when a playlist exists. Share prefers
     * the service's now-playing text, then the playlist's current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                          audioService.getStopAction()
                        ,(Uri)null
                        , this
                        , audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
            {
                String shareString = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    // Start from the track's title:
                    String title = audioService.getNowPlayingText();
                    // A title equal to the "no track" string is not shared; for a remote track the
                    // uri follows after a space, for example "Song" and a stream uri give the
                    // listening_to text for "Song" followed by " " and the uri.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }

                    // Add the URL if there is one:
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareString = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Use a sharing Intent to share the shareString:
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, ResourceUtils.getAppName(this, listeningSourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // Launch the playlist load job:
                savePlaybackState();
                // Position is saved first because the expanded playlist will replace the current
                // one.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone kinds passed by startSetAudioWithPermission. An
     * empty grantResult array means the request was interrupted and nothing is set. The pending
     * pair is cleared after every result, whichever branch ran.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResult.length > 0) && (grantResult[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResult.length > 0) && (grantResult[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResult.length > 0) && (grantResult[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * On return to an expandable playlist, a manager status of EXPANDED re-expands from resources
     * and SAVED reloads the file with a one-day age limit; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio357979_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        Object obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }

    /**
     * Keys must match those read in onCreate. The dialog scroll offset is captured only while the
     * dialog is showing; otherwise the key is omitted and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with its START action unless bound or already pending, binds the
     * cache service, and registers the three receivers; onStop unregisters them and sets the
     * fields to null, so each start registers them again. The closing UI refresh shows the idle
     * state until onServiceConnected fills it in.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "net.mivorio.dev710560.app826327.audio.action.START"
                    , null
                    , this
                    , AudioService.class
            );
            intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Create a broadcast receiver if necessary:
        if (audioServiceReceiver == null)
        {
            final String[] intentActions =
             {
                  "net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED"
                , "net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED"
                , "net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED"
                , "net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED"
                , "net.mivorio.dev710560.app826327.broadcast.ERROR"
            };

            // Set up the intent filter for the actions:
            IntentFilter intentFilter = new IntentFilter(intentActions[0]);
            // The filter is built from the first action and the loop adds the rest, so adding an
            // action to the array is enough to receive it.
            int iAction = 1;
            for (; iAction < intentActions.length; ++iAction)
            {
                intentFilter.addAction(intentActions[iAction]);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Save the receiver so it can be unsubscribed later:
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
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357979.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBarAndButtons();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services and unregisters all receivers. bindRequested is reset
     * only when the bind had completed. The title and seek bar views are dropped so they are
     * looked up again on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            boolean upToDate = Audio357979_PlaylistManager.isSavingOrExpanding(this);
            if (!upToDate) {
                // Launch the playlist store job:
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unsubscribe from broadcasts:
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

        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 leaves the controls' background as it was; text colours are applied in
     * every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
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
     * If the menu item does not exist yet, refreshAnimating stays true so onCreateOptionsMenu
     * starts the spinner later; once expanded the flag is cleared.
     */
    private void startRefreshAnimation()
    {
        refreshAnimating = true;
        if (refreshItem != null)
        {
            refreshItem.expandActionView();
            refreshAnimating = false;
        }
    }

    /**
     * Always clears the pending-spinner flag, even when no menu item exists.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshItem.collapseActionView();
        }
        refreshAnimating = false;
    }

    /**
     * Play hands the service this playlist and its current index, or 0 without a playlist.
     * Previous and next go through the service only while this playlist is active; otherwise they
     * just move the local cursor and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE;
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                          audioService.getPlayAction()
                        , (Uri) null
                        , this
                        , audioService.getClass()
                    );
                    int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null) {
                    Intent intent = new Intent(
                          audioService.getPauseAction()
                        , (Uri) null
                        , this
                        , audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null) {
                    Intent intent = new Intent(
                          audioService.getStopAction()
                        , (Uri) null
                        , this
                        , audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(
                          audioService.getPreviousAction()
                        , (Uri) null
                        , this
                        , audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(
                          audioService.getNextAction()
                        , (Uri) null
                        , this
                        , audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                String toastText;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.ShuffleMode newShuffleMode;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                applyShuffleMode(newShuffleMode, toastText);
            }
            else if (id == R.id.indicator_repeat)
            {
                String toastText = "";
                Playlist.RepeatMode newRepeatMode;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {

                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;

                    default:
                        // Any other repeat mode leaves everything unchanged.
                        return;
                }
                applyRepeatMode(newRepeatMode, toastText);
            }
        }
    }

    /**
     * Builds "title (album, year, artist)", leaving out empty parts, and appends the uri for
     * remote items; for example "Song", "LP", empty year and "X" give "Song (LP, X)". An item
     * without a title uses its uri alone, and a null item gives empty text. The result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                String displayName = item.title;
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                if (hasAlbum || hasYear || hasArtist)
                {
                    displayName += " (";
                    if (hasAlbum)
                    {
                        displayName += album;
                        if (hasYear)
                        {
                            displayName += ", " + year;
                        }
                        if (hasArtist)
                        {
                            displayName += ", " + artist;
                        }
                    }
                    else if (hasYear)
                    {
                        displayName += year;
                        if (hasArtist)
                        {
                            displayName += ", " + artist;
                        }
                    }
                    else if (hasArtist)
                    {
                        displayName += artist;
                    }
                    displayName += ")";
                }
                text = displayName;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Clears the fetch state at once, then builds and shows dialog 2 on the main thread, because
     * the listeners may call it from a task's thread. Stream info, when present, adds the current
     * song on its own line under the item title and a block of status, listener and bitrate lines;
     * artist, album and year are always cleared, and the scroll offset starts at 0.
     */
    private void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
    {
        // Update the UI on the handler's thread:
        currentInfoTask = null;
        pendingTrackItem = null;
        AudioItem item = audioItem;
        ShoutcastInfo info = shoutcastInfo;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes the progress dialog before the details dialog opens.
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by reference and means no stream data was
                    // fetched.
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // For example, item title "Radio" and song title "Tune" give "Radio",
                            // a blank line, then "Tune".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online label, zero the offline label.
                        int strLabel = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast =
                            getString(strLabel)
                            + newline
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show what we have:
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

}
