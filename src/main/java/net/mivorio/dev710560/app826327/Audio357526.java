/*
 * Shows a list of audio tracks and controls their playback. Tracks appear in a RecyclerView, and
 * the activity binds to AudioService to play them and to AudioCacheService to track downloads.
 * Broadcasts from those services keep the play/pause buttons, seek bar, time labels and title line
 * up to date. The playlist is built straight from the Audio357526 resource arrays, or, when those
 * arrays are expandable, it is loaded, expanded and saved by the Audio357526_PlaylistManager
 * service, which answers through local broadcasts handled by PlaylistManagerReceiver. Shuffle and
 * repeat choices are kept in a named SharedPreferences file and applied to both the activity's
 * playlist and the service's playlist. Binding and receiver registration happen in onStart and are
 * undone in onStop, so every path that uses audioService or audioCacheService has to allow for
 * null.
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
 * Listens to clicks on the control buttons and to row clicks and row context menus from
 * PlaylistAdapter. Each row callback receives an adapter position, which is used directly as an
 * index into playlist.
 */
public class Audio357526 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Request codes for setting a ringtone, notification sound or alarm sound
    private static final int RINGTONE_TYPE = 1;
    /**
     * The three type constants are also the request codes given to requestPermissions, so cases 1,
     * 2 and 3 in onRequestPermissionsResult must stay equal to them. The context-menu groups 1 to
     * 3 built in onCreateItemContextMenu use the same numbers.
     */
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 3;

    private static boolean enabledByDefault = true;

    /**
     * Shared by every instance of the activity. It is consulted only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Preference and saved-state keys
    private static final String PREFS_NAME = "net.mivorio.dev710560.app826327.AudioActivity";
    /**
     * The shuffle and repeat mode keys live in the file named by PREFS_NAME, read and written
     * through getPreferences4. LIST_INDEX_KEY, PLAYLIST_STATE_KEY and PLAYLIST_TRACK_KEY are
     * written to the activity's own getPreferences(0) file instead, so each group must be read
     * back from the file it was written to.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_STATE_KEY = "playerState";
    private static final String PLAYLIST_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Dialog id of the indeterminate "getting track info" progress dialog. The context menu calls
     * showDialog(3) and the cancel listener calls removeDialog(3) with the literal number, so this
     * value has to remain 3. Dialog id 2 is the finished track info dialog.
     */
    private static final int MetadataTaskId = 3;
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day. It is passed to the playlist manager
     * as the maximum age of the saved playlist file when loading.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Handed to the cache service's preloadFile as soon as the cache binding connects.
     */
    private static final String CACHE_FILENAME = "Audio357526_cache.dat";
    /**
     * The same file name is used for the LOAD, EXPAND and SAVE requests to the playlist manager,
     * so all three act on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio357526_playlist.json";
    private static final String StartProgressWhenActionReady_KEY = "StartProgressWhenActionReady";
    private static final String NeedRefreshAction_KEY = "NeedRefreshAction";
    private static final String PlaylistIsExpandable_KEY = "PlaylistIsExpandable";
    private static final String TrackInfoTitle_KEY = "TrackInfoTitle";
    private static final String TrackInfoAlbum_KEY = "TrackInfoAlbum";
    private static final String TrackInfoArtist_KEY = "TrackInfoArtist";
    private static final String TrackInfoYear_KEY = "TrackInfoYear";
    private static final String TrackInfoShoutcast_KEY = "TrackInfoShoutcast";
    private static final String TrackInfoDescription_KEY = "TrackInfoDescription";
    private static final String TrackInfoScrollY_KEY = "TrackInfoScrollY";
    private static final String StatusText_KEY = "StatusText";

    /**
     * Passed to ResourceUtils.getAppName to build the fallback share text when no track text can
     * be produced.
     */
    int listeningIndex = -1;
    /**
     * Together with the following trackInfo fields, this holds the content of the track info
     * dialog (id 2). showTrackInfo fills them, and onPrepareDialog copies them into the view,
     * hiding any section whose string is null or empty. The fields are saved and restored across
     * activity recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    /**
     * Compared with a live stream's uri by isNewTrackInfo. When they are equal, the metadata fetch
     * is skipped and empty stream info is shown. Being volatile, a write made on any thread is
     * visible to later reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be on screen. Pressing OK or cancelling the dialog
     * clears it. It is saved in instance state and, on recreation, selects the zero age limit for
     * loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched. The track-info context entry sets it,
     * onPrepareDialog for MetadataTaskId consumes it, and showTrackInfo, the progress cancel
     * listener and onDestroy clear it. It is saved as a parcelable, so a recreated activity knows
     * a request was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask currentTask;
    private View trackInfoView;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingRequestCode holds the ringtone type (1 to 3) and pendingPermissionCode the playlist
     * index. Both are remembered across the rationale dialog, the system settings screen and the
     * permission callback. -1 in either means nothing is pending, and every outcome resets both to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    private SeekBar seekBar;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast with empty text, then reused with new text on every later call.
     */
    private Toast toast = null;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedOnConfigChange;
    /**
     * The playlist shown in the list. When the service's playlist matches it, it is replaced by
     * the service's own instance (onServiceConnected), and it is replaced by the manager's
     * instance when a load or expansion finishes.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * defaultTint marks controls and modes that are on; activeTint colours the shuffle and repeat
     * indicators when their mode is off. Both start at the same value until applyToolbarTint
     * recomputes them.
     */
    private int defaultTint = 0xdfffffff;
    private int activeTint = 0xdfffffff;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * refreshMenuItem exists only when the menu was built with needRefreshAction set. Its expanded
     * action view serves as the progress indicator while the playlist is expanding.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the options menu existed. onCreateOptionsMenu then
     * calls showRefreshItem once refreshMenuItem is available.
     */
    private boolean progressStartPending;
    /**
     * Decides whether the refresh action stays in the options menu. It is set when the playlist
     * comes from the playlist manager, and it is carried in instance state.
     */
    private boolean needRefreshAction;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set before each
     * bindService call so onStart does not bind a second time while a connection is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True when the resource arrays need expansion through the playlist manager. It controls
     * loading in onCreate, reloading or re-expanding in onRestart, and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 and then clears it. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * The last text given to setTrackTitleText, kept even when the view is missing so it can be
     * saved in instance state. Comparisons with the no_track string decide whether incoming text
     * may overwrite it.
     */
    private String statusText;
    /**
     * Feature switches for the context-menu entries. onCreateItemContextMenu and
     * onContextItemSelected both check them, so a disabled action neither appears nor runs.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Each receiver is registered with localBroadcastManager in onStart only when its field is
     * null, then unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the cache binding connects. isCachedFileAvailable and the download, cancel and
     * delete actions use it, falling back to explicit service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheHelper playlistLoader;
    /**
     * Phase of the time-label blink, flipped on every blink tick.
     */
    private boolean titleBlinkState = false;

    /**
     * The no-argument Handler takes the looper of the thread that builds the activity object.
     * showTrackInfo and onPrepareDialog post to it so that dialog work runs on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Latest primary colour from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none. It is consumed
     * once, by refreshList or onServiceConnected, whichever can play first.
     */
    private int autoPlayIndex = -1;

    /**
     * Started from the cache service connection and cancelled in onStop. It holds a reference to
     * this activity while running.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Static entry point that runs showTrackInfo on the given activity instance.
     */
    static void access$3300(Audio357526 activity, AudioItem item, ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Resets the activity's saved dialog scroll offset and returns the new value, 0, so it can be
     * used as an expression.
     */
    static int access$5100(Audio357526 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the activity's pending item and returns that new value, null.
     */
    static AudioItem access$5400(Audio357526 activity) {
        activity.pendingItem = null;
        return null;
    }

    /**
     * Drops the activity's reference to the current metadata task and returns null.
     */
    static MetadataTask access$5600(Audio357526 activity) {
        activity.currentTask = null;
        return null;
    }

    /**
     * Builds the share text for one item. The title is followed by a parenthesised list of
     * whichever of artist, album and year are non-empty, in that order, joined with ", ". Remote
     * items also get their uri appended after a space. Example: title "Song", artist "A", year
     * "1999", no album gives "Song (A, 1999)". The result is formatted into the listening_to
     * string; a null item gives that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        String title;
        boolean showArtist;
        boolean showAlbum;
        boolean showYear;
        if (null != item) {
            title = item.title;
            if (null != title && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                showArtist = null != artist && artist.length() > 0;
                showAlbum = null != album && album.length() > 0;
                showYear = null != year && year.length() > 0;
                // The parentheses are added only when at least one of the three details is
                // present, so a bare title stays unadorned.
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their address appended, so the shared text lets the recipient
                // find the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // Without a title, the uri alone stands in for the name, or an empty string when
                // the uri is also missing. This branch does not append the uri a second time.
                String itemUri = item.uri;
                if (null != itemUri && itemUri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
            nowPlaying = title;
        }
        CharSequence text = getString(R.string.listening_to, nowPlaying);
        return text.toString();
    }

    /**
     * Stores the type and index first, because the rationale dialog's listener and
     * onRequestPermissionsResult read them later from the fields. If storage write permission is
     * missing, either a rationale dialog is shown before the request or the request is made at
     * once, with the type as request code. If permission is already granted, the ringtone is set
     * immediately and the pending values are cleared.
     */
    private void requestStoragePermissionAndSetRingtone(int type, int index) {
        pendingRequestCode = type;
        pendingPermissionCode = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale after an earlier denial. In that case the request is
            // made only after the user accepts the explanation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionRationale gives the same listener to both buttons,
                                // so which tells them apart. Anything other than the positive
                                // button abandons the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals type at this point, so the
                                        // callback sees the same request code as the direct
                                        // request in the other branch.
                                        ActivityCompat.requestPermissions(Audio357526.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio357526.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the type constants onto RingtoneManager types. An unknown type does nothing but
            // still clears the pending values below.
            switch (type) {
                default:
                    break;
                case ALARM_SOUND_TYPE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                case NOTIFICATION_SOUND_TYPE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_TYPE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit
     * along. The answer comes back as a PLAYLIST_LOADED broadcast, which adopts the playlist, or a
     * PLAYLIST_NOT_LOADED broadcast, which triggers expandPlaylist. onCreate passes 0 when a track
     * info dialog is showing or requested, and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.action.LOAD", null,
                this, Audio357526_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a two-button alert using one click listener for both buttons, plus a cancel listener
     * for back presses and touches outside the dialog. Callers use the cancel listener to reset
     * their pending state.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears currentTask and pendingItem on the calling thread, then posts the UI work to
     * uiHandler. The posted work removes the progress dialog, builds the title and
     * stream-statistics text, stores them in the trackInfo fields and shows dialog 2.
     * onPrepareDialog then fills the dialog from those fields.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        currentTask = null;
        pendingItem = null;
        // uiHandler is final and set at construction, so this check passes whenever the method
        // runs.
        if (null != uiHandler) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Removes the progress dialog (id 3) from the managed set, so a later
                    // showDialog(3) creates a new one and starts a new fetch.
                    removeDialog(MetadataTaskId);
                    String shoutcast;
                    String title;
                    // The check compares by reference, so only null or the object returned by
                    // ShoutcastInfo.empty() counts as having no stream details. The dialog then
                    // shows the item title alone and an empty stream section.
                    if (null == shoutcastInfo ||
                            shoutcastInfo == ShoutcastInfo.empty()) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        // With a current song title "X", the dialog title becomes the item title,
                        // two line separators, then "X", so the song appears two lines below the
                        // station name.
                        String separator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            title = item.title + separator + separator +
                                    shoutcastInfo.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // Five lines: online or offline depending on whether status is non-zero,
                        // then current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections for results produced here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is built on first use by onCreateDialog. onPrepareDialog then
                    // copies the fields above into it each time it is shown.
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * For SEQUENTIAL and unknown modes it sets the shuffle icon and tints it with activeTint
     * (off). For SHUFFLE it keeps the current drawable and uses defaultTint (on).
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist first, reshuffling it when SHUFFLE is chosen,
     * then to the service's playlist. It then refreshes the indicator, stores the mode name in the
     * mode preferences file and shows message when it is non-empty. The options-menu callers pass
     * null, so they get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (null != audioService) ?
                audioService.getPlaylist() :
                null;
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's playlist already has the same order as the activity's freshly
                // shuffled one, as when both fields refer to one instance after
                // onServiceConnected, it is not shuffled a second time. The two lists therefore
                // keep matching orders.
                boolean sameTracks = null != playlist &&
                        servicePlaylist.hasSameOrder(playlist);
                if (!sameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // getShuffleMode reads the mode from this file, so the stored name is what later indicator
        // and menu updates show.
        SharedPreferences prefs = getPreferences4();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes before returning, so the stored mode is in place before anything
                // else runs.
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, refreshes the
     * indicator, stores the mode name for getRepeatMode and shows message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPreferences4();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in activeTint. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in defaultTint, the tint that marks a
     * mode as on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the one set on the line before, so ALL_TRACKS
                    // ends up drawn in defaultTint.
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when isPlaying is true and the
     * service is playing from this activity's playlist. The views are looked up lazily and cached
     * in the fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of some other playlist in the service still leaves the play button showing on
        // this screen.
        boolean playing = isPlaying &&
                isPlaylistActive();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null title or for a title equal to lastBadHtml. Callers pass a stream uri, and
     * true means its metadata should be fetched.
     */
    private boolean isNewTrackInfo(String title) {
        return title != null && !title.equals(lastBadHtml);
    }

    /**
     * Needs the cache service to be bound and the name to be non-empty. It then checks that the
     * file exists at the path the service builds for it. CacheSyncTask calls it from its
     * background thread, which keeps the disk check off the UI thread there.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return null != audioCacheService && null != fileName && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Used on API 23 and later when the app may not yet write system settings. Type and index are
     * remembered, and the positive button opens the system screen for this package with request
     * code 50. onActivityResult then rechecks the permission and continues with the storage step.
     */
    private void requestWriteSettingsAndSetRingtone(int type, int index) {
        pendingRequestCode = type;
        pendingPermissionCode = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                                // Request code 50 is the only one onActivityResult acts on, and it
                                // must match there.
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages. A single Toast is created once and reused, with its text
     * replaced on each call.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands the loaded playlist to the service while keeping the service's place in it. If the
     * service has a different, non-matching playlist, the method returns without changing
     * anything. If it matches, the service's current item is found in the loaded copy and becomes
     * its current index. The playback state is copied over, the service then adopts the loaded
     * playlist, and startIndex is reset to 0. If the service has no playlist at all, the loaded
     * one is set directly.
     */
    private void restorePlaylistState(Playlist loadedPlaylist) {
        if (null != audioService && null != loadedPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.ensureLoaded();
                if (servicePlaylist != loadedPlaylist) {
                    // A non-matching service playlist belongs to other content, so it is left in
                    // place and the loaded list is not given to the service.
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item there is the one
                    // actually playing. Example: index 4 holding the current item keeps 4.
                    // Otherwise the current item is looked up in the loaded list, first by item
                    // and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or an index out of range leaves the loaded playlist's own
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when both references are the same object, so the list rows reflect
                // the service's real state.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * color -1 means none was supplied. In that case defaultTint becomes the text colour suited to
     * the toolbar theme's background, and stays as it was when that theme attribute does not
     * resolve. activeTint starts equal to defaultTint and is replaced by a secondary text colour
     * derived from the same background. defaultTint is applied to play, pause, previous, next, the
     * title and both times; activeTint to the shuffle and repeat indicators.
     */
    private void applyToolbarTint(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, themeResId));
                defaultTint = color;
            }
        } else {
            defaultTint = color;
        }
        activeTint = defaultTint;
        // Both indicators are set to activeTint below, so updateModeIndicators has to run after
        // this method to show which modes are on again.
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, themeResId), defaultTint);
        }
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (null != playIndicator) {
            playIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (null != pauseIndicator) {
            pauseIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (null != trackTitle) {
            trackTitle.setTextColor(defaultTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (null != currentTime) {
            currentTime.setTextColor(defaultTint);
        }
        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (null != prevIndicator) {
            prevIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (null != nextIndicator) {
            nextIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (null != totalTime) {
            totalTime.setTextColor(defaultTint);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony. Each failure shows a long toast naming the problem. When all checks pass,
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type. Its result arrives as a SetRingtoneReceiver broadcast.
     */
    private void setRingtoneFromItem(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without a phone radio; only
                        // the ringtone type is refused there.
                        if (!isTelephonyAvailable() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Marks the index as current in the local playlist even when nothing can be played. Playback
     * starts only when the adapter yields an item and the service is known. In that case the
     * service takes this playlist, starts at that index through a PLAY intent, and the screen is
     * refreshed right away or once the binding connects. recyclerView must already be set, as it
     * is in onCreate.
     */
    private void playTrack(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item is checked through the adapter, so an index past the rows it shows does not
        // start playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Turning auto-play off here leaves the explicit TRACK_INDEX in the intent as what
            // picks the first track.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
            startService(intent);
            // With titleView null, updateUi treats the cached title as stale and rewrites it from
            // the service's now-playing text.
            titleView = null;
            // bindService here reuses the PLAY intent. serviceBinding keeps onStart from starting
            // a second binding meanwhile.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    private void setCurrentTimeText(String timeStr) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Lower-cases the fixed prefix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Gives a readable name for a RingtoneManager type, for the error toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException; setRingtoneFromItem passes
     * only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private void setTrackTitleText(String titleStr) {
        // statusText is recorded before the view lookup, so the text is kept for instance state
        // even when the title view is missing.
        statusText = titleStr;
        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(titleStr);
        }
    }

    /**
     * Regenerates the playlist from the four resource arrays through the playlist manager. An
     * empty descriptor is built with the fixed name, an automatic source, the stored shuffle and
     * repeat modes and this class name as id, and handed over through the manager's static setter
     * before the EXPAND request starts. The manager saves the result and broadcasts
     * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING; both hide the progress shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio357526_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio357526/playlist_826327_710560_357526";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name is the playlist id, and the download-and-play context action sends this
        // id to the service.
        expander.id = getClass().getName();
        // The descriptor must be in place before startService, because the intent carries only
        // resource ids and the file name.
        Audio357526_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio357526_track_files);
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio357526_track_titles);
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio357526_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio357526_track_types);
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded list to PLAYLIST_FILENAME, so later loads find
        // it.
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows progress now or, if the menu is not built yet, once it is.
        showRefreshItem();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, and scrolls to
     * the row saved by savePlaylistState (0 by default). It then handles a pending auto-play.
     * Playback starts only when the service is stopped, or paused on a different playlist.
     * Example: a service paused on this same playlist is not restarted.
     */
    private void refreshList() {
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio357526));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (null != prefs) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (null != playlist && null != audioService) {
            if (autoPlayIndex >= 0) {
                Playlist other = audioService.getPlaylist();
                boolean sameTracks = playlist.matches(other);
                // && binds tighter than ||, so this reads as stopped, or (paused and not the same
                // tracks). A service that is currently playing is never interrupted here.
                if (audioService.isStopped() || audioService.isPaused() && !sameTracks) {
                    playTrack(autoPlayIndex);
                }
                // The launch index is used once, whether or not it actually started playback.
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                Playlist other = audioService.getPlaylist();
                boolean sameTracks = playlist.matches(other);
                if (audioService.isStopped() || audioService.isPaused() && !sameTracks) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the flag reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. This is the file for the shuffle and repeat modes, separate
     * from getPreferences(0).
     */
    private SharedPreferences getPreferences4() {
        return getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * Reads the stored repeat mode, with OFF as the default. valueOf either returns a constant or
     * throws for an unknown name, so the fallbacks below run only when prefs is null. They use the
     * playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPreferences4();
        Playlist.RepeatMode repeatMode = null;
        if (null != prefs) {
            String prefName = prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefName);
        }
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and the same rule that the
     * fallback chain runs only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPreferences4();
        Playlist.ShuffleMode playlistMode = null;
        if (null != prefs) {
            String prefName = prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(prefName);
        }
        if (null == playlistMode) {
            if (null != playlist) {
                playlistMode = playlist.shuffleMode;
            } else if (null != audioService) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, in the activity's
     * preferences for refreshList to scroll back to. When a playlist exists, it also stores the
     * player state name and current index. The method does nothing until layoutManager exists.
     */
    private void savePlaylistState() {
        if (null != layoutManager) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYLIST_STATE_KEY, playlist.playerState.name());
                        editor.putInt(PLAYLIST_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and its playlist matches the one shown here. Most
     * playback UI updates, the prev and next routing and AudioServiceReceiver are gated on this.
     */
    private boolean isPlaylistActive() {
        return null != audioService && null != playlist &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings is granted by the user on a settings screen; earlier
     * releases have no runtime check here, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available. It reports false when the phone type
     * is PHONE_TYPE_NONE, meaning the device has no phone radio.
     */
    private boolean isTelephonyAvailable() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (null != telephonyManager) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Expanding the refresh item's action view shows it as in progress. Before the menu exists,
     * progressStartPending records the request for onCreateOptionsMenu instead.
     */
    private void showRefreshItem() {
        if (null != refreshMenuItem) {
            refreshMenuItem.expandActionView();
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Puts the seek bar at 0 and the current time label at "0:00" after playback stops.
     */
    private void resetSeekBar() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void hideRefreshItem() {
        if (null != refreshMenuItem) {
            refreshMenuItem.collapseActionView();
        }
        // Cleared even when there is no menu item, so a later onCreateOptionsMenu does not show
        // stale progress.
        progressStartPending = false;
    }

    private void startTitleBlink() {
        if (null != blinkController) {
            blinkController.start();
        }
    }

    /**
     * Redraws both indicators from the stored modes. Callers run it after applyToolbarTint and
     * after playlist changes, so the tints reflect the current modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id encodes the action and its
     * item id is the position, which is how onContextItemSelected decodes them. The track-info
     * entry appears only for a non-null item, and each optional action only when its feature
     * switch allows it.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone cannot be used on devices without a phone radio, so that entry is left
            // out there.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio357526_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * "material" is the only key passed to the shared parentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The list of activity class names the base class receives as possible parents, read from a
     * resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] resources = getResources().getStringArray(R.array.activity_000_classes);
        return resources;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and a
     * request is still pending, the flow continues with the storage permission step using the
     * remembered type and index; otherwise both pending values are cleared. Other request codes go
     * straight to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    requestStoragePermissionAndSetRingtone(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play gives the activity's playlist to the service and starts at
     * its current index, or 0 without a playlist. Pause and stop send the matching service
     * actions. Previous and next go to the service when it is playing this playlist and otherwise
     * move the local selection. Shuffle toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS →
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    // The play button always plays this screen's list, even if the service was
                    // playing another playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    // Without an active service playlist, previous and next only move the local
                    // current index, and the redraw makes the list show the new selection.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycle order: OFF → ONE_TRACK → ALL_TRACKS → OFF. An unknown mode leaves things
                // unchanged.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id selects the action. An id of -1, or a
     * group with no case here, falls through to the base class. Every handled group returns true,
     * even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos != -1) {
            int group = item.getGroupId();
            AudioItem audioItem;
            Playlist savedPlaylist;
            switch (group) {
                // Download-then-play: a PLAY intent for the service is prepared with the track
                // index, playlist id, manager prefix, title and a pending intent that reloads the
                // playlist file. It is wrapped in a PendingIntent and given to the cache service,
                // so playback can start when the download finishes.
                case 11:
                    // Download the track and play it once downloaded
                    if (null != playlist) {
                        audioItem = playlist.getItem(pos);
                        if (null != audioItem) {
                            // Live streams and items that are not downloadable are skipped without
                            // any message.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Fresh request codes from IdGenerator keep each PendingIntent
                                // separate, so a later request does not reuse or replace an
                                // earlier one with otherwise equal intents.
                                int requestCode = IdGenerator.next();
                                savedPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", pos);
                                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                                if (null != savedPlaylist) {
                                    playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", savedPlaylist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio357526_PlaylistManager.getActionPrefix());
                                if (null != title && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
                                }
                                // The load intent lets the service reload the saved playlist file
                                // before playing the index, in case this activity is gone by then.
                                Intent loadPlaylistIntent = Audio357526_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                loadPlaylistIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (null != autoplayIntent) {
                                    // With the cache service bound, it is called directly.
                                    // Otherwise an explicit DOWNLOAD intent with the same uri, the
                                    // autoplay flag and the pending intent starts it.
                                    if (null != audioCacheService) {
                                        audioCacheService.downloadWithOptions(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                    break;
                // Cancels a download in progress. This requires the bound cache service; there is
                // no intent fallback here.
                case 13:
                    if (null != playlist && null != audioCacheService) {
                        audioItem = playlist.getItem(pos);
                        if (null != audioItem) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Plain download with no autoplay, limited to downloadable items that are not live
                // streams.
                case 12:
                    if (null != playlist) {
                        audioItem = playlist.getItem(pos);
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (null != playlist) {
                        audioItem = playlist.getItem(pos);
                        if (null != audioItem) {
                            if (null != audioCacheService) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Pause applies only when this row is the current track of a playlist the service
                // is playing. Long-pressing another row does nothing.
                case 16:
                    if (null != audioService && null != playlist) {
                        // Both conditions matter: a matching playlist and this position being its
                        // current index.
                        boolean sameTracks = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(pos);
                        if (sameTracks) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (null != audioService && null != playlist) {
                        boolean sameTracks = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(pos);
                        if (sameTracks) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart from the beginning. For the row now playing, the service seeks to 0 and
                // the stored progress is reset. For any other row, only the stored progress is
                // reset, when the cache service is bound. The list is redrawn if anything changed.
                case 18:
                    if (null != audioService && null != playlist) {
                        boolean needsUpdate = false;
                        boolean canUse = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(pos);
                        if (canUse) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (null != audioCacheService) {
                                audioCacheService.setItemProgress(playlist.getItemKey(pos), 0);
                            }
                            needsUpdate = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setItemProgress(playlist.getItemKey(pos), 0);
                            needsUpdate = true;
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Both groups start playback of the row, as a row click does.
                case 14:
                case 15:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 1 to 3 set the item as ringtone, notification or alarm sound. Where
                // writing system settings is not yet allowed, that permission is sought first; the
                // storage permission step follows either way.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(RINGTONE_TYPE, pos);
                        } else {
                            requestWriteSettingsAndSetRingtone(RINGTONE_TYPE, pos);
                        }
                        break;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(NOTIFICATION_SOUND_TYPE, pos);
                        } else {
                            requestWriteSettingsAndSetRingtone(NOTIFICATION_SOUND_TYPE, pos);
                        }
                        break;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(ALARM_SOUND_TYPE, pos);
                        } else {
                            requestWriteSettingsAndSetRingtone(ALARM_SOUND_TYPE, pos);
                        }
                        break;
                    }
                    break;
                // Shares a text line about the chosen row through ACTION_SEND. A missing playlist
                // or item shows an error toast instead. Empty track text falls back to a sentence
                // naming the app.
                case 4:
                    if (shareEnabled) {
                        String nowPlaying = "";
                        int errorId = 0;
                        if (null != playlist) {
                            audioItem = playlist.getItem(pos);
                            if (null != audioItem) {
                                nowPlaying = buildNowPlayingText(audioItem);
                                // buildNowPlayingText formats through listening_to, so this
                                // fallback is reached only when that formatted string itself comes
                                // out empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ResourceUtils.getAppName(this, listeningIndex));
                                }
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }
                        if (0 != errorId) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Track info: the item is kept in pendingItem and the progress dialog is shown.
                // onPrepareDialog for MetadataTaskId reads pendingItem and starts the fetch, so
                // the field must be set before showDialog.
                case 6:
                    if (null != playlist) {
                        audioItem = playlist.getItem(pos);
                        if (null != audioItem) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the controls stub, wires the buttons, sets up the list, restores
     * saved dialog and status fields and reads the auto-play index. It then obtains the playlist
     * in one of three ways. The manager is asked to load the saved file when the arrays are
     * expandable. The list is built directly from resources when they are not. A load or expansion
     * already running in the manager is left alone. Binding to the services happens later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio357526_activity_title);
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != musicControlStub) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps whatever id its layout gives it instead
            // of being renamed by the stub.
            musicControlStub.setInflatedId(-1);
            View inflated = musicControlStub.inflate();
            if (null == inflated) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }
        // recyclerView is assumed present in audio_main; several later methods use it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoRequested;
        // trackInfoRequested becomes true if the info dialog was open or a fetch was under way
        // when the old instance was saved.
        if (null != savedInstanceState) {
            trackInfoRequested = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (null != pendingItem) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitle_KEY);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum_KEY);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtist_KEY);
            trackInfoYear = savedInstanceState.getString(TrackInfoYear_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast_KEY);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescription_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY_KEY, 0);
            statusText = savedInstanceState.getString(StatusText_KEY);
            // A restored title is shown at once rather than waiting for the service to report its
            // now-playing text.
            if (null != statusText) {
                setTrackTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(StartProgressWhenActionReady_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable_KEY);
        } else {
            trackInfoRequested = false;
        }
        Intent startIntent = getIntent();
        if (null != startIntent) {
            // -1 means the launching intent did not ask for a track to auto-play.
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading, a broadcast will deliver the playlist, so starting
        // another load is avoided.
        if (!Audio357526_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357526_track_types, R.array.Audio357526_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a recreation with the track info dialog open passes 0 instead of
                // 86,400,000.
                long maxAgeMilliSecs = (!showingTrackInfo &&
                        !trackInfoRequested) ?
                        MAX_PLAYLIST_AGE_MILLISECS :
                        0;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // For arrays that need no expansion, the playlist is built synchronously from the
                // four resource arrays, with modes from preferences, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio357526/playlist_826327_710560_357526";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio357526_track_files,
                        R.array.Audio357526_track_titles,
                        R.array.Audio357526_track_descriptions,
                        R.array.Audio357526_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A fresh start recomputes the expandable flag. After recreation the saved values are
            // kept.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio357526_track_types, R.array.Audio357526_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress so the wait is visible.
            if (Audio357526_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch colour yet, so the tints come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTint(-1);
    }

    /**
     * Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is the cancellable progress dialog shown
     * while metadata is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing with OK or cancelling clears the flag, so the dialog
                                // is not re-shown or saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog1) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            // The progress dialog only reports a wait; the fetch itself starts in onPrepareDialog.
            case MetadataTaskId: {
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog1) {
                        // Cancelling stops the running task, forgets the item and removes the
                        // dialog, so the next request builds a new progress dialog and starts a
                        // fresh fetch. With no task running, nothing is cleared.
                        if (null != currentTask) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar when visible and removed otherwise. The refresh item is
     * kept only when needRefreshAction is set. A progress request made before the menu existed is
     * applied now that refreshMenuItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareActionMenu;
        if (shareActionVisible) {
            shareActionMenu = menu.findItem(R.id.share);
            if (null != shareActionMenu) {
                shareActionMenu.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareActionMenu) {
                    shareActionMenu.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshItem();
            }
        } else {
            // Dropping the reference makes showRefreshItem defer into progressStartPending instead
            // of touching a removed item.
            refreshMenuItem = null;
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
     * Cancels any metadata fetch so it cannot report to an activity that is being destroyed, and
     * drops the service references.
     */
    @Override
    protected void onDestroy() {
        if (null != currentTask) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text when it has a track, ignoring the no_track
     * placeholder, and appends the uri of a remote current item. Otherwise it describes the
     * playlist's current item, and as a last resort names the app. Refresh saves the scroll
     * position and re-expands the playlist. The mode entries set the modes without a toast.
     * handled stays false for the two shuffle entries, so those also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                AudioItem currentItem;
                // Example: the service reports "Song" for a remote item at uri U, giving the
                // listening_to text for "Song" followed by a space and U.
                if (null != audioService && audioService.hasTrack()) {
                    String playerStatus = audioService.getNowPlayingText();
                    if (null != playerStatus && playerStatus.length() > 0 &&
                            !playerStatus.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, playerStatus);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    // This branch runs only when the playlist has a current index, so a current
                    // item is expected.
                    currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ResourceUtils.getAppName(this, listeningIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.refresh:
                // The first visible row is stored before expansion replaces the list, so
                // refreshList can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return (handled);
    }

    /**
     * Saves the list position and playlist state every time the activity loses the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedOnConfigChange = false;
    }

    /**
     * Dialog 2 copies the stored fields into the inflated view. Each section's heading, divider
     * and text are shown only when its string is non-empty, and the description scroll offset is
     * restored. Dialog 3 starts the metadata fetch for pendingItem. A live stream is skipped when
     * its uri equals lastBadHtml, and a missing asset falls back to a runnable posted on
     * uiHandler. Without a pending item, an error runnable is posted instead.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // trackInfoView is set only after onCreateDialog(2) has run, and an info dialog
                // not marked as showing is left unchanged.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != title) {
                        title.setText((null != trackInfoTitle && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != artist) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (null != artist) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != album) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (null != album) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != year) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (null != year) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcast) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (null != shoutcast) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != description) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // Posting delays the scroll until after the new text has been laid
                                // out, so the saved offset can be reached.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (null != description) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case MetadataTaskId:
                if (null != pendingItem) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // Matching lastBadHtml skips the network fetch and shows the dialog with
                        // empty stream details.
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            Audio357526ShoutcastListener metadataListener = new Audio357526ShoutcastListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(metadataListener);
                            currentTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio357526TrackInfoListener infoListener = new Audio357526TrackInfoListener(this, item);
                        // Assets are opened here on the UI thread and the descriptor is given to
                        // the task; remote and stream items pass their uri instead.
                        if (item.isAsset()) {
                            MetadataTask assetTask = new MetadataTask(infoListener);
                            currentTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // Assets in a playlist folder are opened by path. Example: folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (null != folder && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // before the fallback is posted, so the progress dialog is not
                                // left waiting on a task that never ran.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (null != uiHandler) {
                                    uiHandler.post(new Audio357526TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            MetadataTask remoteTask = new MetadataTask(infoListener);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item, for example after a recreation that saved none, leads to
                    // the error runnable instead of a fetch.
                    if (null != uiHandler) {
                        uiHandler.post(new Audio357526TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Marks the submenu entries matching the stored shuffle and repeat modes as checked, each time
     * the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shufflePlaylistMenuItem = menu.findItem(R.id.shuffle_mode);
        if (null != shufflePlaylistMenuItem) {
            SubMenu shuffleSubmenu = shufflePlaylistMenuItem.getSubMenu();
            if (null != shuffleSubmenu) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = shuffleSubmenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (null != modeItem) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatModeMenuItem) {
            SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
            if (null != repeatModeSubmenu) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unknown mode check the "off" entry.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatModeSubmenu.findItem(modeId);
                if (null != modeItem) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone, notification and alarm type constants. On grant, the
     * remembered index is set as the matching sound type; a denial does nothing. Other codes go to
     * the base class. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * On return to a stopped activity, the playlist is refreshed from the manager's last status.
     * EXPANDED re-runs the expansion, and SAVED reloads the file with the one-day limit. Other
     * statuses, and non-expandable playlists, change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio357526_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as going through a configuration change, before the base class returns
     * its retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch and title state that onCreate restores. The scroll offset is stored
     * only while the info dialog is open and its view exists; otherwise onCreate reads the default
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a fetch is under way, so its presence on restore
        // means the fetch must restart.
        if (null != pendingItem) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitle_KEY, trackInfoTitle);
        outState.putString(TrackInfoAlbum_KEY, trackInfoAlbum);
        outState.putString(TrackInfoArtist_KEY, trackInfoArtist);
        outState.putString(TrackInfoYear_KEY, trackInfoYear);
        outState.putString(TrackInfoShoutcast_KEY, trackInfoShoutcast);
        outState.putString(TrackInfoDescription_KEY, trackInfoDescription);
        outState.putBoolean(StartProgressWhenActionReady_KEY, progressStartPending);
        outState.putBoolean(NeedRefreshAction_KEY, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandable_KEY, playlistExpandable);
        outState.putString(StatusText_KEY, statusText);
    }

    /**
     * Binds to the playback service with the START action unless a binding exists or is pending,
     * binds to the cache service, registers the three local receivers and draws the UI. On a first
     * start audioService is still null, so updateUi shows the idle state until onServiceConnected
     * calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on each start, so a preference change takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection has no pending flag, so it relies on cacheServiceBound alone.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver covers state, now-playing text, position, track-change and error
        // broadcasts from AudioService.
        if (null == audioServiceReceiver) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (null == ringtoneReceiver) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (null == playlistReceiver) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Draws the playback controls from whatever audioService currently holds; the connection
        // callback redraws them once binding completes.
        updateUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
     * unbinds both services, unregisters the receivers and drops the cached view references.
     * onStart rebuilds all of these.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio357526_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task reads this activity's fields and services, so it is stopped before those
        // are unbound.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping cached views makes the next updates look them up again.
        titleView = null;
        seekBar = null;
        // Also clears any deferred progress request.
        hideRefreshItem();
    }

    /**
     * A primary colour of -1 means none, so the controls keep their background. The accent goes to
     * applyToolbarTint, where -1 again means derive the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            LinearLayout layout;
            toolbarColor = primary;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The current playlist is handed to the manager through its static setter, then the SAVE
     * request names the target file. The PLAYLIST_SAVED reply needs no further action here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.action.SAVE", null,
                this, Audio357526_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // This must come before startService, because the intent carries only the file name.
        Audio357526_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stopping the blink also forces the time label visible, so a stop during the hidden phase
     * cannot leave it hidden. Nothing happens until the time label has been looked up.
     */
    private void stopTitleBlink() {
        if (null != blinkController && null != currentTimeView) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs when the playback service binding connects. It takes the service from the binder, marks
     * it bound, draws the UI and starts the blink if this playlist is paused. It then reconciles
     * playlists: an empty service receives this one, and a matching service playlist replaces this
     * one, so both sides share a single instance. Any pending auto-play runs last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's reference; a null result leaves the
            // later null-guarded branches skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateUi();
            if (null != audioService && isPlaylistActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist without starting playback.
                if (null == servicePlaylist || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The launch index takes priority over the auto-play flag, and each is cleared
                // after use.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs last, so the indicators reflect the modes even after applyToolbarTint reset
            // their tints.
            updateModeIndicators();
        }

        // Only the flag is cleared. audioService keeps its last value, and serviceBinding stays
        // set, so onStart does not bind again until onStop resets both flags.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is told its working file and asked to preload this
     * screen's cache file. A CacheSyncTask then reconciles every playlist item's cache record with
     * what is on disk and what is playing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // setCurrentFile is given a literal name while preloadFile is given CACHE_FILENAME;
            // the two calls use different files.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile(CACHE_FILENAME);
            // A new task is created for each connection, since an AsyncTask instance can be
            // executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio357526.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (null != currentTimeView) {
                // Each tick flips titleBlinkState, so the label alternates. INVISIBLE keeps the
                // label's space, so the controls do not shift while it blinks.
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and the current time label. It
     * reschedules itself only while the service reports playing, so the loop ends by itself on
     * pause or stop. It stops early if the seek bar or service is missing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    // -1 from the service means no position; the label then shows "0:00".
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Draws the playback controls from the service. When this playlist is active, it sets the seek
     * range to the duration, updates the title if it is missing or shows the no_track text, shows
     * the current and total times, starts polling while playing and installs a seek listener.
     * Otherwise it disables the seek bar, resets times and title, stops the blink and redraws the
     * list.
     */
    private void updateUi() {
        // The seek bar is looked up again on each call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title from the service is written only when no title view is cached, there
                    // is no status yet, or the status is the no_track placeholder, so error text
                    // or a blanked title is not overwritten.
                    if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String currentStr;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentStr = "0:00";
                    }
                    setCurrentTimeText(currentStr);
                    int duration = audioService.getDuration();
                    String totalStr = duration != -1 ?
                            TimeFormatter.format(duration) :
                            "0:00";
                    setTotalTimeText(totalStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && null != audioService) {
                            // Dragging while another playlist is playing moves only the label, not
                            // the service's position.
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The idle state covers both no service and a service busy with another playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context content, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context content, Intent intent) {
        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service is playing this screen's
     * playlist. State changes switch the buttons, blink and title and then redraw the rows.
     * Position updates move the seek bar, now-playing text updates the title, and errors replace
     * the title with their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context content, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; valueOf throws for any other
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Pausing shows the play button and starts the blinking time as a visual cue.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    // While the next track prepares, the title switches to it and the position
                    // resets to 0:00.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs a full updateUi, which also sets the new duration and starts
                    // the once-a-second polling.
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // After a stop the title is blanked, unless it already holds the no_track
                        // placeholder.
                        if (null != statusText &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. When the service is stopped and the
                // title is not the placeholder, the text is blanked instead, matching the Stopped
                // handling above. Example: "Song" arriving after a stop shows an empty title.
                if (null == nowPlayingText || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (null != audioService &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        null != statusText &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with what the service is playing. It clears or sets the cached flag depending on whether
     * the file still exists and caching is on, starts queued downloads when auto-download is on,
     * and marks the current item as STREAMING, PLAYING or PAUSED. Stale play states are turned
     * into STOPPED. It returns whether anything changed, so the list redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by the cache connection before execute; every field access in the task goes through
         * this reference.
         */
        Audio357526 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean syncNeeded = false;
            if (null != activity.playlist && null != activity.audioCacheService) {
                // Both settings are read once, so a whole pass uses one consistent pair of values.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean useQueue = CacheSettings.isAutoDownloadEnabled();
                if (null != activity.audioService) {
                    boolean sameTracks = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item is used for
                    // comparison, so isCurrentItem is false for every row of this playlist.
                    AudioItem currentItem = sameTracks ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int pos = 0, size = activity.playlist.size(); pos < size; ++pos) {
                        // The loop checks for cancellation before each item, so onStop's cancel
                        // ends the pass between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(pos);
                        if (null != item) {
                            String itemKey = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheItem(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                                // A cached flag without an existing file, or with caching turned
                                // off, is cleared so the row no longer claims a local copy.
                                if (cacheItem.cached) {
                                    if (!(useCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemKey, false);
                                        syncNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download gains the cached flag when its file is
                                    // present; otherwise the record goes back to NONE, so the row
                                    // offers the download again.
                                    if (useCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    syncNeeded = true;
                                }
                                // The state is read from the record fetched before any
                                // setItemStatus call above.
                                CacheItem.CacheState itemState = cacheItem.state;
                                if (useQueue && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // A row left in PLAYING or STREAMING that is not the service's
                                    // current item is set to STOPPED.
                                    if (!sameTracks || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                        syncNeeded = true;
                                    }
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, depending on the source, and PAUSED when paused. A
                            // stopped service leaves the record unchanged.
                            if (sameTracks && isCurrentItem) {
                                CacheItem.CacheState currentState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        currentState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        currentState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    currentState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(itemKey, currentState);
                                syncNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; play states and the download
                    // queue are left alone.
                    for (int pos = 0, size = activity.playlist.size(); pos < size; ++pos) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (null != audioItem) {
                            String itemKey = audioItem.uri;
                            if (activity.audioCacheService.hasCacheItem(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                                // A cached item whose file is present and enabled needs no change
                                // and does not count as a sync.
                                if (cacheItem.cached) {
                                    if (useCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemKey, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Records in any other state are left alone and not counted.
                                    continue;
                                }
                                syncNeeded = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(syncNeeded);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean syncNeeded = (Boolean) result;
            // A cancelled task does not touch the list, and nothing is redrawn when no record
            // changed.
            if (!isCancelled() && syncNeeded && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the current
     * one, takes the stored modes, is reconciled with the service and is shown. A missing saved
     * playlist triggers an expansion from resources. An expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context content, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, against the old playlist. It is true when
                // the service exists and either has no playlist or one that matches the old list,
                // so the service may safely take the loaded one.
                boolean sameTracks = !(null == audioService
                        || null != audioService.getPlaylist() && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio357526_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    // The stored modes override whatever the loaded file carried, so the screen
                    // keeps the user's latest choices.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the loaded list's index and state with the service before the list is
                    // drawn.
                    restorePlaylistState(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The adopted playlist is written straight back, so the manager's saved copy
                    // matches the list now shown.
                    savePlaylist();
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateUi();
                    if (null != audioService && isPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so a new one is generated from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as for a loaded playlist, except that it does not save here (the
                // expand request already asked the manager to save) and does not redraw the
                // playback controls.
                boolean sameTracks = !(null == audioService
                        || null != audioService.getPlaylist() && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio357526_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshItem();
            } else if ("net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.Audio357526.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (null != statusStr) {
                    // Only ERROR_EXPANDING changes the UI; loading and saving errors leave it as
                    // it is. The status string must name a PlaylistStatus constant, because
                    // valueOf throws for any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }
}
