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

import net.mivorio.dev710560.app826327.Playlist.RepeatMode;
import net.mivorio.dev710560.app826327.Playlist.ShuffleMode;

/**
 * Serves as the click listener for every transport button and as the adapter's item-click and
 * context-menu listener; updateAdapter passes this same instance for both adapter roles when it
 * creates the PlaylistAdapter.
 */
public class Audio357635 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen keyed by "material" can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private boolean blinkOn = false;
    /**
     * Each run flips the current-time label between visible and invisible, so a repeating
     * controller makes the time blink while playback is paused; stopBlink halts it and forces the
     * label back to visible.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily by setCurrentTime, so before the first time update
            // there is nothing to toggle and the run does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private TextView totalTimeView = null;
    private TextView currentTimeView = null;
    private SeekBar seekBar = null;
    private TextView trackTitleView = null;
    private String statusText;
    /**
     * Both colours keep this starting value only until applyThemeColors replaces them, which
     * happens in onCreate and again whenever onToolbarSwatchReady delivers a toolbar palette.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * True from the moment loaded track info is shown until the dialog's OK or cancel; it is saved
     * across recreation, and onCreate uses it to choose a zero maximum age when loading the
     * playlist.
     */
    boolean showingTrackInfo = false;
    private View trackInfoView;
    /**
     * The item whose metadata is being fetched; onPrepareDialog reads it to start the fetch, and
     * it is cleared when the result arrives, the progress dialog is cancelled or the activity is
     * destroyed.
     */
    AudioItem trackInfoItem;
    /**
     * Display strings for the track info dialog, written by setTrackInfo, read by onPrepareDialog
     * and saved in onSaveInstanceState so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the description area, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The running metadata fetch, if any; it is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isDifferentFromLastBad; a live stream whose URL equals this value skips the
     * network metadata fetch and is shown with empty Shoutcast info. It is volatile and saved in
     * the instance state.
     */
    volatile String lastBadUrl;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread; onTrackInfoLoaded relies on this to touch views after a background fetch.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second and mirrors its position into the seek bar and current-time
     * label; it stops itself when the service or seek bar is gone, which onStop arranges by
     * clearing seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            // A position of -1 means the service has no valid position; the else branch then shows
            // "0:00" instead of formatting it.
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            // Rescheduling only while playing means a pause or stop ends the loop;
            // refreshPlaybackUi posts it again when playback resumes.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Obtained in playerConnection.onServiceConnected and nulled in onDestroy; nearly every
     * control path checks it for null before sending intents.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between connection and unbind; bindRequested stops onStart from issuing
     * a second bind while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private Playlist playlist;
    /**
     * Track index passed in the launching intent to play once both playlist and service are ready;
     * -1 means none, and it is reset to -1 after use.
     */
    private int autoPlayTrack = -1;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Playlist index of the item waiting to become a ringtone, notification or alarm sound; -1
     * means nothing pending. It travels with pendingRequest through the permission flows.
     */
    private int pendingType = -1;
    private CacheHelper cacheMonitor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation of cache state against the playlist, started when the cache
     * service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * As initialised here, the ringtone, notification and alarm entries are left out of the
     * context menu and their handlers return early, while share is offered both per row and in the
     * options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInOptions = true;
    
    /**
     * One Toast reused by showToast so repeated mode changes replace the visible text rather than
     * queueing several toasts.
     */
    private Toast toast = null;

    /// <summary>Request Id for write permission request</summary>
    private int pendingRequest = -1;

    /**
     * Named private file that holds the shuffle and repeat modes; it is separate from
     * getPreferences, which stores the list scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds the share text from an item's metadata. Example: title "Song", artist "A", empty
     * album, year "1999" gives "Song (A, 1999)"; a remote item then gets " " plus its URI.
     * Everything is finally formatted through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String a_artist = item.artist;
                String a_album = item.album;
                String a_year = item.year;

                boolean hasArtist = a_artist != null && a_artist.length() > 0;
                boolean hasAlbum = a_album != null && a_album.length() > 0;
                boolean hasYear = a_year != null && a_year.length() > 0;

                String musicalTitle = title;
                // The parenthetical is added only when at least one of artist, album or year is
                // non-empty, and commas are placed only between the parts that exist.
                if (hasArtist || hasAlbum || hasYear) {
                    musicalTitle += " (";
                    if (hasArtist) {
                        musicalTitle += a_artist;
                        if (hasAlbum) {
                            musicalTitle += ", " + a_album;
                        }
                        if (hasYear) {
                            musicalTitle += ", " + a_year;
                        }
                    }
                    else if (hasAlbum) {
                        musicalTitle += a_album;
                        if (hasYear) {
                            musicalTitle += ", " + a_year;
                        }
                    }
                    else if (hasYear) {
                        musicalTitle += a_year;
                    }
                    musicalTitle += ")";
                }
                // Remote items carry their URI so the recipient can open the stream; since
                // musicalTitle already holds the non-empty title here, the space is always added.
                if (item.isRemote()) {
                    musicalTitle += musicalTitle.length() > 0 ? " " : "";
                    musicalTitle += item.uri;
                }
                text = musicalTitle;
            }
            else {
                // With no title the URI alone is used; with neither title nor URI the text stays
                // empty before formatting.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even a null item reaches this line, so the result is listening_to formatted with an
        // empty string.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Entry point for setting a track as a system sound, called after WRITE_SETTINGS is confirmed.
     * It records the request, then either applies it at once when storage write permission is
     * held, asks with a rationale dialog, or requests the permission directly.
     */
    private void setAsSound(int id, final int index) {
        pendingRequest = id;
        pendingType = index;
        // WRITE_EXTERNAL_STORAGE is checked here; the earlier WRITE_SETTINGS check in
        // onContextItemSelected or onActivityResult covers the other permission.
        boolean ok = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!ok) {
            // When Android says a rationale should be shown, the dialog explains first, and only
            // its OK button triggers the actual request; Cancel, back or any other button clears
            // the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showAlert(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest is read when the button is pressed, so it
                                        // is the same group id stored at the top of setAsSound and
                                        // serves as the request code matched in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio357635.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingType = -1;
                            }
                        });
            }
            else {
                // The request code is the group id, so onRequestPermissionsResult can map it to
                // the sound type the same way as the switch below.
                ActivityCompat.requestPermissions(Audio357635.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, id);
            }
        }
        else {
            // Group id maps to SetRingtoneService type: 1 (ringtone) to 1, 2 (notification) to 2,
            // 3 (alarm) to 4, matching the values getSoundTypeName accepts.
            switch (id) {
                case 1:
                    setRingtone(pendingType, 1);
                    break;
                case 2:
                    setRingtone(pendingType, 2);
                    break;
                case 3:
                    setRingtone(pendingType, 4);
                    break;
            }
            // Clearing the pending pair after applying ensures a later onActivityResult does not
            // repeat the same request.
            pendingRequest = -1;
            pendingType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or touch outside.
     */
    private void showAlert(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog alert = new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    // Called by the metadata task callbacks once the track info is available.
    static void access$3300(Audio357635 audio, AudioItem item, ShoutcastInfo info) {
        audio.onTrackInfoLoaded(item, info);
    }

    /**
     * Resets the saved description scroll position on the given activity and returns 0.
     */
    static int access$5100(Audio357635 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the given activity's trackInfoItem and returns null.
     */
    static AudioItem access$5400(Audio357635 audio) {
        audio.trackInfoItem = null;
        return null;
    }

    /**
     * Clears the given activity's trackInfoTask reference without cancelling it and returns null.
     */
    static MetadataTask access$5600(Audio357635 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Receives a finished metadata lookup; for live streams info carries Shoutcast data, otherwise
     * it may be the empty instance. The fetch references are cleared at once and the UI work is
     * posted to the main thread.
     */
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed so the next showDialog
                    // for it rebuilds it; the fields are filled before showDialog so
                    // onPrepareDialog finds showingTrackInfo true and the new text.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Adapter callbacks can pass a negative index for rows without a position; those clicks
        // are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio357635_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        final boolean checkParent = true;
        // With checkParent fixed to true, the answer comes from the shared parentChecker for the
        // "material" key.
        return checkParent ? parentChecker.isReachable(this, "material") : defaultEnabled;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from the system write-settings screen opened by requestWriteSettings; if the
        // permission is now granted and a request is still pending it resumes at the
        // storage-permission step, otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingType != -1) {
                    setAsSound(pendingRequest, pendingType);
                }
            }
            else {
                pendingRequest = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            // Play hands the activity's playlist to the service before starting it, so playback
            // always follows the list shown here, starting at the playlist's current index or 0
            // when there is none.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
                    // Player type 0 is the value every play and start intent in this activity
                    // sends.
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as service intents through startService so they
                    // reach the service even though the activity is also bound to it.
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist the service moves to the previous
                // track; otherwise only the local playlist cursor moves and the list is redrawn to
                // show the new current row.
                if (isPlayingCurrent()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service advances when it owns this playlist,
                // otherwise the local playlist advances with reason MANUAL.
                if (isPlayingCurrent()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode each time.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Request code for the write-settings screen, chosen apart from the 1 to 3 range used for
     * runtime permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Before Android 6.0 WRITE_SETTINGS is granted at install time, so only API 23 and later need
     * the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Remembers the sound request and, after the user agrees, opens the system write-settings
     * screen for this app; the return lands in onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettings(int id, int index) {
        pendingRequest = id;
        pendingType = index;
        showAlert(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open directly on this
                                // application's entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingType = -1;
                    }
                });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items built by onCreateItemContextMenu use the playlist index as item id and the
        // action as group id, so both are read back here.
        int index = item.getItemId();
        if (index != -1) {
            int params = item.getGroupId();
            Intent intent = null;
            switch (params) {
                case GROUP_PLAY:
                case GROUP_PLAY_WEB:
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE:
                    // Pause, stop and restart act only on the row the service is currently playing
                    // from this same playlist; other rows fall through with no effect.
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    if (!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
                        break;
                    }
                    // startIndex is reset and autoplay turned off before each pause or stop
                    // intent, the same preparation done before every play.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                case GROUP_STOP:
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    if (!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
                        break;
                    }
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                case GROUP_RESTART:
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    // Restart seeks the live track to 0 when the row is the service's current one;
                    // for any other row it only resets stored progress in the cache service, and
                    // nothing happens without that service.
                    boolean playing = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(index), 0);
                        }
                        playing = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(index), 0);
                        playing = true;
                    }
                    if (playing) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist == null) {
                        break;
                    }
                    // Only downloadable, non-live items can be downloaded; a live stream has no
                    // fixed file to fetch.
                    AudioItem p_item = playlist.getItem(index);
                    if (p_item == null || !p_item.isDownloadable() || p_item.type.isLiveStream()) {
                        break;
                    }
                    // Two separate ids are drawn so the play PendingIntent and the playlist-load
                    // PendingIntent get distinct request codes and are not merged by the system.
                    int requestId = IdGenerator.next();
                    Playlist m_playlist = playlist;
                    String m_title = p_item.title;
                    int m_index = index;
                    intent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", m_index);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                    if (m_playlist != null) {
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", m_playlist.id);
                    }
                    // The extras let the service rebuild and reload this playlist on its own,
                    // through the embedded load intent, if it is not already holding it when the
                    // download finishes.
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357635_PlaylistManager.getIntentPrefix());
                    if (m_title != null && !m_title.isEmpty()) {
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", m_title);
                    }
                    Intent loadIntent = Audio357635_PlaylistManager.createLoadIntent(this, "Audio357635_playlist.json");
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playIntent = PendingIntent.getService(this, requestId, intent, 0);
                    // Without a play PendingIntent the download would have nothing to trigger, so
                    // the action stops with an error toast.
                    if (playIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // A bound cache service is called directly; otherwise the download is started
                    // by intent with AUTOPLAY true and the same PendingIntent.
                    if (cacheService != null) {
                        cacheService.downloadWithOptions(p_item.uri, false, true, playIntent);
                    }
                    else {
                        intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", p_item.uri);
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                    }
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem c_item = playlist.getItem(index);
                    if (c_item == null || !c_item.isDownloadable() || c_item.type.isLiveStream()) {
                        break;
                    }
                    // The bound cache service takes the download directly; the intent path below
                    // is used only when it is not connected, with AUTOPLAY false so the file is
                    // just stored.
                    if (cacheService != null) {
                        cacheService.downloadFile(c_item.uri);
                        break;
                    }
                    intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", c_item.uri);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                    startService(intent);
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent path for it
                    // here.
                    if (playlist == null || cacheService == null) {
                        break;
                    }
                    AudioItem d_item = playlist.getItem(index);
                    if (d_item == null) {
                        break;
                    }
                    cacheService.cancelDownload(d_item.uri);
                    break;
                case GROUP_DELETE_DOWNLOAD:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem f_item = playlist.getItem(index);
                    if (f_item == null) {
                        break;
                    }
                    // Deletion goes to the bound service when connected, otherwise to an intent
                    // sent to AudioCacheService.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(f_item.uri);
                        break;
                    }
                    intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", f_item.uri);
                    startService(intent);
                    break;
                case GROUP_RINGTONE:
                    // Each system-sound action first needs WRITE_SETTINGS; when it is already
                    // granted the request goes on to setAsSound for the storage permission,
                    // otherwise the settings screen flow starts.
                    if (!ringtoneEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setAsSound(GROUP_RINGTONE, index);
                    }
                    else {
                        requestWriteSettings(GROUP_RINGTONE, index);
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (!notificationEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setAsSound(GROUP_NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettings(GROUP_NOTIFICATION_SOUND, index);
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (!alarmEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setAsSound(GROUP_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettings(GROUP_ALARM_SOUND, index);
                    }
                    break;
                case GROUP_SHARE:
                    if (!shareEnabled) {
                        break;
                    }
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String message = buildNowPlayingText(item2);
                            // A zero-length message falls back to listening_to with the
                            // application name; the intent stays null when the item or playlist is
                            // missing, so only a toast appears.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultSource));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem t_item = playlist.getItem(index);
                    if (t_item == null) {
                        break;
                    }
                    t_item.type.isLiveStream();
                    // Setting trackInfoItem before showDialog lets onPrepareDialog of the progress
                    // dialog pick the item and start the fetch.
                    trackInfoItem = t_item;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    break;
                default:
                    // Groups not listed here belong to the base class; a case that breaks early
                    // still returns true because its group was recognised.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used to register and unregister the three local receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio357635_activity_title);
        boolean needTrackInfo = false;

        // The control strip is inflated into the stub; a stub already replaced is not found here,
        // so re-entry leaves the controls that exist.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) keeps the inflated layout's own root id instead of overriding it.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if still null, and updatePlayPauseButtons repeats the lookup
        // later if needed.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // A fixed-size recycler skips relayout on content changes; every adapter change here goes
        // through notifyDataSetChanged or setPlaylist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores dialog, status and refresh state; a saved trackInfoItem means a metadata fetch
        // was under way when the activity was recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_KEY);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_ITEM_KEY);
            if (trackInfoItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_KEY);
            // Re-applying the saved status keeps the title strip text across rotation before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(REFRESH_IN_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEEDS_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent did not ask for a track to play.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // The playlist is only set up here when the manager service is idle; otherwise its pending
        // broadcast delivers the playlist.
        if (!Audio357635_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357635_track_types, R.array.Audio357635_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A playlist file up to 86400000 ms (24 hours) old is accepted; when track info is
                // being shown or restored the maximum age passed is 0 instead.
                loadPlaylist(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable playlists are built right away from the resource arrays with the
                // stored shuffle and repeat modes; the class name as id is what lets matches()
                // recognise it in the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio357635/playlist_826327_710560_357635";
                expander = expander.withResources(this, R.array.Audio357635_track_files, R.array.Audio357635_track_titles, R.array.Audio357635_track_descriptions, R.array.Audio357635_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only on a fresh start is the expandable flag recomputed; after recreation it
                // came from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio357635_track_types, R.array.Audio357635_track_files);
            }
            // The spinner is requested now; if the menu is not built yet, startRefreshSpinner
            // defers it via progressPending.
            if (Audio357635_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the text colour from the toolbar theme instead of
        // using a supplied colour.
        applyThemeColors(-1);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses the playlist index as item id so onContextItemSelected knows which row
        // it applies to; invalid indexes get no menu entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // A ringtone entry is offered only on devices with telephony, since setRingtone
                // refuses type 1 without a phone.
                if (hasPhone()) {
                    menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
            // time the dialog is shown; both OK and cancel end the showing state.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                return dialog;
            case DIALOG_TRACK_INFO_PROGRESS:
                // An indeterminate spinner covers the metadata fetch that onPrepareDialog starts
                // for this dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog so the next
                        // request rebuilds it; if no task is running the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing belongs in the options menu its item is forced onto the toolbar with the
        // share icon; otherwise the item is removed.
        if (shareInOptions) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; keeping a reference lets
        // start/stopRefreshSpinner expand or collapse it, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        }
        else {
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

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its listener does not try to show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                //GoTo current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                //Refresh
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text when it has a track,
                // skipping the placeholder no_track text and adding the URI of a remote item;
                // failing that, from the playlist's current item; failing both, from the
                // application name.
                if (audioService != null && audioService.hasTrack()) {
                    String message = "";
                    String musicalTitle = audioService.getNowPlayingText();
                    if (musicalTitle != null && musicalTitle.length() > 0) {
                        if (!musicalTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, musicalTitle);
                        }
                    }
                    AudioItem item_song = audioService.getCurrentItem();
                    if (item_song != null && item_song.isRemote()) {
                        message += message.length() > 0 ? " " : "";
                        message = message + item_song.uri;
                    }
                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultSource));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                } else if (playlist != null) {
                    // -1 means the playlist has no current item, so the generic application-name
                    // message is shared.
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        AudioItem current = playlist.getCurrentItem();
                        String message = buildNowPlayingText(current);
                        if (message.length() == 0)
                        {
                            message = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultSource));
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(intent);
                    }
                    else
                    {
                        String message = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultSource));
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(intent);
                    }
                } else {
                    String message = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultSource));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                }
                handled = true;
                break;
            case R.id.stop:
                //Stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // handled stays false for the shuffle entries, so the item is also offered to the base
            // class after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries are handled only with a playlist present; without one they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        //Pause
        super.onPause();
        // Saving the visible row and player state here means it is in preferences before the
        // activity can be stopped or killed.
        saveListState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs each time the info dialog is shown; every row is shown only when its value
                // is non-empty, so a plain file typically shows just title and description.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title is replaced by the track_has_no_title text
                        // rather than hiding the row.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                    View artistView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider line and value are toggled together so an empty field
                    // leaves no stray heading.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistView != null) {
                            artistView.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumView != null) {
                            albumView.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearView != null) {
                            yearView.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descView = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descView != null) {
                            descView.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be clamped against the old content height.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // The progress dialog doubles as the trigger: showing it starts the fetch for
                // trackInfoItem, and the result reaches onTrackInfoLoaded.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are queried for Shoutcast data unless the URL matches
                        // lastBadUrl, in which case empty info is shown at once.
                        if (isDifferentFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            MetadataTask task = new MetadataTask(new Audio357635ShoutcastListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            onTrackInfoLoaded(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        Audio357635TrackInfoListener listener = new Audio357635TrackInfoListener(this, item);
                        // Bundled assets are opened as a file descriptor. Example: folder "music"
                        // and uri "a.mp3" open "music/a.mp3"; with no folder the uri is used as
                        // is.
                        if (item.isAsset()) {
                            MetadataTask task2 = new MetadataTask(listener);
                            trackInfoTask = task2;
                            try {
                                String realPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    realPath = folder + "/" + realPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(realPath);
                                task2.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened the fetch state is cleared and a
                                // fallback runnable for the item is posted to the main thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio357635TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        }
                        else {
                            MetadataTask task2 = new MetadataTask(listener);
                            trackInfoTask = task2;
                            task2.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item there is nothing to fetch, so an error runnable is posted to
                    // the main thread.
                    if (handler != null) {
                        handler.post(new Audio357635TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio item in each submenu is set from the stored mode each time the menu is
        // prepared, so it follows changes made by the toolbar indicators.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                int index = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                // OFF is the starting choice, so a mode outside the three cases leaves "off"
                // checked.
                int index = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        index = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int id, String permissions[], int[] grantResults) {
        switch (id) {
            case 1:
                // Only a grant acts; denial or an empty result (an interrupted request) just falls
                // through to the reset below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(id, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including ones passed to the base
        // class.
        pendingRequest = -1;
        pendingType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the activity an expandable playlist is refreshed: an EXPANDED status
        // expands again, while SAVED reloads the saved file if it is at most 24 * 60 * 60 * 1000 =
        // 86,400,000 ms old.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio357635_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets it
        // to false.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending, so onCreate can tell whether one was interrupted.
        if (trackInfoItem != null) {
            outState.putParcelable(TRACK_INFO_ITEM_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_KEY, lastBadUrl);
        outState.putBoolean(TRACK_INFO_KEY, showingTrackInfo);
        // The live scroll offset is read only while the dialog is up; otherwise the stored value
        // is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(REFRESH_IN_PROGRESS_KEY, progressPending);
        outState.putBoolean(NEEDS_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start; onStop clears both flags after unbinding so the next
        // onStart binds again.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each start binds the cache service if it is not yet connected; its connection callback
        // starts the cache sync task.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when null, and onStop unregisters them and
        // sets them back to null, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Puts the controls into a consistent idle or playing state right away; the service
        // connection calls it again once the service is available.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding, so a
        // save does not overlap another manager operation.
        if (playlistExpandable) {
            if (!Audio357635_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets bindRequested too, so onStart will bind afresh.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar makes progressUpdater return without rescheduling, ending the poll
        // while the activity is hidden; clearing trackTitleView makes setTrackTitle look the view
        // up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the palette gave no colour, so the strip keeps its background and only text
        // colours are updated.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout strip = (LinearLayout) findViewById(R.id.music_controls);
            if (strip != null) {
                strip.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again here because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The live controls are enabled only when the service plays this playlist; otherwise
            // everything is reset to the idle "no track" state.
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is applied only when no title view is cached yet, no
                    // status is stored, or the stored status is the placeholder, so a recent error
                    // or status text is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                });
                // Play/pause visibility follows the service, and updatePlayPauseButtons rechecks
                // isPlayingCurrent itself.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The list is redrawn so rows drop any playing or paused markers.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection for the player service; on connect it refreshes the UI, resumes blinking if
     * paused, and reconciles the activity's playlist with the one the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service instance, read through
            // serviceRef.get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrent()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            // A service with no playlist or an empty one receives this activity's playlist; a
            // matching one is adopted so the activity and service share one Playlist instance, and
            // a different non-empty playlist is left in place.
            if (playlist != null && audioService != null) {
                Playlist existing = audioService.getPlaylist();
                if (existing == null || existing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.matches(existing)) {
                        playlist = existing;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existing);
                        }
                    }
                }
                // A track requested by the launching intent wins over refreshPending; both flags
                // are consumed so the start happens once.
                if (autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // Indicators are refreshed from the stored modes so they match even when the service
            // was already running.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * True only when the service holds a playlist that matches this activity's; most UI and
     * receiver paths use it to ignore playback of other playlists.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the cache file names are set and a CacheSyncTask is started; the task's
            // activity field is assigned before execute so doInBackground can read it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio357635_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio357635.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * statusText is kept alongside the view so the title survives recreation through
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlink() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * If the menu has not been built the request is remembered in progressPending and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            progressPending = false;
        }
        else {
            // Menu not created yet; start once the refresh action exists.
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        progressPending = false;
    }

    /**
     * The label is looked up once and cached, and the blink runnable toggles this same cached
     * view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Handles player service broadcasts; it returns early unless the service is playing this
     * playlist, so events from other screens' playlists change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws on
                // null or an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets progress so the new track
                    // appears to start from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the placeholder text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the whole strip, which also restarts progressUpdater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused starts the blinking current time that stopBlink ends on the next
                    // state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }
                // Every state change redraws the list so row state markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows the placeholder; while stopped a real text is
                // blanked unless the placeholder is showing, so a stopped player does not keep a
                // stale title.
                String text = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title unchanged.
                String text = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service plays this playlist; exactly one of the
        // two buttons is visible once both are found.
        boolean showPause = isPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);

            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Handles Audio357635_PlaylistManager broadcasts: a loaded or expanded playlist replaces the
     * activity's one, a missing file triggers an expansion, and only expansion errors stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one that matches the old list, in which case the new list is handed to
                // it below.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist n_playlist = Audio357635_PlaylistManager.getCurrentPlaylist();
                if (n_playlist != null) {
                    playlist = n_playlist;
                    // The stored shuffle and repeat modes are copied onto the fresh playlist so
                    // the user's settings survive a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back at once through the manager.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // With the playlist replaced, the strip and blink state are recomputed against
                    // it.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrent()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as PLAYLIST_LOADED; no save is sent here, and the spinner
                // started by expandPlaylist is stopped even when the manager has no playlist.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist n_playlist = Audio357635_PlaylistManager.getCurrentPlaylist();
                if (n_playlist != null) {
                    playlist = n_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No further action needed
            }
            else if ("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; a missing extra is
                // ignored.
                String reason = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (reason != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(reason);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist merged) {
        // When the service holds a different Playlist instance that matches, the service's current
        // track is carried into the merged list before handing it over; a non-matching service
        // playlist ends the method without any handover.
        if (audioService != null && merged != null) {
            Playlist existing = audioService.getPlaylist();
            if (existing != null) {
                Playlist.ensureLoaded();
                if (existing != merged) {
                    if (!existing.matches(merged)) {
                        return;
                    }
                    int index = existing.getCurrentIndex();
                    // The old index is kept only when its item is the service's current item;
                    // otherwise the service's item is found in the merged list by indexOf, then by
                    // URI. Example: the service plays URI X at index 3 of the old list and X sits
                    // at index 5 in the merged one, so merged becomes current at 5.
                    if (index == -1 || !AudioItem.areSame(existing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem existingItem = audioService.getCurrentItem();
                        if (existingItem != null) {
                            index = merged.indexOf(existingItem);
                            if (index == -1) {
                                index = merged.indexOfUri(existingItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not valid for the merged list, including -1, leaves the merged
                    // list's own current index.
                    if (merged.isValidIndex(index)) {
                        merged.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so saveListState records it from the
                // merged list.
                merged.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(merged);
            audioService.startIndex = 0;
        }
    }

    /**
     * Lower-cases "Audio" and joins it with EVENT_SUFFIX, giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_" + EVENT_SUFFIX;
    }

    /**
     * Maps SetRingtoneService types to display names: 1 ringtone, 2 notification sound, 4 alarm
     * sound; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int which) {
        String name;
        switch (which) {
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return name;
    }

    /**
     * Colours the control strip: accent colour from textColor, or derived from the toolbar theme
     * background when textColor is -1; the shuffle and repeat indicators get a secondary colour
     * blended from toolbar background and accent.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, themeRef));
            }
        }
        else {
            accentColor = textColor;
        }
        // When the theme attribute does not resolve, the inactive colour stays equal to the
        // accent.
        inactiveColor = accentColor;
        int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            int toolbarColorAttr = ThemeUtils.getThemeBackgroundColor(this, themeRef);
            int blendedColor = ThemeUtils.getSecondaryTextColor(toolbarColorAttr, accentColor);
            inactiveColor = blendedColor;
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView info = (TextView) findViewById(R.id.track_title);
        if (info != null) {
            info.setTextColor(accentColor);
        }
        info = (TextView) findViewById(R.id.time_current);
        if (info != null) {
            info.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        info = (TextView) findViewById(R.id.time_total);
        if (info != null) {
            info.setTextColor(accentColor);
        }
    }

    /**
     * Asks the manager to read the saved playlist file, accepting it only if it is no older than
     * interval milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long interval) {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager.action.LOAD", null, this, Audio357635_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357635_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from name, source, modes and id only, then has it
     * expand the resource arrays and save the result; PLAYLIST_EXPANDED or an ERROR status ends
     * the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357635_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio357635/playlist_826327_710560_357635";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio357635_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357635_track_files);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357635_track_titles);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357635_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357635_track_types);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357635_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
     * starts, so the service finds it when the intent is processed.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357635.PlaylistManager.action.SAVE", null, this, Audio357635_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357635_playlist.json");
        Audio357635_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the playlist to index and, if the adapter has an item there and the service is known,
     * gives the service this playlist and starts that track; with no service nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes setTrackTitle look it up again on the next
            // update.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind so the
            // connection callback refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the saved scroll row, then
     * starts any pending automatic playback.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357635);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        // getPreferences is the per-activity file written by saveListState, not the named file
        // from getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // The requested track starts only when the service is stopped, or paused on a different
        // playlist, so a paused track of this playlist is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track, playback from track 0 happens only when
                // refreshPending is set.
                if (!refreshPending) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Sends a track to SetRingtoneService as ringtone (1), notification (2) or alarm (4); each
     * failing check (storage not mounted, no playlist, bad index, live stream, ringtone without
     * phone) shows a toast instead.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundType = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, soundType);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone()) {
                        // Only the ringtone type needs telephony; notification and alarm sounds go
                        // through on devices without a phone.
                        if (type == 1) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(Audio357635.this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundType = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The stored mode wins; the playlist, then the service, then OFF are consulted only when no
     * mode was read. The stored string must name a RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(REPEAT_KEY, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and persists
     * it; commit writes synchronously so the next getRepeatMode reads the new value.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_KEY, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ only by colour, inactive for OFF and accent otherwise.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                default:
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same fallback order as getRepeatMode, with SEQUENTIAL as the default; the stored string is
     * kept under PLAYLIST_KEY.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(PLAYLIST_KEY, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling when turning
     * shuffle on, then updates the indicator and persists the mode.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist existing = null;
        if (audioService != null) {
            existing = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when hasSameOrder reports it differs from the
        // local list, so two lists that already agree are not shuffled twice.
        if (existing != null) {
            existing.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean needsShuffled = true;
                if (playlist != null) {
                    needsShuffled = !existing.hasSameOrder(playlist);
                }
                if (needsShuffled) {
                    existing.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_KEY, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the inactive colour; SHUFFLE keeps the current icon
     * and recolours it with the accent.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state and current track when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        ed.putInt(PLAYER_STATE_TRACK_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Fills the dialog fields from the item and optional Shoutcast data; artist, album and year
     * are set to empty here, so their rows are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String artist = "";
        String album = "";
        String year = "";
        String shoutcast = "";
        String title = "";
        // With real Shoutcast data the song title joins the item title after a blank line.
        // Example: "Radio X" and song "Tune" give "Radio X", two line separators, then "Tune".
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                title = item.title + separator + separator + shoutcastInfo.getSongTitle();
            }
            else {
                title = item.title;
            }
            // A non-zero status reads as online; each statistic gets its own line, with bitrate
            // last and no trailing separator.
            shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
            shoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator;
            shoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator;
            shoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator;
            shoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            title = item.title;
        }
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoDescription = item.description;
    }

    /**
     * Empty messages are ignored; the single cached Toast is reused so a new message replaces the
     * one on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio357635.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE marks a device
     * without telephony.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * A null URL returns false, which makes onPrepareDialog take the empty-info branch for a live
     * stream without a URL.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Runs on a background thread to reconcile the cache service's records with files on disk and,
     * when the player is bound, with the current playback state; it returns whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {

        Audio357635 activity;

        @Override
        protected Object doInBackground(Void... params) {
            boolean updated = false;
            // Nothing is done until both the playlist and the cache service are present; the
            // result is then false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean sameAsService;
                AudioItem currentItem = null;
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Items are matched against the service's current item only when the service
                    // plays this playlist; otherwise an empty item is used for comparison.
                    sameAsService = activity.playlist.matches(activity.audioService.getPlaylist());
                    currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    updated = false;
                    int size = activity.playlist.size();
                    // isCancelled is checked on each pass so onStop's cancel ends the scan early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isSame = item.isSameAs(currentItem);
                        if (activity.cacheService.hasCacheItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                // A cached entry counts as present only if caching is enabled, the
                                // record names a file, and that file exists; with caching disabled
                                // every cached flag is cleared.
                                boolean exists = keepCached &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    activity.cacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            }
                            else {
                                // A DOWNLOADED record without the cached flag gets the flag back
                                // when the file is present, or is reset to NONE when it is not.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = keepCached &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading when auto-download is enabled and the
                            // item is a downloadable non-live file.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else {
                                // A stale PLAYING or STREAMING record for a row the service is not
                                // playing is reset to STOPPED.
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAsService || !isSame) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                        // The row the service is playing is marked STREAMING or PLAYING by
                        // transport, or PAUSED when paused.
                        if (sameAsService) {
                            if (isSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only file-presence reconciliation runs; playback states are
                    // left untouched.
                    updated = false;
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.hasCacheItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean exists = keepCached &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    activity.cacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = keepCached &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether to redraw the list.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when something changed, the task was not cancelled, and the
            // recycler still exists.
            Boolean required = (Boolean) result;
            if (!isCancelled() && required.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private static final String EVENT_SUFFIX = "event";
    /**
     * Context-menu group ids; the first three double as runtime permission request codes and are
     * mapped to sound types 1, 2 and 4 by setAsSound and onRequestPermissionsResult.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_WEB = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Managed dialog ids passed to showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Keys for the per-activity preferences written by saveListState and read by updateAdapter.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * PLAYLIST_KEY and REPEAT_KEY hold the shuffle and repeat mode names in the getPrefs file.
     */
    private static final String PLAYLIST_KEY = "PLAYLIST_MODE";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String PLAYER_STATE_TRACK_INDEX_KEY = "currentTrack";
    /**
     * Keys for the instance state saved in onSaveInstanceState and restored in onCreate.
     */
    private static final String STATUS_KEY = "StatusText";
    private static final String TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String REPEAT_KEY = "REPEAT_MODE";
    private static final String LAST_BAD_KEY = "LastBad7Html";
    private static final String NEEDS_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Intent extra naming the track to start automatically, read in onCreate.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String REFRESH_IN_PROGRESS_KEY = "StartProgressWhenActionReady";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu is built or when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before the refresh item existed; cleared once it is started
     * or stopped.
     */
    private boolean progressPending;
    /**
     * needRefreshAction decides whether the menu keeps its refresh item; playlistExpandable
     * decides whether the playlist comes from the manager service.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Passed to ResourceUtils.getAppName when building the fallback share text.
     */
    int defaultSource = -1;
    /**
     * When set, the first track is started once the service and the playlist are both ready;
     * onCreate clears it.
     */
    private boolean refreshPending;
    private boolean retaining;
    private PlayerType streamMode = PlayerType.STREAM;
    private int lastRotation = -1;
}
