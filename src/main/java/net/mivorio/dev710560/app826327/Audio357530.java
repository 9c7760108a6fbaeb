/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. When the track resources mark the
 * playlist as expandable, Audio357530_PlaylistManager loads, expands and saves it, and sends the
 * result back as local broadcasts to PlaylistManagerReceiver; otherwise the list is built directly
 * from string-array resources. onStart binds both services and registers three local receivers,
 * and onStop saves the playlist, cancels the cache sync and releases the bindings and receivers.
 * AudioServiceReceiver applies playback updates to the seek bar, time labels, title and play/pause
 * buttons, but only while the service is playing this screen's playlist. Row context menus can set
 * ringtones after permission checks, share text, fetch track metadata into a dialog, and manage
 * downloads.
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

public class Audio357530
    extends MivorioActivity
         implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
    {
    /**
     * File name handed to the cache service through setCurrentFile as soon as the cache connection
     * is established.
     */
    private static final String   CACHE_FILENAME               = "audio_cache.dat";
    /**
     * File that the playlist manager loads, saves, and writes after expanding when
     * SAVE_AFTER_EXPANDING is set; each manager intent carries it as the FILENAME extra.
     */
    private static final String   PLAYLIST_FILENAME            = "Audio357530_playlist.json";

    /**
     * Maximum age sent with a normal playlist load: 24 h × 60 min × 60 s × 1000 ms = 86,400,000
     * ms.
     */
    private static final long     MAX_PLAYLIST_AGE_MILLISECS   = 86400000L;

    /**
     * Prefix for the actions sent to Audio357530_PlaylistManager; the three actions below add
     * EXPAND, LOAD or SAVE to it.
     */
    private static final String   ACTION_PLAYLIST_MANAGER      = "net.mivorio.dev710560.app826327.Audio357530.PlaylistManager.action.";
    private static final String   ACTION_EXPAND_PLAYLIST       = ACTION_PLAYLIST_MANAGER + "EXPAND";
    private static final String   ACTION_LOAD_PLAYLIST         = ACTION_PLAYLIST_MANAGER + "LOAD";
    private static final String   ACTION_SAVE_PLAYLIST         = ACTION_PLAYLIST_MANAGER + "SAVE";

    /**
     * Names of the extras exchanged with the playlist manager start with this prefix, for example
     * FILENAME, MAX_AGE_MILLISECS and STATUS. It is spelled differently from the action prefix
     * above, so the two cannot be swapped.
     */
    private static final String   PLAYLIST_EXTRA_PREFIX        = "net.mivorio.dev710560.app826327.PlaylistManager.extra.";

    /**
     * Action on the intent used to bind AudioService in onStart.
     */
    private static final String   ACTION_PLAYER_READY          = "net.mivorio.dev710560.app826327.audio.action.START";
    /**
     * Action placed on the PendingIntent that the cache service receives for "download and play",
     * so the download can end in playback.
     */
    private static final String   ACTION_PLAY                  = "net.mivorio.dev710560.app826327.audio.action.PLAY";

    /**
     * Broadcasts from the playlist manager. PlaylistManagerReceiver registers all five in onStart.
     */
    private static final String   BROADCAST_PLAYLIST_MGR       = "net.mivorio.dev710560.app826327.Audio357530.PlaylistManager.broadcast.";
    private static final String   BROADCAST_PLAYLIST_LOADED    = BROADCAST_PLAYLIST_MGR + "PLAYLIST_LOADED";
    private static final String   BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_MGR + "PLAYLIST_NOT_LOADED";
    private static final String   BROADCAST_PLAYLIST_SAVED     = BROADCAST_PLAYLIST_MGR + "PLAYLIST_SAVED";
    private static final String   BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PLAYLIST_MGR + "PLAYLIST_EXPANDED";
    private static final String   BROADCAST_PLAYLIST_ERROR     = BROADCAST_PLAYLIST_MGR + "ERROR";

    /**
     * Broadcasts from the audio service, received by AudioServiceReceiver.
     */
    private static final String   BROADCAST_PREFIX             = "net.mivorio.dev710560.app826327.broadcast.";
    private static final String   BROADCAST_STATE_CHANGED      = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String   BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String   BROADCAST_POSITION_CHANGED   = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String   BROADCAST_TRACK_CHANGED      = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String   BROADCAST_ERROR              = BROADCAST_PREFIX + "ERROR";

    /**
     * Result broadcasts from SetRingtoneService, plus the prefix for the extras sent to that
     * service.
     */
    private static final String   RINGTONE_PREFIX              = "net.mivorio.dev710560.app826327.SetRingtoneService.";
    private static final String   BROADCAST_RINGTONE_SET       = RINGTONE_PREFIX + "RINGTONE_SET";
    private static final String   BROADCAST_RINGTONE_ERROR     = RINGTONE_PREFIX + "ERROR";

    /**
     * Key under which savePlaylistState stores the playlist's playerState name in the
     * activity-scoped preferences.
     */
    private static final String   SAVED_PLAYLIST_STATE         = "playerState";

    /**
     * Bundle keys for the track info dialogs, saved in onSaveInstanceState and read back in
     * onCreate so a dialog restored after recreation can refill its fields.
     */
    private static final String   SHOWING_TRACK_INFO           = "ShowingTrackInfo";
    private static final String   PREVIOUS_HTML                = "LastBad7Html";
    private static final String   GETTING_TRACK_INFO           = "GettingTrackInfo";
    private static final String   TRACK_TITLE_KEY              = "TrackInfoTitle";
    private static final String   TRACK_ALBUM_KEY              = "TrackInfoAlbum";
    private static final String   TRACK_ARTIST_KEY             = "TrackInfoArtist";
    private static final String   TRACK_YEAR_KEY               = "TrackInfoYear";
    private static final String   TRACK_SHOUTCAST_KEY          = "TrackInfoShoutcast";
    private static final String   TRACK_DESCRIPTION_KEY        = "TrackInfoDescription";
    private static final String   SCROLL_Y_KEY                 = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh menu state, the expandable flag and the shown title, so they
     * survive recreation.
     */
    private static final String   NEED_REFRESH_ACTION          = "NeedRefreshAction";
    private static final String   START_REFRESH_ACTION         = "StartProgressWhenActionReady";
    private static final String   PLAYLIST_IS_EXPANDABLE       = "PlaylistIsExpandable";
    private static final String   ACTIVITY_STATUS_TEXT         = "StatusText";

    /**
     * Extras placed on intents for AudioService and AudioCacheService.
     */
    private static final String   EXTRA_PREFIX                 = "net.mivorio.dev710560.app826327.extra.";
    private static final String   EXTRA_PLAYER_TYPE            = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String   EXTRA_TRACK_INDEX            = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String   EXTRA_TITLE                  = EXTRA_PREFIX + "TITLE";
    private static final String   EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String   EXTRA_PLAYLIST_MGR_PREFIX    = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String   EXTRA_PLAYLIST_LOAD_INTENT   = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String   EXTRA_FROM_URI               = EXTRA_PREFIX + "FROM_URI";
    private static final String   EXTRA_AUTOPLAY               = EXTRA_PREFIX + "AUTOPLAY";
    private static final String   EXTRA_AUTOPLAY_INTENT        = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String   EXTRA_STATE                  = EXTRA_PREFIX + "STATE";
    private static final String   EXTRA_SEEK_POSITION          = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String   EXTRA_NOW_PLAYING_TEXT       = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String   EXTRA_ERROR_MESSAGE          = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * Actions for AudioCacheService are this prefix plus START (used when binding), DOWNLOAD or
     * DELETE (used when the service is not bound).
     */
    private static final String   CACHE_ACTION_PREFIX          = "net.mivorio.dev710560.app826327.AudioCache.action.";

    private static boolean initialized = true;

    /**
     * Shared helper that isParentReachable consults.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Passed to ResourceUtils.getAppName when share text falls back to the app name.
     */
    int themeColorIndex = -1;

    /**
     * True when the playlist comes through the playlist manager and not straight from resources.
     * It decides whether onStop saves and onRestart reloads or expands.
     */
    private boolean                    playlistExpandable;
    /**
     * Set when the first track should play once the service and playlist are ready.
     * onServiceConnected and refreshPlaylistView clear it.
     */
    private boolean                    autoPlayPending;
    private boolean                    retainedInstance;
    /**
     * Ringtone request waiting for a permission: the code is 1, 2 or 3 (ringtone, notification,
     * alarm) and the extra is the playlist position. Both are -1 when nothing is pending.
     */
    private int                        pendingRequestCode = -1;
    private int                        pendingRequestExtra = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once,
     * either when the service connects or in refreshPlaylistView, and then reset to -1.
     */
    private int                        autoPlayTrack = -1;

    protected RecyclerView             recyclerView;
    protected LinearLayoutManager      layoutManager;

    private SetRingtoneReceiver        setRingtoneReceiver;
    private PlaylistManagerReceiver    playlistManagerReceiver;
    private AudioServiceReceiver       audioServiceReceiver;
    private CacheSyncTask              cacheTask;

    /**
     * State of the track info dialog (id 2). The text fields fill its sections, and
     * trackInfoScrollY restores its scroll position after recreation.
     */
    boolean                            showingTrackInfo;
    private View                       trackInfoView;
    int                                trackInfoScrollY;
    String                             trackInfoTitle;
    String                             trackInfoAlbum;
    String                             trackInfoArtist;
    String                             trackInfoYear;
    String                             trackInfoShoutcast;
    String                             trackInfoDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog (id 3) is shown. It is null
     * when no lookup is running.
     */
    AudioItem                          pendingTrackInfoItem;
    /**
     * Compared with a live stream's URI by isNewHtml. A stream whose URI equals this value is
     * shown with empty stream info and no lookup is started.
     */
    volatile String                    lastBadHtml;

    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view was not found, so
     * saved state and the "no track" checks see the real title.
     */
    private String                     statusText;

    private int                        toolbarColor;
    /**
     * Default ARGB tints used until applyThemeColors runs. accentColor marks active controls and
     * tintColor marks inactive shuffle/repeat indicators.
     */
    private int                        accentColor = 0xDFFFFFFF;
    private int                        tintColor = 0xDFFFFFFF;

    /**
     * Running metadata lookup. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    MetadataTask                       trackInfoTask;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item. progressWhenReady remembers a
     * refresh animation requested before that, and needRefresh decides whether the item is kept at
     * all.
     */
    private MenuItem                   refreshMenuItem;
    private boolean                    progressWhenReady;
    private boolean                    needRefresh;

    private Playlist                   playlist;
    private CacheHelper                pendingPlaylistTask;
    private SeekBar                    seekBar;
    private TextView                   currentTimeView;
    private TextView                   totalTimeView;
    private TextView                   titleView;
    private ImageButton                playButton;
    private ImageButton                pauseButton;

    /**
     * Service taken from the binder in onServiceConnected. Most playback actions check it for null
     * and silently do nothing when it is missing.
     */
    private AudioService               audioService;

    private PlayerType                 streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the message instead of
     * queuing new toasts.
     */
    private Toast                      toast = null;
    private LocalBroadcastManager      localBroadcastManager;

    /**
     * bindRequested stops onStart from calling bindService again while the first connection is
     * still pending. Both flags are reset together in onStop.
     */
    private boolean                    serviceBound = false;
    private boolean                    bindRequested = false;
    private boolean                    cacheBound;
    private AudioCacheService          audioCacheService;

    /**
     * These flags gate both the context-menu entries and the matching cases in
     * onContextItemSelected.
     */
    private boolean                    ringtoneAllowed = false;
    private boolean                    notificationAllowed = false;
    private boolean                    alarmAllowed = false;
    private boolean                    shareAllowed = true;
    private boolean                    showShareAction = true;
    private int                        rotation = -1;

    /**
     * Visibility phase of the current-time label. The blink runnable flips it on each tick.
     */
    private boolean                    blinkVisible = false;
    /**
     * Handler bound to the thread that constructs the activity. Track info results and error
     * runnables are posted through it so dialog work runs there.
     */
    private final Handler              handler = new Handler();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Takes the service from the binder's serviceRef. If that yields null, the playlist
            // handoff below is skipped.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) (sb.serviceRef.get());
            serviceBound = true;
            // Brings the seek bar, labels and buttons in line with the service's current state
            // before any playlist decisions are made.
            refreshPlaybackUi();
            Playlist p;
            // Resumes the paused-state blinking when reconnecting to a paused playback of this
            // same playlist, for example after returning to the screen.
            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            // Hand our playlist to the service, or adopt the service's copy of the same playlist
            if ((playlist != null) && (audioService != null)) {
                p = audioService.getPlaylist();
                // The service has nothing to play, so it takes this screen's playlist. Autoplay is
                // off and startIndex is 0, so nothing starts by itself here.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // The service already holds the same playlist, so the activity adopts the
                    // service's object. From then on both share the current index and state, and
                    // the adapter is pointed at that object. A non-matching service playlist is
                    // left as it is, and the service keeps playing it.
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(p);
                        }
                    }
                }

                // Play the track requested by the launching intent
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launching intent takes priority over the generic
                    // autoplay of track 0. Both markers are cleared so the request runs only once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators read the persisted modes, which may differ from the service's
            // playlist until the user changes them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is reset here. bindRequested stays set until onStop.
            serviceBound = false;
        }
    };
    private ServiceConnection   cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) (sb.serviceRef.get());
            cacheBound = true;
            // As soon as the cache service is available it is told which cache file to use, and a
            // second file is preloaded.
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.preloadFile("Audio357530_cache.dat");
            // A new CacheSyncTask is created on every connection because an AsyncTask instance can
            // run only once. It needs audioCacheService, so it cannot start before this point.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio357530.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Drops the pending playlist cache task together with the binding.
            pendingPlaylistTask = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkController            blinkRunner = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after applying, so successive ticks alternately show and hide the label.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the one-second loop. onStop nulls seekBar, so the
            // loop also ends once the screen stops.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int pos = audioService.getCurrentPosition();
            // -1 means the service has no position. The bar gets -1, which ProgressBar clamps to
            // its range, and the label reads 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            // Reposts itself only while playing, so a pause or stop ends the loop.
            // refreshPlaybackUi starts it again when playback resumes.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Forwards a finished metadata lookup to showTrackInfo.
     */
    static void access$3300(Audio357530 activity, AudioItem item, ShoutcastInfo lookupResult) {
        activity.showTrackInfo(item, lookupResult);
    }

    /**
     * Resets the dialog scroll position and returns 0.
     */
    static int access$5100(Audio357530 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending track info item and returns null.
     */
    static AudioItem access$5400(Audio357530 activity) {
        activity.pendingTrackInfoItem = null;
        return null;
    }

    /**
     * Clears the running metadata task reference and returns null.
     */
    static MetadataTask access$5600(Audio357530 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio357530_activity_title);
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
        // Candidate parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared helper, using the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no primary color was extracted, so the control bar keeps its layout background. The
     * accent is applied either way, and applyThemeColors resolves -1 from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * With -1, the accent becomes the text color that suits the toolbar theme's background. If
     * that theme attribute does not resolve, the previous accentColor is kept. tintColor is the
     * theme's secondary text color for that background, or equals the accent when there is no
     * theme. Transport buttons, title and time labels get the accent; shuffle and repeat get the
     * tint, which the indicator updaters later raise to the accent for active modes.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int idx = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (idx != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, idx));
                this.accentColor = color;
            }
        }
        else {
            this.accentColor = color;
        }
        this.tintColor = this.accentColor;
        int idx = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (idx != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, idx), this.accentColor);
        }
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * The view is looked up only once and then cached. onStop does not clear it.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is set before the view lookup so the saved title is right even when the controls
     * layout was not inflated.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The service's playing flag is forced to false unless the service plays this screen's
     * playlist, so playback of another playlist shows Play here. Exactly one of Play and Pause is
     * visible afterwards.
     */
    private void updatePlayPauseButtons(boolean state) {
        state = state && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state) {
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
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking() {
        // Only acts once currentTimeView has been found. The label is made visible again because
        // the blinker may have stopped in its hidden phase.
        if ((blinkRunner != null) && (currentTimeView != null)) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS became a special runtime permission in Android 6.0 (API 23). Earlier
        // versions have no such check, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the ringtone request, then asks the user before opening the system write-settings
     * screen. onActivityResult picks the request up again under request code 50. A negative answer
     * or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the write-settings page of this app.
                    intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        });
    }

    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as cellular. Only PHONE_TYPE_NONE, a device without a
        // phone radio, returns false, which blocks setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshAnimation() {
        // Expands the refresh item's action view now if the menu exists. Otherwise it sets
        // progressWhenReady so onCreateOptionsMenu starts the animation once the item exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady, so a menu recreated later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop nulls it. When the service plays
     * this playlist, the bar is enabled, the labels are synced, the progress loop starts if
     * playing, and a seek listener is attached. Otherwise the controls are reset to the idle "no
     * track" state and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is taken only when no title has been shown yet or the
                    // title still reads "no track", so a title already set by a broadcast is not
                    // overwritten.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int total = audioService.getDuration();
                    // An unknown duration (-1) is shown as 0:00, the same as an unknown position.
                    if (total != -1) {
                        text = TimeFormatter.format(total);
                    }
                    else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // If something is already playing, keep the seek bar updated.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. Only user drags seek, and the
                // playlist check runs again at drag time because the service may have switched
                // playlists in the meantime.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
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
                return;
            }
            // Idle state: the bar is disabled and zeroed, Play is shown, and the blinking stops.
            // The adapter is notified so no row stays marked as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio357530_activity_title);

        // The controls come from a ViewStub. With NO_ID, the inflated root keeps the id from its
        // own layout instead of taking one from the stub. If inflation yields nothing, the stub is
        // hidden.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // All transport and indicator buttons share this activity's onClick, which tells them
        // apart by view id.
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
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used without a null check here and
        // in several handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean dialogShowing = false;
        // Restores the dialog state. A pending metadata item means the progress dialog was up, so
        // it also counts as a dialog being shown when the playlist age is chosen below.
        if (savedInstanceState != null) {
            dialogShowing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = dialogShowing;
            lastBadHtml = savedInstanceState.getString(PREVIOUS_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                dialogShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(ACTIVITY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh menu state so a recreated menu shows or animates the refresh
            // item as before.
            progressWhenReady = savedInstanceState.getBoolean(START_REFRESH_ACTION);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may name a track to start. -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding, for example when the activity is
        // recreated mid-load, no new request is sent and the result arrives through the receiver.
        if (!Audio357530_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load a saved playlist if one exists, otherwise build it from the resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357530_track_types, R.array.Audio357530_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for expandable playlists.
                needRefresh = true;

                // Any saved playlist is accepted while the track info dialog is being restored.
                long age = (!showingTrackInfo && !dialogShowing) ? MAX_PLAYLIST_AGE_MILLISECS : 0L;
                // Example: on a normal launch the saved file must be newer than 86,400,000 ms; on
                // recreation with a track info dialog open, the age passed is 0.
                loadPlaylistFile(age);
            }
            else {
                // Non-expandable playlists are built right away from the files, titles,
                // descriptions and types arrays and shown without going through the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio357530/playlist_826327_710560_357530";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio357530_track_files, R.array.Audio357530_track_titles, R.array.Audio357530_track_descriptions, R.array.Audio357530_track_types);
                // Shuffle and repeat come from the persisted preferences so a new list starts in
                // the modes the user chose last.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The id is this activity's class name. expandPlaylist uses the same name and id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The flags are recomputed only on a fresh start, because a saved bundle already
            // restored them above.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio357530_track_types, R.array.Audio357530_track_files);
            }

            // Animate the refresh icon while the playlist is still expanding.
            if (Audio357530_PlaylistManager.isExpanding(this)) {
                updateRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // Gives controls an initial accent from the theme before any toolbar swatch arrives. -1
        // asks applyThemeColors to derive it.
        applyThemeColors(-1);
    }

    /**
     * Called when a metadata lookup finishes, including with an empty result. The task and pending
     * item are cleared at once. The dialog work is posted through the handler so it runs on the
     * handler's thread whatever thread calls this. It removes the progress dialog, fills the track
     * info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo lookupResult)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, not dismiss, so the next showDialog(3) builds a fresh progress
                    // dialog and runs onPrepareDialog again.
                    removeDialog(3);

                    // No stream data, or the shared empty marker: only the item title is shown and
                    // the stream section stays hidden.
                    if ((lookupResult == null) || (lookupResult == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String CRLF = System.getProperty("line.separator");
                        // Example: item "Radio One" with song "Song X" gives "Radio One", a blank
                        // line, then "Song X". An empty song title leaves only the item title.
                        trackInfoTitle = lookupResult.getSongTitle().length() > 0 ? item.title + CRLF + CRLF + lookupResult.getSongTitle() : item.title;

                        StringBuilder sb = new StringBuilder();
                        // A nonzero status shows the online text, zero shows offline. Listener
                        // counts and bitrate follow, one per line.
                        sb.append(getString(lookupResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(CRLF);
                        sb.append(getString(R.string.metadata_current_listeners, lookupResult.currentListeners, lookupResult.uniqueListeners));
                        sb.append(CRLF);
                        sb.append(getString(R.string.metadata_peak_listeners, lookupResult.peakListeners));
                        sb.append(CRLF);
                        sb.append(getString(R.string.metadata_max_listeners, lookupResult.maxListeners));
                        sb.append(CRLF);
                        sb.append(getString(R.string.metadata_bitrate, lookupResult.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }

                    // A stream lookup provides no artist, album or year, so those sections are
                    // hidden. Scroll is reset because this is a new dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the view only when this flag is set.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Publishes an empty playlist carrying name, id and current modes through the manager's static
     * slot, then asks the manager to expand it from the four resource arrays and save it to
     * PLAYLIST_FILENAME. The result arrives as BROADCAST_PLAYLIST_EXPANDED or a playlist error,
     * and both stop the refresh animation started here.
     */
    void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio357530_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio357530/playlist_826327_710560_357530";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        // Playlists travel between this activity and the manager through a static slot, not in the
        // intent, so the slot must be set before startService.
        Audio357530_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio357530_track_files);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio357530_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio357530_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio357530_track_types);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAnimation();
    }

    /**
     * The manager saves whatever playlist sits in the static slot, so the slot is set to this
     * playlist first. Completion is broadcast as PLAYLIST_SAVED.
     */
    void savePlaylistToFile() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio357530_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        Audio357530_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On success the loaded playlist is read from the manager's static slot when
     * BROADCAST_PLAYLIST_LOADED arrives. On failure PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio357530_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist. Then it scrolls to the
     * position stored by savePlaylistState and handles any pending autoplay. Autoplay starts only
     * if the service is stopped, or paused on a different playlist, so it never interrupts active
     * playback. autoPlayTrack is cleared whether or not it played.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357530));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Mode 0 is MODE_PRIVATE. These are the activity-scoped preferences that savePlaylistState
        // writes.
        SharedPreferences tmpPrefs = getPreferences(0);
        if (tmpPrefs != null) {
            int idx = tmpPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    // With nothing pending, the autoplay flag is already false.
                    return;
                }
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and playlist state on every pause, so a return to the screen
     * restores the list position.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Reads "REPEAT_MODE" from the app preferences, defaulting to OFF. Because getString supplies
     * a default and valueOf either returns a constant or throws on an unknown stored name, the
     * fallback to the playlist or service applies only when prefs is null.
     */
    Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Central gate for UI updates: true only when the service is bound and holds a playlist that
     * matches this screen's playlist.
     */
    boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * True when the URI is present and differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether a live-stream lookup is started.
     */
    private boolean isNewHtml(String newEtag) {
        return (newEtag != null) && !newEtag.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks that the file exists at the
     * service's cache path. Returns false otherwise.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * in an empty list, so 0 is stored instead. The current track and player state are saved only
     * when a playlist exists. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences tmpPrefs = getPreferences(Context.MODE_PRIVATE);
            if (tmpPrefs != null) {
                SharedPreferences.Editor tmpEditor = tmpPrefs.edit();
                if (tmpEditor != null) {
                    tmpEditor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        tmpEditor.putString(SAVED_PLAYLIST_STATE, playlist.playerState.name());
                        tmpEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    tmpEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. The result code is ignored; the permission is
        // checked again, and if granted the pending ringtone request moves on to the storage
        // permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestExtra != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestExtra);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // item.getGroupId() => action, item.getItemId() => track position
        int itemIndex = item.getItemId();
        // -1 means the menu item carries no track position and is not one of this screen's row
        // actions.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case 1: // Ringtone
            // Setting a sound goes through up to two permission steps: system write-settings
            // (request 50, handled in onActivityResult), then storage (handled in
            // onRequestPermissionsResult).
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, itemIndex);
                }
                else {
                    requestWriteSettingsPermission(1, itemIndex);
                }
            }
            return true;

        case 2: // Notification sound
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, itemIndex);
                }
                else {
                    requestWriteSettingsPermission(2, itemIndex);
                }
            }
            return true;

        case 3: // Alarm sound
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, itemIndex);
                }
                else {
                    requestWriteSettingsPermission(3, itemIndex);
                }
            }
            return true;

        case 4: // Share
            if (shareAllowed) {
                Intent i = null;
                String shareMessage;
                if (playlist != null) {
                    // Builds share text from the row's metadata. A missing item or playlist shows
                    // an error toast and sends nothing.
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        shareMessage = buildNowPlayingText(selectedItem);
                        if (shareMessage.length() == 0) {
                            shareMessage = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColorIndex));
                        }

                        i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (i != null) {
                    startActivity(i);
                }
            }
            return true;

        case 6: // Track info
            if (playlist != null) {
                AudioItem selItem = playlist.getItem(itemIndex);
                if (selItem != null) {
                    pendingTrackInfoItem = selItem;
                    showDialog(3);
                }
            }
            return true;

        case 11: // Download and play
            if (playlist != null) {
                AudioItem selItem = playlist.getItem(itemIndex);
                // Only downloadable items that are not live streams qualify. Other items fall
                // through silently.
                if ((selItem != null) && (selItem.isDownloadable()) && (!selItem.type.isLiveStream())) {
                    // Each PendingIntent gets its own request code from IdGenerator.next().
                    // PendingIntents whose intents differ only in extras and that share a request
                    // code are treated as the same, so a second track would otherwise replace the
                    // first.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String selItemName = selItem.title;
                    Intent pendingIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                    pendingIntent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
                    pendingIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    if (currentPlaylist != null) {
                        pendingIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                    }
                    // The play intent carries the track index, playlist id, manager prefix, title
                    // and a PendingIntent that reloads the saved playlist file. This lets playback
                    // start after the download even if this screen is gone.
                    pendingIntent.putExtra(EXTRA_PLAYLIST_MGR_PREFIX, Audio357530_PlaylistManager.getActionPrefix());
                    if ((selItemName != null) && (!selItemName.isEmpty())) {
                        pendingIntent.putExtra(EXTRA_TITLE, selItemName);
                    }
                    Intent loadPlaylistIntent = Audio357530_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    pendingIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                    PendingIntent playerReadyIntent = PendingIntent.getService(this, requestCode, pendingIntent, 0);
                    if (playerReadyIntent != null) {
                        // When bound, the download is requested directly. Otherwise
                        // AudioCacheService is started with a DOWNLOAD intent carrying the same
                        // PendingIntent and the autoplay flag.
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithOptions(selItem.uri, false, true, playerReadyIntent);
                        }
                        else {
                            Intent cacheIntent = new Intent(CACHE_ACTION_PREFIX + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, selItem.uri);
                            cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                            cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playerReadyIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;

        case 12: // Download
            if (playlist != null) {
                AudioItem selItem = playlist.getItem(itemIndex);
                if ((selItem != null) && (selItem.isDownloadable()) && (!selItem.type.isLiveStream())) {
                    // Same bound or unbound routing as download-and-play, but with autoplay off
                    // and no play intent.
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(selItem.uri);
                    }
                    else {
                        Intent intent = new Intent(CACHE_ACTION_PREFIX + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, selItem.uri);
                        intent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(intent);
                    }
                }
            }
            return true;

        case 13: // Stop download
            // Cancelling needs the bound service. If it is not bound, nothing happens.
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem selItem = playlist.getItem(itemIndex);
                if (selItem != null) {
                    audioCacheService.cancelDownload(selItem.uri);
                }
            }
            return true;

        case 14:
        case 15: // Play the track
            // Both codes play the row's track.
            playTrack(itemIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

        case 16: // Pause
            // Pause applies only when this row is the current track of the playlist the service is
            // playing. Any other row is ignored.
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemIndex)))) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;

        case 17: // Stop
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemIndex)))) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;

        case 18: // Reset playback time
            if ((audioService != null) && (playlist != null)) {
                boolean needRedisplay = false;

                // For the track now playing, playback jumps to 0 and the stored progress is
                // cleared. For any other row only the stored progress is cleared, which needs the
                // cache service. The list redraws only if something changed.
                if (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemIndex))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
                    }
                    needRedisplay = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
                    needRedisplay = true;
                }
                if (needRedisplay) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

        case 19:  // Delete the cached file
            if (playlist != null) {
                AudioItem selItem = playlist.getItem(itemIndex);
                if (selItem != null) {
                    // Deletes through the bound service, or through a DELETE intent when it is not
                    // bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selItem.uri);
                    }
                    else {
                        Intent intent = new Intent(CACHE_ACTION_PREFIX + "DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, selItem.uri);
                        startService(intent);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private SharedPreferences getPrefs() {
        // App-wide preferences for the shuffle and repeat modes. They are separate from the
        // activity-scoped getPreferences file that holds list position and track.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the icon and switches
     * to the accent. Any other mode resets the icon with the tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            int color = tintColor;
            switch (mode) {
            case SEQUENTIAL:
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon in the
     * accent. ALL_TRACKS shows the repeat icon in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView i = (ImageView) findViewById(R.id.indicator_repeat);
        if (i != null) {
            int color = tintColor;
            switch (mode) {
            case OFF:
                i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;

            case ONE_TRACK:
                i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case ALL_TRACKS:
                i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                i.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            default:
                i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                i.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            i.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and persists
     * it, so getRepeatMode returns it from now on. A toast is shown only for a non-empty message;
     * menu selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Updates the local playlist and the service's playlist. The service's list is shuffled only
     * when it does not match this playlist, so a list shared with the service is shuffled once.
     * The mode is then persisted under "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sp = (audioService != null) ? audioService.getPlaylist() : null;
        if (sp != null) {
            sp.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist == null || !sp.matches(playlist))) {
                sp.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Creates the reused Toast on first use with empty text, then replaces its text on each call.
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is pinned as an always-visible action with its own icon. Otherwise
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. If an animation was requested
        // before the menu existed, it starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unlisted mode check the "off" entry.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave result false fall through to the superclass handler below, which
        // includes both shuffle entries.
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This entry always just reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        case R.id.share:
            {
                String nowPlaying = "";

                // Prefers the service's now-playing text, skipping the "no track" placeholder, and
                // appends the URI for remote items. Without a loaded service track it uses this
                // playlist's current item. If the text is still empty, it names the app.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isRemote())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareMessage;
                shareMessage = nowPlaying;
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColorIndex));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(i);
                result = true;
                break;
            }

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;

        case R.id.refresh:
            // Saves the list position first, because the expanded playlist replaces the adapter's
            // data and refreshPlaylistView scrolls back to the stored index.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onClick(View button) {
        if (button == null) {
            return;
        }
        int id = button.getId();
        // Play hands this screen's playlist to the service, replacing whatever it held, and starts
        // the current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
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
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, the service moves to the previous track.
            // Otherwise only the local selection moves and the list redraws, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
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
        else if (id == R.id.next) {
            // Same split as previous: the service advances when it plays this playlist, otherwise
            // the local playlist advances with reason MANUAL.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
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
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast. Unlisted modes are
            // left unchanged.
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

    @Override
    protected void onDestroy() {
        // Cancels any running metadata lookup so its callback does not post dialog work for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart. If the manager last finished an expansion,
        // the playlist is expanded again. If it last saved, the file is reloaded with the 24 h
        // limit.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio357530_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        // The pending item is stored only while a lookup runs. Its presence tells onCreate that
        // the progress dialog was showing.
        if (pendingTrackInfoItem != null) {
            icicle.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        icicle.putString(PREVIOUS_HTML, lastBadHtml);
        icicle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the track info dialog is
        // showing. Otherwise the stored trackInfoScrollY is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt(SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        icicle.putString(TRACK_TITLE_KEY, trackInfoTitle);
        icicle.putString(TRACK_ALBUM_KEY, trackInfoAlbum);
        icicle.putString(TRACK_ARTIST_KEY, trackInfoArtist);
        icicle.putString(TRACK_YEAR_KEY, trackInfoYear);
        icicle.putString(TRACK_SHOUTCAST_KEY, trackInfoShoutcast);
        icicle.putString(TRACK_DESCRIPTION_KEY, trackInfoDescription);
        icicle.putBoolean(START_REFRESH_ACTION, progressWhenReady);
        icicle.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        icicle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        icicle.putString(ACTIVITY_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change. onPause resets
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type preference each time the screen starts.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service at most once per start/stop cycle. The result arrives in
        // serviceConnection.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent(ACTION_PLAYER_READY, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service whenever it is not bound yet. cacheConnection then starts the
        // cache sync.
        if (!cacheBound) {
            Intent cacheIntent = new Intent(CACHE_ACTION_PREFIX + "START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts from this
        // process reach them. onStop unregisters each one and sets it to null, so the next onStart
        // registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter r_intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            r_intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
            r_intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, r_intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter r_intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            r_intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            r_intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            r_intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            r_intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            r_intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, r_intentFilter);
            }
        }
        // If the service is not connected yet, this shows the idle state. onServiceConnected
        // refreshes again once it binds.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes the expandable playlist to its file on stop, unless the manager is already saving
        // or expanding.
        if (playlistExpandable) {
            if (!Audio357530_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // Cancels the cache sync. doInBackground checks isCancelled between items and
        // onPostExecute skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds and clears both flags so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        // Drops the cached title and seek bar views so they are looked up again. A null seekBar
        // also stops the progress loop.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and for TYPE_RINGTONE the device has a phone radio. Each failure shows
     * a toast and stops. On success SetRingtoneService gets the item, folder and type, and reports
     * back through SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasCellular()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(RINGTONE_PREFIX + "AUDIO_ITEM", selectedItem);
                    intent.putExtra(RINGTONE_PREFIX + "AUDIO_FOLDER", playlist.folder);
                    intent.putExtra(RINGTONE_PREFIX + "RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The request is recorded first so the rationale dialog and onRequestPermissionsResult can
     * resume it. Without storage permission, the request code equals the ringtone kind (1–3),
     * which onRequestPermissionsResult maps back to a type. With permission, the request is
     * dispatched at once and the pending state is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Explain to the user why the permission is needed
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio357530.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestExtra = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                });
                return;
            }
            // The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
        case 1:
            setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The position comes from pendingRequestExtra, which setRingtoneWithPermission stored. A
        // denial or an empty result array does nothing, and the pending state is cleared either
        // way.
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
                setAsRingtoneOrSound(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
                setAsRingtoneOrSound(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
                setAsRingtoneOrSound(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Both buttons share okListener, which tells them apart by the button id. The cancel listener
     * covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        return getString(getRingtoneTypeResourceId(ringtoneType));
    }

    /**
     * Only alarm, ringtone and notification types have names. Any other value throws
     * IllegalArgumentException.
     */
    private int getRingtoneTypeResourceId(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            return R.string.alarm_sound;

        case RingtoneManager.TYPE_RINGTONE:
            return R.string.ringtone;

        case RingtoneManager.TYPE_NOTIFICATION:
            return R.string.notification_sound;
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Group id encodes the action and item id encodes the row position, which is how
     * onContextItemSelected decodes them. Track info is offered only when the row has an item, and
     * ringtone also requires a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellular()) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (album, artist, year)" using only the parts present, appends the URI for
     * remote items, and uses the URI alone when there is no title. The result is wrapped in the
     * listening_to string. Example: title "Song", album "LP", no artist, year "1999" gives "Song
     * (LP, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                nowPlaying = item.title;
                boolean hasAlbum = item.album != null && (item.album.length() > 0);
                boolean hasArtist = item.artist != null && (item.artist.length() > 0);
                boolean hasYear = item.year != null && (item.year.length() > 0);
                boolean hasMetadata = hasAlbum || hasArtist || hasYear;
                if (hasMetadata) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += item.album;
                        if (hasArtist) {
                            nowPlaying += ", " + item.artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + item.year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlaying += item.artist;
                        if (hasYear) {
                            nowPlaying += ", " + item.year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += item.year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlaying = item.uri;
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * These are managed dialogs: the activity calls onCreateDialog once per id and re-shows them
     * after recreation, which is why their state lives in fields saved to the bundle. Id 2 is the
     * track info dialog and id 3 is the "getting track info" progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        android.app.AlertDialog.Builder builder;
        switch (id) {
        case 2: // Track info
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both clear the flag, so onSaveInstanceState stops recording
                    // the dialog as shown.
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return builder.create();

        case 3: // Getting track info
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog also cancels the lookup and removes the
                    // dialog so the next request builds a new one. If no task is running, nothing
                    // is cleared.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        AudioItem selItem;
        TextView titleText;
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;

        switch (id) {
        case 2: // Track Info
            // Fills the dialog only when showingTrackInfo is set. Each of artist, album, year,
            // stream info and description shows its heading, divider line and text when non-empty,
            // and hides all three otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the "track has no title" string.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored through post so it applies after the new
                        // text has been laid out. This happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3: // Getting track info
            // Runs on each showDialog(3) and when a restored progress dialog is re-shown, so a
            // lookup interrupted by recreation starts again from the saved pending item.
            if (pendingTrackInfoItem != null) {
                selItem = pendingTrackInfoItem;
                if (selItem.type.isLiveStream()) {
                    // A live stream whose URI differs from lastBadHtml gets a stream metadata
                    // lookup. Otherwise the dialog opens at once with empty stream info.
                    if (isNewHtml(selItem.uri)) {
                        pendingTrackInfoItem = selItem;
                        MetadataTask lookupTask = new MetadataTask(new Audio357530ShoutcastListener(this, selItem));
                        trackInfoTask = lookupTask;
                        lookupTask.execute(selItem.uri);
                    }
                    else {
                        showTrackInfo(selItem, ShoutcastInfo.empty());
                    }
                    return;
                }
                pendingTrackInfoItem = selItem;
                Audio357530TrackInfoListener callback = new Audio357530TrackInfoListener(this, selItem);
                // Assets are opened through an AssetFileDescriptor so the lookup can read bundled
                // files.
                if (selItem.isAsset()) {
                    MetadataTask assetTask = new MetadataTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String path = selItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed: folder "audio" and uri "a.mp3"
                        // open "audio/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetTask.execute(afd);
                    }
                    catch (IOException e) {
                        e.printStackTrace();

                        // If the asset cannot be opened, the lookup state is cleared and a
                        // fallback runnable is posted to show the information available without
                        // metadata.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio357530TrackInfoFallbackRunnable(this, selItem));
                        }
                    }
                    return;
                }
                // Other items are looked up directly by their URI.
                MetadataTask streamTask = new MetadataTask(callback);
                trackInfoTask = streamTask;
                streamTask.execute(selItem.uri);
            }
            else if (handler != null) {
                // With no pending item, for example after the lookup was cancelled, an error
                // runnable is posted.
                handler.post(new Audio357530TrackInfoErrorRunnable(this));
            }
            break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Makes the service use the given playlist, keeping its current track when it plays the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different object that matches, the service's current track is
        // carried into newPlaylist. The service's own index is used if it still points at the
        // playing item; otherwise the item is searched in newPlaylist first by item, then by URI.
        // The service's playback state is then copied. A non-matching service playlist returns
        // early and the service is left alone. Example: service index 3, but the playing item now
        // sits at 5 in the new list, so newPlaylist's index becomes 5.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            trackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist, holds this same object, or holds a
            // matching one. The service then plays from newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService results.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result needs any handling here
            if (BROADCAST_RINGTONE_SET.equals(action)) {
            }
            else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED take the manager's playlist, reapply
     * the stored modes, sync it into the service and redraw. NOT_LOADED falls back to expanding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list
                // against the previous playlist here. It is true when the service has nothing or
                // already plays that list.
                boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio357530_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    // Writes the loaded playlist back to its file, which also stores the reapplied
                    // modes.
                    savePlaylistToFile();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Restarts the paused-state blinking if the loaded playlist is the one the
                    // service has paused.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved file (missing or too old), so the playlist is rebuilt from the
                // resource arrays.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio357530_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same handling as a load, without saving here, because the expand request
                    // asked the manager to save.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra(PLAYLIST_EXTRA_PREFIX + "STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // an expanding error needs UI work: stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Runs once per cache connection on a background thread. For each playlist item it matches the
     * cache record's flag and state with the files on disk, the cache settings and the service's
     * playback. The Boolean result tells onPostExecute whether to redraw the list. It reads
     * activity fields directly, so it depends on them staying set while it runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio357530 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Read once per run: whether cached files count at all, and whether queued items
                // should start downloading.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean parallelDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), so no row counts as the one loading.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemLoading = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag is cleared when caching is off or the file is
                                    // gone.
                                    if (!(autoCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when auto downloads are
                                // enabled, and only if downloadable and not live streams.
                                if ((parallelDownloads) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isPlaylistPlaying) || (!itemLoading))) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if ((isPlaylistPlaying) && (itemLoading)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only flags and files are reconciled; playback states are
                    // left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (autoCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // Skips the update count when the flag is already right,
                                        // so an unchanged list is not redrawn.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // A cancelled task, for example after onStop, does not touch the list.
            if (!isCancelled() && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All service broadcasts are ignored unless the service plays this screen's playlist,
            // so another playlist's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String playbackStateString = intent.getStringExtra(EXTRA_STATE);

                // valueOf expects the state extra to be the name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
                // Preparing shows Pause and the new title and resets the position, so a buffering
                // track does not show the old time.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                }
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Clears the title after a stop, unless it already shows the "no track"
                    // placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                case Playing: {
                    // Playing runs a full refresh, which also sets the duration and restarts the
                    // one-second progress loop.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                }
                case Paused: {
                    // Paused shows Play and blinks the current time.
                    updatePlayPauseButtons(false);
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                    break;
                }
                default:
                    break;
                }
                // Redraws the list after any state change so row indicators follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updates move the bar and label only after refreshPlaybackUi found the
                // seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the "no track" placeholder. While stopped, non-empty text is
                // blanked if a real title was showing, matching the Stopped handling.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && ((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // Nothing to do when the track changes
            }
            else if (BROADCAST_ERROR.equals(action)) {
                String err = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // Playback errors are shown in the title area and are saved as statusText with it.
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    /**
     * Selects the index in the local playlist even when playback cannot start. Playback needs both
     * an adapter item at that index and a service. It then hands this playlist to the service and
     * sends the play action with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(index) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // If the service is not bound yet, it is bound with the same play intent and
            // refreshPlaybackUi waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }
}
