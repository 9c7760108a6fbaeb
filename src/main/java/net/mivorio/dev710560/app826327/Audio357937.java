/*
 * Shows a list of audio tracks with transport controls, and keeps that list and the player view in
 * step with a bound playback service and a bound cache service. In onStart the activity binds both
 * services and registers local receivers for playback, ringtone and playlist-manager broadcasts.
 * onStop saves the playlist and undoes that work, so the pair must stay balanced. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio357937_PlaylistManager,
 * which returns it through a static and a broadcast. Shuffle and repeat modes live in
 * SharedPreferences and are copied onto whichever playlist is current. Context-menu actions lead
 * to track-info dialogs, cache downloads and a two-step permission flow for setting ringtones.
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
import android.graphics.PorterDuff;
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

public class Audio357937 extends MivorioActivity
      implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ContextMenuListener
{
  /**
   * Shared by every instance; isParentReachable is the only place that uses it, always with the
   * "material" key.
   */
  private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

  /**
   * True while track-info dialog 2 is meant to be on screen. The dialog's OK and cancel handlers
   * clear it, it survives recreation, and while set onCreate reloads the playlist with a zero age
   * limit.
   */
  boolean showingTrackInfo;

  /**
   * The track-info texts (title, album, artist, year, stream summary, description) are filled
   * before dialog 2 is shown and read back by onPrepareDialog. A null or empty value hides its
   * section, and all of them are saved and restored with the instance state.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  private static boolean enabled = true;

  protected RecyclerView recycler;

  protected LinearLayoutManager layoutManager;

  /**
   * The list shown in the recycler. It can be null while the manager is still loading. Load and
   * expand broadcasts replace it, and it can also become the service's own list object when the
   * service connects with a matching list.
   */
  private Playlist playlist;
  
  /**
   * The last text passed to setTrackTitle. It is kept even when no title view was found, so later
   * comparisons against the no-track string and the saved state still see it.
   */
  private String statusText;

  private PlaylistManagerReceiver playlistReceiver;

  private AudioServiceReceiver audioReceiver;

  private AudioCacheService audioCacheService;

  private LocalBroadcastManager broadcastManager;

  private SeekBar seekBar;

  private TextView currentTimeView;

  private TextView totalTimeView;

  private CacheHelper playlistLoader;

  private SetRingtoneReceiver ringtoneReceiver;

  private ImageButton playButton;

  private ImageButton pauseButton;

  private TextView titleView;

  /**
   * Set by cacheConnection and cleared in onStop after unbinding. onStart binds the cache service
   * only while it is false.
   */
  private boolean cacheBound;

  private boolean serviceBound = false;

  /**
   * Set as soon as a bind to the playback service is requested, so a second onStart before
   * onServiceConnected does not bind twice. onStop resets it only when the service was bound.
   */
  private boolean bindPending = false;

  /**
   * When true and no explicit track is queued, the first track is played once both the playlist
   * and the service are available. It is reset after one use.
   */
  private boolean autoPlayPending;

  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever
   * of refreshList or onServiceConnected first sees both a playlist and a service plays it, then
   * resets it to -1.
   */
  private int autoPlayTrack = -1;

  @SuppressWarnings("unused")
  private int displayRotation = -1;

  /**
   * Raised when the activity is retained for a configuration change and lowered again in every
   * onPause.
   */
  private boolean retainedForConfig;

  /**
   * Background color for the music-controls bar, taken from onToolbarSwatchReady whenever it gives
   * a value other than -1.
   */
  private int toolbarColor;

  /**
   * Passed to ResourceUtils.getAppName when share text falls back to the app name.
   */
  int accentResId = -1;

  /**
   * Records a request to show the refresh progress that arrived before the refresh menu item
   * existed. onCreateOptionsMenu acts on it later, and it is saved under
   * "StartProgressWhenActionReady".
   */
  private boolean refreshSpinning;

  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
   * playlists and saved under "NeedRefreshAction".
   */
  private boolean refreshNeeded;

  /**
   * Whether the playlist comes from the manager service. If so, it is loaded, expanded and saved
   * through that service; if not, onCreate builds it directly from resources.
   */
  private boolean playlistExpandable;

  /**
   * The allow flags decide which entries onCreateItemContextMenu adds. onContextItemSelected
   * checks them again before acting on the ringtone, notification, alarm and share groups.
   */
  private boolean ringtoneAllowed = false;

  private boolean notificationAllowed = false;

  private boolean alarmAllowed = false;

  private boolean shareAllowed = true;

  private boolean shareMenuVisible = true;

  /**
   * Tint for the transport buttons and time and title texts. It also colors active shuffle and
   * repeat icons, and applyToolbarTheme replaces it.
   */
  private int primaryColor = -536870913;

  /**
   * Tint for the shuffle and repeat buttons in their off state. applyToolbarTheme derives it from
   * the toolbar theme and primaryColor.
   */
  private int secondaryColor = -536870913;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Track whose information is being fetched. It is set before showDialog(3), read by
   * onPrepareDialog, and cleared once the info is shown, the fetch is cancelled or the asset
   * cannot be opened. It is also saved as a parcelable so a fetch in progress reopens after
   * recreation.
   */
  AudioItem pendingTrack;

  /**
   * Metadata fetch in progress, if any. The progress dialog's cancel handler and onDestroy cancel
   * it with interruption.
   */
  MetadataTask metadataTask;

  /**
   * Compared by isNewHtml against a stream URI to decide whether a live stream's metadata must be
   * fetched again. It is restored from saved state, and being volatile, a write on one thread is
   * seen by reads on any other.
   */
  volatile String lastHtml;

  /**
   * Flipped by each blinker step, so successive runs alternate the current-time view between
   * visible and invisible.
   */
  private boolean blinkVisible = false;

  /**
   * Scroll offset of the track-info dialog. onSaveInstanceState captures it from the live scroll
   * view, onPrepareDialog restores it after layout, and showTrackInfo zeroes it for new info.
   */
  int trackInfoScrollY;

  /**
   * Content view of dialog 2. It is inflated in onCreateDialog and then looked up by
   * onPrepareDialog and onSaveInstanceState; it stays null until that dialog has been created
   * once.
   */
  View trackInfoView;

  /**
   * Reused toast, so a new message replaces the one being shown.
   */
  private Toast toast = null;

  /**
   * Blinks the current-time text while paused. startBlinker runs it on the Paused state, and
   * resetBlinker stops it and forces the text visible again. Each step does nothing until the
   * current-time view has been looked up.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (Audio357937.this.currentTimeView != null) {
        Audio357937.this.currentTimeView.setVisibility(Audio357937.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        Audio357937.this.blinkVisible = !Audio357937.this.blinkVisible;
      }
    }
  });

  /**
   * Created with the activity, so runnables posted from metadata callbacks run on that thread.
   * That is where removeDialog and showDialog are called.
   */
  private final Handler handler = new Handler();

  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) of the sound-setting flow waiting on a
   * permission dialog; -1 when none is waiting.
   */
  private int pendingRequestCode = -1;

  /**
   * Despite the name, this holds the playlist position chosen in the context menu, which
   * setRingtoneFromItem later receives as itemPosition; -1 when no request is pending.
   */
  private int pendingSoundType = -1;

  /**
   * The refresh menu item, or null when the menu has not been built or the item was removed.
   * showRefreshItem and hideRefreshItem expand or collapse its action view.
   */
  private MenuItem refreshItem;

  /**
   * Updates the seek bar and the current time every second while playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Each run copies the service position to the seek bar and time text, then reposts itself
      // after 1000 ms only while the service reports playing. Pausing or stopping therefore ends
      // the loop, and updateControls restarts it.
      if (Audio357937.this.audioService != null) {
        if (Audio357937.this.seekBar != null) {
          int position = Audio357937.this.audioService.getCurrentPosition();
          // A position of -1 goes to the bar unchanged, but the time text shows "0:00" instead of
          // a formatted -1.
          if (position != -1) {
            Audio357937.this.seekBar.setProgress(position);
            Audio357937.this.setCurrentTime(TimeFormatter.format(position));
          }
          else {
            Audio357937.this.seekBar.setProgress(position);
            Audio357937.this.setCurrentTime("0:00");
          }
          if (Audio357937.this.audioService.isPlaying()) {
            Audio357937.this.seekBar.postDelayed(Audio357937.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected void setContentView() {
    // Hook called by MivorioActivity to set this screen's layout.
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fetched before anything else because onStart registers all three receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio357937_activity_title);

    { // Inflate stub for music controls.
      // The controls are a ViewStub, so they exist only after inflate. Every later findViewById of
      // play, pause or the other buttons depends on this block having run.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        // An inflated id of -1 leaves the inflated root with the id given in its own layout,
        // instead of replacing it.
        stub.setInflatedId(-1);
        if (stub.inflate() == null) {
          // Couldn't inflate music controls, so hide the layout so it doesn't take any space:
          stub.setVisibility(View.GONE);
        }
      }
    }

    // Buttons are cached in fields. updatePlayButtons uses the same look-up-if-null pattern, so
    // either order of first use works.
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(Audio357937.this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(Audio357937.this);
    }

    {
      ImageButton btn = (ImageButton) this.findViewById(R.id.prev);
      if (btn != null) {
        btn.setOnClickListener(Audio357937.this);
      }
    }
    {
      ImageButton btn = (ImageButton) this.findViewById(R.id.next);
      if (btn != null) {
        btn.setOnClickListener(Audio357937.this);
      }
    }

    {
      ImageButton btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      if (btn != null) {
        btn.setOnClickListener(Audio357937.this);
      }
    }
    {
      ImageButton btn = (ImageButton) this.findViewById(R.id.indicator_repeat);
      if (btn != null) {
        btn.setOnClickListener(Audio357937.this);
      }
    }

    // The recycler must exist here: refreshList, playTrack and several handlers call its
    // getAdapter without a null check.
    this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
    this.recycler.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recycler.setLayoutManager(this.layoutManager);

    // Becomes true when track info was on screen or a fetch was pending before recreation. Either
    // case forces a reload with no age limit below.
    boolean needsToRestorePlaylist;
    if (savedInstanceState != null) {
      needsToRestorePlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = needsToRestorePlaylist;
      this.lastHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending track means a fetch was interrupted; onPrepareDialog(3) will start it
      // again once the managed dialog is restored.
      if (this.pendingTrack != null) {
        needsToRestorePlaylist = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // The restored status text is put straight into the title view, so the title is right before
      // any service broadcast arrives.
      if (this.statusText != null) {
        setTrackTitle(statusText);
      }
      // Menu state is restored here because onCreateOptionsMenu runs after onCreate and reads
      // these three flags.
      this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      needsToRestorePlaylist = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // A track index of -1 (the default) means nothing is played automatically.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;
    // When the manager is not already loading, this decides between asking it for the saved
    // playlist and building the list directly. When it is loading, the PLAYLIST_LOADED broadcast
    // delivers the list later.
    if (! Audio357937_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio357937_track_types, R.array.Audio357937_track_files);
      if (playlistExpandable) {
        this.refreshNeeded = true;
        // Reload without an age limit while track info is being shown or fetched.
        long maxAge = (!showingTrackInfo && !needsToRestorePlaylist)
              ? 86400000L : 0L;
        this.loadPlaylist(maxAge);
      }
      else {
        // A non-expandable playlist is built synchronously from the four resource arrays, with
        // modes taken from preferences and the class name as its id. It is shown right away.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio357937/playlist_826327_710560_357937";
        Playlist.PlaylistExpander filled = expander.withResources(this,
              R.array.Audio357937_track_files, R.array.Audio357937_track_titles,
              R.array.Audio357937_track_descriptions, R.array.Audio357937_track_types);
        filled.source = Playlist.PlaylistSource.AUTOMATIC;
        filled.shuffleMode = getShuffleMode();
        filled.repeatMode = getRepeatMode();
        filled.id = getClass().getName();
        playlist = filled.build();
        refreshList();
      }
    }
    else {
      // After recreation the expandable and refresh flags were already restored above, so they are
      // recomputed only on a fresh start.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio357937_track_types, R.array.Audio357937_track_files);
        this.refreshNeeded = this.playlistExpandable;
      }

      // If an expansion is already running, the refresh spinner is requested; it appears once the
      // menu item exists.
      if (Audio357937_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // Lets the hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }

    // -1 asks applyToolbarTheme to derive the tint from the toolbar theme rather than use a given
    // color.
    applyToolbarTheme(-1);
  }

  /**
   * Computes primaryColor, then secondaryColor, and tints every control with them. The transport
   * buttons and the title and time texts get primary, and shuffle and repeat get secondary. If
   * color is -1 and no toolbar theme attribute resolves, primaryColor keeps its previous value.
   */
  private void applyToolbarTheme(int color) {
    if (color == -1) {
      // Derive the color from the toolbar theme, if there is one.
      int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeResId));
        primaryColor = color;
      }
    }
    else {
      primaryColor = color;
    }
    // Secondary starts equal to primary and is replaced only when a toolbar theme resolves.
    // updateShuffleIcon and updateRepeatIcon later overwrite these two tints according to the
    // current mode.
    secondaryColor = primaryColor;
    int secondaryThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (secondaryThemeResId != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, secondaryThemeResId), primaryColor);
    }

    {
      ImageView btn = (ImageView) this.findViewById(R.id.play);
      if (btn != null) {
        btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      ImageView btn = (ImageView) this.findViewById(R.id.pause);
      if (btn != null) {
        btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      TextView focusView = (TextView) this.findViewById(R.id.track_title);
      if (focusView != null) {
        focusView.setTextColor(primaryColor);
      }
    }
    {
      TextView txt = (TextView) this.findViewById(R.id.time_current);
      if (txt != null) {
        txt.setTextColor(primaryColor);
      }
    }

    {
      ImageView btn = (ImageView) this.findViewById(R.id.prev);
      if (btn != null) {
        btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    }

    {
      ImageView btn = (ImageView) this.findViewById(R.id.next);
      if (btn != null) {
        btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    }

    {
      ImageView btn = (ImageView) this.findViewById(R.id.indicator_shuffle);
      if (btn != null) {
        btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }

    {
      ImageView btn = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (btn != null) {
        btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }

    {
      TextView txt = (TextView) this.findViewById(R.id.time_total);
      if (txt != null) {
        txt.setTextColor(primaryColor);
      }
    }
  }

  @Override
  protected void onStart() {
    // Each start rebinds both services and re-registers the receivers that onStop released. It
    // finishes with updateControls, which shows the idle state until the service connects.
    super.onStart();

    // Set from preference:
    this.playerType = PodcastPreferences.getPlayerType(this);

    // Binding is asynchronous. audioService stays null until onServiceConnected, and every handler
    // below checks for that.
    if (! this.serviceBound && ! bindPending) {
      bindPending = true;
      Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null,
            this,
            AudioService.class);
      // The binding intent always carries player type 0, whatever playerType was just read.
      playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
      bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Unlike the playback binding there is no pending flag here; the only guard is cacheBound.
    if (! this.cacheBound) {
      Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created only when null. onStop unregisters and nulls each one, so every start
    // registers exactly one of each.
    if (this.audioReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }

    if (this.ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter(
            "net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
      }
    }

    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }

    // Update status of the tracks:
    this.updateControls();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Writes the keys that onCreate reads back. The dialog scroll offset is taken from the live
   * scroll view only while the info dialog is showing; otherwise the last stored value is written.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (this.pendingTrack != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);
    }
    // Written even when null, so a recreated activity does not keep an older value.
    savedInstanceState.putString("LastBad7Html", this.lastHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View view = this.trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        this.trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    savedInstanceState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStop() {
    // The order is: save the playlist, cancel cache syncing, unbind, unregister, drop cached views
    // and collapse the spinner. Nulling titleView and seekBar makes the next start look them up
    // again.
    super.onStop();

    // Save an expandable playlist, unless a save is already in progress.
    if (this.playlistExpandable && ! Audio357937_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    // Cancelled with interruption. The sync loop also checks isCancelled on every pass and stops
    // early.
    if (this.cacheSync != null) {
      this.cacheSync.cancel(true);
      this.cacheSync = null;
    }

    // bindPending is cleared together with serviceBound so the next onStart binds again. A bind
    // still pending here is left as it is.
    if (this.serviceBound) {
      unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.bindPending = false;
    }

    if (this.cacheBound) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    if (this.audioReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    this.titleView = null;
    this.seekBar = null;
    hideRefreshItem();
  }

  private void loadPlaylist(long maxAgeMilliSecs) {
    // Asks the manager service to read the playlist file, rejecting saved data older than
    // maxAgeMilliSecs. The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
    // makes the receiver expand the playlist instead.
    Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.action.LOAD", null,
          this,
          Audio357937_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME",
          "Audio357937_playlist.json");
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS",
          maxAgeMilliSecs);
    startService(intent);
  }

  /**
   * Saves the playlist.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.action.SAVE", null,
          this,
          Audio357937_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME",
          "Audio357937_playlist.json");
    // The playlist is handed to the manager through a static:
    Audio357937_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void onPause() {
    // Saves the scroll position and playback state on every pause. refreshList and the refresh
    // menu action rely on the stored "listIndex".
    super.onPause();

    savePlaybackState();

    this.retainedForConfig = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    // For manager-backed playlists, picks up what the manager finished while the activity was
    // stopped. EXPANDED means expand again, SAVED means reload with the one-day limit, and any
    // other status changes nothing.
    super.onRestart();

    if (this.playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Audio357937_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onDestroy() {

    // The metadata fetch is cancelled before destruction. The service reference is dropped here,
    // while unbinding already happened in onStop.
    if (this.metadataTask != null) {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.pendingTrack = null;

    this.audioService = null;

    super.onDestroy();
  }

  /**
   * Only sets the retention flag and retains nothing beyond what the superclass returns.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Activity is being restarted due to a configuration change.
    this.retainedForConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // handled starts true; any case that sets it false, including the default, hands the item on
    // to the superclass.
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
              Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        // Save playback state, so it persists when playlist re-loads.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.share:
        // Share text is built in order of preference: the service's now-playing title, plus the
        // stream URI for a remote item; otherwise the playlist's current item; otherwise the app
        // name. For example, a title "Tune" on a remote item gives the listening_to text for
        // "Tune", then a space and the item's URI.
        String messageText = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0) {
            // The service's no-track placeholder is not shared as a title.
            if (! trackTitle.equals(getString(R.string.no_track))) {
              messageText = getString(R.string.listening_to, trackTitle);
            }
          }
          AudioItem item2 = this.audioService.getCurrentItem();
          if (item2 != null && item2.isRemote()) {
            if (messageText.length() > 0) {
              messageText += " ";
            }
            messageText += item2.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem item2 = playlist.getCurrentItem();
          String nowPlaying = getNowPlayingText(item2);
          messageText = nowPlaying;
        }
        if (messageText.length() == 0) {
          String appName = ResourceUtils.getAppName(this, accentResId);
          messageText = getString(R.string.listening_to, appName);
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
        startActivity(intent);
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(),
                null,
                this,
                this.audioService.getClass()));
        }
        break;

      // The shuffle entries change the mode without a toast and still fall through to the
      // superclass.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // Left to the superclass as well.
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat entries are handled here only when a playlist exists; otherwise the superclass
        // gets them.
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }
        break;
      default:
        handled = false;
        break;
    }

    if (! handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  @SuppressWarnings("deprecation")
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Checks the submenu entry that matches the stored shuffle mode: off for SEQUENTIAL and on for
    // anything else.
    MenuItem mi = menu.findItem(R.id.shuffle_mode);
    if (mi != null) {
      SubMenu shuffleModeMenu = mi.getSubMenu();
      if (shuffleModeMenu != null) {
        int listView;
        {
          boolean flag = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
          listView = (flag) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        }
        mi = shuffleModeMenu.findItem(listView);
        if (mi != null) {
          mi.setChecked(true);
        }
      }
    }

    mi = menu.findItem(R.id.repeat_mode);
    if (mi != null) {
      SubMenu repeatModeMenu = mi.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        // Starts at the off entry, so any repeat mode other than ONE_TRACK and ALL_TRACKS checks
        // "off".
        int listView = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            listView = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            listView = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        mi = repeatModeMenu.findItem(listView);
        if (mi != null) {
          mi.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Builds the two managed dialogs. Id 2 shows track info from trackInfoView, and id 3 is an
    // indeterminate progress dialog shown while metadata is fetched. Their contents are filled or
    // started in onPrepareDialog, which runs on every showDialog.
    Dialog dialog;
    switch (id) {
      case 2:

        // A new view is inflated each time dialog 2 is created. onPrepareDialog and
        // onSaveInstanceState then read this field.
        this.trackInfoView = LayoutInflater.from(this)
              .inflate(R.layout.audio_track_info, null);

        dialog = (new android.app.AlertDialog.Builder(this))
              .setTitle(R.string.track_info_dialog_title)
              .setView(this.trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                  Audio357937.this.showingTrackInfo = false;
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  Audio357937.this.showingTrackInfo = false;
                }
              })
              .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the fetch and forgets the pending track.
            // removeDialog drops the managed dialog so it is not restored later. Nothing happens
            // if no task is running.
            if (Audio357937.this.metadataTask != null) {
              Audio357937.this.metadataTask.cancel(true);
              Audio357937.this.metadataTask = null;
              Audio357937.this.pendingTrack = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Id 2 fills each labelled section from the trackInfo fields and hides its heading, rule and
    // text when the value is null or empty. Id 3 starts the metadata fetch for pendingTrack.
    switch (id) {
      case 2:
        // Sections are filled only while showingTrackInfo is set. A dialog restored after its flag
        // was cleared keeps whatever content it had.
        if (this.showingTrackInfo && this.trackInfoView != null) {
          {
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
              // An empty title shows the no-title string instead of a blank line.
              textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    ? this.trackInfoTitle
                    : getString(R.string.track_has_no_title));
            }
          }

          {
            View view = this.trackInfoView.findViewById(R.id.artist_heading);
            View view2 = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
              if (view != null) {
                view.setVisibility(View.VISIBLE);
              }
              if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(this.trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (view != null) {
                view.setVisibility(View.GONE);
              }
              if (view2 != null) {
                view2.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }

          {
            View view = this.trackInfoView.findViewById(R.id.album_heading);
            View view2 = this.trackInfoView.findViewById(R.id.album_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
              if (view != null) {
                view.setVisibility(View.VISIBLE);
              }
              if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(this.trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (view != null) {
                view.setVisibility(View.GONE);
              }
              if (view2 != null) {
                view2.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }

          {
            View view = this.trackInfoView.findViewById(R.id.year_heading);
            View view2 = this.trackInfoView.findViewById(R.id.year_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
              if (view != null) {
                view.setVisibility(View.VISIBLE);
              }
              if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(this.trackInfoYear);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (view != null) {
                view.setVisibility(View.GONE);
              }
              if (view2 != null) {
                view2.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }

          {
            View view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View view2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
              if (view != null) {
                view.setVisibility(View.VISIBLE);
              }
              if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(this.trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (view != null) {
                view.setVisibility(View.GONE);
              }
              if (view2 != null) {
                view2.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }

          { // The description section also restores the saved scroll position.
            View view = this.trackInfoView.findViewById(R.id.description_heading);
            View view2 = this.trackInfoView.findViewById(R.id.description_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null
                  && this.trackInfoDescription.length() > 0) {
              if (view != null) {
                view.setVisibility(View.VISIBLE);
              }
              if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(this.trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // The scroll is posted so it runs after the new text has been laid out; an
                  // immediate scrollTo would be limited by the old content height.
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
              if (view != null) {
                view.setVisibility(View.GONE);
              }
              if (view2 != null) {
                view2.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      case 3:
        // Live streams are fetched only when their URI differs from lastHtml; otherwise empty
        // stream info is shown at once. Other tracks are read either from an asset file descriptor
        // or from their URI string.
        final AudioItem ti = this.pendingTrack;
        if (ti != null) {
          if (ti.type.isLiveStream()) {
            if (this.isNewHtml(ti.uri)) {
              this.pendingTrack = ti;
              MetadataTask task = new MetadataTask(new Audio357937ShoutcastListener(this, ti));
              this.metadataTask = task;
              task.execute(ti.uri);
            }
            else {
              showTrackInfo(ti, ShoutcastInfo.empty());
            }
          }
          else {
            this.pendingTrack = ti;
            {
              Audio357937TrackInfoListener cb = new Audio357937TrackInfoListener(this, ti);
              if (ti.isAsset()) {
                MetadataTask task = new MetadataTask(cb);
                this.metadataTask = task;
                try {
                  String uri = ti.uri;
                  {
                    // Assets live under the playlist folder when one is set: folder "music" and
                    // URI "a.mp3" open "music/a.mp3". A null or empty folder uses the URI alone.
                    String folder = this.playlist != null ? this.playlist.folder : null;
                    if (folder != null && !("").equals(folder)) {
                      uri = folder + "/" + uri;
                    }
                  }
                  task.execute(getAssets().openFd(uri));
                }
                catch (IOException e) {
                  e.printStackTrace();
                  this.metadataTask = null;
                  this.pendingTrack = null;
                  if (this.handler != null) {
                    this.handler.post(new Audio357937TrackInfoFallbackRunnable(this, ti));
                  }
                }
              }
              else {
                MetadataTask task = new MetadataTask(cb);
                this.metadataTask = task;
                task.execute(ti.uri);
              }
            }
          }
        }
        else {
          // With no pending track, as after a restore where it was not saved, an error runnable is
          // posted.
          if (this.handler != null) {
            this.handler.post(new Audio357937TrackInfoErrorRunnable(this));
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Loads the content ad again into the same container that onCreate filled.
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio357937_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Uses the shared static helper with the "material" key.
    return themeHelper.isReachable(this, "material");
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    // The parameter shadows the primaryColor field; -1 means no swatch color, and the bar keeps
    // its background.
    if (primaryColor != -1) {
      this.toolbarColor = primaryColor;
      LinearLayout view = (LinearLayout) this.findViewById(R.id.music_controls);
      if (view != null) {
        view.setBackgroundColor(this.toolbarColor);
      }
    }

    // The accent color becomes the new primary tint. An accent of -1 makes applyToolbarTheme
    // derive it from the theme instead.
    applyToolbarTheme(accentColor);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onClick(View view) {
    // Each transport click needs the audio service except prev and next. When the service is not
    // playing this playlist, those two only move the selection in the local list and redraw it.
    if (view != null) {
      switch (view.getId()) {
        case R.id.play:
          if (this.audioService != null) {
            // Play hands this playlist to the service first, so the index sent below refers to it.
            // A null playlist sends index 0.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(),
                  null,
                  this,
                  this.audioService.getClass());
            int index = (this.playlist != null) ? this.playlist.getCurrentIndex()
                  : 0;
            intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
            intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (this.audioService != null) {
            startService(new Intent(this.audioService.getPauseAction(),
                  null,
                  this,
                  this.audioService.getClass()));
          }
          break;
        case R.id.stop:
          if (this.audioService != null) {
            startService(new Intent(this.audioService.getStopAction(),
                  null,
                  this,
                  this.audioService.getClass()));
          }
          break;
        case R.id.prev:
          // When the service is playing this list, it moves the track; otherwise the local
          // selection changes and the adapter redraws the highlight.
          if (this.isPlaylistPlaying()) {
            startService(new Intent(this.audioService.getPreviousAction(),
                  null,
                  this,
                  this.audioService.getClass()));
          }
          else if (this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
          }
          break;
        case R.id.next:
          if (this.isPlaylistPlaying()) {
            startService(new Intent(this.audioService.getNextAction(),
                  null,
                  this,
                  this.audioService.getClass()));
          }
          else if (this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
          }
          break;
        case R.id.indicator_shuffle:
          // Shuffle toggles: SEQUENTIAL goes to SHUFFLE, and any other mode goes back to
          // SEQUENTIAL, each with a toast.
          switch (this.getShuffleMode()) {
            case SEQUENTIAL:
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
              break;
            default:
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
              break;
          }
          break;
        case R.id.indicator_repeat:
          // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast at each step.
          switch (getRepeatMode()) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
              break;
          }
          break;
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1-3 are the ones requestSoundPermission used for ringtone, notification and alarm.
    // pendingSoundType still holds the list position chosen in the context menu.
    switch (requestCode) {
      case 1: { // Ringtone
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(this.pendingSoundType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: { // Notification sound
        if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(this.pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: { // Alarm sound
        if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(this.pendingSoundType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending state is cleared after every result, granted or not and whichever code it was, so a
    // later request starts clean.
    this.pendingRequestCode = -1;
    this.pendingSoundType = -1;
  }

  private boolean hasTelephony() {

    TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    // A null telephony manager is treated as having telephony; only an explicit PHONE_TYPE_NONE
    // counts as no phone.
    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored, so no track change happens for them.
    if (position < 0) {
      return;
    }
    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {

    // The menu item id carries the list position and the group id carries the action.
    // onContextItemSelected decodes both, so this pairing must stay the same in both methods.
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Group 6: track info.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Groups 1-4: ringtone, notification sound, alarm sound, share.
      if (this.ringtoneAllowed && this.hasTelephony()) {
        menu.add(1, position, 0,
              R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, position, 0,
              R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, position, 0,
              R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, position, 0,
              R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the playlist position set by onCreateItemContextMenu.
    int position = item.getItemId();

    if (position != -1) {
      // Any case that breaks out of this switch still returns true below, so only unknown groups
      // reach the superclass.
      switch (item.getGroupId()) {
        case 6: // Track info
          if (this.playlist != null) {
            final AudioItem ti = this.playlist.getItem(position);
            if (ti != null) {
              // Both branches do the same thing: remember the track and show progress dialog 3,
              // whose onPrepareDialog starts the fetch.
              if (ti.type.isLiveStream()) {
                this.pendingTrack = ti;
                showDialog(3); // Before trying to get track info.
              }
              else {
                this.pendingTrack = ti;
                showDialog(3); // Before trying to get track info.
              }
            }
          }
          break;
        case 11: // Download and play when done
          if (this.playlist != null) {
            AudioItem track = this.playlist.getItem(position);
            // Download-then-play applies only to downloadable, non-live tracks. A play intent for
            // this position is wrapped in a PendingIntent for the cache service to fire when the
            // download ends.
            if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
              // Distinct request codes from IdGenerator keep each PendingIntent separate, because
              // with flags 0 an equal intent under the same code would return an existing
              // PendingIntent.
              int requestId = IdGenerator.next();
              Playlist list = this.playlist;
              String title = track.title;
              Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
              intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);
              intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
              if (list != null) {
                intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", list.id);
              }
              intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio357937_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                intent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
              }
              { // Add load-playlist intent.
                // A second PendingIntent lets the receiver reload the saved playlist file before
                // playing, in case it is not in memory.
                Intent spIntent = Audio357937_PlaylistManager.createLoadIntent(this,
                      "Audio357937_playlist.json");
                intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, IdGenerator.next(), spIntent, 0));
              }
              PendingIntent cachePendingIntent = PendingIntent.getService(this, requestId, intent, 0);
              if (cachePendingIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
                return true;
              }
              // A bound cache service is called directly; otherwise the download is started
              // through an intent with the same autoplay extras.
              if (this.audioCacheService != null) {
                this.audioCacheService.downloadWithOptions(
                      track.uri, false, true, cachePendingIntent);
              }
              else {
                Intent intent2 = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class);
                intent2.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI",
                    track.uri);
                intent2.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                intent2.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT",
                      cachePendingIntent);
                startService(intent2);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
          }
          break;
        case 12: // Download
          if (this.playlist != null) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
              // Downloads without autoplay, either through the bound service or through a DOWNLOAD
              // intent when it is not bound.
              if (this.audioCacheService != null) {
                this.audioCacheService.downloadFile(track.uri);
                return true;
              }
              Intent intent2 = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD",
                  null,
                  this.getApplicationContext(),
                  AudioCacheService.class);
              intent2.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI",
                  track.uri);
              intent2.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
              startService(intent2);
              return true;
            }
          }
          break;
        case 13: // Cancel download
          // Cancelling a download needs the bound cache service; without it nothing is cancelled,
          // but the item still counts as handled.
          if (this.playlist != null && this.audioCacheService != null) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
              this.audioCacheService.cancelDownload(track.uri);
              return true;
            }
          }
          break;
        case 4: // Share
          // Shares the chosen track's now-playing text, falling back to the app name when that
          // text is empty. Missing playlists or items show a toast and start nothing.
          if (this.shareAllowed) {
            Intent intent = null;
            if (this.playlist != null) {
              AudioItem track = this.playlist.getItem(position);
              if (track != null) {
                String txt = getNowPlayingText(track);
                if (txt.length() == 0) {
                  String appName = ResourceUtils.getAppName(this, accentResId);
                  txt = getString(R.string.listening_to, appName);
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
              }
              else {
                int textResId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, textResId, Toast.LENGTH_LONG).show();
              }
            }
            else {
              int textResId = R.string.error_no_playlist;
              Toast.makeText(this, textResId, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
        case 19: // Delete cached file
          if (this.playlist != null) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
              // A cached file is deleted through the bound service when there is one, or through a
              // DELETE intent when there is not.
              if (this.audioCacheService != null) {
                audioCacheService.deleteCachedFile(track.uri);
              }
              else {
                Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI",
                    track.uri);
                startService(intent);
              }
              return true;
            }
          }
          break;
        case 1: // Ringtone
          if (this.ringtoneAllowed) {
            // Without write-settings permission, the user is first sent to grant it;
            // onActivityResult then continues to the storage permission step.
            if (this.canWriteSettings()) {
              requestSoundPermission(1, position);
            } else {
              requestWriteSettings(1, position);
            }

            return true;
          }
          break;
        case 2: // Notification sound
          if (this.notificationAllowed) {
            if (this.canWriteSettings()) {
              requestSoundPermission(2, position);
            } else {
              requestWriteSettings(2, position);
            }

            return true;
          }
          break;
        case 3: // Alarm sound
          if (this.alarmAllowed) {
            if (this.canWriteSettings()) {
              requestSoundPermission(3, position);
            } else {
              requestWriteSettings(3, position);
            }

            return true;
          }
          break;
        case 14: // Play
        case 15:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        case 16: { // Pause
          // Pause and stop act only on the track the service is currently playing from this same
          // playlist. Any other position falls out of the switch unhandled.
          boolean hasValidIndex = this.audioService != null
                && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist())
                && this.playlist.isCurrentIndex(position);
          if (hasValidIndex) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPauseAction(),
                  null,
                  this,
                  this.audioService.getClass());
            startService(intent);
            return true;
          }
          break;
        }
        case 17: { // Stop
          boolean hasValidIndex = this.audioService != null
                && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist())
                && this.playlist.isCurrentIndex(position);
          if (hasValidIndex) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getStopAction(),
                  null,
                  this,
                  this.audioService.getClass());
            startService(intent);
            return true;
          }
          break;
        }
        case 18: { // Reset position
          boolean hasValidIndex = false;
          // The playing track is rewound in the service and its stored progress zeroed. Any other
          // track only has its stored progress zeroed, which needs the cache service.
          if (this.audioService != null && this.playlist != null) {
            if (this.playlist.matches(this.audioService.getPlaylist())
                  && this.playlist.isCurrentIndex(position)) {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              this.audioService.seekTo(0);
              if (this.audioCacheService != null) {
                this.audioCacheService.setItemProgress(this.playlist.getItemKey(position), 0);
              }
              hasValidIndex = true;
            }
            else if (this.audioCacheService != null) {
              this.audioCacheService.setItemProgress(this.playlist.getItemKey(position), 0);
              hasValidIndex = true;
            }
            if (hasValidIndex) {
              RecyclerView.Adapter adapter = this.recycler.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        }
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // When the share item is shown it is forced into the action bar with its icon; otherwise it is
    // removed from the menu.
    if (this.shareMenuVisible) {
      MenuItem mi = menu.findItem(R.id.share);
      if (mi != null) {
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (mi != null) {
          mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          mi.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for manager-backed playlists. A spinner requested before the
    // menu existed is shown now.
    if (this.refreshNeeded) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.refreshSpinning) {
        showRefreshItem();
      }
    }
    else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Builds the menu through the superclass's three-argument form, passing false.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  private void showRefreshItem() {
    // With the menu item present, the action view is expanded at once and the deferred flag is
    // cleared. Without it, only the flag is set, and onCreateOptionsMenu acts on it.
    if (this.refreshItem != null) {
      this.refreshItem.expandActionView();
      this.refreshSpinning = false;
    }
    else {
      // Remembered until the menu item exists.
      this.refreshSpinning = true;
    }
  }

  private void hideRefreshItem() {
    // The flag is cleared whether or not the item exists, so a pending spinner request is dropped
    // too.
    if (this.refreshItem != null) {
      this.refreshItem.collapseActionView();
    }
    this.refreshSpinning = false;
  }

  private void expandPlaylist() {
    // Builds a playlist holding only its name, source, modes and id, and hands it to the manager
    // through the static. The intent carries the resource arrays to fill it from and asks the
    // manager to save it afterwards.
    Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.action.EXPAND", null,
          this.getApplicationContext(),
          Audio357937_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio357937/playlist_826327_710560_357937";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = this.getShuffleMode();
    expander.repeatMode = this.getRepeatMode();
    expander.id = this.getClass().getName();

    // The PlaylistManager picks up the playlist to expand from a static.
    Audio357937_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audio357937_track_files);
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Audio357937_track_titles);
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio357937_track_descriptions);
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audio357937_track_types);
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME",
          "Audio357937_playlist.json");
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
          true);

    // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    startService(intent);

    showRefreshItem();
  }

  private void refreshList() {

    if (this.recycler == null) {
      return;
    }

    // The adapter is created once; later calls only swap its playlist, which keeps the recycler's
    // state.
    if (this.recycler.getAdapter() == null) {
      this.recycler.setAdapter(
        new PlaylistAdapter(this, this, this, this.playlist,
            R.layout.audio_list_row_audio357937));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    // Restore the saved scroll position.
    SharedPreferences prefs2 = this.getPreferences(Context.MODE_PRIVATE);
    if (prefs2 != null) {
      // Scrolls to the row stored by savePlaybackState, or to row 0 when nothing has been stored.
      int position = prefs2.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }

    {
      if (this.playlist != null && this.audioService != null) {
        // Auto-play starts only if the service is stopped, or paused on a different list, so a
        // list already playing or paused here is not interrupted. The requested index is consumed
        // even when nothing is played.
        if (this.autoPlayTrack >= 0) {
          boolean playlistMatches = this.playlist.matches(this.audioService.getPlaylist());
          if (this.audioService.isStopped()
                  || (this.audioService.isPaused() && ! playlistMatches)) {
            playTrack(this.autoPlayTrack);
          }
          this.autoPlayTrack = -1;
          this.autoPlayPending = false;
        }
        else if (this.autoPlayPending) {
          boolean playlistMatches = this.playlist.matches(this.audioService.getPlaylist());
          if (this.audioService.isStopped()
                || (this.audioService.isPaused() && ! playlistMatches)) {
            playTrack(0);
          }
          this.autoPlayPending = false;
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if (! "net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action);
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
      // Every playback broadcast is ignored unless the service is playing this activity's
      // playlist.
      String action = intent.getAction();
      if (! isPlaylistPlaying()) {
        return;
      }

      if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
      else {
        if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
          intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
          // valueOf requires the extra to name a PlaybackState exactly; a missing or unknown name
          // throws here.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

          switch (state) {
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) Audio357937.this.findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayButtons(false);
              resetBlinker();

              // When playback stops, the title is blanked unless it already shows the no-track
              // text.
              if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
               setTrackTitle("");
              }

              break;

            case Preparing:
              if (audioService != null) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
              }
              updatePlayButtons(true);
              resetBlinker();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;

            // Pausing shows the play button and starts the time text blinking; every other state
            // stops the blinking.
            case Paused:
              updatePlayButtons(false);
              startBlinker();
              break;

            case Playing:
              // Playing goes through updateControls, which also reschedules progressUpdater,
              // because the once-a-second loop stopped while not playing.
              updateControls();
              updatePlayButtons(true);
              resetBlinker();
              break;

            default:
              break;
          }

          {
            // Updates indicator color:
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // The position defaults to 0 when the extra is missing. Updates are skipped while the
            // seek bar is not looked up.
            int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        }
        else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String title = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no-track string. When the service is stopped and the title
          // shows something else, the title is blanked instead.
          if (title == null || title.length() == 0) {
            title = getString(R.string.no_track);
          }
          else if (audioService != null
                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                && statusText != null
                && ! statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
          setTrackTitle(title);
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service's list matches is worked out against the old playlist, before it is
        // replaced below. A service with no list counts as matching.
        final boolean playlistMatches = (Audio357937.this.audioService != null
              && (Audio357937.this.audioService.getPlaylist() == null
              || Audio357937.this.audioService.getPlaylist().matches(Audio357937.this.playlist)));

        // Copy settings from current playlist:
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist list = Audio357937_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          Audio357937.this.playlist = list;
          Audio357937.this.playlist.repeatMode = repeatMode;
          Audio357937.this.playlist.shuffleMode = shuffleMode;

          // syncServicePlaylist runs before refreshList so that any current index it sets shows in
          // the redrawn list.
          syncServicePlaylist(Audio357937.this.playlist);

          Audio357937.this.refreshList();

          updateModeIcons();

          // A loaded list is saved again at once, with its modes and current index applied.
          savePlaylist();

          if (playlistMatches) {
            Audio357937.this.audioService.setPlaylist(Audio357937.this.playlist);
            Audio357937.this.audioService.startIndex = 0;
          }

          Audio357937.this.updateControls();

          // Resume blinking for a paused audio service:
          if (Audio357937.this.audioService != null && isPlaylistPlaying()
                && (Audio357937.this.audioService.getPlaybackState()
                == AudioService.PlaybackState.Paused)) {
            startBlinker();
          }
        }
      }
      else if ("net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing was saved, or it was too old, so the playlist is rebuilt from resources.
        expandPlaylist();
      }
      else if ("net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as the loaded case except the save, since the expand intent already asked the
        // manager to save after expanding.
        final boolean playlistMatches = (Audio357937.this.audioService != null
              && (Audio357937.this.audioService.getPlaylist() == null
              || Audio357937.this.audioService.getPlaylist().matches(Audio357937.this.playlist)));

        // Copy settings from current playlist:
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist list = Audio357937_PlaylistManager.getCurrentPlaylist();
        if (list != null) {

          Audio357937.this.playlist = list;
          Audio357937.this.playlist.repeatMode = repeatMode;
          Audio357937.this.playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(Audio357937.this.playlist);

          Audio357937.this.refreshList();

          updateModeIcons();

          if (playlistMatches) {
            Audio357937.this.audioService.setPlaylist(Audio357937.this.playlist);
            Audio357937.this.audioService.startIndex = 0;
          }
        }

        // The spinner is hidden even if no playlist came back.
        hideRefreshItem();
      }
      else if (! "net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "net.mivorio.dev710560.app826327.Audio357937.PlaylistManager.broadcast.ERROR".equals(action)) {
        String t = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
        if (t != null) {
          // Only ERROR_EXPANDING has an effect, hiding the spinner; load and save errors are
          // ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(t);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Runs in the background to make the cache service's records match the files on disk and the
   * current playback state, reading the activity's fields directly. It returns true when any
   * record changed, and onPostExecute then redraws the list.
   */
  final class CacheSyncTask
        extends AsyncTask {

    Audio357937 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean result = false;
      if (this.activity.playlist != null && this.activity.audioCacheService != null) {

        // autoDelete is taken from isAutoDownloadEnabled and decides whether queued items are
        // downloaded. When autoCache is false, no cached file counts as present.
        boolean autoCache = CacheSettings.isCacheEnabled();
        boolean autoDelete = CacheSettings.isAutoDownloadEnabled();

        if (this.activity.audioService != null) {
          boolean isPlaylistPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
          // When the service is not playing this list, an empty item stands in for the current
          // one, and the loop tests every item against it.
          AudioItem currentItem = (isPlaylistPlaying) ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

          for (int i = 0, n = this.activity.playlist.size(); i < n && ! this.isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isSameItem = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.hasCacheItem(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                // A cached record whose file cannot be found has its cached flag cleared. A
                // DOWNLOADED record gets the flag if its file is present, or is reset to NONE if
                // not.
                if (cacheItem.cached) {
                  boolean exists = (autoCache
                        && this.activity.audioCacheService != null && cacheItem.fileName != null
                        && cacheItem.fileName.length() > 0
                        && new File(this.activity.audioCacheService.getCachedFilePath(
                              cacheItem.fileName)).exists());
                  if (! exists) {
                    this.activity.audioCacheService.setItemFlag(uri, false);
                    result = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean exists = (autoCache
                        && this.activity.audioCacheService != null && cacheItem.fileName != null
                        && cacheItem.fileName.length() > 0
                        && new File(this.activity.audioCacheService.getCachedFilePath(
                              cacheItem.fileName)).exists());
                  if (exists) {
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                if (autoDelete && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && ! item.type.isLiveStream()) {
                    this.activity.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (! isPlaylistPlaying || ! isSameItem) {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
                }
              }

              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, and unchanged otherwise.
              if (isPlaylistPlaying && isSameItem) {
                CacheItem.CacheState state = null;
                if (this.activity.audioService.isPlaying()) {
                  state = (this.activity.audioService.isStreaming())
                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                }
                else if (this.activity.audioService.isPaused()) {
                  state = CacheItem.CacheState.PAUSED;
                }
                if (state != null) {
                  this.activity.audioCacheService.setItemStatus(uri, state);
                  result = true;
                }
              }
            }
          }
        }
        else {
          // Without the playback service only file presence is reconciled. Records that need no
          // change skip past the result flag through continue.
          for (int i = 0, n = this.activity.playlist.size(); i < n && ! this.isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.audioCacheService.hasCacheItem(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  boolean exists = (autoCache
                        && this.activity.audioCacheService != null && cacheItem.fileName != null
                        && cacheItem.fileName.length() > 0
                        && new File(this.activity.audioCacheService.getCachedFilePath(
                              cacheItem.fileName)).exists());
                  if (! exists) {
                    this.activity.audioCacheService.setItemFlag(uri, false);
                  }
                  else {
                    continue;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean exists = (autoCache
                        && this.activity.audioCacheService != null && cacheItem.fileName != null
                        && cacheItem.fileName.length() > 0
                        && new File(this.activity.audioCacheService.getCachedFilePath(
                              cacheItem.fileName)).exists());
                  if (exists) {
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                else {
                  continue;
                }
                result = true;
              }
            }
          }
        }
      }
      return new Boolean(result);
    }

    @Override
    protected final void onPostExecute(Object aBoolean) {
      // A cancelled task or one with no changes leaves the list as it is.
      if (! this.isCancelled() && ((Boolean) aBoolean).booleanValue()
            && this.activity.recycler != null) {
        RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Created each time the cache service connects, and cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSync;

  /**
   * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return this.getString(resId);
  }

  /**
   * Checks in order: external storage is mounted, a playlist exists, the position is valid, the
   * track is not a live stream, and a ringtone is wanted only on a phone. If all pass, the item,
   * its folder and the type go to SetRingtoneService; otherwise a toast names the problem.
   */
  private void setRingtoneFromItem(int itemPosition, int ringtoneType) {

    String extStorage = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(extStorage)) {
        if (this.playlist != null) {
          AudioItem item = (this.playlist.isValidIndex(itemPosition))
                ? this.playlist.getItem(itemPosition) : null;
          if (item != null) {
            if (item.type.isLiveStream()) {
              Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                          getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            } else {
              if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
              } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
              }
            }
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this,
              this.getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
    }
  }

  private void setTrackTitle(String txt) {
    // statusText is updated even when the view is missing, so later comparisons and saved state
    // still see the latest title.
    this.statusText = txt;
    if (this.titleView == null) {
      this.titleView = (TextView) this.findViewById(R.id.track_title);
    }
    if (this.titleView != null) {
      this.titleView.setText(txt);
    }
  }

  private void setCurrentTime(String txt) {
    // Looked up lazily and cached; the blinker and resetBlinker use the same field.
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(txt);
    }
  }

  private void setTotalTime(String txt) {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(txt);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    // The local list is reshuffled on every switch to SHUFFLE. The service's separate list is
    // shuffled only when hasSameOrder says it differs from the local order, or when there is no
    // local list.
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist serviceList = (this.audioService != null)
          ? this.audioService.getPlaylist() : null;
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      // Shuffle if playlist is not in same order as service:
      if (mode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null)
            ? ! serviceList.hasSameOrder(this.playlist) : true)) {
        serviceList.shuffle();
      }
    }
    updateShuffleIcon(mode);

    // Persisted with a synchronous commit under "PLAYLIST_MODE", which getShuffleMode reads first.
    SharedPreferences prefs2 = this.getPrefs();
    if (prefs2 != null) {
      SharedPreferences.Editor editor2 = prefs2.edit();
      if (editor2 != null) {
        editor2.putString("PLAYLIST_MODE",
              mode.name());
        editor2.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // The stored preference wins. The playlist, then the service, then SEQUENTIAL are used only
    // when no preferences object is returned. A stored name that is not a ShuffleMode makes
    // valueOf throw.
    Playlist.ShuffleMode shuffleMode;
    SharedPreferences prefs2 = this.getPrefs();
    shuffleMode = (prefs2 != null) ? Playlist.ShuffleMode.valueOf(
          prefs2.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
          : null;

    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      }
      else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Same lookup as getShuffleMode, using the "REPEAT_MODE" key with a default of OFF.
    Playlist.RepeatMode repeatMode;
    SharedPreferences prefs2 = this.getPrefs();
    repeatMode = (prefs2 != null) ? Playlist.RepeatMode.valueOf(prefs2
          .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
          : null;
    if (repeatMode == null) {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      }
      else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The mode is applied to the service before the local list. Unlike shuffle, the service takes
    // the mode through its own setter rather than through its list.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    SharedPreferences prefs2 = this.getPrefs();
    if (prefs2 != null) {
      SharedPreferences.Editor editor2 = prefs2.edit();
      if (editor2 != null) {
        editor2.putString("REPEAT_MODE",
              mode.name());
        editor2.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is created lazily and reused, so a quick second message replaces the first
      // instead of queuing behind it.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      // OFF shows the plain icon in the secondary tint, ONE_TRACK shows the repeat-one icon, and
      // ALL_TRACKS shows the plain icon. Both repeating modes end with the primary tint, so OFF
      // and ALL_TRACKS differ only in color.
      switch (mode) {
        case OFF:
          view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.secondaryColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.primaryColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int c = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          view.setColorFilter(c);
          color = this.primaryColor;
          break;
        default:
          view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton view = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (view != null) {
      int color;
      // SHUFFLE keeps whatever drawable is set and only changes the tint to primary; SEQUENTIAL
      // resets the drawable and uses the secondary tint.
      switch (mode) {
        case SEQUENTIAL:
          view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.secondaryColor;
          break;
        case SHUFFLE:
          color = this.primaryColor;
          break;
        default:
          view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Refreshes both indicators from the stored modes after a playlist arrives or the service
   * connects.
   */
  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  private void startBlinker() {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  private void resetBlinker() {

    // Stops only once the time view has been looked up, and then forces it visible so a stop in
    // mid-blink does not leave it hidden.
    if (this.blinker != null) {
      if (this.currentTimeView != null) {
        this.blinker.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * True when the service holds a list matching this playlist, whether it is playing, paused or
   * stopped; it says nothing about whether audio is audible.
   */
  private boolean isPlaylistPlaying() {

    return (this.audioService != null
          && this.playlist != null
          && this.playlist.matches(
          this.audioService.getPlaylist()));
  }

  /**
   * A null URI never counts as new. Any URI differing from lastHtml does, including when lastHtml
   * is null.
   */
  private boolean isNewHtml(String html) {
    return (html != null
          && ! html.equals(Audio357937.this.lastHtml));
  }

  /**
   * Hands a received playlist to the audio service, keeping the service's
   * current track selected in it.
   */
  private void syncServicePlaylist(Playlist list) {
    // If the service already holds this exact object, only its player state is copied before
    // handing it over. A different list is handed over only if it matches the service's list,
    // after its current index has been carried across.
    if (this.audioService != null && list != null) {
      Playlist serviceList = this.audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.ensureLoaded();
        if (serviceList != list) {
          if (! serviceList.matches(list)) {
            return;
          }
          // Find the playing track again, in case the list is in a new order.
          int index = serviceList.getCurrentIndex();
          if (index == -1
                || ! AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null) {
              index = list.indexOf(item);
              if (index == -1) {
                index = list.indexOfUri(item.uri);
              }
            }
            else {
              index = -1;
            }
          }

          // An index not found (-1) leaves the new list's current index unchanged.
          if (list.isValidIndex(index)) {
            list.setCurrentIndex(index);
          }
        }

        list.playerState = this.audioService.getPlaybackState();
      }
      // A service with no list at all simply receives this one.
      this.audioService.setPlaylist(list);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * Gives code that holds only an activity reference a way to call the private showTrackInfo.
   */
  static void access$3300(Audio357937 activity, AudioItem item, ShoutcastInfo info) {
    activity.showTrackInfo(item, info);
  }

  /**
   * Resets the dialog scroll offset and always returns 0.
   */
  static int access$5100(Audio357937 activity) {
    activity.trackInfoScrollY = 0;
    return 0;
  }

  /**
   * Forgets the pending track and always returns null.
   */
  static AudioItem access$5400(Audio357937 activity) {
    activity.pendingTrack = null;
    return null;
  }

  /**
   * Forgets the metadata task without cancelling it, and always returns null.
   */
  static MetadataTask access$5600(Audio357937 activity) {
    activity.metadataTask = null;
    return null;
  }

  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

    // The task and pending track are cleared on the calling thread. The dialog switch is posted to
    // the handler, so it runs on the handler's thread even when called from a fetch callback.
    this.metadataTask = null;
    this.pendingTrack = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the info fields are filled and dialog 2 is
          // shown. onPrepareDialog(2) then reads the fresh fields with showingTrackInfo already
          // set.
          removeDialog(3);
          setStreamTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  private void setStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
    String summary;
    // With stream info, the title becomes the item title, two line separators and the song title,
    // e.g. "Radio", blank line, "Tune". The summary lists status, listeners, peak, max and
    // bitrate, one per line. Without info, only the plain title is used, and the empty summary
    // hides the stream section.
    if (info != null && info != ShoutcastInfo.empty()) {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = (info.getSongTitle().length() > 0)
            ? item.title + separator + separator + info.getSongTitle()
            : item.title;
      summary = new StringBuilder()
            .append(getString((info.status != 0)
                  ? R.string.metadata_status_online
                  : R.string.metadata_status_offline)).append(separator)
            .append(getString(R.string.metadata_current_listeners,
                  Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
            .append(getString(R.string.metadata_peak_listeners,
                  Integer.valueOf(info.peakListeners))).append(separator)
            .append(getString(R.string.metadata_max_listeners,
                  Integer.valueOf(info.maxListeners))).append(separator)
            .append(getString(R.string.metadata_bitrate,
                  Integer.valueOf(info.bitrate))).toString();
    }
    else {
      trackInfoTitle = item.title;
      summary = "";
    }
    trackInfoShoutcast = summary;
    // Artist, album and year are always blanked here, so dialog 2 hides those sections for
    // anything shown through this path.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private SharedPreferences getPrefs() {
    // A named preference file shared by every instance of this screen for the mode settings. It is
    // separate from getPreferences, which holds "listIndex".
    return this.getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", Context.MODE_PRIVATE);
  }

  private void savePlaybackState() {

    if (this.layoutManager != null) {
      // Stores the first fully visible row; -1, meaning none is fully visible, is stored as 0. The
      // playlist's player state and current index are stored alongside it.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }

      SharedPreferences prefs2 = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs2 != null) {
        SharedPreferences.Editor editor2 = prefs2.edit();
        if (editor2 != null) {
          editor2.putInt("listIndex", position);
          if (this.playlist != null) {
            editor2.putString("playerState", this.playlist.playerState.name());
            editor2.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor2.commit();
        }
      }
    }
  }

  private String getNowPlayingText(AudioItem item) {
    // Formats a track as its title followed by any album, artist and year in parentheses,
    // separated by commas. For example, title "Song", album "Live" and artist "Band" give "Song
    // (Live, Band)". Remote tracks add a space and their URI. Without a title the URI alone is
    // used, and the result is always wrapped in the listening_to string.
    String nowPlaying = "";
    if (item != null
          && item.title != null && item.title.length() > 0) {
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean hasAlbumTag = album != null && album.length() > 0;
      boolean hasArtistTag = artist != null && artist.length() > 0;
      boolean hasYearTag = year != null && year.length() > 0;
      if (hasAlbumTag || hasArtistTag || hasYearTag) {
        nowPlaying = item.title + " (";
        if (hasAlbumTag) {
          nowPlaying += album;
          if (hasArtistTag) {
            nowPlaying += ", " + artist;
          }
          if (hasYearTag) {
            nowPlaying += ", " + year;
          }
        }
        else if (hasArtistTag) {
          nowPlaying += artist;
          if (hasYearTag) {
            nowPlaying += ", " + year;
          }
        }
        else if (hasYearTag) {
          nowPlaying += year;
        }
        nowPlaying += ")";
      }
      else {
        nowPlaying = item.title;
      }
      if (item.isRemote()) {
        if (nowPlaying.length() > 0) {
          nowPlaying += " ";
        }
        nowPlaying += item.uri;
      }
    }
    else if (item != null && item.uri != null && item.uri.length() > 0) {
      nowPlaying = item.uri;
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  private void playTrack(int index) {
    if (this.playlist != null) {
      // The local index is set first, so the adapter highlight moves even if the service is absent
      // and nothing plays.
      this.playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
    // The item is taken from the adapter, so a position the adapter cannot resolve plays nothing.
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(),
            null,
            this,
            this.audioService.getClass());
      intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
      this.startService(intent);

      // Dropping the cached title view makes the next setTrackTitle look it up again.
      this.titleView = null;

      // If the service is not bound, the play intent is also used to bind. onServiceConnected then
      // runs updateControls.
      if (! this.serviceBound) {
        this.bindPending = true;
        this.bindService(intent, this.playbackConnection,
              Context.BIND_AUTO_CREATE);
      }
      else {
        updateControls();
      }
    }
  }

  private void updatePlayButtons(boolean isPlaying) {

    // A playing state counts only when the service is playing this playlist; otherwise the play
    // button is shown.
    isPlaying = isPlaying && this.isPlaylistPlaying();

    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Brings the seek bar, times, title and play buttons in line with the audio service.
   */
  private void updateControls() {
    // Looked up on every call. If no seek bar is found, nothing at all is updated.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      // With the service on this playlist, the bar is enabled and sized to the track duration. A
      // title is set only when none is shown yet or the no-track text is shown, and the progress
      // loop starts if playing.
      if (this.audioService != null && isPlaylistPlaying()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.titleView == null || this.statusText == null
                || this.statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          String time;
          // A position of -1 shows as progress 0 and "0:00"; a duration of -1 likewise shows
          // "0:00".
          if (position != -1) {
            this.seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          }
          else {
            this.seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = this.audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags are handled. The service seeks only when it is playing this list,
            // but the time text follows the drag either way.
            if (fromUser && Audio357937.this.audioService != null) {
              if (Audio357937.this.isPlaylistPlaying()) {
                Audio357937.this.audioService.seekTo(progress);
              }
              Audio357937.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayButtons(this.audioService.isPlaying());
        return;
      }
      // In every other case the controls go back to the idle state with the no-track title, and
      // the list is redrawn so no row stays highlighted.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetBlinker();
      RecyclerView.Adapter adapter = this.recycler.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private static String getEventName() {
    // Always returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private boolean canWriteSettings() {
    // Before API 23 this always reports true, so the write-settings step is skipped.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void requestWriteSettings(int requestCode, int selection) {
    // The request is remembered before the rationale is shown. Only the positive button continues,
    // by opening the system write-settings screen with request code 50; the negative button and
    // cancel clear the request.
    pendingRequestCode = requestCode;
    pendingSoundType = selection;
    showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which){
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                    startActivityForResult(intent, 50);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
              }
            });
  }

  private void requestSoundPermission(int requestCode, int selection) {
    pendingRequestCode = requestCode;
    pendingSoundType = selection;
    // Storage permission is asked for with the same code 1-3, so onRequestPermissionsResult can
    // tell which sound type to set. If it is already granted, the sound is set at once and the
    // pending state cleared.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionRationale(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                      case DialogInterface.BUTTON_POSITIVE:
                        // The request uses pendingRequestCode, which was set at the top of this
                        // call.
                        ActivityCompat.requestPermissions(Audio357937.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;

                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                  }
                });
      } else {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
      }
    } else {
      switch (requestCode) {
        case 1:
          setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingSoundType = -1;
    }
  }

  private void showPermissionRationale(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
    // The same click listener serves both buttons and tells them apart by the which argument.
    new android.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the write-settings screen opened by requestWriteSettings. If writing is now
    // allowed and a request is still pending, the flow moves on to the storage permission step.
    // Otherwise the request is dropped, and every code still reaches the superclass.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingSoundType != -1) {
          requestSoundPermission(pendingRequestCode, pendingSoundType);
        }
      } else {
        pendingRequestCode = -1;
        pendingSoundType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Set in onServiceConnected and dropped in onDestroy. A disconnect only clears serviceBound, so
   * the reference stays until then.
   */
  private AudioService audioService;

  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder; the service comes from its serviceRef, and the null
      // checks below allow for a null result.
      Audio357937.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio357937.this.serviceBound = true;
      Audio357937.this.updateControls();
      if (Audio357937.this.audioService != null && isPlaylistPlaying()
            && (Audio357937.this.audioService.getPlaybackState() == AudioService
            .PlaybackState.Paused)) {
        startBlinker();
      }

      // If the service already holds a non-empty list that matches, the activity adopts that
      // object so both share one order and index. A service with an empty or no list is given this
      // one. A non-empty list that does not match is left alone.
      if (playlist != null && Audio357937.this.audioService != null) {
        Playlist serviceList = Audio357937.this.audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.matches(serviceList)) {
            // Take over the service's list, which is in the playing order.
            Audio357937.this.playlist = serviceList;
            Audio357937.this.audioService.startIndex = 0;
            Audio357937.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        else {
          // The service has no playlist yet:
          Audio357937.this.audioService.setPlaylist(playlist);
          Audio357937.this.audioService.startIndex = 0;
          Audio357937.this.audioService.setAutoPlay(false);
        }

        // A queued auto-play runs here when the service connects after the playlist was ready;
        // refreshList covers the opposite order.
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

      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; bindPending and audioService keep their values.
      Audio357937.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // On every connection the cache files are set and a new CacheSyncTask starts with a
      // reference to this activity, replacing any previous one in cacheSync.
      Audio357937.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio357937.this.cacheBound = true;
      Audio357937.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Audio357937.this.audioCacheService.preloadFile("Audio357937_cache.dat");
      Audio357937.this.cacheSync = new CacheSyncTask();
      Audio357937.this.cacheSync.activity = Audio357937.this;
      Audio357937.this.cacheSync.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Clears the bound flag and the playlistLoader field when the cache service goes away.
      Audio357937.this.cacheBound = false;
      Audio357937.this.playlistLoader = null;
    }
  };
}
