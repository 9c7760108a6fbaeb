/*
 * Lists audio tracks with transport controls, a seek bar and shuffle and repeat indicators, and
 * plays them through a bound AudioService. The playlist is built at once from array resources or,
 * when expandable, loaded or expanded by Audio357645_PlaylistManager, whose results return as
 * local broadcasts to PlaylistManagerReceiver through a static loaded-playlist slot. onStart binds
 * AudioService and AudioCacheService and registers receivers; onStop saves, unbinds and
 * unregisters them. Shuffle and repeat modes persist in a named preferences file and are copied
 * into both the activity's and the service's playlist. Tone actions chain a write-settings screen,
 * a storage permission and SetRingtoneService, carrying pendingReqCode and pendingItemType between
 * steps.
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

import net.mivorio.dev710560.app826327.Playlist.RepeatMode;
import net.mivorio.dev710560.app826327.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button wired in onCreate, and as both the
 * row-click and the context-menu listener of the PlaylistAdapter that refreshList constructs with
 * this activity.
 */
public class Audio357645 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;

    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the parent named
     * "material" can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Maximum age passed to loadPlaylist for a saved playlist: 24 × 60 × 60 × 1000 = 86,400,000
     * ms, which fits in an int. onCreate lowers it to 0 when a track info dialog or a pending
     * fetch is being restored.
     */
    private static final int DEFAULT_PLAYLIST_VALIDITY_MILLISECS = (24 * 60 * 60 * 1000); // 24 hours
    /**
     * Request code for the system write-settings screen opened by
     * requestWriteSettingsPermissionFor. onActivityResult matches it, and it stays apart from the
     * permission request codes 1 to 3.
     */
    private static final int INTENT_ACTIVITY_WRITE_SETTINGS = 50;

    /**
     * Kept so that savePlaylistState can read the first fully visible row and refreshList can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, even when no title view was found. It is saved in instance
     * state and compared with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;

    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState only
     * while that dialog shows, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings fill dialog 2 in onPrepareDialog and survive recreation through instance
     * state. showTrackInfo sets the title, description and stream block, and it blanks artist,
     * album and year, so those sections are hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Item whose metadata is being fetched for dialog 3. It is saved as a parcelable so that the
     * fetch can restart after recreation, and it is cleared when a result arrives, when the
     * progress dialog is cancelled and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers reset it, and when it
     * is restored as true, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Running metadata fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it with interruption.
     */
    MetadataTask currentTask;
    /**
     * isNewUrl compares against this value: a live stream whose uri equals it skips the fetch and
     * shows empty stream info. Declared volatile, so a write made on another thread is seen by the
     * UI thread.
     */
    volatile String lastFailedUrl;
    private View trackInfoView;

    /**
     * Passed to ResourceUtils.getAppName to name the source when a share text would otherwise be
     * empty.
     */
    int fallbackStationId = -1;

    /**
     * These flags gate the context-menu entries, both when the menu is built and again when an
     * entry is chosen. With these values, only the track info and share entries reach a row's
     * menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon. When
     * false, the share item is removed.
     */
    private boolean showShareAction = true;

    /**
     * Last swatch from onToolbarSwatchReady, applied as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Refresh action item. It is null until onCreateOptionsMenu finds it, and also null when the
     * menu has no refresh action, in which case refresh animations are deferred through
     * progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before refreshMenuItem existed.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. Only the expandable-playlist paths of
     * onCreate set it true.
     */
    private boolean refreshAction;
    /**
     * When true and no specific track is queued, refreshList or the service connection plays track
     * 0 once both a playlist and the service are present, and then clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track resources describe a playlist that the manager service must expand. It
     * decides between service loading and direct building, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Tone request in flight: code 1, 2 or 3 selects ringtone, notification or alarm, and
     * pendingItemType holds the playlist index of the chosen row. Both return to -1 when the flow
     * finishes or is declined.
     */
    private int pendingReqCode = -1;
    private int pendingItemType = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * These cached views are looked up lazily by the setters that use them. onStop drops
     * trackTitleView and seekBar, so they are found again after the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Until binding completes
     * it is null, so each playback action checks it first.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper pendingAction;
    private SeekBar seekBar;
    /**
     * ARGB white at alpha 0xDF. applyToolbarTheme replaces both colours: normalColor tints active
     * controls, and tintColor tints inactive shuffle and repeat indicators.
     */
    private int normalColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBinding stops onStart and playTrack from issuing a second bindService while one is
     * pending. Both flags reset in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Next visibility that the timeBlinker tick applies to the current-time view. It flips on
     * every tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted by showTrackInfo and onPrepareDialog run on
     * the main looper.
     */
    private final Handler handler = new Handler();
    /**
     * Reconciles cache state after the cache service connects. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * refreshList or the service connection consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and their commas, and appends
     * the uri after a space for remote items. An item without a title falls back to its uri, and a
     * null item leaves the text empty. The result is always passed through the listening_to format
     * string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if( item != null ) {
            String title = item.title;
            if( title != null && title.length() > 0 ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)". With album "LP" added, it gives "Song (LP, Band, 1999)". With no album,
                // artist or year, no parentheses are added.
                if( hasAlbum || hasArtist || hasYear ) {
                    title += " (";
                    if( hasAlbum ) {
                        title += album;
                        if( hasArtist ) title += ", " + artist;
                        if( hasYear ) title += ", " + year;
                    } else if( hasArtist ) {
                        title += artist;
                        if( hasYear ) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if( item.isRemote() ) {
                    if( title.length() > 0 ) title += " ";
                    title += item.uri;
                }
                result = title;
            } else {
                String url = item.uri;
                if( url != null && url.length() > 0 ) {
                    result = item.uri;
                }
            }
        }
        result = getString(net.mivorio.dev710560.app826327.R.string.listening_to, result);
        return result;
    }

    /**
     * Records the tone request and the row index, then takes one of three paths. Without the
     * storage grant and with a rationale due, it shows a confirm dialog whose OK asks for the
     * permission. Without the grant and no rationale, it asks at once; both results arrive in
     * onRequestPermissionsResult. With the grant already held, it calls setRingtone now.
     */
    private void requestStoragePermissionFor(int requestCode, int currentItemType) {
        pendingReqCode = requestCode;
        pendingItemType = currentItemType;
        if( ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            // Permission is not granted
            // Should we show an explanation?
            if( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ){
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog passes this same listener to both buttons, so "which"
                        // tells OK apart from Cancel. Cancel, like any other button, abandons the
                        // pending request.
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pendingReqCode field, not the method parameter, so
                                // onRequestPermissionsResult receives the code stored when the
                                // dialog was shown.
                                ActivityCompat.requestPermissions(Audio357645.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingReqCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingReqCode = -1;
                                pendingItemType = -1;
                                break;
                        }
                    }
                };
                // Back press or an outside touch cancels instead of clicking, so the pending
                // request is dropped here too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingReqCode = -1;
                        pendingItemType = -1;
                    }
                };
                String message = getString(net.mivorio.dev710560.app826327.R.string.file_save_permission_request);
                showConfirmDialog(message, positiveListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other
            // code sets nothing, but the pending state is still cleared below.
            switch( requestCode ) {
                case 1:
                    setRingtone(currentItemType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(currentItemType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(currentItemType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingReqCode = -1;
            pendingItemType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Audio357645_playlist.json if it is no older than
     * maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.action.LOAD", null,
                this, Audio357645_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357645_playlist.json");
        loadIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * One listener serves both OK and Cancel and must switch on "which"; dismissal by back press
     * or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Static entry point that runs showTrackInfo on the given activity with a fetched item and its
     * stream info.
     */
    static void access$3300(Audio357645 activity, AudioItem item, ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Resets the given activity's trackInfoScrollY to 0 and returns that 0.
     */
    static int access$5100(Audio357645 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the given activity's pendingItem and returns null.
     */
    static AudioItem access$5400(Audio357645 activity) {
        activity.pendingItem = null;
        return null;
    }

    /**
     * Drops the given activity's reference to the running metadata task, without cancelling it,
     * and returns null.
     */
    static MetadataTask access$5600(Audio357645 activity) {
        activity.currentTask = null;
        return null;
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to handler so that view calls run
     * on the main looper. The posted code removes the progress dialog 3, fills the track info
     * fields and shows dialog 2, and onPrepareDialog copies those fields into the views.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        currentTask = null;
        pendingItem = null;
        if( handler != null ) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackInfoShoutcast = "";
                    // The object is compared by reference with the one ShoutcastInfo.empty()
                    // returns, the value onPrepareDialog passes when it skips the fetch. Such a
                    // value yields only the plain title and no stream block.
                    if( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() ) {
                        String eol = System.getProperty("line.separator");
                        if( shoutcastInfo.getSongTitle().length() > 0 ) {
                            // A stream song title goes two line breaks below the item title, so
                            // the dialog shows the station and then the current song.
                            trackInfoTitle = item.title + eol + eol + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline (any non-zero status counts as
                        // online), then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each filled into its string resource.
                        trackInfoShoutcast += "" +
                                (shoutcastInfo.status != 0 ?
                                        getString(net.mivorio.dev710560.app826327.R.string.metadata_status_online) :
                                        getString(net.mivorio.dev710560.app826327.R.string.metadata_status_offline)) +
                                eol + getString(net.mivorio.dev710560.app826327.R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                eol + getString(net.mivorio.dev710560.app826327.R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + eol +  getString(net.mivorio.dev710560.app826327.R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + eol + getString(net.mivorio.dev710560.app826327.R.string.metadata_bitrate,
                                shoutcastInfo.bitrate) + "";
                    } else {
                        trackInfoTitle = item.title;
                    }
                    Audio357645.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Set to empty rather than left as they were, so that sections from an earlier
                    // item are hidden.
                    Audio357645.this.trackInfoArtist = "";
                    Audio357645.this.trackInfoAlbum = "";
                    Audio357645.this.trackInfoYear = "";
                    trackInfoDescription = item.description;
                    Audio357645.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            };
            handler.post(r);
        }
    }

    /**
     * Tints the shuffle indicator: SEQUENTIAL shows the shuffle icon in the dim tintColor, and
     * SHUFFLE keeps the current icon in the full normalColor. mode must not be null, because
     * switching on a null enum throws NullPointerException.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.indicator_shuffle);
        if( shuffleButton != null ) {
            int shuffleColor;
            switch( mode ) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app826327.R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = tintColor;
                    break;
                case SHUFFLE:
                    shuffleColor = normalColor;
                    break;
                // Any other mode shows the icon dimmed and returns, skipping the shared filter
                // call after the switch.
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app826327.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, reshuffling it when turning shuffle on,
     * and then to the service's playlist. The mode is saved under PLAYLIST_MODE, and the toast
     * appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if( audioService != null ) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when the activity has no playlist or
            // hasSameOrder reports a different order from it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if( playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true )
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPreferences10();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode call already reads
                // the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat indicator's icon and colour: OFF shows the plain icon dimmed, ONE_TRACK
     * shows the repeat-one icon, and ALL_TRACKS shows the plain icon at full colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(net.mivorio.dev710560.app826327.R.id.indicator_repeat);
        if( repeatButton != null ) {
            int repeatColor;
            switch( mode ) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app826327.R.drawable.ic_repeat_black_24dp));
                    repeatColor = tintColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app826327.R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app826327.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, net.mivorio.dev710560.app826327.R.attr.colorPrimary));
                    repeatColor = normalColor;
                    break;
                // Any other mode shows the plain icon dimmed and returns before the shared colour
                // filter call.
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(net.mivorio.dev710560.app826327.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to the activity's playlist, updates the
     * indicator and stores the mode under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPreferences10();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing and isPlaylistActive
     * both hold, so playback of another playlist by the service still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean viewAsPause = isPlaying && isPlaylistActive();
        if( playButton == null ) playButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.play);
        if( playButton != null ) {
            if (viewAsPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if( pauseButton == null ) pauseButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.pause);
        if( pauseButton != null) {
            if (viewAsPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null url that differs from lastFailedUrl; a null url never counts as new.
     */
    private boolean isNewUrl(String url) {
        boolean result = url != null && !url.equals(lastFailedUrl);
        return result;
    }

    /**
     * Looks the view up on first use, so the call does nothing before the controls are inflated.
     */
    private void setTotalTimeText(String timeText) {
        if( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(net.mivorio.dev710560.app826327.R.id.time_total);
        }
        if( totalTimeView != null ) totalTimeView.setText(timeText);
    }

    /**
     * Ignores null or empty messages. The one Toast is created lazily with empty text and then has
     * its text replaced on each call.
     */
    private void showToast(String message) {
        if( message != null && message.length() > 0 ) {
            if( toast == null ) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the tone request, then asks for confirmation. OK opens the system screen that grants
     * this package permission to modify settings, with request code 50, and onActivityResult
     * continues to the storage step. Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermissionFor(int requestCode, int currentItemType) {
        pendingReqCode = requestCode;
        pendingItemType = currentItemType;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: uri opens the settings page for this one app instead of the
                        // full list.
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                        startActivityForResult(intent, INTENT_ACTIVITY_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingReqCode = -1;
                        pendingItemType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingReqCode = -1;
                pendingItemType = -1;
            }
        };
        String message = getString(net.mivorio.dev710560.app826327.R.string.write_settings_permission_request);
        showConfirmDialog(message, positiveListener, cancelListener);
    }

    /**
     * A tintColor of -1 means that no swatch was given: the text colour that contrasts with the
     * toolbar theme's background becomes normalColor, and if toolbar_theme does not resolve,
     * normalColor keeps its previous value. Any other value becomes normalColor directly.
     */
    private void applyToolbarTheme(int tintColor) {
        if( tintColor == -1 ) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, net.mivorio.dev710560.app826327.R.attr.toolbar_theme);
            if( toolbarThemeAttr != 0 ) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeAttr));
                normalColor = tintColor;
            }
        } else {
            normalColor = tintColor;
        }
        // The inactive tint starts equal to normalColor and is replaced by the theme's secondary
        // text colour only when toolbar_theme resolves.
        this.tintColor = normalColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, net.mivorio.dev710560.app826327.R.attr.toolbar_theme);
        if( toolbarThemeAttr != 0 ) {
            int themeResId = ThemeUtils.getThemeBackgroundColor(this, toolbarThemeAttr);
            this.tintColor = ThemeUtils.getSecondaryTextColor(themeResId, normalColor);
        }

        // Play, pause, prev, next, the title and both times get normalColor, while the shuffle and
        // repeat indicators get the dimmer tintColor until updateShuffleIndicator or
        // updateRepeatIndicator recolours them.
        ImageView playButton = (ImageView) findViewById(net.mivorio.dev710560.app826327.R.id.play);
        if( playButton != null ) playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(net.mivorio.dev710560.app826327.R.id.pause);
        if( pauseButton != null ) pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(net.mivorio.dev710560.app826327.R.id.track_title);
        if( textView != null ) textView.setTextColor(normalColor);
        textView = (TextView) findViewById(net.mivorio.dev710560.app826327.R.id.time_current);
        if( textView != null ) textView.setTextColor(normalColor);

        ImageView prevButton = (ImageView) findViewById(net.mivorio.dev710560.app826327.R.id.prev);
        if( prevButton != null ) prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(net.mivorio.dev710560.app826327.R.id.next);
        if( nextButton != null ) nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(net.mivorio.dev710560.app826327.R.id.indicator_shuffle);
        if( shuffleIndicator != null ) shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(net.mivorio.dev710560.app826327.R.id.indicator_repeat);
        if( repeatIndicator != null ) repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(net.mivorio.dev710560.app826327.R.id.time_total);
        if( textView != null ) textView.setTextColor(normalColor);
    }

    /**
     * Runs four guards in order, each showing a long toast and returning: external storage must be
     * mounted, the index must be valid, the item must not be a live stream, and a ringtone needs a
     * phone radio. It then hands item, folder and type to SetRingtoneService. currentItemType is a
     * playlist index.
     */
    private void setRingtone(int currentItemType, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if( !Environment.MEDIA_MOUNTED.equals(state) ) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(net.mivorio.dev710560.app826327.R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if( playlist != null ) {
            AudioItem item = playlist.isValidIndex(currentItemType) ?
                    playlist.getItem(currentItemType) : null;
            if( item != null ) {
                if( item.type.isLiveStream() ) {
                    String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this,
                            getString(net.mivorio.dev710560.app826327.R.string.unable_to_set_live_stream, ringtoneTypeName),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Only TYPE_RINGTONE needs telephony; notification and alarm sounds pass this
                // check on devices without it.
                if( !hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                    Toast.makeText(this,
                            net.mivorio.dev710560.app826327.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, net.mivorio.dev710560.app826327.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, net.mivorio.dev710560.app826327.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor, then, once the adapter yields an item and the service is known,
     * hands the playlist to the service and starts its play action for that index. Without a
     * service reference nothing happens, because the play intent is built from the service's own
     * action and class.
     */
    private void playTrack(int position) {
        if( playlist != null ) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem current = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if( current != null ) {
            if( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        Audio357645.this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached view makes updatePlaybackUi look it up again and reset the
                // title from the service's now-playing text.
                trackTitleView = null;
                // When the connection was lost, the service is bound again and onServiceConnected
                // refreshes the UI; otherwise the controls are refreshed now.
                if( !serviceBound ) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(net.mivorio.dev710560.app826327.R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * Returns "audio_event"; the upper-case A lowers the same way in every locale.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts in setRingtone. Any other
     * type throws IllegalArgumentException; the shown callers pass only the three tone constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId = net.mivorio.dev710560.app826327.R.string.ringtone;
        switch( type ) {
            case RingtoneManager.TYPE_RINGTONE: resId = net.mivorio.dev710560.app826327.R.string.ringtone; break;
            case RingtoneManager.TYPE_ALARM: resId = net.mivorio.dev710560.app826327.R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = net.mivorio.dev710560.app826327.R.string.notification_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String result = getString(resId);
        return result;
    }

    /**
     * Stores the text in statusText before touching the view, so instance state and the no_track
     * comparisons see it even while the view is missing.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(net.mivorio.dev710560.app826327.R.id.track_title);
        }
        if( trackTitleView != null ) {
            trackTitleView.setText(titleText);
        }
    }
    /**
     * Places an empty playlist shell, with the stored modes and the class name as its id, in the
     * manager's static slot. It then asks the manager to fill the slot from the four track arrays
     * and save the result to the same JSON file. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio357645_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio357645/playlist_826327_710560_357645";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Set before the EXPAND intent is sent; PlaylistManagerReceiver reads the same slot back
        // through getLoadedPlaylist.
        Audio357645_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev710560.app826327.R.array.Audio357645_track_files);
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev710560.app826327.R.array.Audio357645_track_titles);
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev710560.app826327.R.array.Audio357645_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev710560.app826327.R.array.Audio357645_track_types);
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357645_playlist.json");
        expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into it, then scrolls to the row
     * saved by savePlaylistState. It then consumes any queued autoplay, but only while the service
     * is bound.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    net.mivorio.dev710560.app826327.R.layout.audio_list_row_audio357645));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if( playlistAdapter != null ) playlistAdapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Reads the per-activity preferences file, not the named file that stores the modes.
            // Without a saved value the list starts at row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null) {
            if (audioService != null) {
                // A queued track starts only when the service is stopped, or paused on a different
                // playlist, so playback already running is left alone. The queue is cleared either
                // way: with autoPlayTrack 3 and the service playing elsewhere, nothing plays and
                // autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getPreferences10() {
        SharedPreferences result = getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity",
                MODE_PRIVATE);
        return result;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf throws IllegalArgumentException when the
     * stored text names no RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPreferences10();
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        // When no value was read, the mode is taken from the playlist, then from the service, and
        // OFF is the last resort.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default; a stored
     * name that is not a ShuffleMode constant also throws.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPreferences10();
        if (prefs != null) {
            result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL .name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL ;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, plus the player state and current index when a playlist
     * exists. Nothing is written until the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is fully visible, for example with an empty
            // list, and is stored as 0 so that scrollToPosition gets a valid index.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this one; most controls and
     * broadcasts react only in that case.
     */
    private boolean isPlaylistActive() {
        boolean result = audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * Before API 23 (M) there is no runtime grant for modifying system settings, so the check
     * always passes there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Counts as having a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasCellularPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if( manager != null ) {
            int phoneType = manager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * With the menu item present, its action view is expanded now. Otherwise progressWhenReady is
     * set so that onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startAnimation = false;
        if( refreshMenuItem != null ) {
            startAnimation = true;
            refreshMenuItem.expandActionView();
        }
        progressWhenReady = !startAnimation;
    }

    /**
     * Also clears progressWhenReady, so a menu rebuilt later does not restart a finished
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call. When the service plays this playlist, it sets the
     * bar's range, the position, both times and possibly the title, and restarts the one-second
     * progress loop. Otherwise it disables the bar and shows zero times, the no_track title,
     * stopped blinking and a redrawn list.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(net.mivorio.dev710560.app826327.R.id.seekbar);
        if( seekBar != null ) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The now-playing text is taken only when no title view is cached, no status
                    // is set yet, or the status still reads no_track, so a message shown by a
                    // broadcast is not overwritten.
                    if( trackTitleView == null || statusText == null || statusText.equals(getString(net.mivorio.dev710560.app826327.R.string.no_track)) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means none is known; the bar then goes to 0 and the time
                    // shows "0:00", as it does for an unknown duration below.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    // progressRunnable reschedules itself only while playing, so this starts a
                    // loop that ends on its own once playback stops.
                    if (audioService.isPlaying()) {
                        // Push callback into queue to be executed in 1000 millisecs
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes made by the user act. The service seeks only while this
                        // playlist is active, but the time text follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) audioService.seekTo(progress);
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
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(net.mivorio.dev710560.app826327.R.string.no_track));
                stopTimeBlinking();
                // Redrawn so that no row keeps showing a playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to write it to
     * Audio357645_playlist.json. The PLAYLIST_SAVED reply is received but needs no handling.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.action.SAVE", null,
                this, Audio357645_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357645_playlist.json");
        Audio357645_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Besides stopping the blinker, it forces the time view visible, so it is never left hidden
     * mid-blink. It does nothing until the current-time view has been looked up.
     */
    private void stopTimeBlinking() {
        if( timeBlinker != null && currentTimeView != null ) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible
    private void shareLoadedPlaylist(Playlist loadedPlaylist) {
        // When the service holds a different, non-matching playlist, the method returns early
        // without touching the service. Otherwise the loaded playlist, with the service's current
        // position and playback state, replaces what the service holds.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null ) {
                Playlist.ensureLoaded();
                if( servicePlaylist != loadedPlaylist ) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it still points at the item
                    // being played. Otherwise the item is searched for in the loaded list, first
                    // with indexOf and then by uri. Example: the index says 4 but that row
                    // changed, and the item is found at 7, so 7 becomes the current index.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = loadedPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position still at -1, or out of range, leaves the loaded playlist's own
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(position)) {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if( position < 0 ) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and uses its group id for the action: 6
     * track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share.
     * onContextItemSelected decodes both. A row whose item is null gets only a generic header and
     * no info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, net.mivorio.dev710560.app826327.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(net.mivorio.dev710560.app826327.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same rule setRingtone enforces.
            if( ringtoneEnabled && hasCellularPhone() ) {
                menu.add(1, position, 0, net.mivorio.dev710560.app826327.R.string.audio_context_menu_ringtone);
            }
            if( notificationEnabled ) {
                menu.add(2, position, 0, net.mivorio.dev710560.app826327.R.string.audio_context_menu_notification_sound);
            }
            if( alarmEnabled ) {
                menu.add(3, position, 0, net.mivorio.dev710560.app826327.R.string.audio_context_menu_alarm_sound);
            }
            if( shareEnabled ) {
                menu.add(4, position, 0, net.mivorio.dev710560.app826327.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each tick toggles the current-time view between visible and invisible. It is started while
     * playback is paused, and stopTimeBlinking stops it and leaves the view visible.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int newVisibility = timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(newVisibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once, then reposts itself after 1000 ms only while
     * the service is still playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String newTimeText;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        newTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        newTimeText = "0:00";
                    }
                    setCurrentTimeText(newTimeText);
                    if (audioService.isPlaying()) {
                        // Push callback into queue to be executed in 1000 millisecs
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connection, the service reference is taken from the binder, the controls are refreshed
     * and, if this playlist is paused, the time blinks. The playlists are then shared and any
     * queued autoplay runs, and last the indicators are redrawn from the stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder binderRef = (ServiceBinder) binder;
            audioService = (AudioService) binderRef.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if( timeBlinker != null ) timeBlinker.start();
            }
            // Share the playlist with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one, with autoplay off,
                // so that the service does not start on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Adopts the service's instance, so the list and the service share one
                    // Playlist object and index changes made by the service show up in the list.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if( playlistAdapter != null ) playlistAdapter.setPlaylist(servicePlaylist);
                }
                // A queued track from the launching intent takes precedence over the generic
                // autoplay of track 0, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps the old reference, and playTrack binds
            // again when it sees serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * After binding, the cache service is pointed at its current file, the activity's cache file
     * is preloaded, and a CacheSyncTask is started to match cache entries against the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder binderRef = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) binderRef.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio357645_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio357645.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A pending cache action is dropped together with the connection.
            pendingAction = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(net.mivorio.dev710560.app826327.R.string.Audio357645_activity_title);
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String result = "Audio";
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean result = false;
        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes array resource.
        String[] result = getResources().getStringArray(net.mivorio.dev710560.app826327.R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean result = false;
        return result;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        boolean result = activityHelper.isReachable(this, "material");
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean result = true;
        return result;
    }

    /**
     * Handles only the return from the write-settings screen. If the grant is now held and a
     * request was recorded, the storage-permission step continues with the same code and row;
     * otherwise the request is dropped. Every result is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == INTENT_ACTIVITY_WRITE_SETTINGS ) {
            if (canWriteSettings()) {
                if( pendingReqCode != -1 && pendingItemType != -1 ) {
                    requestStoragePermissionFor(pendingReqCode, pendingItemType);
                }
            } else {
                pendingReqCode = -1;
                pendingItemType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The play button hands the whole playlist to the service, starting at its current index, or 0
     * without a playlist. Pause and stop send service actions. Prev and next act on the service
     * only while this playlist is active and otherwise just move the local cursor. The shuffle
     * button toggles the mode, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if( view != null) {
            int viewId = view.getId();
            if( viewId == net.mivorio.dev710560.app826327.R.id.play ) {
                if( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if( viewId == net.mivorio.dev710560.app826327.R.id.pause ) {
                if (audioService != null ) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if( viewId == net.mivorio.dev710560.app826327.R.id.stop ) {
                if (audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if( viewId == net.mivorio.dev710560.app826327.R.id.prev ) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without active playback the cursor moves locally and the list is redrawn, so
                    // the highlighted row changes but nothing plays.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, net.mivorio.dev710560.app826327.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if( viewId == net.mivorio.dev710560.app826327.R.id.next ) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, net.mivorio.dev710560.app826327.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if( viewId == net.mivorio.dev710560.app826327.R.id.indicator_shuffle ) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so this toggle switches it off.
                if( shuffleMode == ShuffleMode.SEQUENTIAL  ) {
                    shuffleMode = ShuffleMode.SHUFFLE ;
                    String toastMessage = getString(net.mivorio.dev710560.app826327.R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, toastMessage);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL ;
                    String toastMessage = getString(net.mivorio.dev710560.app826327.R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, toastMessage);
                }
            } else if( viewId == net.mivorio.dev710560.app826327.R.id.indicator_repeat ) {
                RepeatMode repeatMode = getRepeatMode();
                // Cycle order: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF,
                // each with its own toast.
                switch( repeatMode ) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        String toastMessage = getString(net.mivorio.dev710560.app826327.R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        toastMessage = getString(net.mivorio.dev710560.app826327.R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        toastMessage = getString(net.mivorio.dev710560.app826327.R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row index and the group id the action. A disabled tone or share
     * group breaks out to the final return true, so the click is still consumed. Groups without a
     * case go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 carries no row, so the superclass handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if( ringtoneEnabled ) {
                    // Where the settings grant is already held, the flow goes straight to the
                    // storage permission; otherwise it first opens the write-settings screen.
                    if( canWriteSettings() ) {
                        requestStoragePermissionFor(1, index);
                    } else {
                        requestWriteSettingsPermissionFor(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if( notificationEnabled ) {
                    if( canWriteSettings() ) {
                        requestStoragePermissionFor(2, index);
                    } else {
                        requestWriteSettingsPermissionFor(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if( alarmEnabled ) {
                    if( canWriteSettings() ) {
                        requestStoragePermissionFor(3, index);
                    } else {
                        requestWriteSettingsPermissionFor(3, index);
                    }
                    return true;
                }
                break;
            case 4:
                if( shareEnabled ) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            String trackDescription = describeTrack(currentItem);
                            // If the description comes back empty, the app name for
                            // fallbackStationId is used in the listening_to text instead.
                            if (trackDescription.length() == 0) {
                                String stationName = ResourceUtils.getAppName(this, fallbackStationId);
                                trackDescription = getString(net.mivorio.dev710560.app826327.R.string.listening_to, stationName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, net.mivorio.dev710560.app826327.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev710560.app826327.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if( shareIntent != null ) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
            // metadata fetch for pendingItem. This group always reports the click as handled.
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        pendingItem = item1;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // Download-then-play, only for downloadable items that are not live streams. A
                // PLAY PendingIntent carrying the row, the playlist id and title, the manager
                // prefix and a nested playlist-load PendingIntent goes to the cache service with
                // the download. The service is called directly when bound, or through a DOWNLOAD
                // intent otherwise.
                if( playlist != null ) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // PendingIntent matching compares request code and intent but ignores
                        // extras, so with flag 0 a repeated code and action would return an
                        // earlier intent with its old extras. Each one here takes its code from
                        // IdGenerator.next.
                        int requestCode = IdGenerator.next();
                        Playlist newPlaylist = playlist;
                        String title = item1.title;
                        Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                        if( newPlaylist != null ) {
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio357645_PlaylistManager.getActionPrefix());
                        if( title != null && !title.isEmpty() ) {
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio357645_PlaylistManager.createLoadIntent(this, "Audio357645_playlist.json");
                        playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        // A null PendingIntent ends the action with an error toast, but the click
                        // is still consumed.
                        if( autoPlayIntent != null ) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(item1.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD");
                                intent.setClass(getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item1.uri);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, net.mivorio.dev710560.app826327.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                // Download only, under the same downloadable and not-live-stream conditions as
                // group 11, with AUTOPLAY false when the request goes by intent.
                if( playlist != null ) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if( audioCacheService != null) {
                            audioCacheService.downloadFile(item1.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item1.uri);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback as for
                // download and delete.
                if( playlist != null && audioCacheService != null ) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
                break;
            case 14:
                // Fall through
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause
                if( audioService != null ) {
                    // Pause and stop act only when the chosen row is the current one in the
                    // playlist the service is playing; any other row falls through as handled
                    // without effect.
                    boolean canPauseItem = playlist != null
                            ? playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)
                            : false;
                    if( canPauseItem ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                // Stop
                if( audioService != null ) {
                    boolean canStopItem = playlist != null
                            ? playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)
                            : false;
                    if( canStopItem ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18:
                // Reset (position)
                if( audioService != null && playlist != null) {
                    boolean canResetItem = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        }
                        canResetItem = true;
                    } else if( audioCacheService != null ) {
                        audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        canResetItem = true;
                    }
                    if( canResetItem ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy directly when the cache service is bound, or otherwise
                // through a DELETE intent.
                if( playlist != null ) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if( audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls, wires the click listeners, sets up the list, restores instance state
     * and reads the autoplay extra. It then starts the playlist: through the manager when
     * expandable and no load is running, or by building it from the arrays and filling the list at
     * once. The volume stream and toolbar colours are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(net.mivorio.dev710560.app826327.R.string.Audio357645_activity_title);

        ViewStub stub = (ViewStub) findViewById(net.mivorio.dev710560.app826327.R.id.music_controls);
        if( stub != null ) {
            stub.setLayoutResource(net.mivorio.dev710560.app826327.R.layout.music_controls);
            // NO_ID lets the inflated controls keep their own layout id instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if( playButton == null ) playButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.play);
        if( playButton != null ) playButton.setOnClickListener(this);
        if( pauseButton == null ) pauseButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.pause);
        if( pauseButton != null ) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.prev);
        if( prevButton != null ) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.next);
        if( nextButton != null ) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.indicator_shuffle);
        if( shuffleButton != null ) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(net.mivorio.dev710560.app826327.R.id.indicator_repeat);
        if( repeatButton != null ) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(net.mivorio.dev710560.app826327.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // These keys mirror those written in onSaveInstanceState. A restored status text is shown
        // again at once.
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if( statusText != null ) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if( intent != null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading, no new request is sent, and on a fresh start only
        // the flags are computed. A running expansion gets its spinner back.
        if( !Audio357645_PlaylistManager.isLoading(this) ) {
            playlistExpandable = Playlist.isExpandable(this,
                    net.mivorio.dev710560.app826327.R.array.Audio357645_track_types,
                    net.mivorio.dev710560.app826327.R.array.Audio357645_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                long maxAgeMillis = DEFAULT_PLAYLIST_VALIDITY_MILLISECS;
                // A restored track info dialog or pending fetch forces a maximum age of 0.
                if (showingTrackInfo || pendingItem != null) maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four track arrays with
                // the stored modes, so the list fills without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio357645/playlist_826327_710560_357645";
                expander = expander.withResources(this, net.mivorio.dev710560.app826327.R.array.Audio357645_track_files,
                        net.mivorio.dev710560.app826327.R.array.Audio357645_track_titles,
                        net.mivorio.dev710560.app826327.R.array.Audio357645_track_descriptions,
                        net.mivorio.dev710560.app826327.R.array.Audio357645_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this,
                        net.mivorio.dev710560.app826327.R.array.Audio357645_track_types,
                        net.mivorio.dev710560.app826327.R.array.Audio357645_track_files);
                refreshAction = playlistExpandable;
            }
            if (Audio357645_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(net.mivorio.dev710560.app826327.R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null ) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme derive colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog, and onPrepareDialog
     * fills it on each show. Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog
     * and onSaveInstanceState. Dialog 3 is an indeterminate spinner whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev710560.app826327.R.layout.audio_track_info, null);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                        .setTitle(net.mivorio.dev710560.app826327.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(net.mivorio.dev710560.app826327.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Removing the dialog only when a task was running means the next
                        // showDialog(3) creates a fresh one and prepares a new fetch.
                        if( currentTask != null ) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps or removes the share and refresh actions by flag, and starts a refresh animation that
     * was deferred until refreshMenuItem existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev710560.app826327.R.menu.audio_list_options_menu, menu);

        if( showShareAction ) {
            MenuItem menuItem = menu.findItem(net.mivorio.dev710560.app826327.R.id.share);
            if( menuItem != null ) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( menuItem != null ) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(net.mivorio.dev710560.app826327.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(net.mivorio.dev710560.app826327.R.id.share);
        }

        if( refreshAction ) {
            refreshMenuItem = menu.findItem(net.mivorio.dev710560.app826327.R.id.refresh);
            // Runs after refreshMenuItem is assigned, so startRefreshAnimation can expand the item
            // instead of deferring again.
            if( progressWhenReady ) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev710560.app826327.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdHost = (LinearLayout) findViewById(net.mivorio.dev710560.app826327.R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdHost);
    }

    /**
     * Cancels the fetch and drops the item and service references before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if( currentTask != null ) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles stop, refresh, the go-to-current notice, the repeat and shuffle choices and share.
     * The repeat choices count as handled only with a playlist, and the shuffle choices never set
     * handled, so those clicks also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch( item.getItemId() ) {
            case net.mivorio.dev710560.app826327.R.id.stop:
                if( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case net.mivorio.dev710560.app826327.R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can return to the
                // same row when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case net.mivorio.dev710560.app826327.R.id.goto_current_track:
                Toast.makeText(this, net.mivorio.dev710560.app826327.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case net.mivorio.dev710560.app826327.R.id.repeat_mode_off:
                if( playlist != null ) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev710560.app826327.R.id.repeat_mode_single:
                if( playlist != null ) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev710560.app826327.R.id.repeat_mode_all:
                if( playlist != null ) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev710560.app826327.R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE , null);
                break;
            case net.mivorio.dev710560.app826327.R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL , null);
                break;
            // The share text is built from the service's now-playing text plus the uri of a remote
            // item; failing that, from describeTrack of the playlist's current item; failing that,
            // from the app name for fallbackStationId.
            case net.mivorio.dev710560.app826327.R.id.share:
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(net.mivorio.dev710560.app826327.R.string.no_track))) {
                        trackDescription = getString(net.mivorio.dev710560.app826327.R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackDescription.length() > 0) trackDescription += " ";
                        trackDescription += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        trackDescription = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (trackDescription.length() == 0) {
                    String stationName = ResourceUtils.getAppName(this, fallbackStationId);
                    trackDescription = getString(net.mivorio.dev710560.app826327.R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        // Returns true when handled here, and otherwise the superclass's answer.
        return handled ? handled : (super.onOptionsItemSelected(item) ? true : false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written each time the activity leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, sets the title, or track_has_no_title when it is empty, and shows each of the
     * artist, album, year, stream and description sections with its heading and divider only when
     * its text is non-empty. For dialog 3, starts the metadata fetch for pendingItem, or posts an
     * error runnable when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            boolean shown = showingTrackInfo;
            if (shown) {
                if (trackInfoView != null) {
                    TextView trackInfo = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.title_text);
                    if (trackInfo != null)
                        trackInfo.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(net.mivorio.dev710560.app826327.R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.artist_heading);
                    View line = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.artist_line);
                    trackInfo = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoArtist);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (trackInfo != null) trackInfo.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.album_heading);
                    line = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.album_line);
                    trackInfo = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoAlbum);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (trackInfo != null) trackInfo.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.year_heading);
                    line = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.year_line);
                    trackInfo = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoYear);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (trackInfo != null) trackInfo.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.shoutcast_line);
                    trackInfo = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoShoutcast);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (trackInfo != null) trackInfo.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.description_heading);
                    line = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.description_line);
                    trackInfo = (TextView) trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoDescription);
                            trackInfo.setVisibility(View.VISIBLE);
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.scrollview);
                            if (scroller != null) {
                                // Posted so the scroll runs after the description has been laid
                                // out; scrolling before layout would have no content to move over.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (trackInfo != null) trackInfo.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pending = pendingItem;
            if (pending != null) {
                if (pending.type.isLiveStream()) {
                    // A live stream whose uri equals lastFailedUrl is not fetched again; the
                    // dialog opens with empty stream info instead.
                    if (isNewUrl(pending.uri)) {
                        pendingItem = pending;
                        Audio357645ShoutcastListener callback = new Audio357645ShoutcastListener(this, pending);
                        MetadataTask task = new MetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]{pending.uri});
                    } else {
                        ShoutcastInfo shoutcastInfo = ShoutcastInfo.empty();
                        showTrackInfo(pending, shoutcastInfo);
                    }
                } else {
                    pendingItem = pending;
                    Audio357645TrackInfoListener callback = new Audio357645TrackInfoListener(this, pending);
                    // Asset items are opened from the app's assets under the playlist folder when
                    // one is set. For example, folder "tracks" and uri "a.mp3" give
                    // "tracks/a.mp3".
                    if( pending.isAsset() ) {
                        MetadataTask pendingTask = new MetadataTask(callback);
                        currentTask = pendingTask;
                        try {
                            String fileName = pending.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if( folder != null && !"".equals(folder) )
                                fileName = folder + "/" + fileName;
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(fileName);
                            pendingTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if( handler != null ) {
                                Runnable r = new Audio357645TrackInfoFallbackRunnable(this, pending);
                                handler.post(r);
                            }
                        }
                    } else {
                        MetadataTask pendingTask = new MetadataTask(callback);
                        currentTask = pendingTask;
                        pendingTask.execute(new String[]{pending.uri});
                    }
                }
            } else {
                if( handler != null ) {
                    Runnable r = new Audio357645TrackInfoErrorRunnable(this);
                    handler.post(r);
                }
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(net.mivorio.dev710560.app826327.R.id.shuffle_mode);
        if( menuItem != null ) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final ShuffleMode shuffleMode = getShuffleMode();
                final int matchShuffleMenuItemId;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    matchShuffleMenuItemId = net.mivorio.dev710560.app826327.R.id.shuffle_mode_off;
                } else {
                    matchShuffleMenuItemId = net.mivorio.dev710560.app826327.R.id.shuffle_mode_on;
                }
                MenuItem itemToCheck = subMenu.findItem(matchShuffleMenuItemId);
                if( itemToCheck != null ) itemToCheck.setChecked(true);
            }
        }
        menuItem = menu.findItem(net.mivorio.dev710560.app826327.R.id.repeat_mode);
        if( menuItem != null ) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = net.mivorio.dev710560.app826327.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = net.mivorio.dev710560.app826327.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = net.mivorio.dev710560.app826327.R.id.repeat_mode_all;
                        break;
                    case OFF:
                        repeatItemId = net.mivorio.dev710560.app826327.R.id.repeat_mode_off;
                        break;
                }
                MenuItem itemToCheck = subMenu.findItem(repeatItemId);
                if( itemToCheck != null ) itemToCheck.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For codes 1 to 3 with the first result granted, the tone is set for the row recorded in
     * pendingItemType. A denial does nothing, and the pending state is cleared after any result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch( requestCode ) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingReqCode = -1;
        pendingItemType = -1;
    }

    /**
     * Applies only to expandable playlists. If the manager reports EXPANDED, the playlist is
     * expanded again from resources; if it reports SAVED, the file is reloaded with the 24-hour
     * limit. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if( playlistExpandable ) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio357645_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = DEFAULT_PLAYLIST_VALIDITY_MILLISECS;
                loadPlaylist(maxAgeMillis);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state, the refresh and expandable flags and the status text under the
     * keys onCreate reads back. The dialog's scroll offset is captured only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if( pendingItem != null ) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(net.mivorio.dev710560.app826327.R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with its START action unless bound or binding, binds the cache service,
     * and registers each receiver only if it is not already registered. It then refreshes the
     * controls with whatever service reference is held; onServiceConnected refreshes them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The service broadcasts for state, now-playing text, position, track change and error
            // all go to AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if( setRingtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if( playlistManagerReceiver == null ) {
            // Every playlist manager outcome goes to PlaylistManagerReceiver; onStop unregisters
            // it, so results that arrive while stopped are not delivered to it.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters all receivers. It then drops the cached title and seek
     * views and stops the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if( playlistExpandable ) {
            if (!Audio357645_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int tintSwatch) {
        // A swatch of -1 leaves the controls' background unchanged, but the tint colour is still
        // applied.
        if( swatch != -1 ) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(net.mivorio.dev710560.app826327.R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(tintSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout that holds the recycler, the music_controls stub and the content ad area, all
        // looked up in onCreate.
        setContentView(net.mivorio.dev710560.app826327.R.layout.audio_main);
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED adopt the playlist from the static
     * slot with the stored modes, share it with the service and refresh the list and indicators.
     * LOADED also saves it and refreshes playback, NOT_LOADED falls back to expanding, and ERROR
     * stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the playlist shown before this load. A service with no playlist counts as
                // reloading.
                boolean reloadingActivePlaylist = audioService != null ?
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist))
                        : false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio357645_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    shareLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted playlist, now carrying the stored modes, is written back to the
                    // file.
                    savePlaylist();
                    if (reloadingActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if( timeBlinker != null ) timeBlinker.start();
                    }
                }
            } else if( "net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();
            } else if( "net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean reloadingActivePlaylist = audioService != null ?
                        (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)) : false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio357645_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    shareLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (reloadingActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when the slot was empty, so a failed handover does not
                // leave it running.
                stopRefreshAnimation();
            } else if( "net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if( "net.mivorio.dev710560.app826327.Audio357645.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String status = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if( status != null ) {
                    // valueOf throws IllegalArgumentException for a status that names no
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch( playlistStatus ) {
                        case ERROR_LOADING: break;
                        case ERROR_SAVING: break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * onReceive takes no action for any intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, ignoring all of them unless the service is
     * playing this playlist. STATE_CHANGED switches buttons, times and blinking by state and
     * redraws the list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED updates the
     * title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) return;
            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for an
                // unknown name and for null.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    case Stopped:
                        if( seekBar == null) seekBar = (SeekBar) findViewById(net.mivorio.dev710560.app826327.R.id.seekbar);
                        if( seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlinking();
                        // On stop, a real track title is blanked, but a title already reading
                        // no_track is left as it is.
                        if( statusText != null && !statusText.equals(getString(net.mivorio.dev710560.app826327.R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        if( seekBar != null ) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if( timeBlinker != null ) timeBlinker.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
                if( seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text that arrives after the
                // service has stopped blanks the title instead, unless the title already reads
                // no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(net.mivorio.dev710560.app826327.R.string.no_track)) ) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(net.mivorio.dev710560.app826327.R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action) ) {
            } else if("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action) ) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if( errorMessage != null ) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Both ringtone service results are recognised, and neither changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if( "net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Runs a background pass over the playlist that reconciles the cache service's entries with
     * the files on disk and with the current playback. It returns whether any entry changed, and
     * onPostExecute redraws the list in that case. Each loop also stops once the task is
     * cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio357645 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged = false;
            Playlist playlist = activity.playlist;
            if( playlist != null && activity.audioCacheService != null ) {
                boolean limitToKept = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // An item counts as current only when the service plays this playlist;
                    // otherwise it is compared with AudioItem.empty(), and each use of
                    // isItemCurrent is also gated on isCurrentPlaylist.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = isCurrentPlaylist ?activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for( int index = 0; index < count && !isCancelled(); index++ ) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isItemCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A file counts only while caching is enabled. With the cache
                                    // disabled, every flagged entry loses its flag and every
                                    // DOWNLOADED entry goes back to NONE. Example: cache on and
                                    // "a.mp3" present on disk, so a DOWNLOADED entry is flagged as
                                    // cached.
                                    boolean hasFile = limitToKept && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if( !hasFile ) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = limitToKept && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if (hasFile) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only with auto-download on, and
                                // only when the item is downloadable and not a live stream.
                                if( autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if( !isCurrentPlaylist || !isItemCurrent ) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The current item's entry is set to STREAMING, PLAYING or PAUSED to
                            // match the service. A stopped service changes nothing here.
                            if( isCurrentPlaylist && isItemCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Update status
                    int count = activity.playlist.size();
                    listChanged = false;
                    for( int index = 0; index < count && !isCancelled(); index++ ) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if( cacheItem.cached ) {
                                    boolean hasFile = limitToKept && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if( !hasFile ) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = limitToKept && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if( hasFile ) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if( activity.playlist != null ) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed because an untyped AsyncTask returns Object; onPostExecute casts it back.
            Boolean resultWrapper = new Boolean(listChanged);
            return resultWrapper;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;
            // Skipped when the task was cancelled or nothing changed, so a stopped activity's list
            // is not touched.
            if( !isCancelled() && listChanged && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
