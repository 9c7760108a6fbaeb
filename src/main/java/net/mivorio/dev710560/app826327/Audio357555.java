/*
 * Runs an audio playlist screen: it gets the playlist, shows it in a RecyclerView with transport,
 * shuffle, repeat and seek controls, and drives a bound AudioService by sending it action intents.
 * Playlists are built straight from resource arrays or loaded and expanded by
 * Audio357555_PlaylistManager, whose results, like the service's state changes, arrive as local
 * broadcasts handled by inner receivers. onStart binds AudioService and AudioCacheService and
 * registers the receivers; onStop reverses all of it. Row context menus add track info fetched by
 * MetadataTask, sharing, cache actions, and setting a sound through a write-settings then storage
 * permission chain.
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
 * Handles its own control-bar clicks plus row clicks and row context-menu creation from
 * PlaylistAdapter; refreshPlaylistView passes this activity as those listeners when it creates the
 * adapter.
 */
public class Audio357555 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Passed unchanged to ResourceUtils.getAppName when a share text falls back to the app name.
     */
    int themeColor = -1;

    /**
     * Last real toolbar swatch received in onToolbarSwatchReady, used as the background of the
     * music controls bar; a swatch of -1 leaves it unchanged.
     */
    private int toolbarColor;

    private static boolean enabled = true;
    /**
     * Static, so one ParentChecker is shared by every instance of this activity; isParentReachable
     * asks it about the "material" parent.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * -1 in both fields means no sound request is in progress. A request stores its
     * REQUEST_WRITE_EXTERNAL_STORAGE_* code and playlist row here, so the answer, which arrives
     * later in onActivityResult or onRequestPermissionsResult, still knows which track and which
     * sound type were asked for.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTarget = -1;

    /**
     * Request codes for the runtime storage permission; onRequestPermissionsResult maps 1, 2 and 3
     * back to the ringtone, notification and alarm types. Code 50 goes with startActivityForResult
     * for the system write-settings screen and differs from all three, so onActivityResult can
     * tell it apart.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Sound types sent to SetRingtoneService in its RINGTONE_TYPE extra and turned into labels by
     * getRingtoneTypeLabel, which throws for any other value such as 3.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: 3 is the
     * indeterminate progress shown while metadata loads, 2 the finished track info.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Non-null exactly while registered with the LocalBroadcastManager: onStart creates and
     * registers each receiver, onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The metadata fetch currently running for the track info dialog, or null; kept so the
     * progress dialog's cancel listener and onDestroy can cancel it.
     */
    MetadataTask remoteTask;

    /**
     * Cached title view and the last text written to it. statusText survives recreation under the
     * StatusText key; setting titleView to null forces the next setTrackTitle to look the view up
     * again and lets refreshPlaybackUi replace the title.
     */
    private TextView titleView;
    private String statusText;

    /**
     * Name of the shared preferences file returned by getPrefs, which stores the repeat and
     * shuffle modes; the list scroll position and player state go to getPreferences instead.
     */
    private static final String SETTINGS_KEY = "net.mivorio.dev710560.app826327.AudioActivity";

    /**
     * buildEventName appends this to "audio", giving "audio_event".
     */
    private static final String TIME_EVENT_SUFFIX = "_event";

    /**
     * Menu group ids on the row context menu: the group picks the action in onContextItemSelected
     * while the item id carries the playlist row. onCreateItemContextMenu adds groups 1, 2, 3, 4
     * and 6; the others have handlers in onContextItemSelected.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESTART = 18;
    private static final int CONTEXT_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * serviceBound turns true in onServiceConnected; bindingRequested turns true as soon as
     * bindService is called, so onStart does not bind a second time while the first connection is
     * still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;

    /**
     * Gate the ringtone, notification and alarm entries of the row context menu and the matching
     * actions in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Texts shown by the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the view and hides any empty section, and onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * shareEnabled gates the share entry of the row context menu; shareMenuEnabled decides in
     * onCreateOptionsMenu whether the toolbar share action is kept and always shown, or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Tints for the control icons and texts: activeColor for enabled or selected state,
     * inactiveColor for shuffle and repeat when off. applyToolbarTheme recomputes both from the
     * toolbar theme or swatch.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;

    /**
     * Next visibility the blinker applies to the current-time label; flipped on every blink.
     */
    private boolean blinkVisible = false;

    /**
     * Track whose info the progress dialog is loading. It is saved under GettingTrackInfo, and its
     * presence in a restored bundle is what onCreate treats as a recreated activity.
     */
    AudioItem pendingTrack;

    /**
     * Compared with a live stream's uri in hasNewLastBadHtml: when they are equal, onPrepareDialog
     * skips the fetch and shows the info without station status. Restored from the LastBad7Html
     * bundle key.
     */
    volatile String lastBadHtml;

    /**
     * The inflated track info layout from onCreateDialog, reused by onPrepareDialog and read by
     * onSaveInstanceState for its scroll offset, which trackInfoScrollY holds until the dialog is
     * prepared again.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * playlistExpandable records whether Playlist.isExpandable says the resource arrays need
     * expanding through the playlist manager; it also switches on saving in onStop and reloading
     * in onRestart. autoPlayPending asks for row 0 to be played once both service and playlist are
     * ready. retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in
     * onPause.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * rotation holds the display rotation read in onCreate. autoPlayTrack is the row requested by
     * the launching intent's AutoPlayTrack extra, -1 for none, and is reset to -1 once handled in
     * refreshPlaylistView or onServiceConnected.
     */
    private int rotation = -1;
    private int autoPlayTrack = -1;

    /**
     * refreshMenuItem is the toolbar refresh action, null before the menu is built or when it has
     * no refresh action. startProgressPending remembers a spinner requested before that item
     * existed so onCreateOptionsMenu can start it; needRefreshAction decides whether the refresh
     * action is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog is meant to be visible; set by showTrackInfo and cleared by
     * the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;

    private static final String PERMISSION_TO_WRITE_FILES = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * File the playlist manager loads from and saves to; the same name goes into every LOAD, SAVE
     * and EXPAND intent and into createLoadIntent.
     */
    private static final String PLAYLIST_FILENAME = "Audio357555_playlist.json";

    /**
     * Keys in the getPrefs file; the values are enum names, read back with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Keys written by savePlaybackState into the activity's own preferences.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Part of the playlist name, giving "Audio357555/playlist_826327_710560_357555".
     */
    private static final String PLAYLIST_ID = "826327_710560_357555";

    /**
     * Actions understood by Audio357555_PlaylistManager; each is sent with startService, and the
     * outcome comes back as a local broadcast to PlaylistManagerReceiver.
     */
    private static final String ACTION_EXPAND = "net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.action.SAVE";

    /**
     * The playlist shown by the list. It may be replaced by the playlist manager's result or by
     * the service's own matching Playlist object in onServiceConnected, so code reads this field
     * each time instead of holding on to an older object.
     */
    private Playlist playlist;

    /**
     * Background cache reconciliation, started when AudioCacheService connects and cancelled in
     * onStop.
     */
    private CacheRefreshTask cacheTask;

    /**
     * seekBar is looked up again by each refreshPlaybackUi and set to null in onStop; the time
     * views are looked up on first use by setCurrentTime and setTotalTime.
     */
    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Obtained from the binder in playerConnection; null until the first connection and again
     * after onDestroy. Playback commands are intents addressed to audioService.getClass() with the
     * action names it supplies, so almost every action checks this field first.
     */
    private AudioService audioService;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;

    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Play and pause share one slot: updatePlayPauseButtons keeps exactly one of them visible when
     * both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Bound cache service, or null before connection; cacheBound mirrors the connection and is
     * cleared in onStop after unbinding. Most cache actions fall back to starting the service with
     * an intent when it is not bound.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private CacheHelper cacheUpdater;

    /**
     * Created when the activity object is constructed, so posted runnables run on the thread that
     * built the activity; showTrackInfo and the failure paths of onPrepareDialog post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible using blinkVisible. It
     * is started when playback pauses and stopped by stopBlinking, which also forces the label
     * back to visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service once and reposts itself one second
     * later only while the service is playing, so the updates stop by themselves after pause or
     * stop; refreshPlaybackUi posts it again when playback is shown.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Ends the loop once onStop has set seekBar to null or no service is known.
            if ((audioService == null) || (seekBar == null)) return;

            int position = audioService.getCurrentPosition();
            // -1 means the service has no position yet; the label then shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }

        }
    };

    /**
     * Builds the share sentence for a track by formatting R.string.listening_to with a description
     * of it. With a title, the description is the title plus a parenthesised list of whichever of
     * artist, album and year are non-empty, in that order; remote tracks get their uri appended.
     * Example: title Song, artist Band, no album, year 1999, remote uri u gives "Song (Band, 1999)
     * u". Without a title the uri alone is used, and with neither an empty string is formatted in.
     */
    private String buildNowPlayingText(AudioItem track) {

        String nowPlaying = "";

        if ((track != null)
                && (track.title != null)
                && (track.title.length() > 0)) {
            nowPlaying = track.title;
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // Parentheses appear only if at least one part follows, so a bare title stays just the
            // title.
            boolean addParentheses = (hasArtist || hasAlbum || hasYear);
            if (addParentheses) {
                nowPlaying += " (";
            }
            if (hasArtist) {
                nowPlaying += artist;
                if (hasAlbum) {
                    nowPlaying += ", " + album;
                }
                if (hasYear) {
                    nowPlaying += ", " + year;
                }
            } else if (hasAlbum) {
                nowPlaying += album;
                if (hasYear) {
                    nowPlaying += ", " + year;
                }
            } else if (hasYear) {
                nowPlaying += year;
            }
            if (addParentheses) {
                nowPlaying += ")";
            }
            if (track.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += track.uri;
            }
        } else if ((track != null)
                && (track.uri != null)
                && (track.uri.length() > 0)) {
            nowPlaying = track.uri;
        }

        String listeningTo = this.getString(R.string.listening_to, nowPlaying);

        return listeningTo;
    }

    /**
     * Storage step of setting a sound: records the request, then either asks for
     * WRITE_EXTERNAL_STORAGE or, when it is already granted, calls setRingtone at once and clears
     * the pending state. When the system says a rationale is due, the explanation dialog comes
     * first and only its OK button issues the request; the answer arrives in
     * onRequestPermissionsResult, which reads the row from pendingRequestTarget.
     */
    private void requestStoragePermissionAndSet(int requestCode, int targetIndex) {
        pendingRequestCode = requestCode;
        pendingRequestTarget = targetIndex;
        if (ContextCompat.checkSelfPermission(this, PERMISSION_TO_WRITE_FILES) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION_TO_WRITE_FILES)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than the parameter because
                                        // this runs later, from the dialog.
                                        ActivityCompat.requestPermissions(Audio357555.this, new String[]{PERMISSION_TO_WRITE_FILES}, pendingRequestCode);
                                        break;
                                    // Declining or dismissing the explanation abandons the
                                    // request, so no later result acts on this row.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestTarget = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTarget = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestTarget = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{PERMISSION_TO_WRITE_FILES}, requestCode);
            }
        } else {
            // Permission already held: map the request code straight to a sound type. Example:
            // code 2 sets the notification sound for targetIndex.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(targetIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtone(targetIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtone(targetIndex, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTarget = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMS as its
     * MAX_AGE_MILLISECS extra; callers pass one day (24 * 60 * 60 * 1000 = 86,400,000 ms) or 0.
     * The result returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent(ACTION_LOAD, null, this, Audio357555_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Shows a plain OK/Cancel alert. Both buttons go to the same listener, which tells them apart
     * by the BUTTON_POSITIVE or BUTTON_NEGATIVE value it receives; dismissing with back or an
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
        alert.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
        alert.create().show();
    }

    /**
     * Last step of the track info flow: clears the running-task markers, then on the handler's
     * thread swaps the progress dialog for the info dialog. Clearing pendingTrack keeps
     * onSaveInstanceState from saving a finished request as still in progress.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo status) {
        remoteTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcastInfo = "";
                    // Station status is used only when it is non-null and not the object returned
                    // by ShoutcastInfo.empty(), compared by reference. The title then gets the
                    // current song after a blank line, and five lines list online state, current
                    // and unique listeners, peak, maximum and bitrate.
                    if (status != null && status != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = (status.getSongTitle().length() > 0) ? (item.title + newline + newline + status.getSongTitle()) : item.title;
                        String current = getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, status.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, status.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, status.bitrate);
                        // A status code of 0 reads as offline, any other value as online.
                        String online = (status.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcastInfo = online + newline + current + newline + peak + newline + max + newline + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, station status and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies the fields set above into
                    // the view.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * icon and the getPrefs file, where getRepeatMode reads it back; commit writes synchronously.
     * A non-empty text is shown as a toast, and the menu paths pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, reshuffling when
     * switching to SHUFFLE, then updates the icon and stores the mode for getShuffleMode.
     * Switching to SEQUENTIAL only sets the mode on each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled separately only when there is no local list or
                // hasSameOrder reports a different order from the freshly shuffled local one.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Picks the icon for the mode: the repeat-one icon for ONE_TRACK and the plain repeat icon
     * otherwise, tinted activeColor while repeating and inactiveColor when off. Any other mode
     * falls through to the off look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Tints the shuffle button activeColor when shuffling and inactiveColor otherwise; only the
     * sequential branch resets the drawable, so the SHUFFLE branch keeps whatever drawable the
     * button already shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml null, any
     * non-null uri gives true; a null uri always gives false.
     */
    private boolean hasNewLastBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Write-settings step on API 23 and above when the app cannot yet write system settings:
     * records the pending request and, once the user confirms, opens the system's
     * manage-write-settings screen for this package. The result is read in onActivityResult under
     * REQUEST_WRITE_SETTINGS_PERMISSION, which goes on to the storage step or abandons the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int targetIndex) {
        pendingRequestCode = requestCode;
        pendingRequestTarget = targetIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestTarget = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTarget = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTarget = -1;
                    }
                });
    }

    /**
     * Shows non-empty text in a short toast. One Toast object is created lazily and reused, so
     * each call updates and re-shows that toast; null or empty text does nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio357555.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the total-time view up on first use and keeps it; a missing view is ignored.
     */
    private void setTotalTime(String timeStr) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Derives the control colors and applies them. A swatch of -1 means none: activeColor becomes
     * the text color ThemeUtils picks for the toolbar theme's background, or stays unchanged
     * without that theme attribute. inactiveColor is the secondary text color for that background,
     * or activeColor itself without a theme. Play, pause, prev, next, title and both time labels
     * take activeColor; shuffle and repeat start with inactiveColor until their update methods
     * retint them.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, themeResourceId));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, themeResourceId), activeColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Final step of setting a sound, reached once permissions are held. It checks in order that
     * external storage is mounted, a playlist exists, the row is valid, the track is not a live
     * stream and, for the ringtone type only, that the device has telephony; the first failed
     * check shows a long toast. On success SetRingtoneService gets the item, the playlist folder
     * and the type. Example: a notification sound on a device without a phone passes, since only
     * RINGTONE_TYPE_RINGTONE needs one.
     */
    private void setRingtone(final int trackIndex, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isPhoneAvailable() || ringtoneType != RINGTONE_TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(Audio357555.this, SetRingtoneService.class);
                            serviceIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts playing one row. It moves the local playlist's current index first, then, if the
     * adapter has an item there and the service is known, hands the whole playlist to the service
     * and sends the play action with the row in TRACK_INDEX. With no service yet nothing plays,
     * though the index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter rather than the playlist, so a row the adapter cannot
        // supply plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // replace it with the service's now-playing text.
            titleView = null;
            // The service object can be known while unbound, because onServiceDisconnected clears
            // only serviceBound; binding again lets onServiceConnected refresh the UI. When still
            // bound, the UI is refreshed right away.
            if (!serviceBound) {
                bindingRequested = true;
                this.bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Looks the current-time view up on first use and keeps it; a missing view is ignored.
     */
    private void setCurrentTime(String timeStr) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Returns "audio" followed by TIME_EVENT_SUFFIX, that is "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + TIME_EVENT_SUFFIX;
    }

    /**
     * Maps a RINGTONE_TYPE_* value to its label for the error toasts; any other value throws
     * IllegalArgumentException, so callers must pass 1, 2 or 4.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int textResourceId = 0;
        switch (ringtoneType) {
            case RINGTONE_TYPE_ALARM:
                textResourceId = R.string.alarm_sound;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                textResourceId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_RINGTONE:
                textResourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textResourceId);
    }

    /**
     * Records the text in statusText before touching the view, so it is saved and compared even
     * when the view is not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the background. An empty playlist with
     * this screen's name, modes and id is registered with the manager first, then the EXPAND
     * intent passes the ids of the file, title, description and type arrays and asks for the
     * result to be saved to PLAYLIST_FILENAME. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpand() {
        Intent managerIntent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio357555_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Audio357555/playlist_" + PLAYLIST_ID;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio357555_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        managerIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357555_track_files);
        managerIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357555_track_titles);
        managerIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357555_track_descriptions);
        managerIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357555_track_types);
        managerIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: creates the adapter on the first call, with this activity as
     * click and context-menu listener, and afterwards only swaps its playlist; then scrolls to the
     * row saved by savePlaybackState. It also runs any pending auto-play, but only once the
     * service is known; while audioService is null, onServiceConnected does it instead.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio357555));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex lives in the activity's own preferences, not the getPrefs file; 0 when never
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A requested row plays only if the service is stopped, or paused on a different
            // playlist, so playback already running is not interrupted here. Example: service
            // paused on this same playlist with autoPlayTrack 3: nothing plays, but the request is
            // still consumed.
            if (autoPlayTrack >= 0) {
                boolean playlistIsSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistIsSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so autoPlayPending stays as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Row tap from PlaylistAdapter; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = buildEventName();
        String eventType = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry uses the row position as its item id and the
     * action as its group id, which is how onContextItemSelected recovers both. Nothing is added
     * for an invalid row, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio357555_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentChecker whether the "material" parent is reachable from this activity.
     */
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If the permission is now granted and a request
     * is still pending, go on to the storage permission step with the same code and row; otherwise
     * drop the pending request. Every result also reaches the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestTarget != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingRequestTarget);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestTarget = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the local playlist to the service and starts at its
     * current index (0 without a playlist); pause and stop send the service's own action. Prev and
     * next go to the service only when it plays this playlist; otherwise they move the local index
     * and redraw the list, leaving whatever else is playing alone.
     */
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = 0;
                if (this.playlist != null) {
                    startIndex = this.playlist.getCurrentIndex();
                }
                audioIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", startIndex);
                audioIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                String eventName = buildEventName();
                String eventType = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (playingCurrentPlaylist) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
        } else if (id == R.id.next) {
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (playingCurrentPlaylist) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, and the toast confirms the new
            // state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
     * Runs the action of a row context-menu entry. The item id is the playlist row and the group
     * id the action, as set in onCreateItemContextMenu; an id of -1 or an unknown group goes to
     * the superclass. Each handled group returns true even when its preconditions fail and nothing
     * happens.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean done = false;
        int position = item.getItemId();
        Intent audioIntent;
        if (position != -1) {
            final int contextGroup = item.getGroupId();
            int choice = 0;
            // Track info: remember the track and show the progress dialog; onPrepareDialog for
            // that dialog starts the actual fetch.
            if (contextGroup == CONTEXT_GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        boolean isStream = track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            }
            switch (contextGroup) {
                case CONTEXT_GROUP_RINGTONE:
                    // Each sound type starts the permission chain: with write-settings access
                    // already held, which is always so below API 23, go straight to the storage
                    // step; otherwise ask for write settings first.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    done = true;
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    done = true;
                    break;
                case CONTEXT_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    done = true;
                    break;
                case CONTEXT_GROUP_SHARE:
                    // Shares the row's now-playing sentence as plain text; an empty sentence is
                    // replaced by one naming the app.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem selectedTrack = this.playlist.getItem(position);
                            if (selectedTrack != null) {
                                String nowPlaying = buildNowPlayingText(selectedTrack);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    done = true;
                    break;
                case CONTEXT_GROUP_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem selectedTrack = this.playlist.getItem(position);
                        // Download-then-play works only for downloadable, non-live tracks. The
                        // play intent is wrapped in a PendingIntent the cache service can fire
                        // once the file is ready, and carries a second PendingIntent that reloads
                        // the saved playlist. Each PendingIntent gets its own IdGenerator request
                        // code, since PendingIntents with equal intents and the same code are
                        // matched as one and extras alone do not tell them apart.
                        if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = selectedTrack.title;
                            Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357555_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio357555_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent carrying the play
                                // PendingIntent in AUTOPLAY_INTENT.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(selectedTrack.uri, false, true, playPendingIntent);
                                } else {
                                    audioIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    audioIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", selectedTrack.uri);
                                    audioIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                    audioIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(audioIntent);
                                }
                                buildEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    done = true;
                    break;
                // Queue download: same checks as above, but no auto-play.
                case CONTEXT_GROUP_QUEUE_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem selectedTrack = this.playlist.getItem(position);
                        if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedTrack.uri);
                            } else {
                                audioIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                audioIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", selectedTrack.uri);
                                audioIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                                this.startService(audioIntent);
                            }
                        }
                    }
                    done = true;
                    break;
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound service; there is no intent fallback here.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem selectedTrack = this.playlist.getItem(position);
                        if (selectedTrack != null) {
                            audioCacheService.cancelDownload(selectedTrack.uri);
                        }
                    }
                    done = true;
                    break;
                case CONTEXT_GROUP_PLAY_TRACK:
                case CONTEXT_GROUP_PLAY:
                    playTrack(position);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    done = true;
                    break;
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track, so other rows do nothing.
                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null && this.playlist != null) {
                        boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                        if (playingCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    done = true;
                    break;
                case CONTEXT_GROUP_STOP:
                    if (audioService != null && this.playlist != null) {
                        boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                        if (playingCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    done = true;
                    break;
                // Restart: for the current track, seek to 0; with a cache service, reset the row's
                // saved progress to 0 under its item key. choice records that something changed so
                // the list is redrawn.
                case CONTEXT_GROUP_RESTART:
                    if (audioService != null && this.playlist != null) {
                        boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                        if (playingCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String itemUrl = playlist.getItemKey(position);
                                audioCacheService.setItemProgress(itemUrl, 0);
                            }
                            choice = 1;
                        } else if (audioCacheService != null) {
                            String itemUrl = playlist.getItemKey(position);
                            audioCacheService.setItemProgress(itemUrl, 0);
                            choice = 1;
                        }
                        if (choice != 0) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    done = true;
                    break;
                // Deletes the cached file directly when the cache service is bound, else through a
                // DELETE intent.
                case CONTEXT_GROUP_DELETE_CACHED_FILE:
                    if (this.playlist != null) {
                        AudioItem selectedTrack = this.playlist.getItem(position);
                        if (selectedTrack != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedTrack.uri);
                            } else {
                                audioIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                audioIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", selectedTrack.uri);
                                startService(audioIntent);
                            }
                        }
                    }
                    done = true;
                    break;
                default:
                    done = super.onContextItemSelected(item);
                    break;
            }
        } else {
            done = super.onContextItemSelected(item);
        }
        return done;
    }

    /**
     * Sets up views, restores saved state and chooses how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio357555_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control in the inflated stub gets this activity as its click listener; onClick
        // tells them apart by view id.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // isRecreated is true only when a track info request was in progress at save time.
        boolean isRecreated = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match onSaveInstanceState exactly, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            isRecreated = (pendingTrack != null);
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack from the launching intent picks a row to play once playlist and service
        // are ready; -1 means none.
        Intent handoff = getIntent();
        if (handoff != null) {
            autoPlayTrack = handoff.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = handoff.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, wait for its broadcast instead of
        // sending a second request; only the spinner is restarted when an expansion is running.
        boolean autoPlaylistLoadPending = Audio357555_PlaylistManager.isLoadingOrExpanding(this);
        if (autoPlaylistLoadPending) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio357555_track_types, R.array.Audio357555_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio357555_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            // Expandable lists are loaded from the saved file, normally accepting a copy up to one
            // day old (86,400,000 ms), but with 0 when the activity is being rebuilt around track
            // info state. Other lists are built synchronously from the resource arrays and shown
            // at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357555_track_types, R.array.Audio357555_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean maybeRecreated = !showingTrackInfo && !isRecreated;
                long maxAgeMS = (maybeRecreated) ? 24L * 60L * 60L * 1000L : 0;
                loadPlaylist(maxAgeMS);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.name = "Audio357555/playlist_" + PLAYLIST_ID;
                playlistBuilder = playlistBuilder.withResources(this, R.array.Audio357555_track_files, R.array.Audio357555_track_titles, R.array.Audio357555_track_descriptions, R.array.Audio357555_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no swatch yet; onToolbarSwatchReady repeats this with the real color.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll. Cancelling the
     * progress dialog cancels the running fetch and removes the dialog, so the next showDialog
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, a cancel leaves pendingTrack and the dialog as
                        // they are.
                        if (remoteTask != null) {
                            remoteTask.cancel(true);
                            remoteTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Trims the inflated menu: shareMenuEnabled keeps or removes the share action, and the refresh
     * action stays only when needRefreshAction is set. A spinner requested before the menu existed
     * starts now through startProgressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops references so late callbacks find nothing to update.
     */
    @Override
    protected void onDestroy() {
        if (remoteTask != null) {
            remoteTask.cancel(true);
            remoteTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // done marks items handled here; the rest go to the superclass.
        boolean done = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position and player state, then expands the playlist from
            // resources again.
            case R.id.refresh:
                this.savePlaybackState();
                startPlaylistExpand();
                String eventName = buildEventName();
                String eventType = this.getActivityTitleForAnalytics();
                done = true;
                break;
            // The shuffle choices leave done false, so after switching the mode the item is also
            // offered to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;
            // Share text prefers what the service is actually playing: its now-playing text unless
            // empty or equal to the no-track text, plus the uri for a remote track. With no track
            // in the service it uses the playlist's current row through buildNowPlayingText, and
            // as a last resort a sentence naming the app.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlaying = this.buildNowPlayingText(item2);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                done = true;
                break;
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                done = true;
                break;
            default:
                break;
        }
        if (!done) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo fields
     * into the view, hiding heading, separator and text of each empty section. For the progress
     * dialog it starts the fetch that suits pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // showingTrackInfo false means the dialog was closed, so the view is left alone.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView field;
                View heading;
                field = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (field != null) {
                    // A missing title shows the track_has_no_title text instead of hiding the
                    // section.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        field.setText(trackInfoTitle);
                    } else {
                        field.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                field = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoArtist);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                field = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoAlbum);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                field = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoYear);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoShoutcast);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                field = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoDescription);
                        field.setVisibility(View.VISIBLE);
                        // Scrolling is posted to the view's queue rather than done at once,
                        // restoring trackInfoScrollY, which is 0 for a new dialog.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                boolean isStream = item.type.isLiveStream();
                // Live streams: fetch station status from the stream uri unless it equals
                // lastBadHtml, in which case the info is shown at once with empty status.
                if (isStream) {
                    if (hasNewLastBadHtml(item.uri)) {
                        pendingTrack = item;
                        ShoutcastDialogListener callback = new ShoutcastDialogListener(this, item);
                        MetadataTask shoutcastTask = new MetadataTask(callback);
                        remoteTask = shoutcastTask;
                        String[] params = new String[]{item.uri};
                        shoutcastTask.execute(params);
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = item;
                    TrackInfoCallback callback = new Audio357555TrackInfoListener(this, item);
                    // Bundled asset tracks are read through an AssetFileDescriptor, with the
                    // playlist folder, when set, put before the name; for example folder music and
                    // uri a.mp3 open music/a.mp3. If the asset cannot be opened, the markers are
                    // cleared and a ShowTrackInfoRunnable is posted instead.
                    if (item.isAsset()) {
                        MetadataTask assetTask = new MetadataTask(callback);
                        remoteTask = assetTask;
                        try {
                            String fullName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if ((folderName != null) && (!"".equals(folderName))) {
                                fullName = folderName + "/" + item.uri;
                            }
                            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(fullName);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            remoteTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other track is fetched from its uri.
                        MetadataTask infoTask = new MetadataTask(callback);
                        remoteTask = infoTask;
                        String[] params = new String[]{item.uri};
                        infoTask.execute(params);
                    }
                }
            } else {
                // With no pending track, the error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio357555TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry for the current shuffle and repeat modes, so the menu reflects the
     * stored settings each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode current = this.getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode current = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (current) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to the storage permission request. Only a grant in the first result runs setRingtone
     * with the stored row; an empty result array, which the system delivers when the request is
     * interrupted, counts as refusal. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTarget, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTarget, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTarget, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestTarget = -1;
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED starts a new expansion and SAVED a load that accepts a file up to one
     * day old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio357555_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMS = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAgeMS);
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
     * Sets retainingInstance before delegating; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate reads back. The scroll offset is taken from
     * the live view only while the dialog is showing; otherwise the key is not written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects what the screen needs while visible: binds AudioService unless bound or a bind is
     * pending, binds AudioCacheService, and registers the three local receivers. The UI is
     * refreshed right away; while no service is known it shows the no-track state until
     * playerConnection fires.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            // LocalBroadcastManager delivers only broadcasts sent inside this app process.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio357555.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved first unless the manager is already saving
     * or expanding. Unbinding clears both binding flags so the next onStart binds again; the
     * cached title and seek bar references are dropped and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio357555_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.bindingRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Colors the controls bar with a real swatch (-1 means none) and recomputes the icon tints
     * from the theme color passed along.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int themeResourceColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(themeResourceColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the UI, but only while the service plays this screen's
     * playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            boolean isStopped;
            if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message. When the service is stopped, a title
                // other than that message is blanked instead of replaced.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    isStopped = (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped);
                    if (isStopped) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                int type = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing refreshes the whole bar, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: the play button returns and the time label starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped: reset seek bar and time; seekBar may have been cleared, so it is
                    // looked up again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so its rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache record of every playlist row with the files on disk and the player's
     * state, off the main thread. It returns a Boolean telling whether any record changed, and
     * onPostExecute then redraws the list. It reads the activity's fields through activity, which
     * cacheConnection sets before execute.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio357555 activity;

        protected final Object doInBackground(Object[] params) {
            boolean isChanged = false;
            Playlist curPlaylist = activity.playlist;
            // Nothing to reconcile without both a playlist and a cache service; returns false.
            if ((curPlaylist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return new Boolean(isChanged);
            }
            // keepCached says whether cached files may be kept at all; resumeQueued whether queued
            // downloads restart by themselves.
            boolean keepCached = CacheSettings.isCacheEnabled();
            boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                AudioItem currentItem;
                // Play states are applied only when the service plays this same playlist;
                // otherwise no row counts as current.
                boolean isPlaylistTime = activity.playlist.matches(activity.audioService.getPlaylist());
                if (isPlaylistTime) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int count = activity.playlist.size();
                for (int i = 0; (i < count) && !this.isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        boolean removed = false;
                        CacheItem cacheItem;
                        if (activity.audioCacheService.hasCacheItem(url)) {
                            cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A row flagged cached keeps the flag only if caching is on and its
                            // file still exists. Example: caching off, file present: removed stays
                            // true and the flag is cleared.
                            if (cacheItem.cached) {
                                removed = true;
                                if (keepCached) {
                                    if (activity.audioCacheService != null) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String fullPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                                            File file = new File(fullPath);
                                            if (file.exists()) {
                                                removed = false;
                                            }
                                        }
                                    }
                                }
                                if (removed) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    isChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                removed = true;
                                if (keepCached) {
                                    if (activity.audioCacheService != null) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String fullPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                                            File file = new File(fullPath);
                                            if (file.exists()) {
                                                removed = false;
                                            }
                                        }
                                    }
                                }
                                if (removed) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                isChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads restart when auto-download is on. A row left in
                            // PLAYING or STREAMING that is not the current track of this playlist
                            // is set to STOPPED.
                            if (resumeQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!isPlaylistTime || !isCurrentTrack)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                isChanged = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused.
                        if (isPlaylistTime && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                isChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                isChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player, only the cached-file checks run and no play states are
                // touched.
                int count = activity.playlist.size();
                for (int i = 0; (i < count) && !this.isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.audioCacheService.hasCacheItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            boolean removed = false;
                            if (cacheItem.cached) {
                                removed = true;
                                if (keepCached) {
                                    if (activity.audioCacheService != null) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String fullPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                                            File file = new File(fullPath);
                                            if (file.exists()) {
                                                removed = false;
                                            }
                                        }
                                    }
                                }
                                if (removed) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    isChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                removed = true;
                                if (keepCached) {
                                    if (activity.audioCacheService != null) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String fullPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                                            File file = new File(fullPath);
                                            if (file.exists()) {
                                                removed = false;
                                            }
                                        }
                                    }
                                }
                                if (removed) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(isChanged);
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task skips the redraw.
         */
        protected final void onPostExecute(Object object) {
            Boolean isChanged = (Boolean) object;
            if (!this.isCancelled()) {
                if (isChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist while keeping the stored repeat and shuffle modes; only LOADED saves it
     * back, since expansion is requested with SAVE_AFTER_EXPANDING. NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local one. It is true when the service has no list and false without a
                // service, so audioService is non-null wherever this flag lets it be used below.
                boolean playlistIsSame = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio357555_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Restarts the blink if playback is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsSame = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio357555_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.Audio357555.PlaylistManager.broadcast.ERROR".equals(action)) {
                String saveStatusString = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (saveStatusString != null) {
                    // The STATUS extra must be a PlaylistStatus name. Only an expansion error
                    // stops the spinner; load and save errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(saveStatusString);
                    switch (status) {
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

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; both are
     * received without further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position when the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureLoaded();
                if (audioServicePlaylist != newPlaylist) {
                    // A list that does not match is not handed to the service at all: return
                    // before setPlaylist.
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carries the playing position over. If the service's index is unset or no
                    // longer points at its current item, that item is looked up in the new list,
                    // first as an item and then by uri. Example: service index 4 while its current
                    // item sits at row 2 of the new list gives savedPosition 2.
                    int savedPosition = audioServicePlaylist.getCurrentIndex();
                    if ((savedPosition == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(savedPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            savedPosition = newPlaylist.indexOf(currentItem);
                            if (savedPosition == -1) {
                                savedPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            savedPosition = -1;
                        }
                    }
                    // -1 or an out-of-range result leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(savedPosition)) {
                        newPlaylist.setCurrentIndex(savedPosition);
                    }
                }
                // The new list also takes over the service's playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Before API 23 there is no per-app write-settings grant to check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; without the manager
     * the device is treated as having a phone.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            phoneAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneAvailable;
    }

    /**
     * Expands the refresh action view as a spinner; if the menu is not built yet, the request
     * stays in startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        startProgressPending = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressPending = false;
        }
    }

    /**
     * Collapses the spinner if the menu exists and always cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressPending = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. It looks the seek
     * bar up each time because onStop clears it. When the service plays this playlist the bar is
     * enabled and filled from the service; otherwise the whole control area is reset to the
     * no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if ((audioService != null) && playingCurrentPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // Max and progress both come from the service, so the seek bar works in the
                    // service's position units.
                    seekBar.setMax(duration);
                    // The service's title replaces the shown one only when none is known or it is
                    // the no-track text, so a message already shown stays.
                    if ((titleView == null)
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is the one playing;
                // setProgress calls from code arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so rows drop any playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Writes the first fully visible row, 0 when none is fully visible, and with a playlist its
     * player state name and current index, to the activity's own preferences; refreshPlaylistView
     * scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(SETTINGS_KEY,
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the mode stored by setRepeatMode, defaulting to OFF. Enum.valueOf never returns null
     * but throws on an unknown name, so the playlist, service and OFF fallbacks below run only
     * when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences userPrefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (userPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    userPrefs.getString(REPEAT_MODE_KEY,
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; the fallbacks
     * run only when getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences userPrefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (userPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(userPrefs.getString(PLAYLIST_MODE_KEY,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        final Intent audioIntent = new Intent(ACTION_SAVE, null, this, Audio357555_PlaylistManager.class);
        audioIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio357555_PlaylistManager.setCurrentPlaylist(playlist);
        startService(audioIntent);
    }

    /**
     * True when the service is known and this playlist matches the service's; most UI updates and
     * transport commands are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
    }

    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows pause only when playing is reported and the service plays this playlist, and play
     * otherwise. Example: another screen's list playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isAudioPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isAudioPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isAudioPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connection the service's playlist and this one are reconciled: an empty service gets
     * ours, and a matching one replaces ours so both sides share one Playlist object and its
     * current index. Pending auto-play then runs without the stopped-or-paused check used in
     * refreshPlaylistView, and the indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The object from serviceRef.get() is checked for null before use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null)
                    && (isPlayingCurrentPlaylist())) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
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

        // Only the flag is cleared; audioService keeps the last object.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound it is pointed at its data files and a CacheRefreshTask
     * starts reconciling row states; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio357555_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio357555.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheUpdater = null;
        }
    };

    /**
     * Forwards to showTrackInfo with the given track and status.
     */
    static void access$3300(Audio357555 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Resets the dialog scroll offset and returns 0.
     */
    static int access$5100(Audio357555 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears pendingTrack and returns null.
     */
    static AudioItem access$5400(Audio357555 audio) {
        audio.pendingTrack = null;
        return null;
    }

    /**
     * Clears remoteTask and returns null.
     */
    static MetadataTask access$5600(Audio357555 audio) {
        audio.remoteTask = null;
        return null;
    }
}
