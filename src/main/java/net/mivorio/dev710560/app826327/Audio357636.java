/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and hands playback to a bound AudioService and per-track caching to a bound
 * AudioCacheService. The playlist is either built at once from four string-array resources or,
 * when Playlist.isExpandable says so, loaded and expanded in the background by
 * Audio357636_PlaylistManager, which hands results back through a static slot and local
 * broadcasts. onStart binds both services and registers three local receivers, and onStop undoes
 * each of these. Playback state comes back as broadcasts that drive the seek bar, time labels,
 * title text and play/pause buttons. Shuffle and repeat modes persist in a private preferences
 * file, the list position in the activity's own preferences, and the track-info dialog and
 * refresh-animation flags in the saved instance state.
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

import net.mivorio.dev710560.app826327.Playlist.RepeatMode;
import net.mivorio.dev710560.app826327.Playlist.ShuffleMode;

/**
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter, so list rows and buttons all route back into this activity.
 */
public class Audio357636 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One checker instance is shared by every instance of this activity; isParentReachable asks it
     * about the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {return getString(R.string.Audio357636_activity_title);}
    @Override
    protected String getActivityTypeForAnalytics() {return "Audio";}
    @Override
    protected boolean isDetailActivity() {return false;}
    @Override
    protected boolean isParentReachable() {return parentChecker.isReachable(this, "material");}
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {return true;}
    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private int toolbarColor;
    /**
     * Context-menu group IDs: the group of a chosen menu item picks the action in
     * onContextItemSelected, and the item ID carries the track index. The three PERMISSION_ values
     * are also passed as request codes to requestPermissions, so onRequestPermissionsResult can
     * map a result back to a ringtone type.
     */
    private static final int AUDIO_TRACK_INFO = 6;
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_PERMISSION_SETTING = 50;
    /**
     * Resource ID handed to ResourceUtils.getAppName when a share message comes out empty; -1 is
     * passed through unchanged.
     */
    int shareFallbackRes = -1;

    /**
     * "Audio".toLowerCase() yields "audio", so the result is "audio_event".
     */
    private static String getEventName() {return "Audio".toLowerCase() + "_event";}

    /**
     * Last text put in the track title, recorded even when the view is missing, so it can be
     * compared against R.string.no_track and saved in the instance state.
     */
    private String statusText;
    /**
     * Builds the text shared for one item and wraps it in R.string.listening_to. With title
     * "Song", artist "A", no album and year "1999" the inner text is "Song (A, 1999)"; with an
     * empty title it falls back to the item's uri. A null item leaves the inner text empty, but
     * the format string is still applied.
     */
    private String buildNowPlayingText(AudioItem item) {
        String t = "";
        if (item != null) {
            String id = item.title;
            if (id != null && id.length() > 0) {
                t = id;
                String p = item.artist, alb = item.album, st = item.year;
                // Each flag is true only for a non-null, non-empty field; only those parts appear
                // inside the parentheses.
                boolean res_pa = p != null && p.length() > 0, res_al = alb != null && alb.length() > 0, res_st = st != null && st.length() > 0;
                if (res_pa || res_al || res_st) {
                    t += " (";
                    // Parts are joined by ", " in the fixed order artist, album, year, so
                    // whichever is first present opens the list without a leading comma.
                    if (res_pa) { t += p; if (res_al) t += ", " + alb; if (res_st) t += ", " + st; }
                    else if (res_al) { t += alb; if (res_st) t += ", " + st; }
                    else if (res_st) t += st;
                    t += ")";
                }
                // Remote items also get their uri appended after one space, even when a
                // parenthesised part was added.
                if (item.isRemote()) {
                    if (t.length() > 0) t += " ";
                    t += item.uri;
                }
            }
            else {
                // Without a title the uri alone is used, and nothing is added for artist, album or
                // year.
                id = item.uri;
                if (id != null && id.length() > 0) t = item.uri;
            }
        }
        return getString(R.string.listening_to, t);
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private Playlist playlist;
    /**
     * -1 means no track was requested. A non-negative index from the launching intent is played
     * once, either when the playback service connects or in refreshList, and is then set back to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, refreshList and the playback connection start track 0 and then clear it.
     */
    private boolean refreshPending;

    /**
     * True when the playlist comes from Audio357636_PlaylistManager rather than being built
     * directly; it decides whether onStop saves and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh menu item is kept or removed.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation should run once the menu item exists; it is saved as
     * "StartProgressWhenActionReady" so it survives recreation.
     */
    private boolean progressStarted;

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause sets the
        // flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio357636_activity_title);

        ViewStub controlsStub;
        controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // Inflating with View.NO_ID leaves the inflated root with the ID from its own layout,
            // so the findViewById calls below reach the buttons inside it.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        // The play and pause buttons are cached in fields because updatePlayButtons toggles their
        // visibility on every state change.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        // Previous, next, shuffle and repeat are wired to onClick; any view missing from the
        // layout is simply skipped.
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) b.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list size does not change the RecyclerView's own size, which lets it skip a relayout
        // on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restore ui state
        boolean loadingTrackInfo = false;
        // Keys here mirror onSaveInstanceState. A saved pendingItem means a track-info fetch was
        // in progress; the managed dialog is recreated and onPrepareDialog restarts the fetch for
        // it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) loadingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before any service callback so the control bar does not
            // flash back to empty.
            if (statusText != null) setTrackTitleText(statusText);

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);   // not used here
        }
        // Set false before the playlist decision so refreshList below starts no track unless
        // autoPlayTrack asks for one.
        refreshPending = false;

        // When the manager is still loading or expanding from an earlier instance, its finished
        // broadcast delivers the playlist, so no new load is started here.
        if (!Audio357636_PlaylistManager.isLoadingOrExpanding(this)) {
            // not re-created mid-load/expand
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357636_track_types, R.array.Audio357636_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load asks for a maximum age of 0 ms while a track-info dialog is showing or
                // loading, and 86,400,000 ms (one day) otherwise.
                loadPlaylist(showingTrackInfo || loadingTrackInfo ? 0L : 86400000L);
            }
            else {
                // Non-expandable case: the playlist is built at once from the file, title,
                // description and type arrays, with the saved shuffle and repeat modes and the
                // class name as its id, and refreshList then attaches it to the list.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio357636/playlist_826327_710560_357636";
                Playlist.PlaylistExpander withResources = playlistExpander.withResources(this, R.array.Audio357636_track_files, R.array.Audio357636_track_titles, R.array.Audio357636_track_descriptions, R.array.Audio357636_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.id = getClass().getName();
                playlist = withResources.build();

                refreshList();
            }
        } else {
            // playlist manager is still working
            if (savedInstanceState == null) {
                // Only for a fresh start; on recreation both flags were already restored from the
                // bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio357636_track_types, R.array.Audio357636_track_files);
            }

            // The options menu does not exist yet, so startRefreshAnimation only sets
            // progressStarted and onCreateOptionsMenu starts the animation later.
            if (Audio357636_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        @SuppressWarnings("deprecation")
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            parentOrientation = display.getRotation();
        // -1 asks applyToolbarTheme to derive the control colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    private int parentOrientation = -1;

    /**
     * Separate private file holding "PLAYLIST_MODE" and "REPEAT_MODE"; the list position uses
     * getPreferences(0) instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL. ShuffleMode.valueOf either returns a
     * constant or throws IllegalArgumentException for an unknown name, so the fallback chain below
     * runs only when getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode with "REPEAT_MODE" and a default of OFF; valueOf throws on an
     * unknown stored name.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row ("listIndex", NO_POSITION becomes 0) and, when a playlist
     * exists, its player state name and current index. commit writes synchronously, so the values
     * are on disk before the activity goes further into pause.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int n = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == RecyclerView.NO_POSITION)
                n = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", n);

                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this activity's playlist; most
     * UI updates and the service broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && playlist != null && playlist.matches(this.audioService.getPlaylist());
    }
    /**
     * Returns true when there is no TelephonyManager or the phone type is anything but
     * PHONE_TYPE_NONE, so only devices that report no phone radio get false; ringtone setting is
     * blocked for them.
     */
    private boolean isPhoneAvailable() {
        boolean b = false;
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            b = true;
        return b;
    }
    /**
     * If the refresh item already exists its action view is expanded and the flag cleared;
     * otherwise progressStarted stays true so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        boolean b = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            b = false;
        }
        progressStarted = b;
        // else will use flag next time through onCreateOptionsMenu()
    }
    /**
     * Clearing progressStarted here also stops a pending start from being replayed when the menu
     * is next created.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        progressStarted = false;
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private int primaryColor = -536870913, secondaryColor = -536870913;

    // -1 means take the color from the toolbar theme
    private void applyToolbarTheme(int c) {
        if (c == -1) {
            int themeId = ThemeUtils.resolveResourceId(Audio357636.this, R.attr.toolbar_theme);
            if (themeId != 0) {
                c = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(Audio357636.this, themeId));
                primaryColor = c;
            }
        }
        else primaryColor = c;
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(Audio357636.this, R.attr.toolbar_theme);
        if (themeId != 0) secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(Audio357636.this, themeId), primaryColor);

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.next);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int c, int projectedTextColor) {
        if (c != -1) {
            toolbarColor = c;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(projectedTextColor);
    }

    /**
     * serviceBinding marks a bind already requested, so onStart does not call bindService again
     * before the connection arrives; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false, serviceBinding = false;

    /**
     * On connect the cache service is taken from the binder's reference, pointed at its files, and
     * a CacheSyncTask is started to bring each row's cache state up to date with the files on
     * disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)(((ServiceBinder) service).serviceRef.get());
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio357636_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio357636.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // dialogTask is dropped together with the connection.
            dialogTask = null;
        }
    };

    private AudioService audioService;
    /**
     * On connect the service's playlist and this activity's playlist are brought into agreement
     * before any pending auto-play track is started.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) (((ServiceBinder) service).serviceRef.get());
            serviceBound = true;
            // Redraws the controls from the service's state as soon as the service is known.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressPulse != null)
                    progressPulse.start();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An empty service gets this playlist without auto-play, so binding alone does not
                // start playback.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(p)) {
                    playlist = p; // prefer playlist modified by service
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(p);
                }

                // A track named by the launching intent takes precedence over refreshPending; each
                // is consumed once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored modes, because the service's list may carry
            // other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private PlayerType playerType = PlayerType.STREAM;

    private CacheSyncTask cacheSyncTask;

    /**
     * Runs on a background thread and reconciles each playlist item's cache entry with the files
     * on disk and with the service's playback state, returning whether anything changed. The audio
     * field must be set before execute; onStop cancels the task, and every loop checks isCancelled
     * between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio357636 audio;

        @Override
        protected void onCancelled() {
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (audio.playlist != null && audio.cacheService != null) {
                // configEnabled decides whether a cached file counts as present; cachingEnabled
                // decides whether queued downloads are started.
                boolean configEnabled = CacheSettings.isCacheEnabled(), cachingEnabled = CacheSettings.isAutoDownloadEnabled();
                String uri;
                boolean isCurrent;
                AudioItem ai;
                CacheItem ci;
                if (audio.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so no row here counts as current.
                    boolean playingThisPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = audio.playlist.size(); i < n; i++) {
                        if (isCancelled()) break;
                        ai = audio.playlist.getItem(i);
                        if (ai != null) {
                            uri = ai.uri;
                            isCurrent = ai.isSameAs(currentItem);
                            if (audio.cacheService.hasCacheItem(uri)) {
                                ci = audio.cacheService.getCacheItem(uri);
                                // An entry flagged as cached loses the flag when caching is
                                // disabled or its file is gone.
                                if (ci.cached) {
                                    if (!(configEnabled && audio.isCachedFilePresent(ci.fileName))) {
                                        audio.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (configEnabled && audio.isCachedFilePresent(ci.fileName))
                                        audio.cacheService.setItemFlag(uri, true);
                                    else
                                        audio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued items are started only when auto-download is on and the
                                // item is downloadable and not a live stream. A PLAYING or
                                // STREAMING mark on any item except the current one of the playing
                                // playlist is reset to STOPPED.
                                if (cachingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) audio.cacheService.downloadFile(ai.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && !(playingThisPlaylist && isCurrent)) {
                                    audio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when stopped the status is left
                            // as set above.
                            if (playingThisPlaylist && isCurrent) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) audio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else audio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    for (int i = 0, n = audio.playlist.size(); i < n; i++) {
                        if (isCancelled()) break;
                        ai = audio.playlist.getItem(i);
                        if (ai == null) continue;
                        uri = ai.uri;
                        if (audio.cacheService.hasCacheItem(uri)) {
                            ci = audio.cacheService.getCacheItem(uri);
                            if (ci.cached) {
                                if (configEnabled && audio.isCachedFilePresent(ci.fileName))
                                    continue;
                                audio.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (configEnabled && audio.isCachedFilePresent(ci.fileName))
                                    audio.cacheService.setItemFlag(uri, true);
                                else
                                    audio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task ran to the end and changed something.
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * returns exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so a list the
     * service is not playing keeps its reset controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button and
                    // resets position and blinking before the first position update arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        hideProgressPulse();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        hideProgressPulse();
                        // After a stop the title is blanked, except when it already shows the
                        // no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi sets duration and position and restarts the 1000 ms
                        // progress loop, which ends itself whenever the service is not playing.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        hideProgressPulse();
                        break;

                    case Paused:
                        // A paused track makes the current-time label blink through progressPulse.
                        updatePlayButtons(false);
                        if (progressPulse != null)
                            progressPulse.start();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn so per-track state marks follow the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is fed to both the seek bar and TimeFormatter, so it shares
                    // units with getDuration, which sets the bar's maximum.
                    int pos2 = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos2);
                    setCurrentTimeText(TimeFormatter.format(pos2));
                }
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while stopped, any other text becomes
                // empty so the title stays blank as set by the Stopped case.
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it was.
                String msg = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitleText(msg);
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. When the service plays this
     * playlist and has a track, the bar gets the duration as its maximum, a position of -1 shows
     * as 0:00, and while playing progressRunnable is posted after 1000 ms. Otherwise every control
     * is reset and the title shows the no-track text.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // playTrack sets trackTitleView to null, which makes this condition true so
                    // the title is rewritten for the new track; otherwise a title already on
                    // screen is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());
                    int pos = audioService.getCurrentPosition();
                    String s_pos;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        s_pos = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        s_pos = "0:00";
                    }
                    setCurrentTimeText(s_pos);

                    int duration = audioService.getDuration();

                    String s_dur;
                    if (duration != -1) s_dur = TimeFormatter.format(duration);
                    else s_dur = "0:00";
                    setTotalTimeText(s_dur);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                    seekBar.setProgress(0);
                // A new listener is installed on each refresh; only touches by the user seek, and
                // only while this playlist is playing, though the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar s) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar s) {}
                });

                // Pause shows only while the service is playing; updatePlayButtons also checks
                // that it is this playlist.
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideProgressPulse();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates position and time once per 1000 ms and reschedules itself only while the service is
     * playing, so the loop ends on pause or stop and refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Feature flags that decide which context-menu entries are offered; each is checked again when
     * its entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Hold a ringtone request across the permission dialogs and the settings screen, -1 meaning
     * none. pendingRingtoneType holds the track index, not a RingtoneManager type.
     */
    private int pendingRequestCode = -1, pendingRingtoneType = -1;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem i = playlist.getItem(index);
            if (i != null) {
                menu.setHeaderTitle(i.title);
                menu.add(AUDIO_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs isPhoneAvailable, while notification and alarm entries
            // need only their flags.
            if (ringtoneEnabled && isPhoneAvailable()) menu.add(PERMISSION_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled) menu.add(PERMISSION_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled) menu.add(PERMISSION_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the track index set in onCreateItemContextMenu; -1 falls through to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            int zone = item.getGroupId();
            switch (zone) {
                case AUDIO_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(index);
                        if (i != null) {
                            i.type.isLiveStream();
                            // Setting pendingItem before showDialog matters: onPrepareDialog reads
                            // it to start the metadata fetch.
                            pendingItem = i;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Ringtone, notification and alarm entries first need write-settings access (API
                // 23+), then storage permission, before setAsRingtone runs.
                case PERMISSION_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(PERMISSION_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, index);
                        }
                    }
                    break;
                case PERMISSION_SET_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(PERMISSION_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case PERMISSION_SET_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(PERMISSION_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        String msg = null;
                        if (playlist != null) {
                            AudioItem i = playlist.getItem(index);
                            if (i != null) {
                                // buildNowPlayingText applies the listening_to format, so the
                                // fallback to the app name below is taken only when that whole
                                // result is empty.
                                msg = buildNowPlayingText(i);
                                if (msg.length() == 0)
                                    msg = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareFallbackRes));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Downloads the track and then plays it. Each PendingIntent gets a fresh request
                // code from IdGenerator.next(), so an earlier pending intent with the same target
                // is not reused or replaced; the nested load intent lets the service reload the
                // saved playlist JSON before playing.
                case 11:
                    // download into the cache, then play
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(index);
                        if (i != null && i.isDownloadable() && !i.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist list = playlist;
                            String title = i.title;
                            Intent autoplayIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
                            autoplayIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                            if (list != null)
                                autoplayIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", list.id);
                            autoplayIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357636_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) autoplayIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);

                            Intent load = Audio357636_PlaylistManager.createLoadIntent(Audio357636.this, "Audio357636_playlist.json");
                            autoplayIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio357636.this, IdGenerator.next(), load, 0));

                            PendingIntent autoplay = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                            if (autoplay != null) {
                                // With the cache service bound the request goes straight to it;
                                // otherwise an explicit DOWNLOAD intent starts the service with
                                // the same autoplay intent.
                                if (cacheService != null)
                                    cacheService.downloadWithOptions(i.uri, false, true, autoplay);
                                else {
                                    Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", i.uri);
                                    intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", autoplay);
                                    this.startService(intent);
                                }
                            }
                            else {
                                Toast.makeText(Audio357636.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returns early so no analytics calls follow a failed start.
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same download path as the previous case but without autoplay.
                case 12:
                    // download into the cache without playing
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(index);
                        if (i != null && i.isDownloadable() && !i.type.isLiveStream()) {
                            if (cacheService != null) cacheService.downloadFile(i.uri);
                            else {
                                Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", i.uri);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Needs a bound cache service; there is no intent fallback for cancelling.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem i = playlist.getItem(index);
                        if (i != null) {
                            cacheService.cancelDownload(i.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the track that is current in the playlist the service
                // is playing; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;
                // For the current track of the playing playlist the service seeks to 0 as well;
                // for any other row only the stored progress kept by the cache service is reset.
                case 18:
                    // rewind the track
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getItemKey(index), 0);
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                // Returns as soon as the list is redrawn; the other paths reach
                                // the shared return true below.
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(index);
                        if (i != null) {
                            if (cacheService != null) cacheService.deleteCachedFile(i.uri);
                            else {
                                Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", i.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // An unknown group goes to the superclass; every known group reports the item as
                // handled.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Creates the adapter on first use or swaps its playlist, then scrolls to the saved
     * "listIndex". With a bound service it consumes autoPlayTrack, or else refreshPending,
     * starting the track only when the service is stopped or paused on another playlist; && binds
     * tighter than ||. Example: service playing another list → neither condition holds, nothing
     * starts, but autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357636);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int n = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(n);
        }
        if (playlist != null && audioService != null) {
            boolean playlistMatches;
            if (autoPlayTrack >= 0) {
                playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (refreshPending) {
                playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
                    playTrack(0);
            }
            else return;
            refreshPending = false;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices come from rows without a valid adapter position and are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first, then, if the row has an item and the service is bound,
     * hands the playlist to the service and sends a play intent with the index. Without a service
     * only the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
            startService(play);
            // Forces refreshPlaybackUi to look the title view up again and rewrite the title for
            // the new track.
            trackTitleView = null;
            // The play intent doubles as the bind intent when the service is not yet bound; the
            // connection callback then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Static helper that shows the track-info dialog for item with the given result.
     */
    static void access$3300(Audio357636 audio, AudioItem item, ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Resets the dialog's stored scroll offset to 0 and returns that 0.
     */
    static int access$5100(Audio357636 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears pendingItem and returns null.
     */
    static AudioItem access$5400(Audio357636 audio) {
        audio.pendingItem = null;
        return null;
    }

    /**
     * Clears metadataTask and returns null.
     */
    static MetadataTask access$5600(Audio357636 audio) {
        audio.metadataTask = null;
        return null;
    }

    // hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.ensureLoaded();
                if (p != newList) {
                    if (!p.matches(newList))
                        return;
                    int pindex = p.getCurrentIndex();
                    if (pindex == -1 || !AudioItem.areSame(p.getItem(pindex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            pindex = newList.indexOf(current);
                            if (pindex == -1)
                                pindex = newList.indexOfUri(current.uri);
                        }
                        else
                            pindex = -1;
                    }
                    // An index of -1 from a failed search leaves newList's current index as it
                    // was.
                    if (newList.isValidIndex(pindex)) newList.setCurrentIndex(pindex);
                }
                // Copies the live playback state so savePosition stores what the service is really
                // doing.
                newList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * The playlist goes through the manager's static slot, so setCurrentPlaylist must run before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent save = new Intent("net.mivorio.dev710560.app826327.Audio357636.PlaylistManager.action.SAVE", null, this, Audio357636_PlaylistManager.class);
        save.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357636_playlist.json");
        Audio357636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Seeds the manager with an empty playlist carrying the name, source, current modes and id,
     * and passes the resource IDs of the four arrays; the manager fills the list, saves it to the
     * JSON file, and the receiver picks it up on PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("net.mivorio.dev710560.app826327.Audio357636.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio357636_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio357636/playlist_826327_710560_357636";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.id = getClass().getName();
        Audio357636_PlaylistManager.setCurrentPlaylist(pe.build());
        expand.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357636_track_files);
        expand.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357636_track_titles);
        expand.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357636_track_descriptions);
        expand.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357636_track_types);
        expand.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357636_playlist.json");
        expand.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Each tick flips the current-time label between visible and invisible, so paused playback
     * shows a blinking time.
     */
    private BlinkController progressPulse = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Stops the blinking and forces the label visible; nothing happens while the label has not
     * been found yet.
     */
    private void hideProgressPulse() {
        if (progressPulse != null && currentTimeView != null) {
            progressPulse.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity, so posted dialog work runs on the thread that built it.
     */
    private final Handler handler = new Handler();

    /**
     * Each setter looks up its view lazily, because onStop clears some cached views and the
     * control bar is inflated from a stub.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private CacheHelper dialogTask;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent start = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
            start.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            bindService(start, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for messages from the playback service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register for messages from the ringtone service (set ringtone, notification, alarm)
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Register for messages from the playlist manager service
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("net.mivorio.dev710560.app826327.Audio357636.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Redraws the controls from whatever audioService holds before the new connection callback
        // arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio357636_PlaylistManager.isSavingOrExpanding(Audio357636.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) { cacheSyncTask.cancel(true); cacheSyncTask = null; }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position is written on every pause, so the saved row survives even if the
        // process is ended later.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio357636_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The result comes back to PlaylistManagerReceiver: PLAYLIST_LOADED installs the list, while
     * PLAYLIST_NOT_LOADED starts an expansion instead.
     */
    private void loadPlaylist(long ageMS) {
        Intent load = new Intent("net.mivorio.dev710560.app826327.Audio357636.PlaylistManager.action.LOAD", null, this, Audio357636_PlaylistManager.class);
        load.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357636_playlist.json");
        load.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMS);
        startService(load);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) { metadataTask.cancel(true); metadataTask = null; }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The same click handler is attached to both buttons, so it must tell them apart by the which
     * argument; dismissing by back or outside touch calls the cancel handler instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onOkayHandler, DialogInterface.OnCancelListener onCancelHandler) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(prompt);
        builder.setPositiveButton(android.R.string.ok, onOkayHandler);
        builder.setNegativeButton(android.R.string.cancel, onOkayHandler);
        builder.setOnCancelListener(onCancelHandler);
        android.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Track-info dialog state, saved and restored across recreation so the dialog comes back with
     * the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    AudioItem pendingItem;
    MetadataTask metadataTask;

    /**
     * Clears the fetch state on the calling thread, then posts the dialog work to the handler.
     * With metadata the title becomes the item title, two line separators and the song title, for
     * example "Radio", blank line, "Tune", and the status lists online state, listeners, peak,
     * maximum and bitrate on separate lines. Artist, album and year are cleared because only live
     * metadata is shown here.
     */
    private void showTrackInfo(AudioItem ai, final ShoutcastInfo b) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem item = ai;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // creates a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String status = "";
                    if (b == null || b == ShoutcastInfo.empty())
                        trackInfoTitle = item.title;
                    else {
                        String crlf = System.getProperty("line.separator");
                        trackInfoTitle = b.getSongTitle().length() > 0 ? item.title + crlf + crlf + b.getSongTitle() : item.title;
                        status += getString(b.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                            + getString(R.string.metadata_current_listeners, b.currentListeners, b.uniqueListeners) + crlf
                            + getString(R.string.metadata_peak_listeners, b.peakListeners) + crlf
                            + getString(R.string.metadata_max_listeners, b.maxListeners) + crlf
                            + getString(R.string.metadata_bitrate, b.bitrate);
                    }
                    trackInfoDescription = item.description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = status;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(Audio357636.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                android.app.AlertDialog dlg = builder.create();
                return dlg;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(Audio357636.this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item; when no
                // task is running the dialog just closes.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * A uri equal to this value skips the network fetch, and onPrepareDialog shows empty metadata
     * for it at once; it is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True only for a non-null text that differs from lastBadHtml.
     */
    private boolean isNewHtml(String text) {
        return text != null && !text.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
                        if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
                        if (tv != null) { tv.setText(trackInfoArtist); tv.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (artist_heading != null) artist_heading.setVisibility(View.GONE);
                        if (artist_line != null) artist_line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View album_line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
                        if (album_line != null) album_line.setVisibility(View.VISIBLE);
                        if (tv != null) { tv.setText(trackInfoAlbum); tv.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (album_heading != null) album_heading.setVisibility(View.GONE);
                        if (album_line != null) album_line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View year_line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (year_heading != null) year_heading.setVisibility(View.VISIBLE);
                        if (year_line != null) year_line.setVisibility(View.VISIBLE);
                        if (tv != null) { tv.setText(trackInfoYear); tv.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (year_heading != null) year_heading.setVisibility(View.GONE);
                        if (year_line != null) year_line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.VISIBLE);
                        if (shoutcast_line != null) shoutcast_line.setVisibility(View.VISIBLE);
                        if (tv != null) { tv.setText(trackInfoShoutcast); tv.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.GONE);
                        if (shoutcast_line != null) shoutcast_line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View description_line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (description_heading != null) description_heading.setVisibility(View.VISIBLE);
                        if (description_line != null) description_line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling earlier would be clamped to the unmeasured height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else {
                        if (description_heading != null) description_heading.setVisibility(View.GONE);
                        if (description_line != null) description_line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem ai = pendingItem;
                if (ai != null) {
                    // A live stream whose uri matches lastBadHtml gets no fetch and shows the
                    // dialog with empty metadata.
                    if (ai.type.isLiveStream()) {
                        if (isNewHtml(ai.uri)) {
                            pendingItem = ai;
                            Audio357636ShoutcastListener cb = new Audio357636ShoutcastListener(this, ai);
                            MetadataTask listeners = new MetadataTask(cb);
                            metadataTask = listeners;
                            listeners.execute(new String[]{ai.uri});
                        }
                        else
                            showTrackInfo(ai, ShoutcastInfo.empty());
                    }
                    else {
                        pendingItem = ai;
                        Audio357636TrackInfoListener cb = new Audio357636TrackInfoListener(this, ai);
                        if (ai.isAsset()) {
                            MetadataTask assetTask = new MetadataTask(cb);
                            metadataTask = assetTask;
                            try {
                                String path = ai.uri;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set: folder "music" and uri "a.mp3" open "music/a.mp3".
                                String s = playlist != null ? playlist.folder : null;
                                if (s != null && !"".equals(s))
                                    path = s + '/' + path;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio357636TrackInfoFallbackRunnable(this, ai));
                                }
                            }
                        } else {
                            MetadataTask streamTask = new MetadataTask(cb);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{ai.uri});
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Audio357636TrackInfoErrorRunnable(this));
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                ShuffleMode mode = getShuffleMode();
                int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = sub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    b = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;

            case R.id.refresh:
                // Saves the list position before expanding, because the refreshed list scrolls
                // back to "listIndex".
                b = true;
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                b = true;
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;

            case R.id.goto_current_track:
                b = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Prefers the service's now-playing text, skipping the no-track text, and appends the
            // uri of a remote current item; without a service track it uses the local current
            // item, and an empty result falls back to the app name.
            case R.id.share:
                b = true;
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0 && !message.equals(getString(R.string.no_track))) msg = getString(R.string.listening_to, message);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (msg.length() > 0) msg += " ";
                        msg += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) msg = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareFallbackRes));
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
        }

        if (!b)
            b = super.onOptionsItemSelected(item);

        return b;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists produced by Audio357636_PlaylistManager and stops the refresh animation
     * when an expansion finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.Audio357636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or one matching
                // the old local list, so it can be re-pointed at the new list below.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio357636_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes are applied to the freshly loaded list, replacing whatever
                    // it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the installed list back with the current modes.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressPulse != null)
                            progressPulse.start();
                    }
                }
            }
            else if ("net.mivorio.dev710560.app826327.Audio357636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list from resources.
                expandPlaylist();
            }
            else if ("net.mivorio.dev710560.app826327.Audio357636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio357636_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same steps as after a load, minus the save, which the expansion request
                    // already asked for with SAVE_AFTER_EXPANDING.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the animation always stops.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev710560.app826327.Audio357636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev710560.app826327.Audio357636.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is no PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        play.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        play.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
                        startService(play);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent advance = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(advance);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent advance = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(advance);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF, ONE_TRACK,
                    // ALL_TRACKS and back to OFF, each with its own toast.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    RepeatMode mode = getRepeatMode();
                    switch(mode) {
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
                    break;
            }
        }
    }
    /**
     * The local list is reshuffled when shuffle turns on. The service's list is shuffled only when
     * there is no local list or the orders differ, so a list shared by both is not shuffled twice.
     * The mode is stored and an optional toast shown.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist))) p.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }
    /**
     * Applies the mode to the service and the local list, redraws the indicator and stores the
     * mode name.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in primaryColor; the final setColorFilter sets the colour that stays.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color = secondaryColor;
            switch (repeatMode) {
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(tint);
                    color = primaryColor;
                    break;
                }
                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in secondaryColor; SHUFFLE keeps the current drawable and
     * tints it primaryColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color = secondaryColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only while playing this playlist; in every other case play is shown, so a
        // list the service is not playing always offers play.
        boolean b = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (b)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (b)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Records the request, then checks storage permission. Without it, either a rationale dialog
     * whose OK asks for the permission with pendingRequestCode as request code, or a direct
     * request; onRequestPermissionsResult finishes. With it, the request code maps to a
     * RingtoneManager type, for example PERMISSION_SET_NOTIFICATION_SOUND (2) to
     * TYPE_NOTIFICATION, and the pending fields are cleared.
     */
    private void checkRingtonePermission(int permissionRequestType, int index) {
        pendingRequestCode = permissionRequestType;
        pendingRingtoneType = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestExplanation) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    ActivityCompat.requestPermissions(Audio357636.this, permissions, pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                                default: {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
        }
        else {
            switch (permissionRequestType) {
                case PERMISSION_SET_ALARM_SOUND: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case PERMISSION_SET_NOTIFICATION_SOUND: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_SET_RINGTONE: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }
            case PERMISSION_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On API 23 and later write-settings access is checked at runtime; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        boolean b;
        if (Build.VERSION.SDK_INT >= 23)
            b = Settings.System.canWrite(this);
        else
            b = true;
        return b;
    }
    /**
     * Opens the system write-settings screen for this package; onActivityResult resumes from the
     * stored request.
     */
    private void requestWriteSettingsPermission(int permissionRequestType, int index) {
        pendingRequestCode = permissionRequestType;
        pendingRingtoneType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                            startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SETTING: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        checkRingtonePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    // no permission to write to settings
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int i;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                i = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                i = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                i = R.string.ringtone;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(i);
    }
    /**
     * Refuses with a toast when external storage is not mounted, the index is invalid, the track
     * is a live stream, or a ringtone is asked for on a device without a phone. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * broadcasts caught by SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String sdcardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdcardState))
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        else {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track == null)
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                else {
                    if (track.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(Audio357636.this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
}
