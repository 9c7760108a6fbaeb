/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, skip, shuffle and repeat commands to a bound AudioService, whose
 * local broadcasts flow back through AudioServiceReceiver to update the seek bar, time labels and
 * title. An AudioCacheService is bound alongside, and once it connects, SyncCacheTask reconciles
 * each track's cache flags and status in the background and then redraws the list. Loading,
 * expanding and saving of the playlist run in Audio357651_PlaylistManager, which hands results
 * back through a shared static playlist and the PlaylistManagerReceiver broadcasts. Context-menu
 * actions cover track info dialogs, sharing, cache downloads and setting a track as ringtone,
 * notification or alarm sound after a chain of write-settings and storage permission requests.
 * Services and receivers are bound or registered in onStart and released in onStop.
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

public class Audio357651 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;

    /**
     * Created while the activity is constructed, so it is tied to that thread's Looper, the main
     * thread for an activity; showTrackInfo and the metadata fallbacks post through it so dialog
     * and field updates run on the UI thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Compared by hasNewHtml against a track URI and saved under the key "LastBad7Html"; volatile
     * so a value written on one thread is seen by reads on another without further locking.
     */
    volatile String lastHtml;
    /**
     * Item whose details progress dialog 3 is fetching: set by the track-info context action, read
     * by onPrepareDialog(3), cleared when info is shown, the lookup fails or the dialog is
     * cancelled, and saved under "GettingTrackInfo" so a recreated activity can resume the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Copy of the text last passed to setTrackTitleText, including the no_track label; the
     * receivers and updatePlaybackUi compare against it to decide whether to overwrite the title,
     * and onCreate restores it.
     */
    private String statusText;
    private MenuItem refreshItem;

    /**
     * True when Playlist.isExpandable reports the track resources need expanding; the playlist is
     * then loaded from and saved to Audio357651_playlist.json through the playlist manager instead
     * of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are available; consumed by
     * refreshList or the player connection callback.
     */
    private boolean autoPlayPending;

    /**
     * Set when the framework asks to retain a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * True while track-info dialog 2 is meant to be on screen; onPrepareDialog(2) fills the dialog
     * only when it is set, and both the OK button and cancelling clear it.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private SyncCacheTask syncTask;
    private Playlist playlist;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheHelper playlistConnectionHandle;
	private View trackInfoView;
    /**
     * Text for the track-info dialog sections, filled by showTrackInfo and each saved and restored
     * separately so the dialog can be rebuilt after recreation; an empty or null value hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog(2).
     */
    int trackInfoScrollY;
    /**
     * Running metadata lookup; cancelled in onDestroy or when the progress dialog is cancelled.
     */
    MetadataTask infoTask;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder tints; applyToolbarTheme replaces both at the end of onCreate and again when the
     * toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * playerBound tracks an established connection, while playerBindRequested stops onStart from
     * issuing a second bindService while a bind is still pending; onStop resets both.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    /**
     * These flags decide which actions appear in the track context menu and whether they run when
     * chosen; the ringtone entry also requires telephony hardware.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private boolean refreshEnabled;
    /**
     * Passed to ResourceUtils.getAppName to build the share text when no track description is
     * available.
     */
    int listeningToTrackIndex = -1;
    /**
     * True while a refresh animation is wanted but not yet started on the menu item; saved as
     * "StartProgressWhenActionReady" and checked in onCreateOptionsMenu.
     */
    private boolean refreshAnimating;
    private boolean blinkVisible = false;
    /**
     * Sound mode (1 ringtone, 2 notification, 3 alarm) and track index held across the
     * write-settings and storage-permission round trips; -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Each tick applies the current blinkVisible and then flips it, so successive ticks alternate
     * the current-time label between hidden and shown: starting from false, tick one hides it and
     * tick two shows it. Started while playback is paused; stopBlinking ends it and leaves the
     * label visible.
     */
    private final BlinkController blinkController = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Progress tick: copies the service position into the seek bar and time label, then reposts
     * itself one second later as long as the service reports playing, so the chain ends on its own
     * when playback pauses or stops and updatePlaybackUi has to start it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position to report, so the label falls back to 0:00.
                if (position != -1) {

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Static helper that shows the track-info dialog on the given activity for the given item and
     * stream info.
     */
    static void access$3300(Audio357651 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Resets the activity's saved dialog scroll offset and returns that zero.
     */
    static int access$5100(Audio357651 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the activity's pending track item and returns the null it stored.
     */
    static AudioItem access$5400(Audio357651 activity) {
        activity.pendingTrackItem = null;
        return null;
    }

    /**
     * Clears the activity's reference to the metadata task and returns null.
     */
    static MetadataTask access$5600(Audio357651 activity) {
        activity.infoTask = null;
        return null;
    }

    /**
     * Builds the share text for one item: title, then any of album, artist and year in
     * parentheses, then the URI for remote items, all inserted into the listening_to string. For
     * title "Intro", artist "Band" and no album or year the insert is "Intro (Band)"; with album
     * "Live" as well it becomes "Intro (Live, Band)". A null item yields the format with an empty
     * insert.
     */
    private String describeTrack(final AudioItem item) {
        String trackText = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            trackText = item.title;

            boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
            boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
            boolean hasYear = ((item.year != null) && (item.year.length() > 0));

            // With none of the three details present the title stands alone and no empty
            // parentheses are added.
            if (!hasAlbum && !hasArtist && !hasYear) {
                ;
            }
            else {
                trackText += " (";
                // Parts are joined with ", " in album, artist, year order, so whichever part comes
                // first carries no leading separator.
                if (hasAlbum) {
                    trackText += item.album;
                    if (hasArtist)
                        trackText += ", " + item.artist;
                    if (hasYear)
                        trackText += ", " + item.year;
                }
                else if (hasArtist) {
                    trackText += item.artist;
                    if (hasYear)
                        trackText += ", " + item.year;
                }
                else if (hasYear)
                    trackText += item.year;

                trackText += ")";
            }

            // Remote items also carry their URI, separated by a space when text precedes it.
            if (item.isRemote()) {
                if (trackText.length() > 0)
                    trackText += " ";

                trackText += item.uri;
            }
        }
        else {
            // Without a usable title the URI alone is used; with neither, the insert stays empty.
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
                trackText = item.uri;
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Final step of the set-as-sound flow: records the request, then either asks for external
     * storage write access or, when it is already granted, maps the mode to a RingtoneManager type
     * and hands the track to setTrackAsRingtone. Modes 1, 2 and 3 become ringtone, notification
     * and alarm; any other mode only clears the pending state.
     */
    private void requestStoragePermissionAndSet(int mode, int index) {
        pendingRequestCode = mode;
        pendingTrackIndex = index;

        // The storage request uses the mode itself as its request code, which is how
        // onRequestPermissionsResult knows which sound type to set once the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request is made only after
            // the user presses OK in the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio357651.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any unexpected button, abandons the request so a
                                // stale mode and index cannot be acted on later.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale needed: the request goes out at once, again with the mode as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);
            }
            // Nothing more happens here while permission is missing; the flow resumes in
            // onRequestPermissionsResult.
            return;
        }

        // 0 marks an unknown mode; none of the three RingtoneManager type constants is zero, so
        // the check below can tell them apart.
        int rt = 0;
        switch(mode) {
            case 1:
                rt = RingtoneManager.TYPE_RINGTONE;
                break;

            case 2:
                rt = RingtoneManager.TYPE_NOTIFICATION;
                break;

            case 3:
                rt = RingtoneManager.TYPE_ALARM;
                break;

            default:
                break;
        }

        // Reached only with permission already granted, so the sound is set straight away and the
        // pending values are then cleared.
        if (rt != 0)
            setTrackAsRingtone(index, rt);
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the largest
     * acceptable age in milliseconds; the outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357651.PlaylistManager.action.LOAD",
                null,
                this,
                Audio357651_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357651_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows a two-button alert; OK and Cancel share one click listener, so callers switch on the
     * button code, while dismissal by back or by touching outside goes to the cancel listener
     * instead.
     */
    private void showPermissionDialog(String message,
                                             DialogInterface.OnClickListener clickListener,
                                             DialogInterface.OnCancelListener cancelListener) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Presents fetched info: clears the task and pending item at once, then on the handler's
     * thread removes progress dialog 3, composes the dialog fields from the item and optional
     * stream info, and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // No stream info, or the empty instance (compared by reference), leaves just
                    // the item title and an empty stream section, which onPrepareDialog hides.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty song title goes under the item title after a blank line:
                        // item "Radio" and song "Tune" give Radio, two line separators, then Tune.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines: online or offline (any non-zero status counts as online),
                        // current and unique listeners, peak, maximum, and bitrate, each through
                        // its own format string.
                        trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // These fields are emptied so onPrepareDialog hides the artist, album and year
                    // sections left over from a previous track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog(2), because onPrepareDialog(2) leaves the
                    // dialog unfilled while the flag is false.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio357651_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Tapping a row starts that track; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0)
            return;

        playTrack(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu: each entry uses its action as the group id and the track index
     * as the item id, which onContextItemSelected decodes. Nothing is added when there is no
     * playlist or the index is out of range.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(itemIndex))
            return;

        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track-info entry is offered only when the item itself exists; otherwise the
            // header falls back to a generic title.
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone is offered only on devices with telephony, matching the check in
        // setTrackAsRingtone.
        if (ringtoneAllowed && hasTelephony())
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index chosen when the menu was built; -1 means the entry was
        // not created with one, so the base class handles it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId()) {
            // Stores the item and opens progress dialog 3; onPrepareDialog(3) then starts the
            // actual metadata lookup.
            case 6:     // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            // The three sound actions share one route: when the app may already write system
            // settings (true before Android M), go straight to the storage-permission step, else
            // ask for write-settings access first and continue from onActivityResult.
            case 1:     // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            case 2:     // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            case 3:     // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;

            // Shares a text description of the chosen track with any app that accepts plain text;
            // without a playlist or item an error toast shows instead.
            case 4:     // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    int messageId = -1;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackText = describeTrack(audioItem);
                            // Fallback when the description is empty: the listening_to string
                            // filled with ResourceUtils.getAppName's result.
                            if (trackText.length() == 0) {
                                String currentPosition = ResourceUtils.getAppName(this, listeningToTrackIndex);
                                trackText = getString(R.string.listening_to, currentPosition);
                            }

                            // ACTION_SEND with text/plain lets the user pick any installed app
                            // that accepts shared text.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }
                        else
                            messageId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        messageId = R.string.error_no_playlist;

                    if (shareIntent != null)
                        startActivity(shareIntent);
                    else {
                        if (messageId != -1) {
                            Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;

            // Download then play: builds a PendingIntent that, when fired, asks AudioService to
            // play this track from this playlist, and hands it to the cache service so playback
            // can begin once the file is downloaded.
            case 11:    // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct;
                        // with the same request code and an equal intent the platform would hand
                        // back the existing PendingIntent, still carrying the first track's
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent i = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
                        i.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null)
                            i.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", audioPlaylist.id);

                        i.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357651_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty()))
                            i.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", trackTitle);

                        // A second PendingIntent carries the load request for the playlist file,
                        // so the service can reload the playlist on its own.
                        Intent loadIntent = Audio357651_PlaylistManager.createLoadIntent(this, "Audio357651_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        i.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        int flags = 0;
                        PendingIntent pi = PendingIntent.getService(this, requestCode, i, flags);

                        if (pi != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request, with AUTOPLAY set and the play intent
                            // attached, goes through startService.
                            if (audioCacheService != null)
                                audioCacheService.downloadWithOptions(audioItem.uri, false, true, pi);
                            else {
                                Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1);
                            toast.show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        return true;
                }
                else
                    return true;
                break;

            // Plain download: same eligibility as above (downloadable and not a live stream) but
            // nothing is played afterwards.
            case 12:    // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(audioItem.uri);
                        else {
                            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    else
                        return true;
                }
                else
                    return true;
                break;

            // Cancelling needs the bound cache service; there is no startService route for it.
            case 13:    // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                    else
                        return true;
                }
                else
                    return true;
                break;

            // Deletes the cached copy either directly or, when the cache service is not bound, by
            // a DELETE intent to it.
            case 19:    // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                    else
                        return true;
                }
                else
                    return true;
                break;

            case 14:
            case 15:    // Play track
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Restart: when the item is the current track of the playlist the service holds, seek
            // to the start and clear stored progress; for any other track only the stored progress
            // is cleared, which needs the cache service.
            case 18:    // Restart track
                boolean descriptionsUpdated = false;

                if ((audioService != null) && (playlist != null)) {
                    // Both checks are needed: the service must be on this playlist and that
                    // playlist's cursor must be on the chosen track.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        descriptionsUpdated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        descriptionsUpdated = true;
                    }

                    // The list is redrawn so the cleared progress shows; this case returns true
                    // itself rather than reaching the end of the switch.
                    if (descriptionsUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Pause and stop act only on the track the service is currently on in this playlist;
            // for any other row the click is consumed without effect.
            case 16:    // Pause current track
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                    return true;
                break;

            case 17:    // Stop current track
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                    return true;
                break;

			default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Starts a track: moves the playlist cursor, looks the row up through the adapter, then hands
     * the playlist to the service and sends its play action with the index. It returns early
     * without an item or a service reference, after the cursor has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter refAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (refAdapter != null) ? (AudioItem)refAdapter.getItem(trackIndex) : null;
        if (item == null)
            return;

        if (audioService == null)
            return;

        // Each play request hands the playlist over again, so the service works on this activity's
        // instance.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Dropping the cached view makes the next setTrackTitleText look the title view up again.
        trackTitleView = null;
        // The same play intent doubles as the bind intent when not yet connected; the connection
        // callback then updates the UI.
        if (!playerBound) {
            playerBindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        else
            updatePlaybackUi();
    }

    /**
     * Connection to AudioService. On connect it stores the service, refreshes playback controls,
     * resumes blinking if this playlist is paused, reconciles the playlist with the one the
     * service holds and honours any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes out of the binder's serviceRef; the null checks below
            // cover the case where that reference yields nothing.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            playerBound = true;
            updatePlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkController != null)
                    blinkController.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service holding no tracks adopts this activity's playlist.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both describe the same playlist, the activity switches to the service's
                    // instance so cursor and state stay shared, and the adapter is pointed at it;
                    // a different playlist is left untouched.
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter refAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (refAdapter != null)
                            refAdapter.setPlaylist(currentPlaylist);
                    }
                }

                // An index from the launching intent takes priority over the generic track-0
                // request; both are cleared once acted on.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            playerBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it selects the cache data file, preloads this
     * activity's own cache file and starts a SyncCacheTask, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio357651_cache.dat");
            syncTask = new SyncCacheTask();
            syncTask.activity = Audio357651.this;
            syncTask.execute();
        }

        // A dropped connection also forgets the playlist connection handle.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistConnectionHandle = null;
        }
    };

    /**
     * Both time setters look up their label lazily and skip silently when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Asks the playlist manager to write the playlist to Audio357651_playlist.json; the playlist
     * is placed in the manager's shared slot before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357651.PlaylistManager.action.SAVE",
                null,
                this,
                Audio357651_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357651_playlist.json");
        Audio357651_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True for any non-null string that differs from lastHtml; null counts as nothing new.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && (!html.equals(lastHtml)));
    }

    /**
     * A cached file counts as present only with the cache service bound, a non-empty name and an
     * existing file at the path the service reports for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a playlist. When the service holds a different
        // object that describes a different playlist, the method returns and the service keeps its
        // own.
        if ((audioService == null) || (newPlaylist == null))
            return;

        // Playlist.ensureLoaded runs before any comparison whenever the service already holds a
        // playlist.
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.ensureLoaded();
            if (currentPlaylist != newPlaylist) {
                if (!currentPlaylist.matches(newPlaylist))
                    return;

                // The preferred position is the old playlist's cursor; if that is unset or no
                // longer points at the item the service is on, the service's current item is
                // searched in the new list, first by indexOf and then by URI. Example: old cursor
                // -1, service item with URI u, u at index 4 in the new list, so the new cursor
                // becomes 4.
                int pos = currentPlaylist.getCurrentIndex();
                if ((pos == -1) || !AudioItem.areSame(currentPlaylist.getItem(pos), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        pos = newPlaylist.indexOf(currentItem);
                        if (pos == -1)
                            pos = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        pos = -1;
                }

                if (newPlaylist.isValidIndex(pos))
                    newPlaylist.setCurrentIndex(pos);
            }

            // The new playlist inherits the service's playback state whenever the service had a
            // playlist, including when it is the same instance.
            newPlaylist.playerState = audioService.getPlaybackState();
        }

        // startIndex is reset to 0 on this handover, as on every other handover in this activity.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Background reconciliation of cache metadata with files on disk and with the service's
     * playback state. The activity field must be set before execute; doInBackground reports
     * whether anything changed and onPostExecute redraws the list only then.
     */
    final class SyncCacheTask extends AsyncTask {
        Audio357651 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without both a playlist and the cache service there is nothing to reconcile, so
            // false is reported.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }

                return new Boolean(changed);
            }

            // With caching disabled every file counts as absent, so existing cached flags get
            // cleared below.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean isThisPlaylist = (activity.playlist.matches(activity.audioService.getPlaylist()));

                // When the service plays another playlist the empty item stands in for the current
                // one, so no row is treated as playing.
                AudioItem audioItem = (isThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount; ++i) {
                    if (isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String url = item.uri;
                    // isSameAs against the service's current item decides which rows count as
                    // playing.
                    boolean itsPlaying = (item.isSameAs(audioItem));
                    // Flag and file must agree: a cached flag without a file is cleared; a
                    // DOWNLOADED item without the flag is flagged when its file exists and reset
                    // to NONE when it does not. Each correction marks the list as changed.
                    if (activity.audioCacheService.hasCacheItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                            boolean fileIsCached = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                            if (!fileIsCached) {
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        }
                        else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileIsCached = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileIsCached)
                                    activity.audioCacheService.setItemFlag(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                changed = true;
                            }
                        }

                        // The status comes from the CacheItem fetched above. QUEUED items are
                        // downloaded when auto-download is on and the item is downloadable and not
                        // live; PLAYING or STREAMING items that are not the service's current
                        // track are marked STOPPED.
                        CacheItem.CacheState status = cacheItem.state;
                        if ((autoDownload) && (status == CacheItem.CacheState.QUEUED)) {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                activity.audioCacheService.downloadFile(item.uri);
                        }
                        else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && ((!isThisPlaylist || !itsPlaying)))
                        {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The current track's status follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused; a stopped service leaves it as it is.
                    if (isThisPlaylist && itsPlaying) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming())
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                            else
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);

                            changed = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // Without the player service only the flag-and-file check runs; playback statuses
                // are not touched.
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount; ++i) {
                    if (isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String url = item.uri;
                    if (activity.audioCacheService.hasCacheItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                            boolean fileIsCached = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                            if (!fileIsCached) {
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        }
                        else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileIsCached = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileIsCached)
                                    activity.audioCacheService.setItemFlag(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask can pass it on to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task skips the redraw even if it had found changes.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the player service's local broadcasts; each one is ignored unless the service is on
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws on any other
                // string and on null.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Playing refreshes the whole playback UI, shows the pause button and ends the
                    // paused blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;

                    // Stopped resets bar and time and shows play; the title is cleared unless it
                    // already shows the no_track label.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    // Preparing shows the coming title and the pause button and resets progress
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Any state change redraws the list so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing; nothing happens until the seek
                // bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the no_track label; a non-empty one is
                // replaced by an empty string when the service reports Stopped and the title does
                // not already show no_track.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";

                setTrackTitleText(nowPlayingText);
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves it as is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither branch changes
     * activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results: a load or expansion replaces the activity's playlist with
     * the manager's shared one, a failed load triggers an expansion, and errors are decoded from a
     * status name.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.Audio357651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is on this playlist, or has none, must be worked out before
                // the playlist field is replaced, since matches compares against the old one.
                boolean isNowPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio357651_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;

                    // The loaded playlist takes the repeat and shuffle modes stored in
                    // preferences, not those it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back after loading, so the file holds the modes just applied.
                    savePlaylist();

                    // Only a service that was on this playlist, or had none, receives the new
                    // instance; one playing something else keeps its own.
                    if (isNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("net.mivorio.dev710560.app826327.Audio357651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: build it from resources through the manager instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev710560.app826327.Audio357651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, without saving (the expand request already asks the
                // manager to save) and without the full playback refresh.
                boolean isNowPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio357651_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops even when the manager produced no playlist.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev710560.app826327.Audio357651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("net.mivorio.dev710560.app826327.Audio357651.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                String statusText = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                // A status name that is not a PlaylistStatus constant makes valueOf throw; only
                // ERROR_EXPANDING has work here, ending the refresh animation.
                if (statusText != null)
                    status = PlaylistStatus.valueOf(statusText);

                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                            break;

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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playing and the
     * service is on this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingMe = isPlaying && isPlayingThisPlaylist();
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (isPlayingMe)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlayingMe)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the control strip from the service: with no service or another playlist it shows an
     * idle state; otherwise it sets range, position, times and title from the service and installs
     * the seek listener.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // Idle state: disabled bar, zero times, play button, no_track title, no blink, and a list
        // redraw.
        if ((audioService == null) || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else {
            seekBar.setEnabled(true);
            // A service without a track keeps the bar enabled but at zero.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title is shown when no title view is cached, no status text exists,
                // or no_track is showing; other text, such as an error message, is kept.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    setTrackTitleText(audioService.getNowPlayingText());

                // -1 from the service means no position, so bar and label are reset instead.
                int c = audioService.getCurrentPosition();
                if (c != -1) {
                    seekBar.setProgress(c);
                    setCurrentTimeText(TimeFormatter.format(c));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Total time follows the same -1 convention as the position.
                int i = audioService.getDuration();
                if (i != -1)
                    setTotalTimeText(TimeFormatter.format(i));
                else
                    setTotalTimeText("0:00");

                // Starts the one-second progress chain only while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
                seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service is still on this playlist
                    // at drag time; the label follows the drag either way.
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons reflect the service's playing flag at the moment of the call.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Records the text in statusText before touching the view, so the value is kept even when the
     * view cannot be found.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Control strip buttons. Play, pause and stop are sent to the service when a service reference
     * exists; previous and next go to the service when it is on this playlist and otherwise move
     * this playlist's cursor; the indicators cycle shuffle and repeat modes.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes at the playlist cursor; without a playlist index 0 is sent.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", trackIndex);
                    int playerTypeOrdinal = 0;
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", playerTypeOrdinal);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev) {
                // When the service plays something else, previous only moves the local cursor and
                // redraws the list, without starting playback.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Next follows the same split, advancing the local cursor with a MANUAL reason
                // when the service is elsewhere.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a tap while on
                // ONE_TRACK selects ALL_TRACKS.
                switch (getRepeatMode()) {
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
                        return;
                }
            }
        }
    }

    /**
     * Returns "audio_event": the lower-cased type name plus a fixed suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping its
     * playlist, restores the saved scroll position, then acts on any pending auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // The adapter gets this activity as both click and context-menu listener, plus the row
        // layout for this playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357651));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll position saved by savePlaybackState in this activity's own preferences; 0 when
        // none was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        if ((playlist != null) && (audioService != null)) {
            // Auto-play starts only if the service is stopped, or paused on a different playlist,
            // so a track paused in this playlist is not restarted; the request is dropped either
            // way.
            if (autoPlayTrack >= 0) {
                boolean canPlayIndex = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !canPlayIndex))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // Same rule for the generic request, which plays track 0.
                boolean canPlayIndex = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !canPlayIndex))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Index from the launching intent's AutoPlayTrack extra; -1 means none, and it returns to -1
     * once handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Reads the repeat mode from the shared audio preferences with OFF as default. valueOf either
     * returns a constant or throws, so the fallback chain below is reached only when no
     * preferences object is obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Applies a repeat mode wherever it is kept: service, playlist, indicator and preference file,
     * then shows the message if one is given; commit writes the preference synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK has its own icon; OFF and ALL_TRACKS share the plain icon and differ only
            // in tint, secondary for off and primary for all.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The later setColorFilter replaces the one set just before, so the primary
                    // colour is what shows.
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, reshuffling when turning
     * shuffle on, then updates the indicator and stores the choice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a different Playlist object than this activity, so its copy is
        // updated separately.
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When there is no local playlist, or hasSameOrder reports a different order, the
                // service's copy is shuffled too; otherwise it keeps the order it already shares
                // with the local one.
                if ((playlist == null) || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                // SHUFFLE keeps whatever icon is set and only tints it primary; the other cases
                // reset the shuffle icon with the secondary tint.
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, created on first use with empty text, so a new message replaces the text
     * of that toast instead of building another.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Derives the control colours: -1 means take the primary colour from the toolbar theme's text
     * colour, any other value is used as given. The secondary colour starts equal to the primary
     * and is refined from the theme when the attribute resolves; buttons, title and times get the
     * primary tint, shuffle and repeat the secondary.
     */
    private void applyToolbarTheme(int newColor) {
        if (newColor == -1) {
            int colorResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorResource != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, colorResource));
        }
        else
            primaryColor = newColor;

        // The theme attribute is resolved again here because the branch above may not have looked
        // it up.
        secondaryColor = primaryColor;
        int colorResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorResource != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, colorResource), primaryColor);

        ImageView imageView = null;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        	imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        	imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        	textView.setTextColor(primaryColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        	textView.setTextColor(primaryColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        	imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        	imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        	imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        	imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        	textView.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int valueColor) {
        // -1 means no title colour, so the controls' background is left as is while the tints are
        // still recomputed.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(valueColor);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback state are saved whenever the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED runs a new expansion, SAVED reloads the file with a
     * one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus expandingStatus = Audio357651_PlaylistManager.readStatus(this);
            if (expandingStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else {
                if (expandingStatus == PlaylistStatus.SAVED)
                    loadPlaylist(86400000);
            }
        }
    }

    /**
     * Acts only once the current-time label has been found; it then stops the controller and
     * leaves the label visible.
     */
    private void stopBlinking() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * A device without a TelephonyManager is treated as having telephony; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Explains the need and, on OK, opens the system screen where the user grants write-settings
     * access; the result comes back to onActivityResult under request code 50, with mode and index
     * kept in the pending fields.
     */
    private void requestWriteSettingsPermission(final int mode, final int index) {

        pendingRequestCode = mode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Display name for a RingtoneManager type, used in error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item and,
     * for the ringtone type, telephony; each failure shows a toast and returns. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAsRingtone(int itemIndex, int ringtoneType) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist == null) {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // The item travels as a Parcelable extra, the same way onSaveInstanceState stores it.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    // If the refresh item is not available yet, the animation is started once the menu is created
    private void startRefreshAnimation() {
        refreshAnimating = true;
        if (refreshItem != null) {
            refreshItem.expandActionView();
            // The flag is cleared as soon as the action view is expanded, so onCreateOptionsMenu
            // does not start it again.
            refreshAnimating = false;
        }
    }

    /**
     * Clears the flag even when no menu item exists, which also cancels a deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            refreshItem.collapseActionView();

        refreshAnimating = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. If access is now granted the
        // pending request continues to the storage step; if not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound modes used by requestStoragePermissionAndSet; a grant
        // sets the matching type for the pending track, and any other code goes to the base class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared whatever the answer, including a denial or an empty result
        // array.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves dialog, title and refresh state for onCreate to restore; onRestoreInstanceState adds
     * nothing of its own.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when set, so restoring reads null otherwise.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read live from the dialog's ScrollView, and only while the
                // dialog is flagged as showing.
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

        // Refresh keys: whether an animation is still to start, whether the refresh action exists,
        // and whether the playlist is expandable.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping a non-configuration instance; the value itself comes
        // from the base class.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up controls and list, restores saved state, reads any auto-play index and then obtains
     * a playlist: from the manager when expandable (a fresh load, or waiting on a running one), or
     * built straight from resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio357651_activity_title);
        // The control strip is inflated into the stub; with NO_ID as inflated id the inflated view
        // keeps the id from its own layout, and if inflation gives no view the stub is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            View view = musicControls.inflate();
            if (view == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the fields written in onSaveInstanceState; a saved status text is shown right
        // away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The track-0 request starts cleared; only an explicit AutoPlayTrack index triggers
        // playback from here.
        autoPlayPending = false;

        // If the manager is not already loading, this instance decides how to obtain the playlist;
        // otherwise it waits for the manager's broadcast.
        if (!Audio357651_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357651_track_types, R.array.Audio357651_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;
                
                long maxAge = 86400000L; // 86400000 is 1 day
                // With a track-info dialog showing or a lookup pending, the load is requested with
                // a maximum age of zero instead of one day.
                if (showingTrackInfo || (pendingTrackItem != null))
                    maxAge = 0;

                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with modes from preferences, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio357651/playlist_826327_710560_357651";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio357651_track_files, R.array.Audio357651_track_titles, R.array.Audio357651_track_descriptions, R.array.Audio357651_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();

                this.playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // During a running load the expandable state is recomputed only on a fresh start; a
            // recreated activity keeps its restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio357651_track_types, R.array.Audio357651_track_files);
                refreshEnabled = playlistExpandable;
            }

            // A running expansion resumes the refresh animation, which waits for the menu if it is
            // not built yet.
            if (Audio357651_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);     // Will set secondary color before toolbar is themed
    }

    /**
     * Binds the player and cache services when not already bound or requested, registers the three
     * local receivers, then redraws the controls, which show the idle state until the player
     * connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        int requestCode;

        playerType = PodcastPreferences.getPlayerType(this);
        // The START action with player type 0 serves as the bind intent.
        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            requestCode = 0;
            Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", requestCode);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound whenever no cache connection is established; unlike the
        // player there is no separate requested flag.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop unregisters it and
        // clears the field, so a start-stop cycle registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357651.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357651.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds both services, unregisters the receivers, drops cached views and stops the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio357651_PlaylistManager.isSaving(this))
            savePlaylist();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also resets the requested flag so the next onStart binds again.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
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

        // Cached views are dropped so the next lookups find them afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Inflates the options menu, pins share to the action bar when enabled, and keeps the refresh
     * item so the animation helpers can target it; a deferred refresh animation starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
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

        if (refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            // Without refresh support the item is removed and the reference cleared, so the start
            // and stop helpers leave the menu alone.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata lookup and drops the pending item and service reference
        // before the base teardown.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * True only when a service reference exists, a playlist exists and Playlist.matches reports
     * the service's playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return !((audioService == null) || (playlist == null) || !playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Repeat and shuffle modes live in this named file; getPreferences(0), used for the scroll
     * position, is a separate file named after the activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 when none is) and, when a playlist exists, its player
     * state name and cursor in this activity's preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION)
            firstVisiblePosition = 0;

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Requests an expansion: the manager's shared slot gets a fresh playlist carrying name, id and
     * current modes, and the intent passes the resource array ids and file name and asks the
     * manager to save afterwards. The result arrives as PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357651.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio357651_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio357651/playlist_826327_710560_357651";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio357651_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357651_track_files);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357651_track_titles);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357651_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357651_track_types);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357651_playlist.json");
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation starts here, so each expansion shows progress until PLAYLIST_EXPANDED or
        // ERROR_EXPANDING stops it.
        startRefreshAnimation();
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int actionId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        actionId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        actionId = R.id.repeat_mode_single;
                        break;

                    default:
                        actionId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(actionId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Shuffle entries, and repeat entries without a playlist, report
     * unhandled so the base class also sees them, and its result becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            // Refresh saves scroll position and playback state first, then rebuilds the playlist
            // through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            // Share prefers the service's now-playing text plus the URI of a remote current item;
            // without a service track it describes the playlist's current item, and when both
            // yield nothing the getAppName fallback is used.
            case R.id.share:
                String trackText = "";
                // The no_track label is not treated as a title, leaving the text empty in that
                // case.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track)))
                        trackText = getString(R.string.listening_to, nowPlayingText);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (trackText.length() > 0)
                            trackText += " ";

                        trackText += audioItem.uri;
                    }
                }
                else {
                    // A cursor of -1 means no current item, so the text stays empty.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackText = describeTrack(audioItem);
                    }
                }

                if (trackText.length() == 0) {
                    String currentPosition = ResourceUtils.getAppName(this, listeningToTrackIndex);
                    trackText = getString(R.string.listening_to, currentPosition);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat entries apply only with a playlist; otherwise they fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            
            return false;
        }

        return true;
    }

    /**
     * Creates the managed dialogs: 2 is the track-info alert built around audio_track_info and
     * kept in trackInfoView for later filling; 3 is an indeterminate progress dialog for the
     * metadata lookup.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both OK and cancelling clear showingTrackInfo, so saved state and later
                        // onPrepareDialog(2) calls no longer treat the dialog as open.
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and discards the dialog, so the
                // next request creates a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
	}

    /**
     * Fills dialog 2 from the stored fields and, for dialog 3, starts the lookup matching the
     * pending item; this runs on each showDialog call, so each opening of dialog 3 starts a new
     * lookup.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // Without the flag or the inflated view nothing is filled.
                if (!showingTrackInfo || (trackInfoView == null))
                    break;

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));

                // Each section is a heading, a divider line and a text view, all shown when its
                // field has text and all hidden otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, letting the saved offset apply to the full content.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

                break;

            case 3:
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams are queried by URI for stream info through the stream listener;
                    // other items go through the track-info listener.
                    if (audioItem.type.isLiveStream()) {
                        // Only query the stream if its info page differs from the last failed one
                        if (hasNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            Audio357651ShoutcastListener infoListener = new Audio357651ShoutcastListener(this, audioItem);
                            MetadataTask newTask = new MetadataTask(infoListener);
                            infoTask = newTask;
                            newTask.execute(new String[]{ audioItem.uri });
                        }
                        else
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                    else {
                        pendingTrackItem = audioItem;

                        Audio357651TrackInfoListener infoListener = new Audio357651TrackInfoListener(this, audioItem);

                        // Asset tracks are opened as file descriptors from the app's assets, under
                        // the playlist folder when one is set; other tracks are read by URI.
                        if (audioItem.isAsset()) {
                            MetadataTask newTask = new MetadataTask(infoListener);
                            infoTask = newTask;
                            try {
                                String fileName = audioItem.uri;
                                // An empty folder string is treated like no folder, so the URI is
                                // used as the asset path unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null) {
                                    if (!"".equals(folder))
                                        fileName = folder + "/" + fileName;
                                }

                                // openFd throws IOException for a missing asset, and also for an
                                // asset stored compressed in the package.
                                newTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened clears the lookup state and posts
                                // Audio357651TrackInfoFallbackRunnable for the item.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Audio357651TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                        else {
                            MetadataTask newTask = new MetadataTask(infoListener);
                            infoTask = newTask;
                            newTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else {
                    // Without a pending item the error runnable is posted instead.
                    if (handler != null)
                        handler.post(new Audio357651TrackInfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }
}
