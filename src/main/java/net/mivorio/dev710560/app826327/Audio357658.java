/*
 * Shows an audio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads. onStart binds both services and
 * registers three local receivers, and onStop undoes all of it. In between, the service
 * connections, playback broadcasts and playlist manager broadcasts keep the shared playlist, seek
 * bar, time labels, title and buttons in step. The playlist is either built straight from resource
 * arrays or, when expandable, loaded or expanded by Audio357658_PlaylistManager, which returns it
 * through its static current playlist followed by a broadcast. Shuffle and repeat modes persist in
 * shared preferences and are applied to both the local and the service playlist. Row context menus
 * set sounds after a write-settings then storage permission sequence, share rows, manage
 * downloads, or fetch track info into managed dialogs.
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

/**
 * The activity is the click listener for the transport buttons and is also the item-click and
 * context-menu listener handed to PlaylistAdapter, so list taps, long presses and button presses
 * all arrive here. Most handlers read or change three pieces of shared state: playlist,
 * audioService and cacheService. Any of them can be null while the services are unbound or the
 * playlist is still loading.
 */
public class Audio357658 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for managed dialogs. Choosing track info from a row's context menu shows
     * DIALOG_RETRIEVING_TRACK_INFO, whose onPrepareDialog starts the metadata fetch.
     * showTrackInfoAsync then removes that dialog and shows DIALOG_TRACK_INFO, filled from the
     * trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_RETRIEVING_TRACK_INFO = 3;

    /**
     * Each code has three roles: the group id of the matching context menu entry, the request code
     * for the storage permission request, and the value kept in pendingPermissionRequest.
     * applySoundWithPermission and onRequestPermissionsResult translate it to a RingtoneManager
     * type before calling setAsSound.
     */
    private static final int PERMISSION_CODE_SET_RINGTONE = 1;
    private static final int PERMISSION_CODE_SET_NOTIFICATION = 2;
    private static final int PERMISSION_CODE_SET_ALARM = 3;

    /**
     * 86,400,000 ms is 24 hours. It is passed as the maximum age of the saved playlist file when
     * loading in onCreate and onRestart. onCreate passes 0 instead when a track info dialog was
     * showing or being fetched.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Passed to ResourceUtils.getAppName to build the fallback share text when no track
     * description is available.
     */
    int appNameIndex = -1;

    /**
     * Together these remember a sound action that is waiting for a permission.
     * pendingPermissionRequest holds a PERMISSION_CODE_* value, and pendingPermissionCode holds
     * the playlist row index the action applies to. Both are -1 when nothing is pending, and both
     * are reset to -1 after every grant, refusal or cancel.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused, so repeated shuffle or repeat taps replace the text of
     * the visible toast instead of stacking new toasts.
     */
    private Toast toast = null;
    private int toolbarColor;

    /**
     * Tint colours for the music controls. applyThemeColor replaces both; it is called at the end
     * of onCreate and again from onToolbarSwatchReady. The shuffle and repeat icons use
     * defaultColor for an active mode and accentColor for an inactive one.
     */
    private int defaultColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * The three receivers are registered on this local broadcast manager in onStart, then
     * unregistered and nulled in onStop. Each field is therefore non-null only while the activity
     * is started, and the null checks in onStart keep a receiver from being registered twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold the service object after onStop has unbound.
     */
    private AudioService audioService;

    /**
     * serviceBinding is raised before each bindService call, so onStart does not bind a second
     * time while a bind is in flight. serviceBound is raised when the connection arrives. onStop
     * clears both after unbinding, while onServiceDisconnected clears only serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the creation of the ringtone, notification, alarm and share context
     * menu entries and the handling of those entries in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;


    /**
     * The time labels are looked up lazily by setCurrentTimeText and setTotalTimeText and then
     * cached here.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility phase of the current time label while it blinks.
     */
    private boolean textBlinkOn = false;

    /**
     * Blinks the elapsed time while playback of this playlist is paused. Each run shows the label
     * if textBlinkOn is set, hides it otherwise, then flips the flag. Starting from false, the
     * first run hides it, the second shows it, and so on. stopTimeBlink stops the controller and
     * forces the label visible, so the label is not left hidden after a pause ends.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Handler on the thread that constructs the activity, normally the main thread.
     * showTrackInfoAsync and the error and fallback paths of onPrepareDialog post their UI work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and elapsed label once a second. It reads the service position, where -1
     * means no position yet and is shown as 0:00. It reposts itself with a 1000 ms delay only
     * while the service reports playing, so the loop ends by itself after a pause or stop. It does
     * nothing once onStop has cleared seekBar.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    String currentTime = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTime);
                }
                else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * Set once in onCreate. playTrackAt, refreshPlaybackUi and the receivers call
     * recycler.getAdapter() without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recycler;

    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether a stopped or newly connected service may overwrite the
     * title.
     */
    private String statusText;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;

    /**
     * Row to start playing once both the playlist and the service are ready, taken from the
     * AutoPlayTrack intent extra; -1 means none. Whichever of onServiceConnected or
     * refreshPlaylistView first finds both ready consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * refreshEnabled decides whether the refresh menu item is kept. refreshAnimating remembers a
     * spinner request made before that item existed, so onCreateOptionsMenu can replay it.
     * refreshItem is the menu item itself, or null when the menu is not built or refresh is
     * disabled.
     */
    private boolean refreshEnabled;
    private boolean refreshAnimating;
    private MenuItem refreshItem;

    /**
     * When set, track 0 is played once the playlist and service are ready, unless autoPlayIndex
     * takes priority. onCreate resets it to false.
     */
    private boolean reloadPending;

    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the resource track lists must be expanded through Audio357658_PlaylistManager. In
     * onCreate it chooses between loading the saved playlist file and building the playlist
     * directly. It also decides whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Playlist shown in the list. It is replaced by playlists delivered from the manager. When the
     * service's playlist matches, it is replaced by the service's own instance, so both share one
     * current index.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper pendingLoader;

    /**
     * Connection to AudioService. Each connection refreshes the controls, attaches this activity's
     * playlist to the service, runs any pending autoplay and syncs the mode icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. If that reference yields null, the
            // null checks below skip attaching the playlist.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redraws the seek bar, times, title and buttons against the newly connected service.
            refreshPlaybackUi();

            // Resume blinking if playback of this playlist is paused
            if ((audioService != null) && isServicePlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Attach the playlist to the AudioService
            if ((playlist != null) && (audioService != null)) {
                // If the service already holds a non-empty playlist that matches ours, the
                // activity adopts the service's instance so its current index and player state
                // show in the list. If the service has no playlist or an empty one, it is given
                // ours. A non-empty service playlist that does not match is left in place, and
                // ours is not attached.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and setAutoPlay(false) are applied every time this activity
                        // hands a playlist to the service. Playback here is started only by the
                        // playTrackAt calls below.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistDisplay = (PlaylistAdapter) recycler.getAdapter();
                        if (playlistDisplay != null) {
                            playlistDisplay.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayIndex wins over reloadPending, and both are cleared so a later
                // refreshPlaylistView does not play again. Example: AutoPlayTrack 4 plays row 4;
                // with -1 and reloadPending true, row 0 plays.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    reloadPending = false;
                }
                else if (reloadPending) {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }


            // Synchronize icons
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            // The icons follow the saved preferences rather than the service's own modes.
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept, so isServicePlayingPlaylist and the handlers keep using it
            // until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * cacheBound and cacheService mirror the playback binding for AudioCacheService. Handlers that
     * need downloads start the cache service with an intent instead when cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connection the cache service is pointed at its cache file and preloads this activity's
     * file. Then a CacheSyncTask starts to reconcile cache entries with the current playlist.
     * onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio357658_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, cacheService and audioService through this reference, so it
            // is set before execute.
            cacheSyncTask.activity = Audio357658.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending loader is dropped when the cache service goes away.
            pendingLoader = null;
        }
    };

    /**
     * Stores the pending action, then explains why access to system settings is needed. OK opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * resumes the action if access was granted. Cancel, any other button, or dismissing the dialog
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int soundTypeCode, final int pendingAction) {
        pendingPermissionRequest = soundTypeCode;
        pendingPermissionCode = pendingAction;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:{
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly rather
                        // than the general list.
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                        Audio357658.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:{
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                        break;
                    }
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so true is returned. From API 23,
     * the user-controlled Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Reports phone service unless a TelephonyManager exists and reports PHONE_TYPE_NONE. A device
     * without a phone radio therefore gets no ringtone entry and cannot set a ringtone, while a
     * missing manager counts as having service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final boolean hasService = ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return hasService;
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService; both branches take
     * no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores null or empty text. The single toast is made once with empty text and then updated,
     * so a quick second call replaces the text of the toast already showing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Validates before handing the work to SetRingtoneService. External storage must be mounted, a
     * playlist must exist, the index must be valid and the item must not be a live stream. Each
     * failure shows a long toast and returns without starting the service. The outcome of the
     * service arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int itemIndex, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                final boolean validIndex = playlist.isValidIndex(itemIndex);
                if (validIndex) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // soundType 1 equals RingtoneManager.TYPE_RINGTONE, so only ringtones are
                    // refused without phone service; notification and alarm sounds pass this
                    // check.
                    if (!hasPhoneService() && (soundType == 1)) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The playlist folder travels with the item, since item uris can be relative
                    // to it, as the asset path built in onPrepareDialog shows.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", soundType);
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
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for error messages. Any other value throws
     * IllegalArgumentException. Every call in this class passes TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String getSoundTypeName(int soundTypeCode) {
        switch (soundTypeCode) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundTypeCode);
        }
    }

    /**
     * Second permission step for sound actions, after write-settings access. The pending pair is
     * stored first so the permission callbacks can finish the action. Without
     * WRITE_EXTERNAL_STORAGE, it either shows a rationale whose OK button requests the permission,
     * or requests it at once, using the PERMISSION_CODE_* value as request code;
     * onRequestPermissionsResult then completes it. With the permission, it maps the code to a
     * RingtoneManager type, calls setAsSound with the row index and clears the pending pair. An
     * unknown code only clears the pair.
     */
    private void applySoundWithPermission(int soundTypeCode, final int pendingAction) {
        pendingPermissionRequest = soundTypeCode;
        pendingPermissionCode = pendingAction;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is pressed, so
                                // it is the PERMISSION_CODE_* value stored above.
                                ActivityCompat.requestPermissions(Audio357658.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(Audio357658.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
            }
        }
        else {
            // Example: group PERMISSION_CODE_SET_ALARM (3) with row 5 becomes setAsSound(5,
            // RingtoneManager.TYPE_ALARM).
            switch (soundTypeCode) {
                case PERMISSION_CODE_SET_RINGTONE:
                    setAsSound(pendingAction, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_CODE_SET_NOTIFICATION:
                    setAsSound(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_CODE_SET_ALARM:
                    setAsSound(pendingAction, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Receives replies from Audio357658_PlaylistManager. The manager hands the playlist over
     * through its static current playlist; the broadcast only says which step finished.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. The playlist counts as active
                // when the service has none, or when the service's playlist matches the one being
                // replaced.
                final boolean isActivePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // The modes are read from preferences first, so the loaded playlist takes the
                // user's current shuffle and repeat settings rather than the ones it was saved
                // with.
                Playlist.RepeatMode existingRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode existingShuffle = getSavedShuffleMode();
                Playlist loadedItem = Audio357658_PlaylistManager.getCurrentPlaylist();
                if (loadedItem != null) {
                    playlist = loadedItem;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;

                    // Synchronize playlist with active service playlist and playback state
                    syncWithServicePlaylist(playlist);

                    // Update the display
                    refreshPlaylistView();
                    // The icons are redrawn from preferences, the same source the modes were
                    // copied from.
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Only the loaded branch saves here; the expand request itself asks the
                    // manager to save afterwards.
                    savePlaylist();

                    // Hands the playlist to the service again when the service had none or had the
                    // playlist this one replaced.
                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Restarts the paused-time blink when the service's playlist matches and
                    // playback is paused, as onServiceConnected does.
                    if ((audioService != null) && isServicePlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the lists are rebuilt from resources. The
                // reply comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isActivePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode existingRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode existingShuffle = getSavedShuffleMode();
                Playlist loadedItem = Audio357658_PlaylistManager.getCurrentPlaylist();
                if (loadedItem != null) {
                    playlist = loadedItem;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;

                    // Synchronize playlist with active service playlist and playback state
                    syncWithServicePlaylist(playlist);

                    // Update the display
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist was delivered.
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws
                // IllegalArgumentException otherwise. Only an expansion error acts, by stopping
                // the spinner that expandPlaylist started.
                String status = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;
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

    // Copies the current track and player state of the service playlist to the new playlist, then hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service is unknown or no playlist is given.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // ensureLoaded runs before any of the comparisons below.
                Playlist.ensureLoaded();
                // When both are the same instance the index already agrees, so only the player
                // state is copied.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service playing some other playlist is left alone; the new list is
                        // neither updated nor attached.
                        return;
                    }
                    // Prefers the service playlist's own index when its item is the one the
                    // service is playing. Example: index 3, whose item areSame as the current
                    // item, gives 3. Otherwise the current item is looked up in the new list,
                    // first by equality and then by uri. With no current item the index is -1. An
                    // index that fails isValidIndex is not applied.
                    int newPlaylistIndex = servicePlaylist.getCurrentIndex();
                    if ((newPlaylistIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (newPlaylistIndex == -1) {
                                newPlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newPlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(newPlaylistIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, so the new list is attached in that
            // case too.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Puts the current playlist into the list, creating the adapter once and afterwards only
     * swapping its playlist. It then restores the scroll position that savePlaybackPosition stored
     * under listIndex. Finally it runs any pending autoplay, but only if the service is stopped,
     * or paused on a different playlist, so a track that is playing, or paused on this list, is
     * not interrupted. The pending request is cleared even when it is skipped.
     */
    private void refreshPlaylistView() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                // The adapter gets this activity as context and as both the item-click and the
                // context-menu listener.
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357658));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int theListIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(theListIndex);
                }
            }
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayIndex >= 0) {
                    final boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                    if ((audioService.isStopped()) || (audioService.isPaused() && !isActivePlaylist)) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    reloadPending = false;
                }
                else if (reloadPending) {
                    final boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                    if ((audioService.isStopped()) || (audioService.isPaused() && !isActivePlaylist)) {
                        playTrackAt(0);
                    }
                    reloadPending = false;
                }
            }
        }
    }

    /**
     * Sets the playlist's current index, then asks the service to play that row. The row must
     * exist in the adapter and the service must be known; otherwise only the index changes. The
     * service receives the playlist and then, via startService, a play intent carrying the row
     * index. titleView is cleared so setTrackTitle looks the view up again. If the service is not
     * bound, the play intent is also used to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio357658.this, audioService.getClass());
                intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", itemIndex);
                startService(intent);

                titleView = null;
                if (serviceBound) {
                    refreshPlaybackUi();
                }
                else {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service playlist, the icon and the saved
     * preference. Choosing SHUFFLE reshuffles the local list. The service list is reshuffled only
     * when there is no local list or hasSameOrder reports that the two orders differ. Choosing
     * SEQUENTIAL only records the mode on both lists. The toast appears only for non-empty text;
     * menu choices pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        // Adjust the list
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if ((newShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // Update the icon
        updateShuffleIcon(newShuffleMode);
        // Save the preference
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE, which getSavedShuffleMode reads
                // back. commit blocks until the value is written.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Redraws the shuffle button. SHUFFLE is tinted defaultColor; SEQUENTIAL is tinted accentColor
     * and also resets the drawable. Any other value gets the plain icon with the accent tint and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode) {
        // Update the icon
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tintColor = accentColor;
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = accentColor;
                    break;
                case SHUFFLE:
                    tintColor = defaultColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local playlist. It then updates the
     * icon and stores the enum name under REPEAT_MODE, showing the toast only when the message is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        // Update the icon
        updateRepeatIcon(newRepeatMode);
        // Save the preference
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the repeat drawable and tint. OFF uses the plain icon tinted accentColor, ONE_TRACK
     * the repeat-one icon in defaultColor, and ALL_TRACKS the plain icon in defaultColor. Other
     * values fall back to the plain accent icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode) {
        // Update the icon
        final ImageView repeatModeButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            int tintColor = accentColor;
            switch (newRepeatMode) {
                case OFF:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = accentColor;
                    break;
                case ONE_TRACK:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = defaultColor;
                    break;
                case ALL_TRACKS:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = defaultColor;
                    break;
                default:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatModeButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows one of play and pause. The argument says whether the service is playing; pause is
     * shown only when it is true and the service's playlist matches ours. Example:
     * refreshPlaybackUi passes audioService.isPlaying(). True with a matching playlist hides play
     * and shows pause; either condition false hides pause and shows play. Both buttons are looked
     * up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isCurrentTrack) {
        boolean isPlaying = false;
        if (isCurrentTrack) {
            isPlaying = isServicePlayingPlaylist();
        }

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
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is not found, so the title survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Reacts only to user drags. The service seeks only when it is playing this playlist, but the
     * elapsed label follows the thumb whenever a service exists.
     */
    private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (audioService != null) {
                    if (isServicePlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String currentTime = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTime);
                }
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    };

    /**
     * True when the service's playlist matches ours. It does not say whether audio is playing;
     * callers check isPlaying or the playback state separately.
     */
    private boolean isServicePlayingPlaylist() {
        boolean isCurrentTrack = (audioService != null) && (playlist != null)
                && (playlist.matches(audioService.getPlaylist()));
        return isCurrentTrack;
    }

    /**
     * Reads REPEAT_MODE, defaulting to the name of OFF. valueOf throws IllegalArgumentException on
     * a stored name that is not a RepeatMode constant. The fallback chain below runs only if no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode newRepeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String stored = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            newRepeatMode = Playlist.RepeatMode.valueOf(stored);
        }

        // Without preferences, use the existing repeat mode, the default otherwise
        if (newRepeatMode == null) {
            if (playlist != null) {
                newRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                newRepeatMode = audioService.getRepeatMode();
            }
            else {
                newRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return newRepeatMode;
    }

    /**
     * Same as getSavedRepeatMode, but for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode newShuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String stored = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            newShuffleMode = Playlist.ShuffleMode.valueOf(stored);
        }

        // Without preferences, use the existing shuffle mode, the default otherwise
        if (newShuffleMode == null) {
            if (playlist != null) {
                newShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                newShuffleMode = audioService.getShuffleMode();
            }
            else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return newShuffleMode;
    }

    /**
     * Named preferences for the shuffle and repeat modes. They are separate from the activity
     * preferences returned by getPreferences, which hold the list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies playback broadcasts from AudioService to the controls. Every broadcast is dropped
     * unless the service's playlist matches ours, so playback of another playlist does not disturb
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is being prepared: show its title, reset the position to 0:00
                    // and stop any blink left over from a pause.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing triggers a full refresh, which also sets the duration and starts the
                    // one-second ticker.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped: seekBar may be null when refreshPlaybackUi has not run since onStop
                    // cleared it, so it is looked up again. The title is blanked unless it is
                    // already the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    // Update the playing indicator
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive as absolute values. Without a seekBar the broadcast is ignored.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes no_track. A non-empty title that arrives while playback
                // is stopped is blanked, unless the current title is already no_track, matching
                // the Stopped handling above.
                String newTitle = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text, so it shows where the track name would
                // be.
                final String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Needs the label to have been looked up already; otherwise the blinker is not stopped here.
     */
    private void stopTimeBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view. If the options menu has not been built yet,
     * refreshAnimating is set so onCreateOptionsMenu replays the request. The flag is also saved
     * across recreation.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true; // apply when ready
        }
    }

    /**
     * Clears refreshAnimating even without a menu item, which cancels a queued request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the playback controls from the service, looking the seek bar up on every call. If
     * the service plays this playlist and has a track: the bar gets the duration as maximum and
     * the current position, the title is filled unless a real title is already showing, times are
     * formatted with -1 shown as 0:00, and the ticker starts when playing. Without a matching
     * service, everything resets: the bar is disabled, both times read 0:00, the title becomes
     * no_track, and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String currentTime = TimeFormatter.format(progress);
                        setCurrentTimeText(currentTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        String duration = TimeFormatter.format(totalTime);
                        setTotalTimeText(duration);
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekChangeListener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxStalenessMs. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxStalenessMs) {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.action.LOAD", null,
                Audio357658.this, Audio357658_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357658_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStalenessMs);
        startService(intent);
    }

    /**
     * Publishes a playlist built from this activity's name, source, saved modes and class name as
     * the manager's current playlist. It then sends EXPAND with the four resource array ids, so
     * the manager fills the playlist, saves it to the same file and broadcasts PLAYLIST_EXPANDED
     * or ERROR. The refresh spinner starts here and stops in the receiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.action.EXPAND", null,
                Audio357658.this.getApplicationContext(), Audio357658_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio357658/playlist_826327_710560_357658";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = Audio357658.this.getClass().getName();

        Audio357658_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357658_track_files);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357658_track_titles);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357658_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357658_track_types);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357658_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The local playlist is published as the manager's current playlist before SAVE is sent for
     * the same file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.action.SAVE", null,
                Audio357658.this, Audio357658_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357658_playlist.json");
        Audio357658_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles cache records with files on disk and with playback, on a background thread. It
     * returns TRUE when any record changed, and onPostExecute then redraws the list. With a
     * service known, it also starts queued automatic downloads and sets playing, streaming, paused
     * or stopped states.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio357658 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once per run.
                final boolean cacheDownloads = CacheSettings.isCacheEnabled();
                final boolean autoDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentTrack = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrentTrack is false and
                    // comparisons use AudioItem.empty(), so no row is given a playing or paused
                    // state.
                    AudioItem currentTrack = isCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        // Cancellation from onStop is checked before each item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            final boolean isTrack = audioItem.isSameAs(currentTrack);

                            if (activity.cacheService.hasCacheItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone. An unflagged DOWNLOADED record is flagged when
                                // its file exists, and otherwise reset to NONE. Example:
                                // DOWNLOADED with caching on and the file present gets the flag;
                                // with caching off it becomes NONE.
                                if (cacheItem.cached) {
                                    boolean isFileCached = (cacheDownloads && activity.isCachedFileExists(cacheItem.fileName));
                                    if (!isFileCached) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFileCached = (cacheDownloads && activity.isCachedFileExists(cacheItem.fileName));
                                        if (isFileCached) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded when automatic downloads are on,
                                // except items that are not downloadable or are live streams.
                                if (autoDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentTrack || !isTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, continue
                            // skips it without counting a change.
                            if (isCurrentTrack && isTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }

                        }

                    }
                }
                else {
                    // Without a service, only the file checks run and playback states are left
                    // untouched.
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasCacheItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // See if the file was deleted or caching is off
                                    boolean isFileCached = (cacheDownloads && activity.isCachedFileExists(cacheItem.fileName));
                                    if (!isFileCached) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // See if the file was deleted or caching is off
                                        boolean isFileCached = (cacheDownloads && activity.isCachedFileExists(cacheItem.fileName));
                                        if (isFileCached) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean b = (Boolean) o;
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && b.equals(Boolean.TRUE)) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    private CacheSyncTask cacheSyncTask;

    /**
     * Returns false when the cache service is unbound or the name is null or empty. Otherwise it
     * checks the path that the cache service builds for that name.
     */
    private boolean isCachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Saves the track info dialog's content and scroll, the item whose info is being fetched, the
     * refresh spinner state, the expandable flag and the title. onCreate reads them back;
     * onRestoreInstanceState does not.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing; otherwise no offset is
        // saved and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", refreshEnabled);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position, player state and current index whenever the activity leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Builds the screen, restores saved state, then starts or waits for the playlist. The
     * service-dependent steps happen later: onStart binds the services and onServiceConnected
     * attaches the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingTrackInfoState = false;
        boolean gettingTrackInfoState = false;

        setToolbarTitle(R.string.Audio357658_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to its content do not change its own size.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Only values saved in onSaveInstanceState are restored here; a saved pendingItem marks a
        // fetch that was in progress.
        if (savedInstanceState != null) {
            showingTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoState;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfoState = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay request.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;
        // If the manager is already loading or expanding, no new request is sent. The result then
        // arrives through the receiver registered in onStart.
        boolean changedPlaylistSource = Audio357658_PlaylistManager.isLoadingOrExpanding(this);
        if (!changedPlaylistSource) {
            // Expandable playlists are loaded from the saved file, normally within the 24-hour
            // limit, or with 0 when a track info dialog was showing or being fetched. Otherwise
            // the playlist is built here from the four resource arrays with the saved modes and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357658_track_types, R.array.Audio357658_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;
                loadPlaylist((!showingTrackInfo && !gettingTrackInfoState) ?
                        PLAYLIST_MAX_AGE_MILLISECONDS : 0);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio357658/playlist_826327_710560_357658";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio357658_track_files,
                        R.array.Audio357658_track_titles, R.array.Audio357658_track_descriptions,
                        R.array.Audio357658_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.id = Audio357658.this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The flags are derived afresh only when there is no saved state; with saved state the
            // restored values stay. An expansion in progress restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio357658_track_types, R.array.Audio357658_track_files);
                refreshEnabled = playlistExpandable;
            }

            if (Audio357658_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Binds the playback service unless it is bound or binding, and binds the cache service unless
     * it is bound. It registers each of the three receivers once and redraws the controls. The
     * redraw runs again from onServiceConnected when binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            // Adding DEFAULT lets broadcasts that carry that category still match the filter.
            intentFilter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357658.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch colour. The background is then left as it is, and applyThemeColor still
     * runs with the given text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Match the music controls background to the toolbar
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Chooses defaultColor and accentColor and tints the controls. A textColor of -1 derives
     * defaultColor from the toolbar theme's background, keeping the old value if no theme
     * resolves. accentColor is the theme's secondary text colour relative to defaultColor, or
     * defaultColor itself without a theme. Play, pause, prev, next, the title and both times take
     * defaultColor. Shuffle and repeat take accentColor until their update methods retint them.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, themeId));
                defaultColor = textColor;
            }
        }
        else {
            defaultColor = textColor;
        }
        accentColor = defaultColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, themeId), defaultColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultColor);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and forgets cached
     * views. Stopping the spinner also drops any queued spinner request.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio357658_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after a restart by setTrackTitle, refreshPlaybackUi and
        // the Stopped handler.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels any running metadata fetch and forgets its item before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    /**
     * Saves the first fully visible row under listIndex, storing NO_POSITION as 0, plus the
     * playlist's player state name and current index. Example: with rows 7 to 12 fully visible, 7
     * is stored. refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) {
            return;
        }
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    int trackIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", trackIndex);
                }
                editor.commit();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Share is shown as a toolbar action with its icon when shareMenuVisible is set, and removed
     * otherwise. Refresh is kept only when refreshEnabled is set, and a queued spinner request is
     * replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpinner(); // enqueues request if called too early
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat submenu entries that match the saved
     * preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleContextMenu = shuffleMenuItem.getSubMenu();
            if (shuffleContextMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleContextMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatContextMenu = repeatMenuItem.getSubMenu();
            if (repeatContextMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatContextMenu.findItem(repeatMenuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu. Shuffle entries leave handled false, as do repeat entries when
     * there is no playlist, so those items also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch(id) {
            case R.id.refresh: {
                // The position is saved before expanding so the refreshed list can scroll back to
                // it.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio357658.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // With a service track, the text is "listening to" the title, unless the title is
                // empty or no_track, plus the uri for remote items. Otherwise the playlist's
                // current item is described by buildNowPlayingText. Empty text falls back to the
                // app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    String intro = "";
                    if ((titleText != null) && (titleText.length() > 0)
                            && !titleText.equals(getString(R.string.no_track))) {
                        intro = getString(R.string.listening_to, titleText);
                    }
                    nowPlayingText += intro;
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ResourceUtils.getAppName(this, appNameIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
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
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event" on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio357658_activity_title);
    }

    /**
     * Transport buttons. Play gives the service this playlist and plays its current index, or 0
     * without a playlist. Prev and next go through the service when it plays this playlist.
     * Otherwise they only move the local index and redraw, and without a playlist they show an
     * error.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio357658.this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio357658.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio357658.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio357658.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio357658.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Shuffle toggles the saved mode. Repeat cycles from OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, each step with its own toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(newShuffleMode,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(newShuffleMode,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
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
     * Re-syncs an expandable playlist on return. EXPANDED status re-runs the expansion, and SAVED
     * reloads the file within 24 hours; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio357658_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds a row's context menu. The menu item id is the row position and the group id is the
     * action, which onContextItemSelected decodes. Group 6, track info, is added only for a real
     * item. The sound and share entries depend on the allow flags, and the ringtone entry also on
     * phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position,
                            ContextMenu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(PERMISSION_CODE_SET_RINGTONE, position,
                            ContextMenu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(PERMISSION_CODE_SET_NOTIFICATION, position,
                            ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(PERMISSION_CODE_SET_ALARM, position,
                            ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, ContextMenu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Uses the item id as the row index and the group id as the action. Handled actions return
     * true, including those that end without effect. Unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch(item.getGroupId()) {
                case 4: {
                    // Shares a row's description, falling back to the app name. A missing item or
                    // playlist shows an error toast instead.
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ResourceUtils.getAppName(this, appNameIndex));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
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
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                }
                case PERMISSION_CODE_SET_RINGTONE: {
                    if (ringtoneAllowed) {
                        // With write-settings access, the storage permission step follows at once.
                        // Without it, the system settings screen comes first and onActivityResult
                        // continues from there.
                        if (canWriteSettings()) {
                            applySoundWithPermission(PERMISSION_CODE_SET_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_CODE_SET_RINGTONE, index);
                        }
                        return true;
                    }
                    break;
                }
                case PERMISSION_CODE_SET_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(PERMISSION_CODE_SET_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_CODE_SET_NOTIFICATION, index);
                        }
                        return true;
                    }
                    break;
                }
                case PERMISSION_CODE_SET_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(PERMISSION_CODE_SET_ALARM, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_CODE_SET_ALARM, index);
                        }
                        return true;
                    }
                    break;
                }
                // Stores the item and shows the progress dialog; that dialog's onPrepareDialog
                // starts the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_RETRIEVING_TRACK_INFO);
                        }
                    }
                    return true;
                }
                // Download with autoplay. A PLAY intent for AudioService carries the row, the
                // playlist id, the manager action prefix, the title, and a PendingIntent that
                // reloads the saved playlist. It is wrapped in a PendingIntent and handed to the
                // cache service's download, or to a DOWNLOAD intent when the cache service is
                // unbound.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Queue up a PendingIntent with ACTION_PLAY to the AudioService
                            int requestCode = IdGenerator.next();

                            Playlist serviceRecord = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                            if (serviceRecord != null) {
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", serviceRecord.id);
                            }
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357658_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
                            }
                            Intent rescheduleIntent = Audio357658_PlaylistManager.createLoadIntent(this, "Audio357658_playlist.json");
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), rescheduleIntent, 0));
                            // IdGenerator.next gives each PendingIntent its own request code,
                            // since PendingIntents that differ only in their extras are otherwise
                            // treated as the same one.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            if (pendingIntent != null) {

                                // Queue download and autoplay
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD",
                                            null, Audio357658.this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                // Plain download without autoplay; live streams and items that are not
                // downloadable are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable()) {

                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                                else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD",
                                            null, Audio357658.this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }

                        }
                    }
                    return true;
                }
                // Cancels a download; requires the cache service to be bound.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                case 14: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 15: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pauses only when the row is the current track of the service's playlist.
                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio357658.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }
                // Same check as pause, then stops playback.
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, Audio357658.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                // Resets stored progress to 0. For the service's current row it also seeks to 0.
                // For any other row only the cache record changes, and only when the cache service
                // is bound. The list is redrawn when anything changed.
                case 18: {
                    boolean changed = false;
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemKey(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE",
                                        null, Audio357658.this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached by cases that break, such as a share that produced no intent or a disallowed
            // sound action; they still count as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the text wrapped in listening_to. With a title, it is the title, then album, artist
     * and year, in that order, inside parentheses for those present, then the uri for remote
     * items. Example: title "Intro", album "Live", artist "Band" and no year give "Intro (Live,
     * Band)". Without a title the uri is used, and without either the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String showingText = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String yearName = audioItem.year;
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasYear = (yearName != null) && (yearName.length() > 0);
                showingText += audioItem.title;
                if (hasAlbum || hasArtist || hasYear) {
                    showingText += " (";
                    if (hasAlbum) {
                        showingText += albumName;
                        if (hasArtist) {
                            showingText += ", " + artistName;
                        }
                        if (hasYear) {
                            showingText += ", " + yearName;
                        }
                    }
                    else if (hasArtist) {
                        showingText += artistName;
                        if (hasYear) {
                            showingText += ", " + yearName;
                        }
                    }
                    else if (hasYear) {
                        showingText += yearName;
                    }
                    showingText += ")";
                }
                if (audioItem.isRemote()) {
                    if (showingText.length() > 0) {
                        showingText += " ";
                    }
                    showingText += audioItem.uri;
                }
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                showingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, showingText);
    }

    /**
     * Contents of the track info dialog, filled by showTrackInfoAsync and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * showingTrackInfo is true from showTrackInfoAsync until OK or cancel. trackInfoScrollY is the
     * description scroll offset restored on display.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * pendingItem and pendingTask describe a fetch in progress. Both are cleared when the result
     * is shown or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    private View trackInfoView;

    /**
     * Uri compared by isDifferentHtml, saved under LastBad7Html.
     */
    volatile String lastHtml;

    /**
     * Creates the managed dialogs. The track info view is kept in trackInfoView so onPrepareDialog
     * can refill it for each show, and OK or cancel clears showingTrackInfo. Cancelling the
     * progress dialog cancels the fetch and removes the dialog, so the next request builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                View view = factory.inflate(R.layout.audio_track_info, null);
                trackInfoView = view;

                dialog = new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_RETRIEVING_TRACK_INFO: {
                ProgressDialog loadingTrackInfo = new ProgressDialog(this);
                loadingTrackInfo.setMessage(getString(R.string.getting_track_info));
                loadingTrackInfo.setIndeterminate(true);
                loadingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                        }
                    }
                });
                dialog = loadingTrackInfo;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the dialogs before each show. For track info, each section hides its heading, divider
     * and text when empty, and the description restores its scroll. For retrieving, it starts the
     * fetch that later calls showTrackInfoAsync.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                final View view = trackInfoView;
                if (view != null) {
                    TextView textView = (TextView) view.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows track_has_no_title instead.
                        String displayText = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(displayText);
                    }
                    View heading = (View) view.findViewById(R.id.artist_heading);
                    View divider = (View) view.findViewById(R.id.artist_line);
                    textView = (TextView) view.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = (View) view.findViewById(R.id.album_heading);
                    divider = (View) view.findViewById(R.id.album_line);
                    textView = (TextView) view.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = (View) view.findViewById(R.id.year_heading);
                    divider = (View) view.findViewById(R.id.year_line);
                    textView = (TextView) view.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = (View) view.findViewById(R.id.shoutcast_heading);
                    divider = (View) view.findViewById(R.id.shoutcast_line);
                    textView = (TextView) view.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) view.findViewById(R.id.description_heading);
                    divider = (View) view.findViewById(R.id.description_line);
                    textView = (TextView) view.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView ) view.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout has measured the new
                                // text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_RETRIEVING_TRACK_INFO) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams fetch Shoutcast metadata only when the uri differs from lastHtml;
                // otherwise the info shows at once with ShoutcastInfo.empty(). Other items are
                // read from an asset file descriptor, or else from their uri.
                boolean liver = audioItem.type.isLiveStream();
                if (liver) {
                    boolean workNeeded = isDifferentHtml(audioItem.uri);
                    if (workNeeded) {
                        // Queue metadata task to retrieve track info
                        pendingItem = audioItem;
                        Audio357658ShoutcastListener trackLoadCallback = new Audio357658ShoutcastListener(this, audioItem);
                        MetadataTask task = new MetadataTask(trackLoadCallback);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfoAsync(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    Audio357658TrackInfoListener trackLoadCallback = new Audio357658TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataTask task = new MetadataTask(trackLoadCallback);
                        pendingTask = task;
                        try {
                            String assetPath = audioItem.uri;
                            if (playlist != null && playlist.folder != null) {
                                // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3". An
                                // empty or null folder leaves the uri unchanged.
                                assetPath = (!"".equals(playlist.folder)) ?
                                        playlist.folder + "/" + assetPath : assetPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            // A missing asset clears the fetch and posts the fallback runnable, so
                            // the user still gets a response.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio357658TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(trackLoadCallback);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, the error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio357658TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * False for a null uri; true for any uri other than lastHtml.
     */
    private boolean isDifferentHtml(String uri) {
        boolean workNeeded = (uri != null) && !uri.equals(lastHtml);
        return workNeeded;
    }

    /**
     * Clears the fetch state at once. Then, on the handler's thread, it removes the progress
     * dialog, composes the dialog text and shows the dialog. Artist, album and year are blanked,
     * the description comes from the item, and the scroll resets to the top.
     */
    private void showTrackInfoAsync(final AudioItem audioItem, final ShoutcastInfo metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio357658.this.removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    if (metadata != null) {
                        // Compared by reference with ShoutcastInfo.empty(); only a different
                        // instance gets the listener details. Example: song title "Now" gives the
                        // item title, two line separators, then "Now". Status 0 reads offline and
                        // any other value online, followed by the listener, peak, maximum and
                        // bitrate lines.
                        if (metadata != ShoutcastInfo.empty()) {
                            final String lineSeparator = System.getProperty("line.separator");
                            trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                    audioItem.title + lineSeparator + lineSeparator +
                                            metadata.getSongTitle() : audioItem.title;
                            trackInfoShoutcast = getString((metadata.status != 0) ?
                                            R.string.metadata_status_online : R.string.metadata_status_offline)
                                    + lineSeparator + getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners)
                                    + lineSeparator + getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners)
                                    + lineSeparator + getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners)
                                    + lineSeparator + getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                        } else {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio357658.this.showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Static helper that shows the info for the given activity, item and metadata through
     * showTrackInfoAsync.
     */
    static void access$3300(Audio357658 audio, AudioItem item, ShoutcastInfo metadata) {
        audio.showTrackInfoAsync(item, metadata);
    }

    /**
     * Resets the given activity's scroll offset and returns 0.
     */
    static int access$5100(Audio357658 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the given activity's pendingItem and returns null.
     */
    static AudioItem access$5400(Audio357658 audio) {
        audio.pendingItem = null;
        return null;
    }

    /**
     * Clears the given activity's pendingTask and returns null.
     */
    static MetadataTask access$5600(Audio357658 audio) {
        audio.pendingTask = null;
        return null;
    }

    /**
     * The request codes are the PERMISSION_CODE_* values. A grant runs setAsSound with the stored
     * row index, and a refusal does nothing more. Other codes go to the superclass. The pending
     * pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CODE_SET_RINGTONE) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
            }
        }
        else if (requestCode == PERMISSION_CODE_SET_NOTIFICATION) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        else if (requestCode == PERMISSION_CODE_SET_ALARM) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now granted and both pending
     * values are set, the storage permission step continues. If access was not granted, the
     * pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionCode != -1)) {
                    applySoundWithPermission(pendingPermissionRequest, pendingPermissionCode);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionRationale(String rationale,
            DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

}
