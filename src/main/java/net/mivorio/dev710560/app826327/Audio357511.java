/*
 * Shows one fixed playlist of audio tracks with player controls, and leaves playback to a bound
 * AudioService and cache bookkeeping to a bound AudioCacheService. The playlist is either built at
 * once from string-array resources or loaded and expanded by the Audio357511_PlaylistManager
 * service. That service hands the result back through its static last-playlist slot and a local
 * broadcast that PlaylistManagerReceiver handles. Player state reaches the screen two ways:
 * AudioServiceReceiver takes the service's broadcasts, and progressUpdater polls the position
 * about once a second. The playlist field, the service references and the shuffle and repeat modes
 * kept in shared preferences are shared by all these paths. onStart binds the services and
 * registers the receivers, and onStop undoes both, so any service call here has to handle a null
 * or unbound service.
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
 * Audio Activity
 *
 *   Delegates audio playback to the AudioService.
 */
public class Audio357511 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Assigned in onCreate before any other method runs; several methods (refreshList, playTrack,
     * the receivers, refreshPlayerUi) call getAdapter() on it without a null check, so it must
     * stay non-null for the activity's life.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This activity's playlist, null until it is built from resources or delivered by the playlist
     * manager. It can be swapped for the service's own Playlist object in onServiceConnected, so
     * after that both sides may share one instance and see each other's index and mode changes.
     */
    private Playlist playlist;

    // Service connection
    private AudioService audioService;
    // Cache service connection
    private AudioCacheService audioCacheService;

    /**
     * These receiver fields are non-null only while registered. onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field, so a
     * receiver is never registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM value only holds until the
     * first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper, the UI
     * thread here. showTrackInfoDialog and the track-info error and fallback runnables use it to
     * do dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Passed as the index argument to ResourceUtils.getAppName when building fallback share text.
     * Nothing in this class changes it from -1.
     */
    int trackListIndex = -1;

    /**
     * Row index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * Whichever of refreshList or onServiceConnected first has both a playlist and a bound service
     * uses it and resets it to -1, so the track starts at most once per launch.
     */
    private int autoPlayTrack = -1;

    /**
     * Item whose details are being fetched for the track-info dialog. It is set from the context
     * menu, read by onPrepareDialog to start the fetch, and cleared once the result dialog is
     * shown or the fetch is cancelled or fails. onSaveInstanceState stores it so a recreated
     * activity can fetch again.
     */
    AudioItem pendingTrackInfoItem;

    // Setting ringtones etc. requires android.permission.WRITE_SETTINGS and android.permission.WRITE_EXTERNAL_STORAGE
    private final static int REQUEST_STORAGE_WRITE_RINGTONE = 1;
    private final static int REQUEST_STORAGE_WRITE_NOTIFICATION = 2;
    private final static int REQUEST_STORAGE_WRITE_ALARM = 3;
    /**
     * Only the activity-result code for the system write-settings screen. The kind of sound to set
     * is carried in pendingRequestCode, which holds one of the three storage request codes above.
     */
    private final static int REQUEST_WRITE_SETTINGS_RINGTONE = 50;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    /**
     * These flags gate both the entries that onCreateItemContextMenu adds and the handling in
     * onContextItemSelected. With the values set here, only share and the ungated track-info entry
     * are offered, and the ringtone, notification and alarm paths are not reached from the menu
     * built in this class.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Read only in onCreateOptionsMenu: when true the share action is pinned to the toolbar with
     * its icon, otherwise the item is removed.
     */
    private boolean shareMenuEnabled = true;

    // Track which request is pending while waiting for user to grant WRITE_SETTINGS or WRITE_EXTERNAL_STORAGE permission.
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in both pending fields means no request is waiting. onActivityResult resumes a
     * request only when both differ from -1, and every exit of the permission flow resets both to
     * -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * The control views are looked up with findViewById on first use and then cached.
     * trackTitleView is nulled in onStop and playTrack, so the next setTrackTitle looks it up
     * again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Text for the sections of the track-info dialog, filled by setTrackInfo and kept across
     * recreation through the instance state bundle. onPrepareDialog hides any section whose string
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The last text passed to setTrackTitle. Several methods compare it with R.string.no_track to
     * decide whether a new title may overwrite what is shown.
     */
    private String statusText;

    /**
     * True from showTrackInfoDialog until the info dialog is dismissed or cancelled.
     * onPrepareDialog fills the dialog only while it is set, and onCreate uses it to skip the
     * cached playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState and reapplied in onPrepareDialog, and a new info result resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * The metadata fetch now running for the info dialog. It is cancelled when the progress dialog
     * is cancelled or the activity is destroyed.
     */
    MetadataTask pendingTask;

    /**
     * Declared volatile, so a write on any thread is seen by the UI thread's reads. isNewInfoUrl
     * compares a live stream's URI with it, and a match shows empty stream info at once instead of
     * starting a fetch.
     */
    volatile String lastBadHtml;

    private int swatchColor;
    /**
     * Both tints start at one fixed default and are replaced by applyControlColors, which onCreate
     * and onToolbarSwatchReady call. tintColor marks active controls; iconTintColor is used for
     * the shuffle and repeat indicators when their mode is off.
     */
    private int tintColor = 0xdfffffff;
    private int iconTintColor = 0xdfffffff;

    private CacheHelper cacheHandle;

    /**
     * Ids for the managed dialogs. GET_TRACK_INFO_DIALOG is an indeterminate progress dialog whose
     * onPrepareDialog starts the fetch, and TRACK_INFO_DIALOG shows the result filled in from the
     * trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    private boolean serviceBound = false;
    /**
     * serviceBinding is set before bindService returns, so a second onStart before
     * onServiceConnected does not bind again. onStop clears both flags together with the unbind.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound = false;

    /**
     * Flipped on every blink tick. The value at the time of a tick decides whether that tick shows
     * or hides the time.
     */
    private boolean titleBlinkVisible = false;

    // Toggles the current time display while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        // Each tick sets the current-time view visible or invisible and then inverts the flag, so
        // successive ticks alternate. stopTimeBlink forces the view visible again, so stopping
        // never leaves it hidden.
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Set in onCreate from Playlist.isExpandable and kept across recreation. When true, onStop
     * saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;

    /**
     * When set, track 0 starts once both a playlist and the service are available. onCreate clears
     * it, and refreshList and onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the refresh action stays in the options menu. It is true for expandable playlists
     * and kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Non-null only while the inflated menu keeps a refresh item. refreshAnimating records a
     * refresh animation asked for before that item existed, so onCreateOptionsMenu can start it
     * late.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;

    // Initial device orientation
    private int initialRotation = -1;

    /**
     * A single Toast is made on first use and then reused; each showToast sets new text and shows
     * that same object again.
     */
    private Toast toast = null;

    /**
     * The cache connection does its setup as soon as the binder arrives, because CacheSyncTask
     * reads audioCacheService and would otherwise find it null.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            // The binder is cast to ServiceBinder, and any other binder type throws
            // ClassCastException. The service is read through binder.serviceRef.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The current cache file is named before the sync task starts so the task's lookups
            // run against it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio357511_cache.dat");
            // A new sync task is created on every connection, and its activity field is set before
            // execute because doInBackground reads the activity's playlist and service fields
            // through it. onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio357511.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag and cacheHandle are cleared; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses
     * joined by ", ", then the URI for remote items, all put into the R.string.listening_to
     * format. For example, title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * With no title the URI alone is used, and a null item still returns the format with an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String str = "";

        if(item != null)
        {
            String title = item.title;

            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                // The year field is kept in a variable named genre; it is the third part of the
                // parenthesised suffix.
                String genre = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty. For example, album "B" and year "2001" with no artist gives "Song (B,
                // 2001)".
                if(hasArtist || hasAlbum || hasGenre)
                {
                    title += " (";

                    if(hasArtist)
                    {
                        title += artist;

                        if(hasAlbum)
                            title += ", " + album;
                        if(hasGenre)
                            title += ", " + genre;
                    }
                    else
                    {
                        if(hasAlbum)
                        {
                            title += album;
                            if(hasGenre)
                                title += ", " + genre;
                        }
                        else if(hasGenre)
                            title += genre;
                    }

                    title += ")";
                }

                str = title;

                // Remote items get their URI after a single space, so the shared text carries a
                // link to the stream or file.
                if(item.isRemote())
                {
                    if(str.length() > 0)
                        str += " ";

                    str += item.uri;
                }
            }
            else
            {
                String trackUri = item.uri;

                if(trackUri != null && trackUri.length() > 0)
                    str = item.uri;
            }
        }

        // The format is applied even when str is empty, so the result is never empty whenever the
        // format string itself has text.
        return getString(R.string.listening_to, str);
    }

    /**
     * Sets a sound from the given row once external-storage write permission is held. If it is
     * held, the request code is mapped to a RingtoneManager type and setRingtone runs now. If not,
     * permission is requested, either directly or after a rationale dialog, and
     * onRequestPermissionsResult finishes the job using the same request code. The pending fields
     * are written first because the dialog listener and the permission callback run later and read
     * them, not the arguments.
     */
    private void requestStorageAndSetRingtone(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(Audio357511.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(Audio357511.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int id)
                    {
                        // showConfirmDialog gives this one listener to both buttons, so the button
                        // id decides. The positive case passes pendingRequestCode because it runs
                        // after this method has returned.
                        switch(id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio357511.this,
                                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(msg, onClickListener, onCancelListener);
            }
            else
            {
                // No rationale needs to be shown. Go ahead and request the permission.
                ActivityCompat.requestPermissions(Audio357511.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            int soundType;

            // An unknown code sets nothing, but the pending fields are still reset below.
            switch(requestCode)
            {
                case REQUEST_STORAGE_WRITE_RINGTONE:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, soundType);
                    break;

                case REQUEST_STORAGE_WRITE_NOTIFICATION:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, soundType);
                    break;

                case REQUEST_STORAGE_WRITE_ALARM:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, soundType);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to confirm and then opens the system screen for changing system settings for
     * this package. The pending fields carry the ringtone kind and row until onActivityResult
     * checks canWriteSettings and moves on to the storage step. Declining or cancelling the prompt
     * resets them.
     */
    private void requestWriteSettingsAndSetRingtone(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int id)
            {
                switch(id)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // startActivityForResult returns REQUEST_WRITE_SETTINGS_RINGTONE whatever
                        // the user did on that screen, which is why onActivityResult checks the
                        // permission again instead of trusting the result code.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_RINGTONE);
                    }
                    break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(msg, onClickListener, onCancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The age limit is sent as
     * an extra, and the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local
     * broadcast. Callers pass one day (86,400,000 ms) or 0.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.action.LOAD", null, this, Audio357511_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357511_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * One click listener serves both OK and Cancel, so it must switch on the button id. Dismissing
     * by back or an outside touch reaches only onCancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Fills the trackInfo fields from an item and optional stream metadata. Artist, album and year
     * are cleared, so the dialog shows only title, stream and description sections.
     */
    private void setTrackInfo(AudioItem item, final ShoutcastInfo scInfo)
    {
        String scText = "";

        // The check against ShoutcastInfo.empty() compares references, so only that exact instance
        // counts as having no metadata.
        if(scInfo != null && scInfo != ShoutcastInfo.empty())
        {
            // With metadata, the stream's song title goes two line separators below the item
            // title, and the stream section lists online status, listener counts, peak, maximum
            // and bitrate, one per line.
            String eolStr = System.getProperty("line.separator");

            if(scInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + eolStr + eolStr + scInfo.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Any non-zero status shows the online text; 0 shows offline.
            scText = getString(scInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            scText += eolStr + getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners);
            scText += eolStr + getString(R.string.metadata_peak_listeners, scInfo.peakListeners);
            scText += eolStr + getString(R.string.metadata_max_listeners, scInfo.maxListeners);
            scText += eolStr + getString(R.string.metadata_bitrate, scInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = scText;
        trackInfoDescription = item.description;
    }

    /**
     * Shows fetched info. It clears the pending task and item first, so a later save or prepare
     * does not start the fetch again. The dialog switch is posted to the handler so it runs on the
     * UI thread even when this is called from a fetch callback, and the progress dialog is removed
     * before the info dialog is shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo scInfo)
    {
        pendingTask = null;
        pendingTrackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                        Audio357511.this.setTrackInfo(item, scInfo);
                        // Each new result opens scrolled to the top; the saved offset is only for
                        // restoring the same result after recreation.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);

                        isNewInfoUrl(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Calls showTrackInfoDialog on the given activity.
     */
    static void access$3300(Audio357511 activity, AudioItem item, ShoutcastInfo scInfo)
    {
        activity.showTrackInfoDialog(item, scInfo);
    }

    /**
     * Resets the activity's saved scroll offset and returns the new value, 0.
     */
    static int access$5100(Audio357511 activity)
    {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the activity's pending track-info item and returns null.
     */
    static AudioItem access$5400(Audio357511 activity)
    {
        activity.pendingTrackInfoItem = null;
        return null;
    }

    /**
     * Clears the activity's pending metadata task reference and returns null.
     */
    static MetadataTask access$5600(Audio357511 activity)
    {
        activity.pendingTask = null;
        return null;
    }

    /**
     * Recolours the shuffle indicator. SHUFFLE keeps the current drawable and tints it with
     * tintColor; SEQUENTIAL and any other mode reset the shuffle drawable and use iconTintColor.
     * Nothing happens if the layout has no indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(indicator != null)
        {
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, then
     * redraws the indicator, stores the mode under "PLAYLIST_MODE" for getShuffleMode, and shows
     * an optional toast. A null or empty toastText shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if(playlist != null)
        {
            // Update playlist
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist svcPlaylist = null;

        if(audioService != null)
            svcPlaylist = audioService.getPlaylist();
        if(svcPlaylist != null)
        {
            // Update service playlist
            svcPlaylist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needShuffle = false;

                // Avoid shuffling twice
                if(playlist != null)
                    needShuffle = !svcPlaylist.hasSameOrder(playlist);
                else
                    needShuffle = true;

                if(needShuffle)
                    svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode as a shared preference
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                // Stored by enum name; getShuffleMode turns it back with valueOf, so renaming an
                // enum constant would make old stored values fail to parse.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Picks the repeat drawable and tint: OFF uses the plain repeat icon with iconTintColor,
     * ONE_TRACK the repeat-one icon with tintColor, and ALL_TRACKS the plain icon with tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if(indicator != null)
        {
            switch(repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first and then to the activity's playlist, redraws the
     * indicator, and stores the mode under "REPEAT_MODE" for getRepeatMode. The optional toast is
     * shown only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);

        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Save repeat mode shared preference
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when playing is true and the
     * service is playing this activity's playlist, so playback from another playlist leaves the
     * play button showing here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service reports for it. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName)
    {
        return(audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedFilePath(fileName)).exists());
    }

    /**
     * Hands a newly delivered playlist to the service while keeping the current track position. If
     * the service holds a different but matching playlist, its current index is carried over, or
     * worked out again from the service's current item. If the service holds a non-matching
     * playlist, the method returns and leaves that playlist alone. If the service holds none, the
     * new playlist is installed directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();

            if(svcPlaylist != null)
            {
                Playlist.ensureLoaded();

                if(svcPlaylist != newPlaylist)
                {
                    if(!svcPlaylist.matches(newPlaylist))
                        return;

                    int index = svcPlaylist.getCurrentIndex();

                    // The service's index is trusted only when it still points at the service's
                    // current item. For example, if the service says index 3 but its current item
                    // now sits at row 5 of the new playlist, the lookup below gives 5.
                    if(index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            // The URI lookup is the fallback when indexOf finds no equal item,
                            // such as a rebuilt item that only shares the URI.
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index as it was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The playback state is copied so the playlist reflects what the service is doing
                // now.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // Every handover resets startIndex to 0 together with setPlaylist, as the other
            // callers of setPlaylist here do.
            audioService.startIndex = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are dropped unless the service is playing this activity's playlist, so
            // playback started elsewhere does not change this screen's controls or title.
            String action = intent.getAction();

            if(!isPlayingCurrentPlaylist())
                return;

            if("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);

                switch(playbackState)
                {
                    // Preparing shows pause early, refreshes the title from the service, and
                    // zeroes the position before the new track reports any progress.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again here because onStop nulls the cached
                    // reference.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // A stopped player blanks the title unless the "no track" message is what
                        // is showing.
                        if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle("");
                        break;

                    case Playing:
                        // refreshPlayerUi also sets the seek bar range and starts the
                        // once-a-second progress polling for the new track.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the current-time label blinks; the other states stop it.
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position uses the same scale as the maximum set from getDuration in
                    // refreshPlayerUi.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingStr = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the "no track" message. A non-empty text is blanked while
                // the service is stopped, unless "no track" is already showing. For example, a
                // stopped service that sends a track name while the title shows that name results
                // in an empty title.
                if(nowPlayingStr == null || nowPlayingStr.length() == 0)
                    nowPlayingStr = getString(R.string.no_track);
                else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    nowPlayingStr = "";

                setTrackTitle(nowPlayingStr);
            }
            else if("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without one leaves the title as
                // it is.
                String errStr = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");

                if(errStr != null)
                    setTrackTitle(errStr);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reacts to the playlist manager's results. LOADED and EXPANDED adopt the manager's
            // last playlist, NOT_LOADED starts an expansion from resources, and an expansion error
            // only stops the refresh animation.
            String action = intent.getAction();
            boolean playWhenLoaded;
            Playlist newPlaylist;

            if("net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old playlist. It is true when the service has no playlist or was using
                // the old one, and then the service is switched to the new one below.
                playWhenLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read from preferences before the new playlist is adopted, so the
                // user's current settings override any modes stored in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio357511_PlaylistManager.getLastPlaylist();

                if(newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Restore repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only a load is saved back here; an expansion asks the manager to save
                    // through the SAVE_AFTER_EXPANDING extra set in expandPlaylist.
                    savePlaylist();

                    if(playWhenLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // A service left paused on this playlist gets the blinking time again, since
                    // refreshPlayerUi stops the blink.
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
            }
            else if("net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist exists, so one is built from the resource arrays instead.
                expandPlaylist();
            }
            else if("net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                playWhenLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio357511_PlaylistManager.getLastPlaylist();

                if(newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Restore repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(playWhenLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            }
            else if("net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if("net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");

                if(statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Test if the bound service is playing this activity's playlist
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // False while the service is unbound or no playlist is loaded; otherwise the answer comes
        // from Playlist.matches against the service's playlist.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private void setCurrentTimeText(final String text)
    {
        // Looked up once and cached; a layout without the view makes this a no-op.
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(final String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    private SharedPreferences getPrefs()
    {
        // One named private preferences file holds the shuffle and repeat modes. It is separate
        // from the getPreferences(MODE_PRIVATE) file that holds the list position and player
        // state.
        return(getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", MODE_PRIVATE));
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        // A missing key gives SEQUENTIAL. valueOf throws IllegalArgumentException if the stored
        // text is not a ShuffleMode name. The fallback chain below runs only when prefs is null.
        if(prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        // Works like getShuffleMode: a missing key gives OFF, an unknown name throws, and the
        // playlist and service are consulted only when prefs is null.
        if(prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private void savePlaylistState()
    {
        if(layoutManager != null)
        {
            // The first completely visible row is stored, or 0 when no row is fully visible (-1),
            // so refreshList can scroll back to it.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(firstIndex == -1)
                firstIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", firstIndex);

                    if(playlist != null)
                    {
                        // The player state and current index go into the same activity-private
                        // file as the list position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(final String text)
    {
        // Recorded even when the view cannot be found, because later comparisons and
        // onSaveInstanceState read statusText, not the view.
        statusText = text;

        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void expandPlaylist()
    {
        // Rebuilds the playlist from the resource arrays through the playlist manager. A base
        // playlist with this activity's name, id and current modes is set as the manager's last
        // playlist before the service starts. The intent carries the resource ids for files,
        // titles, descriptions and types and asks for a save afterwards, and the result arrives as
        // a PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357511_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

        pe.name = "Audio357511/playlist_826327_710560_357511";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.id = getClass().getName();

        Audio357511_PlaylistManager.setLastPlaylist(pe.build());

        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357511_track_files);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357511_track_titles);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357511_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357511_track_types);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357511_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh animation runs until the expanded or error broadcast stops it, or until
        // onStop.
        startRefreshAnimation();
    }

    private void refreshList()
    {
        // Creates the adapter on first call or hands the current playlist to the existing one,
        // scrolls back to the saved first row, and then carries out any pending auto-play.
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357511));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            int firstIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(firstIndex);
        }

        // If an audio track was pressed to start player activity, now it's time to play it!
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean matchesService = playlist.matches(audioService.getPlaylist());

                // An auto-play track starts only if the service is stopped, or paused on a
                // different playlist. For example, a relaunch with AutoPlayTrack 2 while the
                // service is paused on this playlist does not restart anything, but the request is
                // still used up.
                if(audioService.isStopped() || (audioService.isPaused() && !matchesService))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if(autoPlayPending)
            {
                boolean matchesService = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !matchesService))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Bind the audio playback service if it hasn't already been bound
     */
    @Override
    protected void onStart()
    {
        // Reading the player type, binding both services and registering the three receivers all
        // happen in onStart, because onStop undoes each of them. broadcastManager must already be
        // set by onCreate.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind request goes out only when neither bound nor in flight; onServiceConnected sets
        // serviceBound.
        if(serviceBound == false && serviceBinding == false)
        {
            serviceBinding = true;

            // Bind to service
            Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound)
        {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            // The cache service is bound whenever it is not yet connected; its connection callback
            // starts the cache sync.
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");

            filter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");

            filter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Draws the controls right away from whatever service state is known, before the service
        // connection completes.
        refreshPlayerUi();
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void refreshPlayerUi()
    {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            // The seek bar is enabled only while the service is playing this playlist; otherwise
            // the else branch greys it and shows zero times and the "no track" title.
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when there is no view
                    // yet, no status, or the status is "no track", so an error message already
                    // shown stays.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int seekPos = audioService.getCurrentPosition();
                    String formattedTime = "0:00";

                    // A position of -1 counts as unknown and shows as 0:00 with the bar at the
                    // start.
                    if(seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        formattedTime = TimeFormatter.format(seekPos);
                    }
                    else
                        seekBar.setProgress(0);

                    setCurrentTimeText(formattedTime);

                    int duration = audioService.getDuration();

                    formattedTime = "0:00";
                    if(duration != -1)
                        formattedTime = TimeFormatter.format(duration);
                    setTotalTimeText(formattedTime);

                    // Starts polling once a second; progressUpdater keeps re-posting itself while
                    // the service plays.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // The listener is replaced on each refresh. It reacts only to user drags, seeks
                // the service only if it still plays this playlist, and updates the time label to
                // the dragged position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser == false)
                            // Update only triggered from user input
                            return;

                        if(audioService != null)
                        {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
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

                // audioService is known to be non-null in this branch, since
                // isPlayingCurrentPlaylist checked it.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Stopped or playing a different playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void startTimeBlink()
    {
        // How often it ticks is set inside BlinkController; each tick runs the toggle above.
        if(titleBlinker != null)
            titleBlinker.start();
    }

    private void stopTimeBlink()
    {
        // Stopping needs the time view, because the last tick may have hidden it and it is forced
        // visible here.
        if(titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unbind from the audio playback service, if possible
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop, except while the manager is already saving, to
        // avoid a second save request.
        if(playlistExpandable && !Audio357511_PlaylistManager.isSaving(this))
            savePlaylist();

        if(cacheSyncTask != null)
        {
            // cancel(true) interrupts the task, and its loops check isCancelled before each item,
            // so it stops between items rather than mid-update.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound)
        {
            // Unbinding clears both flags so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes the next updates look the views up again, and makes progressUpdater
        // stop re-posting because seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void startRefreshAnimation()
    {
        // If the menu exists, the refresh item's action view is expanded now. Otherwise
        // refreshAnimating is set so onCreateOptionsMenu can start it; after an immediate start it
        // ends up false.
        boolean deferred = true;

        if(refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            deferred = false;
        }

        refreshAnimating = deferred;
    }

    private void stopRefreshAnimation()
    {
        // Clears the deferred flag too, so a menu built later does not start an animation that has
        // already been cancelled.
        if(refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        refreshAnimating = false;
    }

    private void savePlaylist()
    {
        // Persist playlist state

        Intent saveIntent = new Intent("net.mivorio.dev710560.app826327.Audio357511.PlaylistManager.action.SAVE", null, this, Audio357511_PlaylistManager.class);

        // The playlist to save is passed through the manager's static last-playlist slot, which is
        // set before the service starts. Completion comes back as a PLAYLIST_SAVED broadcast.
        saveIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357511_playlist.json");
        Audio357511_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Stops polling when the service is gone or the seek bar has been dropped in onStop.
            if(audioService == null)
                return;

            if(seekBar != null)
            {
                int seekPos = audioService.getCurrentPosition();

                // A position of -1 puts -1 into setProgress, which the bar clamps to its minimum,
                // and the label reads 0:00.
                if(seekPos != -1)
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }

                // Re-posts every 1000 ms only while playing, so pausing or stopping ends the loop
                // until refreshPlayerUi starts it again.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private static String getAnalyticsEventName()
    {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType)
    {
        String soundTypeName;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, and callers of setRingtone pass only these three.
        switch(soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw(new IllegalArgumentException("Invalid type: " + soundType));
        }

        return soundTypeName;
    }

    private void setRingtone(int trackIndex, int soundType)
    {
        // Checks run in this order: storage mounted, playlist present, valid row, not a live
        // stream, and, for ringtones only, telephony. The first failure shows a long toast and
        // stops. If all pass, SetRingtoneService is started with the item, the playlist's folder
        // and the sound type.
        String status = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(status))
        {
            if(playlist != null)
            {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if(selectedItem != null)
                {
                    if(selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // On devices with no phone function only the ringtone type is refused;
                    // notification and alarm sounds can still be set.
                    if(hasTelephony() == false && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the cache connection before execute. doInBackground reads the activity's fields
         * through it from the worker thread.
         */
        Audio357511 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Brings the cache service's per-item records in line with files on disk and the live
            // player, one playlist item at a time. It returns true when any record changed so
            // onPostExecute redraws the rows. With the audio service bound it also fixes queued
            // and playing states; without it only the kept and downloaded flags are checked.
            boolean updateUi = false;

            if(activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // Silently update caching status on the playlist
                    // in case there are queued downloads or item states that have changed

                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the
                    // comparison target, not null, for isSameAs below.
                    AudioItem currentTrackItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for(int i = 0; i < count && isCancelled() == false; ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrackItem);

                            boolean hasCache = activity.audioCacheService.hasCacheItem(uri);

                            if(hasCache)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // An item flagged as kept loses the flag when caching is disabled
                                // or its file is gone.
                                if(cacheItem.cached)
                                {
                                    // Ensure that user's choice to keep the item is still valid
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if(fileExists == false)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updateUi = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if(fileExists)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    updateUi = true;
                                }

                                // Ensure that in-progress item states are accurate

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading again only when auto-download is
                                // on and the item is downloadable and not a live stream.
                                if(downloadQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }
                                else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record on anything except the
                                    // service's current item is left over from earlier playback
                                    // and is set to STOPPED.
                                    if(isCurrentPlaylist==false || isCurrent==false)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }

                            // The current item's record is set from the live service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other service
                            // state the item is skipped without a write.
                            if(isCurrentPlaylist && isCurrent)
                            {
                                CacheItem.CacheState state;

                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                }
                                else if(activity.audioService.isPaused())
                                    state = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                activity.audioCacheService.setItemStatus(uri, state);
                                updateUi = true;
                            }
                        }
                    }
                }
                else
                {
                    // Audio service is not bound; silently update items that are marked for keeping

                    int count = activity.playlist.size();

                    // Without the audio service, no record is known to be current, so only kept
                    // and downloaded flags are reconciled and progress states are left as they
                    // are.
                    for(int i = 0; i < count && isCancelled() == false; ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean hasCache = activity.audioCacheService.hasCacheItem(uri);

                            if(hasCache)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A kept item whose file still exists is skipped; a missing file
                                // or disabled caching clears the flag.
                                if(cacheItem.cached)
                                {
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if(fileExists)
                                        continue;

                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    // Records in any state other than DOWNLOADED are skipped; a
                                    // downloaded one is flagged as kept if its file exists or
                                    // reset to NONE if not.
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if(fileExists)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                updateUi = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return(new Boolean(updateUi));
        }

        @Override
        protected final void onPostExecute(Boolean requiresUiUpdate)
        {
            // No redraw after cancellation, when nothing changed, or once the list view is gone.
            if(isCancelled() == false && requiresUiUpdate.booleanValue() != false && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            // Same binder cast as the cache connection. refreshPlayerUi runs right after, so the
            // controls reflect the service as soon as it is connected.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startTimeBlink();

            if(playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this activity's playlist
                // with auto-play off. A matching one is adopted instead, so both sides then share
                // one Playlist object and the adapter is pointed at it.
                if(svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.matches(svcPlaylist))
                {
                    playlist = svcPlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }

                // Unlike refreshList, the service state is not checked here, so a pending
                // auto-play track always starts once the connection is made.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn from the stored preferences, not from the service's
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its reference and serviceBinding
            // keeps its value.
            serviceBound = false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        // Share is pinned to the toolbar or removed. Refresh is kept only when needRefreshAction
        // is set, and a deferred refresh animation is started once its item exists.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);

            if(shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Repeat entries count as handled only when a playlist exists. The shuffle entries never
        // set handled, so they also reach super, and the method returns false only when super
        // reports the item unhandled.
        boolean handled = false;

        switch(menuItem.getItemId())
        {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                handled = true;
                if(audioService != null)
                {
                    // Stopping goes through startService with the service's own stop action and
                    // class, not a direct method call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:
            {
                handled = true;

                String shareMsg = "";

                // The service's now-playing text is preferred when it has a track, even one from
                // another playlist, with the URI appended for remote items. Failing that, the
                // playlist's current item is used, and last the app name.
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareMsg = getString(R.string.listening_to, title);

                    AudioItem item = audioService.getCurrentItem();
                    if(item != null && item.isRemote())
                    {
                        if(shareMsg.length() > 0)
                            shareMsg += " ";
                        shareMsg += item.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                    shareMsg = buildNowPlayingText(playlist.getCurrentItem());

                if(shareMsg.length() == 0)
                    shareMsg = getString(R.string.listening_to, ResourceUtils.getAppName(this, trackListIndex));

                Intent intentShare = new Intent(Intent.ACTION_SEND);

                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(intentShare);
            }
            break;

            default:
                break;
        }

        if(handled == false)
        {
            if(super.onOptionsItemSelected(menuItem) == false)
                return(false);
        }

        return(true);
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs the user's explicit grant, which
        // Settings.System.canWrite reports. Earlier versions grant it at install, so true is
        // returned.
        if(Build.VERSION.SDK_INT >= 23)
            return(Settings.System.canWrite(this));
        else
            return(true);
    }

    /**
     * Handle context menu callbacks for set as ringtone, notification sound, alarm sound, share
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the row index and the group id picks the action;
        // onCreateItemContextMenu adds its entries this way. An id of -1 and unknown groups go to
        // super.
        String shareMsg = "";
        int trackIndex = item.getItemId();

        if(trackIndex == -1)
            return(super.onContextItemSelected(item));

        switch(item.getGroupId())
        {
            // Each sound kind first makes sure system settings can be written, then storage
            // permission is requested; onActivityResult links the two steps when the settings
            // screen was needed.
            case 1: // Ringtone
                if(ringtoneAllowed)
                {
                    if(canWriteSettings())
                        requestStorageAndSetRingtone(REQUEST_STORAGE_WRITE_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsAndSetRingtone(REQUEST_STORAGE_WRITE_RINGTONE, trackIndex);
                }
                break;

            case 2: // Notification sound
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                        requestStorageAndSetRingtone(REQUEST_STORAGE_WRITE_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettingsAndSetRingtone(REQUEST_STORAGE_WRITE_NOTIFICATION, trackIndex);
                }
                break;

            case 3: // Alarm sound
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                        requestStorageAndSetRingtone(REQUEST_STORAGE_WRITE_ALARM, trackIndex);
                    else
                        requestWriteSettingsAndSetRingtone(REQUEST_STORAGE_WRITE_ALARM, trackIndex);
                }
                break;

            case 4: // Share
                if(shareAllowed)
                {
                    Intent sendIntent = null;

                    if(playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if(selectedItem != null)
                        {
                            shareMsg = buildNowPlayingText(selectedItem);

                            if(shareMsg.length() == 0)
                                shareMsg = getString(R.string.listening_to, ResourceUtils.getAppName(this, trackListIndex));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if(sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            // Shows the progress dialog; its onPrepareDialog reads pendingTrackInfoItem and starts
            // the fetch.
            case 6: // Track info
            {
                if(playlist != null)
                {
                    AudioItem curItem = playlist.getItem(trackIndex);

                    if(curItem != null)
                    {
                        boolean isLiveStream = curItem.type.isLiveStream();

                        pendingTrackInfoItem = curItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
            }
            break;

            // Download and play: builds a play intent for this row with the playlist id, the
            // manager's action prefix, the title and a pending load intent for the saved playlist,
            // and wraps it in a PendingIntent. The cache service fires it when the download
            // finishes. If that service is not bound, the same request goes out as a DOWNLOAD
            // intent with AUTOPLAY extras. Each PendingIntent gets a request code from
            // IdGenerator.next so they stay distinct.
            case 11: // Download and play
                if(playlist != null)
                {
                    AudioItem curItem = playlist.getItem(trackIndex);

                    if(curItem != null && curItem.isDownloadable() && !curItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = curItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                        if(pl != null)
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", pl.id);
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357511_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
                        Intent loadIntent = Audio357511_PlaylistManager.createLoadIntent(this, "Audio357511_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if(pendingIntent != null)
                        {
                            if(audioCacheService != null)
                                audioCacheService.downloadWithOptions(curItem.uri, false, true, pendingIntent);
                            else
                            {
                                Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", curItem.uri);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // When no PendingIntent could be made, the error toast is shown and
                            // the item is still reported as handled.
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
                break;

            case 12: // Download file
                if(playlist != null)
                {
                    AudioItem curItem = playlist.getItem(trackIndex);

                    if(curItem != null && curItem.isDownloadable() && !curItem.type.isLiveStream())
                    {
                        // Download only: a direct call when bound, otherwise a DOWNLOAD intent
                        // with AUTOPLAY false.
                        if(audioCacheService != null)
                            audioCacheService.downloadFile(curItem.uri);
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", curItem.uri);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it the case falls through to
                // the final return true without doing anything.
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem curItem = playlist.getItem(trackIndex);

                    if(curItem != null)
                    {
                        audioCacheService.cancelDownload(curItem.uri);
                        return true;
                    }
                }
                break;

            case 14: // Play
            case 15:
                // Groups 14 and 15 both play the row.
                playTrack(trackIndex);
                {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return(true);

            case 16: // Pause
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing; for any other row the case breaks without effect.
                if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return(true);
                }
                break;

            case 17: // Stop
                if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return(true);
                }
                break;

            case 18: // Restart
                if(audioService != null && playlist != null)
                {
                    boolean updated = false;

                    // Restart seeks to 0 when the row is playing now, and also resets its stored
                    // progress, keyed by getItemKey. For any other row only the stored progress is
                    // reset, which needs the cache service. Rows are redrawn afterwards.
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if(audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        updated = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        updated = true;
                    }

                    if(updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // Delete
                if(playlist != null)
                {
                    AudioItem curItem = playlist.getItem(trackIndex);

                    if(curItem != null)
                    {
                        // The cached file is deleted directly when bound, otherwise through a
                        // DELETE intent to the cache service.
                        if(audioCacheService != null)
                            audioCacheService.deleteCachedFile(curItem.uri);
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", curItem.uri);

                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return(super.onContextItemSelected(item));
        }

        return(true);
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if(index < 0)
            return;

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play the selected track
     */
    private void playTrack(int index)
    {
        // Moves the playlist's cursor, then resolves the item through the adapter, so nothing
        // plays if the adapter is missing or has no item there. The service is given this playlist
        // and sent its play action with the row index.
        if(playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if(adapter != null)
            item = (AudioItem)adapter.getItem(index);
        else
            item = null;
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Tell the service which track to start playing
            i.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);

            startService(i);

            // The next setTrackTitle looks the title view up again.
            trackTitleView = null;

            // If the service is not yet bound, the play intent itself is used to bind, and
            // onServiceConnected refreshes the controls.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Just refresh Ui
                refreshPlayerUi();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean isNewInfoUrl(final String url)
    {
        // False for a null URL or one equal to lastBadHtml. For example, with lastBadHtml holding
        // a stream's URI, asking for that stream's info again skips the fetch.
        return(url != null && !url.equals(lastBadHtml));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return("Audio");
    }

    /**
     * Return the name of this activity for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Audio357511_activity_title));
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;

        // Play resends the playlist's current index, or 0 with no playlist. Previous and next go
        // through the service when it plays this playlist; otherwise they move the playlist's own
        // cursor and redraw the rows.
        switch(view.getId())
        {
            case R.id.play:
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
            {
                if(isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Not playing this playlist
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.next:
            {
                if(isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Not playing this playlist
                    if(playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.indicator_shuffle:
            {
                // Toggles between the two shuffle modes, using the stored mode as the current one.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch(repeatMode)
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

            default:
                break;
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return(true);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return(false);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return(parentChecker.isReachable(this, "material"));
    }

    /**
     * Return the string array resource that holds the parent class names for this activity.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout that onCreate uses.
        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadContentAd(this, parentLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textTitleColor)
    {
        // A swatch of -1 means none was found, so the controls' background is left as it is.
        if(swatchRgb != -1)
        {
            swatchColor = swatchRgb;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null)
                controlsLayout.setBackgroundColor(swatchColor);
        }

        applyControlColors(textTitleColor);
    }

    private void applyControlColors(int color)
    {
        int themeId;

        // With -1, the tint is the text colour for the toolbar theme's background, and stays as it
        // was if that theme attribute cannot be resolved. iconTintColor then starts equal to the
        // tint and is replaced by the theme's secondary text colour when the theme resolves.
        if(color == -1)
        {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if(themeId != 0)
            {
                int theme = ThemeUtils.getThemeBackgroundColor(this, themeId);

                tintColor = ThemeUtils.getTextColor(theme);
            }
        }
        else
            tintColor = color;

        iconTintColor = tintColor;

        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if(themeId != 0)
        {
            int theme = ThemeUtils.getThemeBackgroundColor(this, themeId);

            iconTintColor = ThemeUtils.getSecondaryTextColor(theme, tintColor);
        }

        // Play, pause, previous, next and the time and title texts get tintColor; the shuffle and
        // repeat indicators get iconTintColor.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(tintColor);

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(tintColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(tintColor);
    }

    /**
     * Continues a pending ringtone request once the WRITE_SETTINGS permission has been granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_WRITE_SETTINGS_RINGTONE)
        {
            // Permission is checked again because the settings screen returns the same code
            // whether or not access was granted. The pending request resumes only if both pending
            // fields are set.
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Create any dialog required by this activity
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the two managed dialogs. The info dialog wraps an inflated view that
        // onPrepareDialog fills, and closing it with OK or cancel clears showingTrackInfo. The
        // progress dialog cancels the running fetch when cancelled.
        Dialog dialog;

        switch(id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelButtonListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, okButtonListener).setOnCancelListener(cancelButtonListener).create();
            }
            break;

            case GET_TRACK_INFO_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressDialog.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            // removeDialog drops the progress dialog so the next showDialog builds
                            // a new one and prepares it again.
                            if(pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        }
                    }
                );
                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return(dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each showing. For the info dialog each section is shown only when its text
        // is non-empty. For the progress dialog the fetch starts here, so every
        // showDialog(GET_TRACK_INFO_DIALOG) starts a new fetch.
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case TRACK_INFO_DIALOG:
            {
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if(text != null)
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View headingRow = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    boolean visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if(visible)
                    {
                        if(headingRow != null)
                            headingRow.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(headingRow != null)
                            headingRow.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(text != null)
                            text.setVisibility(View.GONE);
                    }

                    headingRow = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if(visible)
                    {
                        if(headingRow != null)
                            headingRow.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(headingRow != null)
                            headingRow.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(text != null)
                            text.setVisibility(View.GONE);
                    }

                    headingRow = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    visible = trackInfoYear != null && trackInfoYear.length() > 0;
                    if(visible)
                    {
                        if(headingRow != null)
                            headingRow.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(headingRow != null)
                            headingRow.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(text != null)
                            text.setVisibility(View.GONE);
                    }

                    headingRow = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if(visible)
                    {
                        if(headingRow != null)
                            headingRow.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(headingRow != null)
                            headingRow.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(text != null)
                            text.setVisibility(View.GONE);
                    }

                    headingRow = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);

                    visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if(visible)
                    {
                        if(headingRow != null)
                            headingRow.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                                scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                        }
                    }
                    else
                    {
                        if(headingRow != null)
                            headingRow.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(text != null)
                            text.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case GET_TRACK_INFO_DIALOG:
            {
                final AudioItem item = pendingTrackInfoItem;

                if(item != null)
                {
                    // Live streams are fetched from their URI with the stream-metadata listener,
                    // unless the URI matches lastBadHtml, in which case empty stream info is shown
                    // at once.
                    if(item.type.isLiveStream())
                    {
                        if(isNewInfoUrl(item.uri))
                        {
                            pendingTrackInfoItem = item;

                            Audio357511ShoutcastListener listener = new Audio357511ShoutcastListener(this, item);
                            MetadataTask task = new MetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        }
                        else
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                    else
                    {
                        pendingTrackInfoItem = item;

                        Audio357511TrackInfoListener listener = new Audio357511TrackInfoListener(this, item);

                        // Assets are opened from the app's assets, under the playlist's folder
                        // when one is set, and passed to the task as a file descriptor.
                        if(item.isAsset())
                        {
                            MetadataTask task = new MetadataTask(listener);
                            pendingTask = task;

                            try
                            {
                                String assetFileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if(folder != null && !"".equals(folder))
                                    assetFileName = folder + "/" + assetFileName;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName)});
                            }
                            catch(IOException e)
                            {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a fallback runnable is posted.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackInfoItem = null;

                                if(handler != null)
                                    handler.post(new Audio357511TrackInfoFallbackRunnable(this, item));
                            }
                        }
                        else
                        {
                            MetadataTask task = new MetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, for example after a restore that saved none, an error
                    // runnable is posted.
                    if(handler != null)
                        handler.post(new Audio357511TrackInfoErrorRunnable(this));
                }
            }
            break;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only when a fetch is in progress; onCreate treats its
        // presence as a track-info restore.
        if(pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing, so a
        // closed dialog keeps the previously saved value.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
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
        // The refresh animation flag and the expandable flags are saved so a recreated activity
        // keeps its refresh action and restarts the animation once the menu exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set standard title
        setToolbarTitle(R.string.Audio357511_activity_title);

        // Inflate inner layout for player controls
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        if(controlStub != null)
        {
            // setInflatedId(View.NO_ID) keeps the inflated root's own id from the layout; if
            // inflation returns null the stub is hidden.
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if(inflated == null)
                controlStub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler; it is used without a null check here and in later
        // methods.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        if(savedInstanceState != null)
        {
            // A restored showing dialog or a pending fetch both count as restoring track info,
            // which makes the playlist load below skip its cached copy.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back into the title at once, before the service
            // reports anything.
            if(statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();

        if(intent != null)
        {
            // -1 when the extra is absent. The "fromNotification" extra is read but its value is
            // not kept.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is loaded through it,
        // and a fixed one is built here from the same resource arrays and shown at once.
        if(Audio357511_PlaylistManager.isLoading(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357511_track_types, R.array.Audio357511_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                boolean useCache = showingTrackInfo == false && restoringTrackInfo == false;
                // 3600*24*1000 is 86,400,000 ms, one day, which fits in an int before it widens to
                // long. 0 is passed when restoring track info.
                long maxAgeMilliSecs = useCache ? 3600*24*1000 : 0;
                startPlaylistLoad(maxAgeMilliSecs);
            }
            else
            {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

                pe.name = "Audio357511/playlist_826327_710560_357511";
                Playlist.PlaylistExpander resourcesExpander = pe.withResources(this, R.array.Audio357511_track_files, R.array.Audio357511_track_titles, R.array.Audio357511_track_descriptions, R.array.Audio357511_track_types);
                resourcesExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourcesExpander.shuffleMode = getShuffleMode();
                resourcesExpander.repeatMode = getRepeatMode();
                resourcesExpander.id = getClass().getName();

                playlist = resourcesExpander.build();
                refreshList();
            }
        }
        else
        {
            // A load is already running: the expandable flags are recomputed only on a fresh
            // start, since a restore already brought them back, and the animation shows only if
            // the manager is expanding.
            if(savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio357511_track_types, R.array.Audio357511_track_files);

            if(Audio357511_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // Only the rotation at creation is stored.
        if(display != null)
            initialRotation = display.getRotation();

        // -1 makes applyControlColors derive the tint from the toolbar theme until a swatch
        // arrives.
        applyControlColors(-1);
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled so its result does not come back to a destroyed activity.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Save list index and current temp state
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are saved on every pause, so refreshList can return
        // to them after a restart.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a non-configuration instance is being retained; the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists the manager's saved status decides: EXPANDED triggers a new
        // expansion, and SAVED reloads the file with a one-day age limit (1000*3600*24 =
        // 86,400,000 ms). Any other status starts nothing.
        if(playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Audio357511_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                startPlaylistLoad(1000 * 3600 * 24);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The first grant result decides. A grant sets the pending row as the matching sound type;
        // a denial does nothing. Codes other than the three storage codes go to super.
        switch(requestCode)
        {
            case REQUEST_STORAGE_WRITE_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_STORAGE_WRITE_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_STORAGE_WRITE_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending fields are reset after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony()
    {
        // Does this device support calls?
        final TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
        return(telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inhibits the default implementation.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Before each showing, the submenu entries that match the stored shuffle and repeat modes
        // are checked; an unknown repeat mode leaves "off" checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if(item != null)
        {
            SubMenu subMenu = null;

            subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemIndex = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemIndex);
                if(item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if(item != null)
        {
            SubMenu subMenu = null;

            subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemIndex = R.id.repeat_mode_off;

                switch(repeatMode)
                {
                    case OFF:
                        itemIndex = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemIndex = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemIndex = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(itemIndex);
                if(item != null)
                    item.setChecked(true);
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        // Entries use the group as the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and the row index as the item id, which onContextItemSelected decodes. Invalid
        // rows get no menu.
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if(item != null)
            {
                // A row without an item gets the generic header and no track-info entry; the other
                // entries still depend only on their allow flags.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, matching the check that setRingtone makes.
            if(ringtoneAllowed && hasTelephony())
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }
}
