/*
 * An Android screen that lists an audio playlist and lets the user play, pause, skip, seek,
 * shuffle and repeat tracks, and run per-track actions such as setting a ringtone, sharing,
 * downloading and viewing track info. Playback goes through a bound AudioService and cache state
 * through a bound AudioCacheService. Both are bound in onStart and released in onStop, and local
 * broadcasts from the services and the playlist manager drive UI updates through receivers. The
 * playlist is built from resource arrays or loaded and expanded by Audio357522_PlaylistManager.
 * Shuffle and repeat choices persist in preferences and are reapplied to each new playlist.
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

public class Audio357522 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean active = true;

    // These are constants for the dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the metadata
     * fetch. DIALOG_TRACK_INFO is the result dialog, filled from the trackInfo fields by
     * onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request codes for the ringtone types and the write settings screen
    static final int REQUEST_RINGTONE = 1;
    static final int REQUEST_NOTIFICATION = 2;
    static final int REQUEST_ALARM = 3;
    /**
     * The three ringtone codes are also passed to ActivityCompat.requestPermissions, so
     * onRequestPermissionsResult can map them back to a RingtoneManager type. 50 is used only with
     * startActivityForResult for the system write-settings screen and stays distinct from 1 to 3,
     * so onActivityResult never confuses the two flows.
     */
    static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Static, so it is shared by every instance of this activity. isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Passed to ResourceUtils.getAppName when building the fallback share text. This class never
     * assigns it again, so it stays -1.
     */
    int defaultIconRes = -1;

    /**
     * The item whose track info is being fetched, and the task fetching it. Set when the
     * track-info action is picked and when onPrepareDialog starts a fetch. Cleared by
     * showTrackInfo, by cancelling the progress dialog and by onDestroy. pendingItem is also
     * written to the saved state, so a recreated activity treats the fetch as still in progress.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * Compared by isNewHtml. When a live stream's URI equals this value, no metadata fetch is
     * started and the dialog opens with empty shoutcast info. This class only restores it from the
     * saved state key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * needRefresh decides whether the options menu keeps the refresh item. playlistExpandable
     * decides whether the playlist comes from the manager service (load, expand, save) rather than
     * being built directly. Both survive recreation through the saved state.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * listeners clear it. onCreate reads the saved copy to choose a max age of 0 for the playlist
     * load.
     */
    boolean showingTrackInfo;
    /**
     * Hold the ringtone request type and track index across the asynchronous permission steps,
     * because the result callbacks receive only a request code. -1 means nothing is pending. Every
     * failure or cancel path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast is created lazily and reused, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    private int iconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound is set when the connection arrives. serviceBindRequested is set as soon as
     * bindService is called. onStart binds only when both are false, which prevents a second bind
     * while the first is still connecting. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once by
     * whichever of onServiceConnected or refreshPlaylistAdapter first sees both a playlist and the
     * service. autoPlayPending asks for track 0 in the same way.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private boolean retainedInstance;
    /**
     * View of the track info dialog, kept from onCreateDialog so onPrepareDialog and
     * onSaveInstanceState can reach its children. The strings below are the dialog contents. They
     * are written to and read from the saved state so the dialog can be rebuilt after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Decide which entries onCreateItemContextMenu adds and which onContextItemSelected acts on.
     * With these initial values, only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on each blinker tick. It holds the visibility to apply on the next tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the thread that constructs the activity, so posted runnables run on that
     * thread's looper. showTrackInfo and the fetch fallbacks rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    private int toolbarColor;
    private Playlist playlist;
    /**
     * Menu item whose expanded action view acts as the refresh spinner. refreshSpinning records a
     * spin request made before the menu existed, so onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheHelper playlistTask;
    private boolean refreshSpinning;
    /**
     * Views looked up lazily and cached. onStop nulls trackTitleView and seekBar so they are
     * looked up again after restart. playTrack nulls trackTitleView on purpose to force a title
     * refresh.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlaylistCacheTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text given to setTrackTitleText, kept even when the view is missing. It is compared
     * against the no_track string to decide whether to overwrite the title, and saved across
     * recreation.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;

    // This is a connection to the bound AudioService
    private ServiceConnection playlistServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service instance is reached through the binder's serviceRef. Later code still
            // null-checks audioService, because get() may yield null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // A playlist that is paused in the service when the screen connects gets the same
            // blinking time display the Paused broadcast would start.
            if (
                    (audioService != null) &&
                    isPlayingPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            )
            {
                startTitleBlink();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        // Each time this class hands a playlist to the service, or adopts the
                        // service's, startIndex is set to 0 and auto-play is switched off. The
                        // same pair recurs at every handover below.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Assign it to the adapter
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null)
                        {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Assign new playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index takes priority over the generic request for track 0.
                // Both flags are cleared, so auto-play happens at most once per launch.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, it sets its current and preloaded cache files, then starts a
     * PlaylistCacheTask that reconciles each playlist entry's cache state. The task is started on
     * every bind, and onStop cancels it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio357522_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio357522.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            playlistTask = null;
        }
    };

    // Blinks the current time when paused
    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // The blinker calls this repeatedly. Each call applies the visibility held in
            // titleBlinkOn and then flips the flag, so the time alternates between shown and
            // hidden. stopTitleBlink forces it visible again, because a tick may leave it hidden.
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Displays current audio progress in seek bar
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has no position to report, so the text
                    // falls back to "0:00".
                    int pos = audioService.getCurrentPosition();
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
                    // The runnable re-posts itself every 1000 ms only while the service reports
                    // playing. Once playback stops the chain ends, and updatePlayerUi posts it
                    // again the next time it finds the service playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Static forwarder that lets code holding only an activity reference reach the private
     * showTrackInfo.
     */
    static void access$3300(Audio357522 activity, AudioItem item, ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    /**
     * Resets the dialog scroll position and returns the new value, 0.
     */
    static int access$5100(Audio357522 activity)
    {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending track-info item and returns the new value, null.
     */
    static AudioItem access$5400(Audio357522 activity)
    {
        activity.pendingItem = null;
        return null;
    }

    /**
     * Clears the pending metadata task and returns the new value, null.
     */
    static MetadataTask access$5600(Audio357522 activity)
    {
        activity.pendingTask = null;
        return null;
    }

    /**
     * Builds the share sentence for one item and always wraps it in the listening_to format
     * string. For a titled item, any non-empty album, artist and year follow in parentheses,
     * separated by commas. For title "Song", no album, artist "Band" and year "1999", the inner
     * text is "Song (Band, 1999)". Remote items then get a space and their URI appended. An
     * untitled item uses only its URI, and a null item gives an empty inner text.
     */
    private String getListeningText(AudioItem item)
    {
        String s = "";
        String title;
        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one extra field is present. Album
                // comes first, then artist, then year. Each later field is preceded by ", " only
                // when something came before it.
                if (hasAlbum || hasArtist || hasYear)
                {
                    s = title + " (";
                    if (hasAlbum)
                    {
                        s += album;
                        if (hasArtist)
                        {
                            s += ", " + artist;
                        }
                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            s += artist;
                            if (hasYear)
                            {
                                s += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            s += year;
                        }
                    }
                    s += ")";
                }
                else
                {
                    s = title;
                }
                // Only titled items need the URI added here, because the untitled branch already
                // uses the URI as the whole text.
                if (item.isRemote())
                {
                    if (s.length() > 0)
                    {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
            else
            {
                final String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Stores the request first, because onRequestPermissionsResult and the rationale dialog read
     * pendingTrackIndex and pendingRequestType rather than the arguments. If storage write access
     * is already granted, the matching setAsRingtone runs at once. Otherwise the system prompt is
     * shown, after an explanation dialog when Android asks for one, and the work continues in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestType, final int trackIndex)
    {
        final String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, perm);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface di, int item)
                            {
                                switch (item)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending ringtone type, so the
                                        // permission result comes back under the same REQUEST_
                                        // code.
                                        ActivityCompat.requestPermissions(
                                                Audio357522.this,
                                                new String[]{perm},
                                                pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                // Back button pressed, cancel dialog
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{perm}, requestType);
            }
        }
        else
        {
            // Permission already granted
            switch (requestType)
            {
                case REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                // An unknown request type does nothing, but the pending fields are still cleared
                // below.
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the given maximum
     * age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * PlaylistManagerReceiver handles them, and a NOT_LOADED result leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMilliseconds)
    {
        // Attempt to load saved playlist
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357522.PlaylistManager.action.LOAD", null, this, Audio357522_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357522_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the BUTTON_POSITIVE or
     * BUTTON_NEGATIVE argument. Dismissing with back goes to the separate cancel listener, so
     * callers must reset their pending state in both places.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Fills in the track info fields from the item and any shoutcast metadata
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String scTrackInfo;
        // The check against ShoutcastInfo.empty() uses reference inequality, so only that exact
        // instance counts as having no metadata. When a song title is present, it is appended
        // under the item title after two line separators. For item "Radio" and song "Tune" the
        // title becomes "Radio", a blank line, then "Tune". A non-zero status selects the online
        // text.
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + info.getSongTitle()) : item.title;
            scTrackInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            // No shoutcast metadata
            trackInfoTitle = item.title;
            scTrackInfo = "";
        }
        trackInfoShoutcast = scTrackInfo;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections for every item shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The pending fields are cleared at once, so a cancel of the progress dialog after this point
     * finds no task to cancel. The dialog work is posted to the handler, so it runs on the
     * activity's looper thread even when the caller is on another thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(DIALOG_GETTING_TRACK_INFO) creates it again and re-runs
                    // onPrepareDialog, which starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the dimmer tintColor, and SHUFFLE draws it in the full
     * iconColor. Any other value takes the default branch, which applies the tint itself and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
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
     * Applies the mode to the local playlist and to the service's playlist, then updates the icon,
     * stores the choice and shows the toast. When the service holds the same instance as the local
     * playlist, hasSameOrder keeps it from being shuffled a second time. The mode is stored by
     * enum name under "PLAYLIST_MODE", and getShuffleMode reads it back with valueOf. commit()
     * writes the preference synchronously before the toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when there is no local playlist or the two
            // orders differ.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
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
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon with tintColor. ONE_TRACK switches to the repeat-one icon,
     * and ALL_TRACKS uses the plain icon. Both of those end up filtered with iconColor by the
     * final setColorFilter call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode directly because it may be playing a different playlist instance.
     * The local playlist gets it too, so a later handover carries the same mode. The value is
     * stored by enum name under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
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
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible when both views exist. Pause shows only when the
     * caller says playback is on and the service is playing this screen's playlist. While the
     * service plays a different playlist, the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. When lastBadHtml is null, every
     * non-null URL counts as new, and a null URL never does.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty. The short-circuit
     * order means getCachedFilePath is called only with a non-empty name. PlaylistCacheTask calls
     * this from its background thread.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return (cacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Records the pending request, then explains and opens the system screen that grants this
     * package permission to modify system settings. Returning from that screen lands in
     * onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION, which continues with the
     * storage permission step using the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface di, int item)
                    {
                        switch (item)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this
                                // application's own entry.
                                i.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                                startActivityForResult(i, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Back button pressed, cancel dialog
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared Toast's text is replaced and shown
     * again.
     */
    private void showToast(final String message)
    {
        if ((message != null) && (message.length() > 0))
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

    // Hands the newly loaded playlist to the service, keeping the service's current track
    private void assignPlaylistToService(Playlist newPlaylist)
    {
        // If the service holds no playlist, the new one is handed over unchanged. A different
        // instance that does not match returns without touching the service. For a matching one,
        // the service's index is kept when that slot still holds the service's current item.
        // Otherwise the item is looked up in the new list by identity, then by URI. If the old
        // index is -1 and the playing item sits at 5 in the new list, the new list's current index
        // becomes 5.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.ensureLoaded();
                if (currentPlaylist != newPlaylist)
                {
                    if (!currentPlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (
                            (index == -1) ||
                            !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())
                    )
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                            {
                                // Check by URI as well
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the new instance report the same playing or
                // paused state the service had.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void applyToolbarColors(int color)
    {
        // -1 means no colour was supplied, so the icon colour is derived as a text colour
        // contrasting the toolbar theme's background. If the theme attribute is missing, iconColor
        // keeps its previous value.
        if (color == -1)
        {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
                iconColor = color;
            }
        }
        else
        {
            iconColor = color;
        }

        // tintColor is a secondary text colour derived from the theme background and iconColor.
        // The shuffle and repeat indicators use it in their "off" state. Without a toolbar theme
        // it equals iconColor.
        tintColor = iconColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), iconColor);
        }

        // Update button images
        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(iconColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        // The mode indicators get the dim tint here. A later updateModeIndicators call recolours
        // the active one.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(iconColor);
    }

    /**
     * Checks run in a fixed order, and each failure shows its own toast: external storage mounted,
     * a playlist present, a valid item at the index, not a live stream, and, for the ringtone type
     * only, a phone radio present. Only when all pass is SetRingtoneService started with the item,
     * the playlist folder and the ringtone type. Its outcome comes back as RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setAsRingtone(final int trackIndex, final int rType)
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else if (selectedItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(rType)), Toast.LENGTH_LONG).show();
                }
                else if (!isNonGsmPhone() && (rType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", rType);
                    startService(intent);
                }
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(rType)), Toast.LENGTH_LONG).show();
        }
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

    /**
     * Moves the local playlist to pos, then hands the playlist to the service and sends the play
     * action with TRACK_INDEX set to pos. The item is read from the adapter at the same position,
     * so adapter positions must equal playlist indexes. Nothing is sent when there is no adapter,
     * no item or no service.
     */
    private void playTrack(int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (a != null) ? (AudioItem) a.getItem(pos) : null;
        if ((item != null) && (audioService != null))
        {
            // Instruct the service to use this playlist for playback
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", pos);
            startService(service);

            // Clearing the cached title view makes updatePlayerUi's title condition true, so the
            // title is replaced with the service's now-playing text.
            trackTitleView = null;
            // If the service is not bound, it is bound with the same play intent. The connection
            // callback then updates the UI, so this path returns early.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(service, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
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

    /**
     * Lower-cases the literal prefix, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int rType)
    {
        int stringId;
        switch (rType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + rType);
        }
        return getString(stringId);
    }

    private void setTrackTitleText(String text)
    {
        // statusText is updated even when the view cannot be found, so saved state and the
        // no_track comparisons always see the latest text.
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
     * Registers an empty playlist carrying the name, the preferred modes and this class name as id
     * as the manager's current playlist. It then asks the manager service to expand it from the
     * four parallel resource arrays of files, titles, descriptions and types, and to save the
     * result to the same JSON file that loadPlaylist reads. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357522.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357522_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio357522/playlist_826327_710560_357522";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio357522_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357522_track_files);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357522_track_titles);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357522_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357522_track_types);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357522_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on first use and afterwards only given the new playlist, so the
     * RecyclerView keeps its adapter instance. The list then scrolls to the row stored by
     * savePlaylistPosition under "listIndex", 0 by default. Pending auto-play is handled last.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357522));
        }
        else
        {
            // reload data into the existing instance
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null)
            {
                a.setPlaylist(playlist);
            }
        }

        // Scroll to previous list index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }

        // See if auto-play is required
        if ((playlist != null) && (audioService != null))
        {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a track already playing, or paused in this playlist, is not
            // interrupted. With autoPlayTrack 2 and the service paused on another playlist, track
            // 2 starts. The request is dropped either way, so it is tried at most once.
            if (autoPlayTrack >= 0)
            {
                // See if the service is using another playlist
                boolean playlistChanged = !playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                // See if the service is using another playlist
                boolean playlistChanged = !playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file holding the shuffle and repeat choices. It is separate from
     * getPreferences(MODE_PRIVATE), which holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when the key is absent. valueOf throws
     * IllegalArgumentException for a stored string that is not a RepeatMode name. Since valueOf
     * never returns null, the playlist, service and OFF fallbacks below apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // First priority is saved user preference
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null)
        {
            // Second priority is then from loaded playlist
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Mirrors getRepeatMode for the "PLAYLIST_MODE" key, with SEQUENTIAL as the default. The same
     * valueOf rule applies.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // First priority is saved user preference
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null)
        {
            // Second priority is then from loaded playlist
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row for refreshPlaylistAdapter to scroll back to. NO_POSITION
     * becomes 0, which happens when the list is empty or no row fits fully on screen. The
     * playlist's player state name and current index are written too. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaylistPosition()
    {
        int pos;
        SharedPreferences.Editor editor;

        if (layoutManager != null)
        {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
            {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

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
     * True whenever the service holds a playlist matching ours, whether playing, paused or
     * stopped. Most UI updates and all service broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 the system-level write permission must be granted explicitly, and
     * Settings.System.canWrite reports it. On older versions it is assumed.
     */
    private boolean canWriteSettings()
    {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }
        return result;
    }

    // True unless the device reports that it has no phone radio
    private boolean isNonGsmPhone()
    {
        // A missing TelephonyManager is also treated as having a phone radio.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view serves as the spinner. If the menu has not been
     * created yet, the request is remembered in refreshSpinning, and onCreateOptionsMenu starts
     * the spinner once the item exists.
     */
    private void startRefreshAnimation()
    {
        boolean needStart;
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            needStart = false;
        }
        else
        {
            // Start once the menu item is available
            needStart = true;
        }
        refreshSpinning = needStart;
    }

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

    /**
     * Clearing the flag keeps a later onCreateOptionsMenu from restarting the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        refreshSpinning = false;
    }

    /**
     * Syncs the controls with the service. When the service holds this playlist, the seek bar is
     * enabled and set to the track's duration and position, both time labels are filled, progress
     * polling starts while playing, and a seek listener is attached. Otherwise everything resets
     * to 0:00, the no_track title shows, blinking stops and the rows are redrawn. Nothing happens
     * when the seek bar view cannot be found.
     */
    private void updatePlayerUi()
    {
        // Set up the player (see if we're already playing and need to reflect this on controls)
        String text;
        int dur;
        int pos;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (
                    (audioService != null) &&
                    isPlayingPlaylist()
            )
            {
                // Service is playing - update seekbar etc.
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Current item is ready
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not yet cached, no text is
                    // recorded, or the no_track placeholder is showing. This keeps an error or
                    // other text from being overwritten on each refresh.
                    if (
                            (trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))
                    )
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    dur = audioService.getDuration();
                    if (dur != -1)
                    {
                        text = TimeFormatter.format(dur);
                    }
                    else
                    {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // Keep the progress updated while playing
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Moves by the user seek the service only
                // if it still holds this playlist at that moment, but the time label follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // No audio service or not playing playlist
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            // Stop time blinking
            stopTitleBlink();

            // Update individual items
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null)
            {
                a.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is registered with the manager before the SAVE intent goes out, so the service
     * finds it when the save runs. The PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist()
    {
        Intent intent;
        intent = new Intent("net.mivorio.dev710560.app826327.Audio357522.PlaylistManager.action.SAVE", null, this, Audio357522_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357522_playlist.json");
        Audio357522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null)
        {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink()
    {
        // The time view is also made visible again, because stopping the blinker may leave it in
        // its hidden phase.
        if ((titleBlinker != null) && (currentTimeView != null))
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons are redrawn from the stored preferences rather than from the playlist objects.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as headers, are ignored. Any other position starts that track
     * through playTrack.
     */
    @Override
    public final void onItemClick(int pos)
    {
        // Could be an invalid position, e.g. when clicking a header
        if (pos < 0)
        {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action as the group id and the track position as the item id, so
     * onContextItemSelected recovers the track from getItemId. The track-info entry is added only
     * for a real item. The ringtone entry also requires a phone radio. Nothing is added for an
     * invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu m, int pos)
    {
        AudioItem selItem;
        if ((playlist != null) && playlist.isValidIndex(pos))
        {
            selItem = playlist.getItem(pos);
            if (selItem != null)
            {
                m.setHeaderTitle(selItem.title);
                m.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                m.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isNonGsmPhone())
            {
                m.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                m.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                m.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                m.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio357522_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * On return from the write-settings screen, the check is repeated. If writing is now allowed
     * and a request is still pending, the flow continues with the storage permission step.
     * Otherwise the request is dropped. Other request codes fall through, and super always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings())
                {
                    // Request permission to write to external storage if required
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                    {
                        requestStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else
                {
                    // No permission to write settings, failed
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and the mode icons. Play hands the current playlist to the service
     * and starts it at the playlist's current index, or 0 when there is no playlist. Pause and
     * stop only send the service action.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // While the service plays this playlist, previous and next are sent to the
                // service. Otherwise only the local playlist cursor moves and the rows are redrawn
                // to show the new current item, without starting playback.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two modes. Repeat cycles OFF, then ONE_TRACK, then
                // ALL_TRACKS, then back to OFF, with a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                switch (getRepeatMode())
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem selItem;
        Intent intent;
        // The item id is the track position set when the menu was built. -1 means no track, so the
        // item goes to super.
        final int pos = item.getItemId();
        if (pos == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId)
        {
            // Groups 1 to 3 set a sound. On API 23 and later, the write-settings grant is obtained
            // first, then storage access, and finally setAsRingtone runs. The whole chain carries
            // the request type and position through the pending fields.
            case 1:
                // Ringtone
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_RINGTONE, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, pos);
                    }
                }
                return true;

            case 2:
                // Notification
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_NOTIFICATION, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, pos);
                    }
                }
                return true;

            case 3:
                // Alarm
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_ALARM, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM, pos);
                    }
                }
                return true;

            // Shares the item's listening text as plain text through the system chooser flow, with
            // a fallback naming the app.
            case 4:
                // Share
                if (shareAllowed)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        selItem = playlist.getItem(pos);
                        if (selItem != null)
                        {
                            String s = getListeningText(selItem);
                            if (s.length() == 0)
                            {
                                s = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultIconRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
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
                    }
                }
                return true;

            // Only records the item and shows the progress dialog. The fetch itself starts in
            // onPrepareDialog, which runs each time that dialog is shown.
            case 6:
                // Track Info
                if (playlist != null)
                {
                    selItem = playlist.getItem(pos);
                    if (selItem != null)
                    {
                        selItem.type.isLiveStream();
                        pendingItem = selItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Download-and-play builds a PLAY intent carrying the track index, playlist id,
            // manager prefix, optional title and a PendingIntent that reloads the saved playlist,
            // then wraps it in a PendingIntent. The cache service fires it after the download.
            // When the cache service is not bound, the same PendingIntent travels in a DOWNLOAD
            // intent. Fresh IdGenerator request codes keep these PendingIntents from matching
            // earlier ones, which Android would otherwise reuse.
            case 11:
                // Download and play
                if (playlist != null)
                {
                    selItem = playlist.getItem(pos);
                    if ((selItem != null) && selItem.isDownloadable() && !selItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = selItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                        if (list != null)
                        {
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357522_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio357522_PlaylistManager.createLoadIntent(this, "Audio357522_playlist.json");
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null)
                        {
                            cacheService.downloadWithOptions(selItem.uri, false, true, service);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", selItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Downloads use the bound cache service directly when available, and otherwise start
            // it with a DOWNLOAD intent that has auto-play off. Live streams and non-downloadable
            // items are skipped.
            case 12:
                // Download
                if (playlist != null)
                {
                    selItem = playlist.getItem(pos);
                    if ((selItem != null) && selItem.isDownloadable() && !selItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(selItem.uri);
                            return true;
                        }
                        intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", selItem.uri);
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;

            case 13:
                // Cancel download
                if ((playlist != null) && (cacheService != null))
                {
                    selItem = playlist.getItem(pos);
                    if (selItem != null)
                    {
                        cacheService.cancelDownload(selItem.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service holds this playlist and pos is its current
            // track. A different row's menu cannot stop whatever is playing.
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // When the chosen track is the current one, the service seeks to 0 as well as
            // resetting its stored progress. Other tracks only have their stored progress reset,
            // which needs the cache service. Rows are redrawn only when something changed.
            case 18:
                // Rewind to start
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemKey(pos), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemKey(pos), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                        {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // Delete download
                if (playlist != null)
                {
                    selItem = playlist.getItem(pos);
                    if (selItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(selItem.uri);
                            return true;
                        }
                        intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", selItem.uri);
                        startService(intent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the control bar is inflated from its stub before any control is
        // looked up, listeners are wired, the list is set up, saved state is restored, the
        // auto-play extra is read, and only then is the playlist built or requested.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio357522_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // gettingTrackInfo becomes true when the dialog was showing or an item was still being
        // fetched. It then selects a max age of 0 for the saved-playlist load below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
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
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, for example after a rotation, no second
        // request is sent. A fresh launch only recomputes the flags, and the spinner resumes if
        // expansion is running.
        if (!Audio357522_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357522_track_types, R.array.Audio357522_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The saved playlist is accepted up to 86400000 ms old, one day, unless track info
                // was on screen or being fetched, in which case 0 is passed.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, so the list appears without any broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio357522/playlist_826327_710560_357522";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio357522_track_files,
                        R.array.Audio357522_track_titles,
                        R.array.Audio357522_track_descriptions,
                        R.array.Audio357522_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio357522_track_types, R.array.Audio357522_track_files);
            }
            if (Audio357522_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 derives the colours from the toolbar theme. onToolbarSwatchReady may later apply a
        // specific colour.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The track info dialog's view is kept in trackInfoView for onPrepareDialog to fill. Both
        // OK and back clear showingTrackInfo, so the dialog is not restored after recreation.
        // Cancelling the progress dialog cancels any running task and removes the dialog, so the
        // next request builds and prepares it again.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface di, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface di)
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
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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
        // When sharing is enabled, the share item is pinned to the action bar with its icon.
        // Otherwise it is removed. The refresh item is kept only for expandable playlists, and a
        // spinner requested before the menu existed starts now.
        if (shareMenuVisible)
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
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

    @Override
    protected void onDestroy()
    {
        // The running metadata task is cancelled so it does not report to a destroyed screen. The
        // service reference is dropped as well.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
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

            // The list position is saved before expansion, so refreshPlaylistAdapter scrolls back
            // to it when the new playlist arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, with a remote item's URI appended. Without a track in the service, it
            // falls back to the local current item. An empty result becomes a sentence naming the
            // app.
            case R.id.share:
            {
                String s = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        s = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (s.length() > 0)
                        {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    s = getListeningText(playlist.getCurrentItem());
                }
                String shareText = (s.length() == 0) ? getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultIconRes)) : s;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle entries apply the mode but return unhandled, so super also receives the
            // item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving in onPause records the list position and player state every time the screen
        // leaves the foreground.
        savePlaylistPosition();
        retainedInstance = false;
    }

    /**
     * Called each time a managed dialog is shown. For the info dialog, the title, or a no-title
     * placeholder, is set. Each optional section, with its heading, divider and text, is shown
     * only when its string is non-empty, and the description's scroll position is restored. For
     * the progress dialog, the fetch for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog's layout. Scrolling
                            // before layout would have no content height to scroll within.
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
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams fetch shoutcast metadata from their URL, unless the URL equals
                // lastBadHtml, in which case the info dialog opens at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        Audio357522ShoutcastListener callback = new Audio357522ShoutcastListener(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                Audio357522TrackInfoListener callback = new Audio357522TrackInfoListener(this, item);
                // Asset items are opened from the APK's assets, under the playlist folder when one
                // is set. Folder "music" and uri "a.mp3" give "music/a.mp3". If the asset cannot
                // be opened, the pending fields are cleared and a fallback runnable is posted.
                // Other items are fetched by URI.
                if (item.isAsset())
                {
                    MetadataTask task = new MetadataTask(callback);
                    pendingTask = task;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio357522TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                MetadataTask task = new MetadataTask(callback);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item, for example after recreation with nothing saved, an error
            // runnable is posted instead.
            if (handler != null)
            {
                handler.post(new Audio357522TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the radio
     * groups reflect the same state as the icons.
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
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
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
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first grant result is checked, because each request asks for a single
        // permission. A denial does nothing. The pending fields are cleared for every request
        // code, including ones passed on to super.
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // On returning to an expandable playlist, the manager's stored status decides what
        // happens: EXPANDED runs the expansion again, SAVED reloads the saved file with a one-day
        // max age, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio357522_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a fetch is running, so onCreate can tell a pending fetch
        // from none.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows. Otherwise the key
        // is omitted, and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds the playback service, unless already bound or connecting, and the cache service.
        // Each receiver is registered only when absent, so repeated starts do not double-register.
        // updatePlayerUi runs at once and shows the idle state until the connection arrives.
        super.onStart();
        // Read on every start. streamType is not consulted elsewhere in this class.
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357522.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        // An expandable playlist is saved unless the manager is already saving or expanding. Then
        // the cache task is cancelled, both services are unbound, the receivers are unregistered
        // and cached views are dropped. onStart undoes each of these steps, so the two must stay
        // in step.
        super.onStop();
        if (playlistExpandable && !Audio357522_PlaylistManager.isSavingOrExpanding(this))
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
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bottomColor)
    {
        // -1 means no swatch colour, so the control bar keeps its background. bottomColor goes to
        // applyToolbarColors, where -1 again means derive from the theme.
        if (color != -1)
        {
            // Set top part
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bottomColor);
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
     * Receives SetRingtoneService results. Neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do when the ringtone was set
            }
            else if ("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do on error
            }
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded playlists replace the local one,
     * get the stored modes and are handed to the service when it holds no playlist or one matching
     * the previous local playlist. A failed load triggers an expansion. Errors matter only for
     * stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action, statusName;

            action = intent.getAction();

            if ("net.mivorio.dev710560.app826327.Audio357522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist newPlaylist;
                // Decided before the local playlist is replaced, because it compares the service's
                // playlist with the old one.
                boolean replaceService =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio357522_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved again after the modes are applied. The expanded
                    // branch skips this, because the expand request already asks the manager to
                    // save.
                    savePlaylist();
                    if (replaceService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Display normal current item
                    updatePlayerUi();

                    // Start time blink if appropriate
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("net.mivorio.dev710560.app826327.Audio357522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("net.mivorio.dev710560.app826327.Audio357522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist newPlaylist;

                boolean replaceService =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio357522_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (replaceService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back, ending the animation started
                // by expandPlaylist.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev710560.app826327.Audio357522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once saved
            }
            else if ("net.mivorio.dev710560.app826327.Audio357522.PlaylistManager.broadcast.ERROR".equals(action))
            {
                statusName = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws when the STATUS extra is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING needs action, because only expansion starts the spinner.
                    PlaylistStatus s = PlaylistStatus.valueOf(statusName);
                    switch (s)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Expanding failed
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings the cache service's per-item records in line
     * with reality. The activity field must be set before execute. The task reads the activity's
     * playlist and services from its worker thread, and onPostExecute redraws the list on the UI
     * thread when anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio357522 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;
            if ((list != null) && (activity.cacheService != null))
            {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the playback service present, records also track what is playing. Without
                // it, only file presence is checked.
                if (activity.audioService != null)
                {
                    // Update current item
                    boolean isPlaylistCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // comparison target for isSameAs.
                    AudioItem currentItem = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Check all caches
                    final int count = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // promptly.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String mediaUri = audioItem.uri;
                            final boolean isPlaying = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasCacheItem(mediaUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(mediaUri);
                                if (cacheItem.cached)
                                {
                                    // Check whether file is present
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(mediaUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check whether file is still present and set flag accordingly
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(mediaUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED downloadable non-live items start
                                // downloading. This does not set changed. A record still marked
                                // PLAYING or STREAMING for an item that is not the current one
                                // becomes STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isPlaylistCurrent || !isPlaying))
                                {
                                    activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // untouched.
                            if (isPlaylistCurrent && isPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Check all caches but don't update current ones
                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String mediaUri = audioItem.uri;
                            if (activity.cacheService.hasCacheItem(mediaUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(mediaUri);
                                if (cacheItem.cached)
                                {
                                    // Check whether file is present
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(mediaUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check whether file is still present and set flag accordingly
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(mediaUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            final Boolean changedResult = (Boolean) result;
            // The redraw is skipped when the task was cancelled, when nothing changed, or when the
            // list view is gone.
            if (!isCancelled() && changedResult && (activity.recyclerView != null))
            {
                // Update display
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Reflects playback broadcasts in the controls, ignoring every broadcast while the service
     * holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action, playbackStateName;

            action = intent.getAction();

            // If no current music playing from playlist then ignore this broadcast
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action))
            {
                playbackStateName = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name. valueOf throws for null or unknown
                // strings. Preparing shows pause and clears progress. Stopped resets progress and
                // blanks a real title. Playing runs a full refresh, which restarts progress
                // polling. Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(playbackStateName))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Clear progress meter on seekbar
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Update individual items
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int playbackSeekPosition = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playbackSeekPosition);
                    setCurrentTimeText(TimeFormatter.format(playbackSeekPosition));
                }
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A real text arriving
                // while the service is stopped and a real title is showing is blanked instead,
                // matching the Stopped handling above.
                if ((nowPlaying != null) && (nowPlaying.length() != 0))
                {
                    // Clear the text while stopped
                    if (
                            (audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))
                    )
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlaying);
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when the track changes
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title text. A missing message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
}
