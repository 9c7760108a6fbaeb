/*
 * Shows a playlist of audio tracks built from resource arrays and plays it through a bound
 * AudioService. It offers play, pause, previous, next, seek, shuffle and repeat controls, a
 * track-info dialog, sharing, and setting a track as a ringtone, notification or alarm sound. The
 * playlist is either built in onCreate from the arrays or loaded and expanded by the
 * Audio357571_PlaylistManager service; PlaylistManagerReceiver adopts the result and hands it to
 * the player. Player state comes back through AudioServiceReceiver broadcasts and through
 * one-second polling. Service bindings and receivers are set up in onStart and released in onStop,
 * and shuffle and repeat choices persist in SharedPreferences.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * onCreate registers the activity on every transport button it finds, and refreshList passes it to
 * the PlaylistAdapter for both the item-click and the context-menu listener roles.
 */
public class Audio357571
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabledByDefault = true;
  /**
   * A single checker shared by every instance; isParentReachable asks it about the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  
  @Override
  public String[] getParentClassNamesArray()
  {
    // The candidate parent activity class names come from the activity_000_classes string array
    // resource, not from code.
    return getResources().getStringArray(R.array.activity_000_classes);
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
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio357571_activity_title);
  }
  
  /**
   * The static helpers below let code outside this class reset private fields or call private
   * methods. A helper that resets a field returns the value it stored: here autoPlayTrack becomes
   * -1 and -1 is returned, which cancels any pending automatic start.
   */
  static int access$1000(Audio357571 audio)
  {
    audio.autoPlayTrack = -1;
    return -1;
  }
  
  /**
   * Clearing autoPlayPending stops refreshList and onServiceConnected from starting track 0 on
   * their own.
   */
  static boolean access$1300(Audio357571 audio)
  {
    audio.autoPlayPending = false;
    return false;
  }
  
  /**
   * Drops the CacheHelper reference, as cacheConnection does when the cache service disconnects.
   */
  static CacheHelper access$1800(Audio357571 audio)
  {
    audio.cacheUpdater = null;
    return null;
  }
  
  /**
   * Fills the track-info fields from a Shoutcast result without showing the dialog; the helper
   * that calls showTrackInfo also displays it.
   */
  static void access$2700(Audio357571 audio, AudioItem item, ShoutcastInfo info)
  {
    audio.fillTrackInfo(item, info);
  }
  
  /**
   * This argument-less boolean helper and the three further ones below return fixed values and
   * read no state.
   */
  static boolean access$2800()
  {
    return true;
  }
  
  /**
   * Exposes the file-existence check of hasCachedFile, which answers false while the cache service
   * is not bound.
   */
  static boolean access$2900(Audio357571 audio, String fileName)
  {
    return audio.hasCachedFile(fileName);
  }
  
  static String access$3100(int position)
  {
    return TimeFormatter.format(position);
  }
  
  static void access$3300(Audio357571 audio, AudioItem item, ShoutcastInfo info)
  {
    audio.showTrackInfo(item, info);
  }
  
  static void access$3400(Audio357571 audio, Playlist newPlaylist)
  {
    audio.syncServicePlaylist(newPlaylist);
  }
  
  static boolean access$3600()
  {
    return false;
  }
  
  static boolean access$4000()
  {
    return true;
  }
  
  static boolean access$4400()
  {
    return false;
  }
  
  /**
   * Clears the pending sound request code. Pair it with the helper below, because onActivityResult
   * treats a request as live only while both values differ from -1.
   */
  static int access$4600(Audio357571 audio)
  {
    audio.pendingRequestCode = -1;
    return -1;
  }
  
  static int access$4900(Audio357571 audio)
  {
    audio.pendingRingtoneType = -1;
    return -1;
  }
  
  /**
   * Resetting the saved offset makes the next track-info dialog open at the top of its
   * description, since onPrepareDialog scrolls to this value.
   */
  static int access$5100(Audio357571 audio)
  {
    audio.trackInfoScrollY = 0;
    return 0;
  }
  
  /**
   * Clearing pendingTrackItem ends the fetch flow: preparing the progress dialog then posts the
   * error runnable, and onSaveInstanceState no longer saves an item.
   */
  static AudioItem access$5400(Audio357571 audio)
  {
    audio.pendingTrackItem = null;
    return null;
  }
  
  /**
   * Drops the running MetadataTask reference without cancelling it; onDestroy and the progress
   * dialog's cancel listener can only cancel a task they can still reach.
   */
  static MetadataTask access$5600(Audio357571 audio)
  {
    audio.trackInfoTaskRef = null;
    return null;
  }
  
  static void access$6400(Audio357571 audio)
  {
    audio.resetSeekBar();
  }
  
  static void access$6700(Audio357571 audio)
  {
    audio.startBlink();
  }
  
  static void access$7100(Audio357571 audio)
  {
    audio.updateModeIcons();
  }
  
  /**
   * Obtained in onCreate. onStart and onStop register and unregister the three local receivers
   * through it, so it has to be set before onStart runs.
   */
  private LocalBroadcastManager localBroadcastManager = null;
  /**
   * Overwritten in onStart with PodcastPreferences.getPlayerType each time the activity becomes
   * visible.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * Play and pause share one place in the controls: updatePlayPauseButtons keeps one of them
   * visible and hides the other, and both are looked up again whenever still null.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * titleView and seekBar are set to null in onStop and found again on demand. playTrack also
   * nulls titleView so that refreshPlaybackUi rewrites the title with the service's now-playing
   * text.
   */
  private TextView titleView;
  private SeekBar seekBar;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * serviceBinding is raised when bindService is requested and serviceBound when the connection
   * arrives. onStart checks both so a bind already in flight is not requested twice, and onStop
   * clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Both service references stay null until their ServiceConnection delivers the binder, so uses
   * below check them for null first; onDestroy drops the player reference.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Passed unchanged to ResourceUtils.getAppName when a share has no track text and falls back to
   * the app name.
   */
  int accentColor = -1;
  /**
   * These are starting tints until applyToolbarColors derives them from the toolbar theme.
   * primaryColor tints the play, pause, previous and next icons and the time and title text;
   * secondaryColor tints the shuffle and repeat icons while those modes are off.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Background colour of the music controls bar, taken from onToolbarSwatchReady when it receives
   * a primary colour other than -1.
   */
  private int toolbarColor;
  /**
   * Together these hold a sound request across a permission or settings round trip, with -1
   * meaning none. pendingRequestCode is the context-menu group (1 ringtone, 2 notification, 3
   * alarm). pendingRingtoneType holds the playlist position of the chosen track, which setRingtone
   * takes as its track index.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  /**
   * One Toast is created on first use and then reused, so a new shuffle or repeat message replaces
   * the text of the previous one.
   */
  private Toast toast = null;
  /**
   * All three start false. While a flag is false, onCreateItemContextMenu leaves out its entry and
   * onContextItemSelected ignores that group.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Fetched first so the receivers registered later in onStart have a manager to use.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio357571_activity_title);
    
    // The transport controls come from a ViewStub inflated with music_controls; if inflation
    // returns nothing, the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(8);
      }
    }
    // Each control found here routes its clicks to onClick, which dispatches on the view id; a
    // control missing from the layout is skipped.
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // On recreation the saved track-info and refresh state is restored. The local flag becomes
    // true when either the dialog was open or an info fetch was running, and it later selects a
    // playlist load that allows no file age.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      
      // A saved pending item means the progress dialog was up; onPrepareDialog for dialog 3 uses
      // this restored item to start a fetch.
      pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingTrackItem != null) {
        showingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      // Re-applies the last title text so the controls show it before the service reconnects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // Records that the refresh animation should be running; onCreateOptionsMenu starts it once
      // the refresh item exists.
      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // A non-negative AutoPlayTrack extra asks for that playlist position to start once the
      // playlist and the service are both ready; -1 means there is no request.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // If the manager service is idle, the playlist is obtained now. An expandable playlist is
    // loaded through the manager; any other playlist is built at once from the four resource
    // arrays and shown.
    if (!Audio357571_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio357571_track_types, R.array.Audio357571_track_files);
      if (playlistExpandable)
      {
        // Keeps the refresh menu item, through which the user can expand the playlist again.
        needRefresh = true;
        
        // The conditional binds more loosely than |, so the age is 0 when either track-info flag
        // is set and 86400000 ms (24 x 60 x 60 x 1000, one day) otherwise. The value goes to the
        // manager as the maximum file age.
        long maxAgeMillis = this.showingTrackInfo | showingTrackInfo ? 0L : 86400000L;
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        // Shuffle and repeat come from the saved preferences, and the activity's class name
        // becomes the playlist id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio357571/playlist_826327_710560_357571";
        Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Audio357571_track_files, R.array.Audio357571_track_titles, R.array.Audio357571_track_descriptions, R.array.Audio357571_track_types);
        withResources.source = Playlist.PlaylistSource.AUTOMATIC;
        withResources.shuffleMode = getShuffleMode();
        withResources.repeatMode = getRepeatMode();
        withResources.id = getClass().getName();
        playlist = withResources.build();
        refreshList();
      }
    }
    else
    {
      // The manager is busy with an earlier request. On a fresh start only expandability is worked
      // out here, and the result of that request is expected through PlaylistManagerReceiver.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio357571_track_types, R.array.Audio357571_track_files);
        
        needRefresh = playlistExpandable;
      }
      // While expanding, updateRefreshAction runs; if the refresh item does not exist yet, the
      // call only sets progressRunning.
      if (Audio357571_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }
    setVolumeControlStream(3);
    
    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    Display disp = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (disp != null) {
      displayRotation = disp.getRotation();
    }
    // -1 tells applyToolbarColors to derive the foreground from the toolbar theme;
    // onToolbarSwatchReady repeats this with real colours later.
    applyToolbarColors(-1);
  }
  
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int foregroundColor)
  {
    // A primary colour of -1 means there is no swatch colour, so the controls background is left
    // unchanged. The foreground colour is applied either way, and -1 again means derive it from
    // the theme.
    if (primaryColor != -1)
    {
      toolbarColor = primaryColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(foregroundColor);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  private void applyToolbarColors(int foregroundColor)
  {
    // Without a given colour, the text colour is computed from the background of the toolbar
    // theme. If the theme attribute does not resolve, primaryColor keeps its previous value.
    if (foregroundColor == -1)
    {
      int primaryColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (primaryColorResId != 0)
      {
        foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, primaryColorResId));
        this.primaryColor = foregroundColor;
      }
    }
    else
    {
      this.primaryColor = foregroundColor;
    }
    // secondaryColor starts equal to primaryColor. When the theme attribute resolves, it is
    // recomputed from the theme background and the primary colour.
    this.secondaryColor = this.primaryColor;
    int secondaryColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (secondaryColorResId != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, secondaryColorResId), this.primaryColor);
    }
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(this.primaryColor);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.primaryColor);
    }
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(this.primaryColor);
    }
  }
  
  // Blinks the current time while playback is paused
  private BlinkController blinkTimer = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each run flips the current time between visible and invisible, so two runs make one blink.
      // Nothing happens until setCurrentTime has found the time view.
      if (currentTimeView != null)
      {
        if (blinkState) {
          currentTimeView.setVisibility(0);
        } else {
          currentTimeView.setVisibility(4);
        }
        blinkState = (!blinkState);
      }
    }
  });
  /**
   * Next visibility to apply: true shows the time on the next run.
   */
  private boolean blinkState = false;
  /**
   * True while the refresh animation is wanted but no refresh menu item exists to show it;
   * updateRefreshAction and stopRefreshAnimation keep it in step.
   */
  private boolean progressRunning;
  /**
   * Whether the options menu keeps the refresh item; it is set for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefresh;
  /**
   * Created with the activity on the main thread, so runnables posted to it may update views and
   * show dialogs.
   */
  private final Handler handler = new Handler();
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Polls the service once a second while it plays. Each run reads the position, updates the
      // bar and the time, and reschedules itself through the seek bar; polling stops once playback
      // stops or onStop drops the bar.
      if (audioService != null) {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          // -1 means the service has no position; the bar receives -1 and the text shows 0:00.
          if (position == -1)
          {
            seekBar.setProgress(position);
            
            setCurrentTime("0:00");
          }
          else
          {
            seekBar.setProgress(position);
            
            setCurrentTime(TimeFormatter.format(position));
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  private int displayRotation = -1;
  
  @Override
  public void onClick(View v)
  {
    if (v == null) {
      return;
    }
    Intent intent;
    switch (v.getId())
    {
    // Play hands the activity's playlist to the service and starts it at the playlist's current
    // index, or at 0 when there is no playlist. Nothing happens until the player service is
    // connected.
    case R.id.play: 
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
        
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
      break;
    case R.id.pause: 
      if (audioService != null)
      {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      break;
    case R.id.stop: 
      if (audioService != null)
      {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      break;
    // When the service is playing this playlist, it changes tracks itself. Otherwise only the
    // local cursor moves and the rows are redrawn for the new current item, without starting
    // playback.
    case R.id.prev: 
      if (isPlayingCurrentPlaylist())
      {
        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();
        
        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        if (currentAdapter != null) {
          currentAdapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
      break;
    case R.id.next: 
      if (isPlayingCurrentPlaylist())
      {
        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        
        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        if (currentAdapter != null) {
          currentAdapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
      break;
    // Toggles between the two shuffle modes based on the saved value, persists the new mode and
    // shows a toast.
    case R.id.indicator_shuffle: 
      int resId;
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        resId = R.string.audio_shuffle_is_on;
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(resId));
      }
      else
      {
        resId = R.string.audio_shuffle_is_off;
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(resId));
      }
      break;
    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step is saved and announced with a
    // toast.
    case R.id.indicator_repeat: 
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
      break;
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the code requestWriteSettingsPermission uses for the system write-settings screen. On
    // return, the pending sound request resumes only if the permission is now granted; otherwise
    // it is discarded.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
          setAsSound(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dlg = null;
    switch (id)
    {
    // The track-info view is inflated once with the dialog and kept in trackInfoView so
    // onPrepareDialog can fill it each time. Closing by OK or by cancel clears showingTrackInfo,
    // so a later save records the dialog as closed.
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      
      dlg = new android.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    // Progress dialog shown while metadata is fetched. Cancelling it cancels the running
    // MetadataTask, clears the pending item and removes the dialog, so the next request builds a
    // fresh one.
    case 3: 
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (trackInfoTaskRef != null)
          {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
            pendingTrackItem = null;
            
            removeDialog(3);
          }
        }
      });
      dlg = progress;
      break;
    }
    if (dlg == null) {
      dlg = super.onCreateDialog(id);
    }
    return dlg;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    // Each section below (artist, album, year, Shoutcast status, description) shows its heading,
    // divider and text only when the matching field is non-empty, and hides all three otherwise.
    // The title falls back to the track_has_no_title string.
    case 2: 
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        TextView artistTextView;
        TextView albumTextView;
        TextView yearTextView;
        if (titleView != null)
        {
          String title;
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            title = trackInfoTitle;
          } else {
            title = getString(R.string.track_has_no_title);
          }
          titleView.setText(title);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistTextView != null)
          {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(8);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumTextView != null)
          {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(8);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearTextView != null)
          {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(8);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastTextView != null)
          {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(8);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionTextView != null)
          {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(0);
            
            // The scroll is posted so it runs after the description is laid out. trackInfoScrollY
            // is the offset saved in onSaveInstanceState, or 0 for a newly shown dialog.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              Runnable r = new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              };
              scrollView.post(r);
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(8);
          }
        }
      }
      break;
    case 3: 
      // Preparing the progress dialog is what starts the metadata fetch for pendingTrackItem.
      AudioItem trackItem = pendingTrackItem;
      if (trackItem != null)
      {
        // Live streams are queried for Shoutcast data unless the URI equals lastBadHtml. For that
        // URI the dialog is shown at once with ShoutcastInfo.empty(), which fillTrackInfo compares
        // against by reference.
        if (trackItem.type.isLiveStream())
        {
          if (isNewBadHtml(trackItem.uri))
          {
            pendingTrackItem = trackItem;
            
            Audio357571ShoutcastListener listener = new Audio357571ShoutcastListener(this, trackItem);
            MetadataTask task = new MetadataTask(listener);
            
            trackInfoTaskRef = task;
            task.execute(new String[] { trackItem.uri });
          }
          else
          {
            showTrackInfo(trackItem, ShoutcastInfo.empty());
          }
        }
        else
        {
          pendingTrackItem = trackItem;
          
          Audio357571TrackInfoListener listener = new Audio357571TrackInfoListener(this, trackItem);
          // Bundled assets are read through an AssetFileDescriptor; any other track is read by its
          // URI string.
          if (trackItem.isAsset())
          {
            MetadataTask task = new MetadataTask(listener);
            
            trackInfoTaskRef = task;
            try
            {
              String trackFileName = trackItem.uri;
              String audioFolder = playlist != null ? playlist.folder : null;
              // The asset path is prefixed with the playlist folder when there is one: folder
              // "music" and file "a.mp3" give "music/a.mp3", while a null or empty folder leaves
              // "a.mp3".
              String assetPath = (audioFolder != null) && (!"".equals(audioFolder)) ? audioFolder + "/" + trackFileName : trackFileName;
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            }
            catch (IOException ex)
            {
              // An asset that cannot be opened ends the fetch state and posts the fallback
              // runnable with the track.
              ex.printStackTrace();
              
              trackInfoTaskRef = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Audio357571TrackInfoFallbackRunnable(this, trackItem));
              }
            }
          }
          else
          {
            MetadataTask task = new MetadataTask(listener);
            
            trackInfoTaskRef = task;
            task.execute(new String[] { trackItem.uri });
          }
        }
      }
      else if (handler != null) {
        handler.post(new Audio357571TrackInfoErrorRunnable(this));
      }
      break;
    }
  }
  
  private SharedPreferences getPrefs()
  {
    // Shuffle and repeat modes are stored in this preferences file, which the getters and setters
    // below share.
    return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", 0);
  }
  
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Reads the saved name and defaults to SEQUENTIAL. Enum.valueOf either returns a constant or
      // throws, so the fallbacks below are reached only when getPrefs yields null.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Same lookup as getShuffleMode, using the key REPEAT_MODE and the default OFF.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessageText)
  {
    // Both the activity's playlist and the service's playlist receive the mode; entering SHUFFLE
    // shuffles the local playlist first.
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      
      // The service's playlist is reshuffled only if its order now differs from the local one, or
      // if there is no local playlist. When onServiceConnected has made both the same object, the
      // single shuffle above already covers it.
      boolean reshuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (reshuffle == true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the new mode is stored before any later getShuffleMode
        // call reads it.
        editor.commit();
      }
    }
    // Menu selections pass null and change the mode silently; the indicator button passes a
    // message.
    if ((showMessageText != null) && (showMessageText.length() > 0)) {
      showToast(showMessageText);
    }
  }
  
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessageText)
  {
    // Repeat is set on the service through its own setter, whereas shuffle is set on the service's
    // playlist object.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    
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
    if ((showMessageText != null) && (showMessageText.length() > 0)) {
      showToast(showMessageText);
    }
  }
  
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // The toast is built once with empty text and then reused.
      if (toast == null) {
        toast = Toast.makeText(this, "", 0);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is shown, the share item is forced into the action bar with its icon; otherwise
    // it is removed.
    if (shareMenuShown)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefresh is set. Its reference lets
    // updateRefreshAction and stopRefreshAnimation drive its action view, and an animation already
    // recorded in progressRunning starts now.
    if (needRefresh)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRunning == true) {
        updateRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      
      menu.removeItem(R.id.refresh);
    }
    boolean shown = super.onCreateOptionsMenu(inflater, menu, false);
    return shown;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Each time the menu is shown, the submenus mark the saved shuffle and repeat modes as
    // checked, so changes made through the indicator buttons appear here too.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null)
    {
      SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
      if (shuffleSubmenu != null)
      {
        int curId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        
        MenuItem shuffleItem = shuffleSubmenu.findItem(curId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null)
    {
      SubMenu repeatSubmenu = repeatMenu.getSubMenu();
      if (repeatSubmenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int curId;
        switch (repeatMode)
        {
        case OFF: 
        default: 
          curId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK: 
          curId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          curId = R.id.repeat_mode_all;
        }
        MenuItem repeatItem = repeatSubmenu.findItem(curId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean consumed = false;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId())
    {
    case R.id.refresh: 
      // Saves the list scroll position before asking the manager to rebuild the playlist from the
      // resource arrays.
      savePlaylistState();
      
      expandPlaylist();
      
      getEventName();
      
      getActivityTitleForAnalytics();
      
      consumed = true;
      
      break;
    // This choice always reports that there is no current track.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      
      consumed = true;
      
      break;
    // The shuffle items leave consumed false, so after the change the superclass also receives the
    // item.
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      
      break;
    // Repeat items take effect only when a playlist exists; otherwise they fall through to the
    // superclass.
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        
        consumed = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        
        consumed = true;
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        
        consumed = true;
      }
      break;
    // Share text prefers the service's now-playing text, unless it is the no_track placeholder,
    // plus the URI of a remote item. Without a loaded track it uses the current playlist item, and
    // as a last resort the app name inside listening_to.
    case R.id.share: 
      String text = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String s = audioService.getNowPlayingText();
        if ((s != null) && (s.length() > 0) && (!s.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { s });
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + audioItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        AudioItem audioItem = playlist.getCurrentItem();
        text = buildNowPlayingText(audioItem);
      }
      if (text.length() == 0) {
        text = getString(R.string.listening_to, new Object[] { ResourceUtils.getAppName(this, accentColor) });
      }
      Intent sendIntent = new Intent("android.intent.action.SEND");
      sendIntent.setType("text/plain");
      sendIntent.putExtra("android.intent.extra.TEXT", text);
      
      startActivity(sendIntent);
      
      consumed = true;
      
      break;
    case R.id.stop: 
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      consumed = true;
    }
    if (!consumed) {
      consumed = super.onOptionsItemSelected(item);
    }
    return consumed;
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1, 2 and 3 come from the permission request in setAsSound and map to sound types 1, 2
    // and 4, while the track position travels in pendingRingtoneType. Only a granted first result
    // (0) sets the sound, and the pending request is cleared in every case.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(pendingRingtoneType, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(pendingRingtoneType, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(pendingRingtoneType, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    
    // Re-read on each start, so a player type changed elsewhere takes effect.
    playerMode = PodcastPreferences.getPlayerType(this);
    // Binds the player once; serviceBinding blocks a second request while the first is still
    // pending.
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent intent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, 1);
    }
    // The cache service is bound on each start where it is not already bound; its connection then
    // starts a CacheUpdateTask.
    if (!cacheServiceBound)
    {
      Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(cacheIntent, cacheConnection, 1);
    }
    // Each receiver is registered only if not already present, and onStop clears it, so start and
    // stop calls stay balanced.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357571.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev710560.app826327.Audio357571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev710560.app826327.Audio357571.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev710560.app826327.Audio357571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev710560.app826327.Audio357571.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Without a connected service this shows the stopped state; the connection callback refreshes
    // again later.
    refreshPlaybackUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if ((playlistExpandable) && (!Audio357571_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    // Cancelling ends the background loop at its next isCancelled check and suppresses its redraw.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      
      cacheSyncTask = null;
    }
    if (serviceBound)
    {
      unbindService(playerConnection);
      
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      
      playlistManagerReceiver = null;
    }
    // View references are dropped so that refreshPlaybackUi and setTrackTitle look them up again
    // after a restart.
    titleView = null;
    seekBar = null;
    
    stopRefreshAnimation();
  }
  
  @Override
  protected void onDestroy()
  {
    // A fetch still running is cancelled and forgotten, together with the pending item.
    if (trackInfoTaskRef != null)
    {
      trackInfoTaskRef.cancel(true);
      trackInfoTaskRef = null;
    }
    pendingTrackItem = null;
    
    audioService = null;
    
    super.onDestroy();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The keys written here are read back in onCreate; the pending item is saved only while a
    // fetch is under way.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is open; otherwise no offset is
    // saved and onCreate restores 0.
    if ((showingTrackInfo) && (trackInfoView != null))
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
    
    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    
    outState.putBoolean("NeedRefreshAction", needRefresh);
    
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to the foreground, an expandable playlist is refreshed based on the manager's last
    // status: EXPANDED expands again, and SAVED reloads the file allowing up to one day of age.
    if (playlistExpandable)
    {
      AdLoader.refresh();
      
      PlaylistStatus status = Audio357571_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    
    // The list scroll position and player state are stored on every pause, so refreshList can
    // restore the position.
    savePlaylistState();
    
    resumeFromRetain = false;
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set true when the instance is retained across a configuration change; onPause sets it false
    // again.
    resumeFromRetain = true;
    
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  /**
   * Contents of the track-info dialog: fillTrackInfo fills them, onPrepareDialog renders them and
   * they are saved across recreation. trackInfoScrollY is the scroll offset of the description.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. It is non-null from the context-menu choice until the fetch
   * completes, fails or is cancelled.
   */
  AudioItem pendingTrackItem;
  
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // The pause button shows only when the caller reports playing and the service is on this
    // playlist; any other combination shows play. For example, playing another playlist gives
    // wantsAudio false.
    boolean wantsAudio = isPlaying;
    boolean doingAudio = isPlayingCurrentPlaylist();
    if ((wantsAudio == true) && (doingAudio == true)) {
      wantsAudio = true;
    } else {
      wantsAudio = false;
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (wantsAudio == true) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (wantsAudio == true) {
        pauseButton.setVisibility(0);
      } else {
        pauseButton.setVisibility(8);
      }
    }
  }
  
  /**
   * Last title text shown. It is saved with the instance and compared with the no_track string to
   * decide whether to replace or clear it.
   */
  private String statusText;
  
  private void setTrackTitle(String status)
  {
    statusText = status;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(status);
    }
  }
  
  private void setCurrentTime(String timeText)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }
  
  private void setTotalTime(String timeText)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }
  
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    // SEQUENTIAL resets the drawable and applies the secondary tint. SHUFFLE only switches the
    // tint to primaryColor and keeps the drawable.
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
      default: 
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        
        shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    // Repeat-one has its own drawable. OFF and ALL_TRACKS share the plain repeat drawable and end
    // up with different tints: secondary for OFF, primary for ALL_TRACKS.
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (repeatMode)
      {
      case OFF: 
      default: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        
        repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        
        repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        
        repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        
        repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  private void updateModeIcons()
  {
    // Both modes are read from preferences, so the icons show the saved state even before a
    // playlist exists.
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  private static String getEventName()
  {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }
  
  // Synchronises the cache entry states with the playlist and the player state
  final class CacheUpdateTask
    extends AsyncTask
  {
    /**
     * Must be assigned before execute, which cacheConnection does. doInBackground reads the
     * activity's playlist and services from the worker thread.
     */
    Audio357571 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean updated = false;
      // Nothing is checked unless both a playlist and the cache service exist; the result then
      // stays false and no redraw follows.
      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        // retainCached decides whether a downloaded file may count as cached; retryQueued decides
        // whether queued downloads are restarted.
        boolean retainCached = CacheSettings.isCacheEnabled();
        boolean retryQueued = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          // The service's current item counts only when the service plays this playlist; otherwise
          // no cache entry takes its state from the player.
          boolean validPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentItem = validPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int numItems = activity.playlist.size();
          updated = false;
          // The loop checks isCancelled before each track, so onStop can end it partway through.
          for (int i = 0; (i < numItems) && (!isCancelled()); i++)
          {
            AudioItem trackItem = activity.playlist.getItem(i);
            if (trackItem != null)
            {
              String location = trackItem.uri;
              boolean isCurrentItem = trackItem.isSameAs(currentItem);
              if (activity.audioCacheService.hasCacheItem(location))
              {
                CacheItem cache = activity.audioCacheService.getCacheItem(location);
                // The cached flag is reconciled with the disk. A flagged entry is unflagged unless
                // caching is on and its file exists; an unflagged DOWNLOADED entry is flagged when
                // both hold and reset to NONE otherwise. For example, cached true with caching off
                // gives setItemFlag(false) and updated true.
                if (cache.cached)
                {
                  if (!(retainCached && activity.hasCachedFile(cache.fileName)))
                  {
                    activity.audioCacheService.setItemFlag(location, false);
                    updated = true;
                  }
                }
                else if (cache.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (retainCached && activity.hasCachedFile(cache.fileName)) {
                    activity.audioCacheService.setItemFlag(location, true);
                  } else {
                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                CacheItem.CacheState cacheState = cache.state;
                // Queued downloads restart only for downloadable tracks that are not live streams.
                if ((retryQueued) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                    activity.audioCacheService.downloadFile(trackItem.uri);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!validPlaylist) || (!isCurrentItem)))
                {
                  // Entries left PLAYING or STREAMING are set STOPPED when their track is no
                  // longer current or the service plays another playlist.
                  activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
              // The current track takes its state from the player: STREAMING or PLAYING while
              // playing, PAUSED when paused, and unchanged when the player is neither.
              if ((validPlaylist) && (isCurrentItem))
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(location, newState);
                updated = true;
              }
            }
          }
        }
        else
        {
          // Without a player, only the cached-flag reconciliation runs and play states are left
          // untouched.
          int numItems = activity.playlist.size();
          updated = false;
          for (int i = 0; (i < numItems) && (!isCancelled()); i++)
          {
            AudioItem trackItem = activity.playlist.getItem(i);
            if (trackItem != null)
            {
              String location = trackItem.uri;
              if (activity.audioCacheService.hasCacheItem(location))
              {
                CacheItem cache = activity.audioCacheService.getCacheItem(location);
                if (cache.cached)
                {
                  if (retainCached && activity.hasCachedFile(cache.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(location, false);
                }
                else
                {
                  if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (retainCached && activity.hasCachedFile(cache.fileName)) {
                    activity.audioCacheService.setItemFlag(location, true);
                  } else {
                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return Boolean.valueOf(updated);
    }
    
    @Override
    protected final void onPostExecute(Object obj)
    {
      // Rows are redrawn only when something changed, the task was not cancelled and the list
      // still exists.
      Boolean result = (Boolean)obj;
      if ((isCancelled()) || (!result.booleanValue()) || (activity.recyclerView == null)) {
        return;
      }
      RecyclerView.Adapter currentAdapter = activity.recyclerView.getAdapter();
      if (currentAdapter != null) {
        currentAdapter.notifyDataSetChanged();
      }
    }
    
    @Override
    protected final void onCancelled() {}
  }
  
  /**
   * Request to start track 0 once the service is ready; refreshList or onServiceConnected consumes
   * it.
   */
  private boolean autoPlayPending;
  private boolean resumeFromRetain;
  private boolean playlistExpandable;
  /**
   * shareEnabled controls the share entry in the row context menu; shareMenuShown controls the
   * share item in the options menu.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuShown = true;
  
  private int autoPlayTrack = -1;
  /**
   * Refresh item of the current options menu, or null when the menu is not created yet or
   * needRefresh removed the item.
   */
  private MenuItem refreshMenuItem;
  private CacheUpdateTask cacheSyncTask;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * The activity's playlist. onServiceConnected may replace it with the service's own instance
   * when the two match, after which both share one object.
   */
  private Playlist playlist;
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev710560.app826327.Audio357571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // synched records, before the playlist is replaced, whether the service has no playlist or
        // holds one matching the old local playlist. The loaded playlist then takes the saved
        // modes, goes to the service and to the list, and is saved again.
        boolean synched = false;
        if (audioService != null) {
          synched = (audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist));
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist currentPlaylist = Audio357571_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null)
        {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();
          savePlaylist();
          // A service found in step with the old playlist is handed the new one as well, with
          // startIndex reset.
          if (synched == true)
          {
            audioService.setPlaylist(playlist);
            
            audioService.startIndex = 0;
          }
          // Playback controls are rebuilt for the new playlist, and a paused player restarts the
          // blinking time.
          refreshPlaybackUi();
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            startBlink();
          }
        }
      }
      else if ("net.mivorio.dev710560.app826327.Audio357571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be loaded, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("net.mivorio.dev710560.app826327.Audio357571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same adoption as LOADED but without saving here, since expandPlaylist asks the manager
        // to save after expanding; the refresh animation then stops.
        boolean synched = false;
        if (audioService != null) {
          synched = (audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist));
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist currentPlaylist = Audio357571_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null)
        {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();
          if (synched == true)
          {
            audioService.setPlaylist(playlist);
            
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if (!"net.mivorio.dev710560.app826327.Audio357571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        if ("net.mivorio.dev710560.app826327.Audio357571.PlaylistManager.broadcast.ERROR".equals(action))
        {
          // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING causes an
          // action, stopping the refresh animation, and a missing extra is ignored.
          String error = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
          if (error == null) {
            return;
          }
          PlaylistStatus status = PlaylistStatus.valueOf(error);
          switch (status)
          {
          case ERROR_EXPANDING: 
            stopRefreshAnimation();
            break;
          case ERROR_LOADING: 
          case ERROR_SAVING: 
            break;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this activity's playlist, so playback
      // of another playlist does not touch these controls.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
        
        intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the service's title and the pause button, and resets the position to
        // 0:00 before audio starts.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          
          stopBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          
          break;
        // Stopped resets the bar and shows play; the title is blanked unless it already reads
        // no_track.
        case Stopped: 
          resetSeekBar();
          
          updatePlayPauseButtons(false);
          
          stopBlink();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        // Playing rebuilds the whole playback UI, which also restarts the one-second position
        // polling.
        case Playing: 
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopBlink();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startBlink();
          break;
        default: 
          break;
        }
        // Rows are redrawn after any state change so they reflect the new player state.
        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        if (currentAdapter != null) {
          currentAdapter.notifyDataSetChanged();
        }
      }
      else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position pushes from the service update the bar and the time, alongside the polling.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
          
          seekBar.setProgress(position);
          
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. While the player is stopped, a real text is blanked unless
        // the title already reads no_track.
        if ((text == null) || (text.length() == 0))
        {
          text = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
        {
          text = "";
        }
        setTrackTitle(text);
      }
      else if ((!"net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) && ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)))
      {
        // TRACK_CHANGED takes no action; ERROR shows the service's message as the title when one
        // is given.
        String error = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }
  
  private void loadPlaylist(long maxFileAgeMillis)
  {
    // Asks the manager to load the saved playlist file, passing maxFileAgeMillis as the maximum
    // file age; results arrive at PlaylistManagerReceiver.
    Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357571.PlaylistManager.action.LOAD", null, this, Audio357571_PlaylistManager.class);
    
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357571_playlist.json");
    
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
    
    startService(intent);
  }
  
  private void savePlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357571.PlaylistManager.action.SAVE", null, this, Audio357571_PlaylistManager.class);
    
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357571_playlist.json");
    
    // The playlist to save is handed over through the manager's static current playlist before the
    // service starts, because the intent carries only the file name.
    Audio357571_PlaylistManager.setCurrentPlaylist(playlist);
    
    startService(intent);
  }
  
  private void expandPlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357571.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357571_PlaylistManager.class);
    
    // The expander here carries only name, modes and id. The resource array ids travel in the
    // intent, and the manager is asked to save the result to the same file afterwards.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio357571/playlist_826327_710560_357571";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    
    Audio357571_PlaylistManager.setCurrentPlaylist(expander.build());
    
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357571_track_files);
    
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357571_track_titles);
    
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357571_track_descriptions);
    
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357571_track_types);
    
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357571_playlist.json");
    
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    
    updateRefreshAction();
  }
  
  private void updateRefreshAction()
  {
    boolean show = true;
    // If the item exists, its action view is expanded now and nothing stays pending; otherwise
    // progressRunning makes onCreateOptionsMenu start the animation later.
    if (refreshMenuItem != null)
    {
      refreshMenuItem.expandActionView();
      
      show = false;
    }
    progressRunning = show;
  }
  
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null) {
      refreshMenuItem.collapseActionView();
    }
    progressRunning = false;
  }
  
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created once, with this activity in both listener roles; later calls only
    // give it the new playlist.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357571));
    }
    else
    {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    // Restores the scroll position saved by savePlaylistState, defaulting to 0.
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int savedIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedIndex);
      }
    }
    if ((playlist != null) && (audioService != null)) {
      // A requested track starts only when the service is stopped, or paused on another playlist;
      // a playing service, or one paused on this list, is left alone. Either way the request is
      // consumed.
      if (autoPlayTrack >= 0)
      {
        boolean sameList = playlist.matches(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameList))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending)
      {
        boolean sameList = playlist.matches(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameList))) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }
  
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      // -1 means no row is completely visible, as with an empty list, and is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      SharedPreferences.Editor editor;
      if ((prefs != null) && (editor = prefs.edit()) != null)
      {
        editor.putInt("listIndex", index);
        if (playlist != null)
        {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }
  
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      // The playlist cursor moves either way, but nothing is sent unless the adapter returns an
      // item for the position and the service is connected.
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem trackItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
    if ((trackItem != null) && (audioService != null))
    {
      // Autoplay is turned off, and the play action names the track explicitly.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      
      // Dropping titleView makes the next refreshPlaybackUi write the service's title.
      titleView = null;
      // If the service is not bound yet, the play intent is also used to bind, and the connection
      // callback refreshes the UI.
      if (serviceBound == false)
      {
        serviceBinding = true;
        bindService(intent, playerConnection, 1);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }
  
  private void startBlink()
  {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }
  
  private void stopBlink()
  {
    // Stopping also forces the time visible, so it does not stay hidden partway through a blink.
    if ((blinkTimer != null) && (currentTimeView != null))
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(0);
    }
  }
  
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  private void refreshPlaybackUi()
  {
    // The seek bar is looked up fresh because onStop cleared it.
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingCurrentPlaylist()))
      {
        seekBar.setEnabled(true);
        int totalDuration;
        // The bar's range is the track duration in the service's position units; a position or
        // duration of -1 displays as 0:00.
        if (audioService.hasTrack())
        {
          totalDuration = audioService.getDuration();
          seekBar.setMax(totalDuration);
          // The title is rewritten only when the view was dropped or the current text is missing
          // or no_track; otherwise an existing title, such as an error message, is kept.
          if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentProgress = audioService.getCurrentPosition();
          if (currentProgress != -1)
          {
            seekBar.setProgress(currentProgress);
            
            String currentValue = TimeFormatter.format(currentProgress);
            setCurrentTime(currentValue);
          }
          else
          {
            seekBar.setProgress(0);
            
            setCurrentTime("0:00");
          }
          totalDuration = audioService.getDuration();
          if (totalDuration != -1) {
            setTotalTime(TimeFormatter.format(totalDuration));
          } else {
            setTotalTime("0:00");
          }
          // Polling starts here, and progressUpdater keeps rescheduling itself while the service
          // plays.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while the service still plays this playlist; the time
            // text follows the thumb either way.
            if ((fromUser == true) && (audioService != null))
            {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // Otherwise the controls show an idle state, with the bar disabled and no_track as the
        // title.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        
        updatePlayPauseButtons(false);
        
        setCurrentTime("0:00");
        setTotalTime("0:00");
        
        setTrackTitle(getString(R.string.no_track));
        
        stopBlink();
        
        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        if (currentAdapter != null) {
          currentAdapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  private boolean isPlayingCurrentPlaylist()
  {
    // True when a service is connected, a playlist exists and Playlist.matches pairs it with the
    // service's playlist.
    boolean same = (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    return same;
  }
  
  // Hands the newly loaded playlist to the service, keeping the current track when the tracks match
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing is handed over without both a service and a playlist.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist activePlaylist = audioService.getPlaylist();
      if (activePlaylist != null)
      {
        Playlist.ensureLoaded();
        // For a different but matching playlist object, the service's current track is located in
        // the new one: the service playlist's own index if it still points at the service's item,
        // otherwise a search by item and then by URI. Example: index 3 holding current item X
        // gives 3; a stale index falls back to indexOf(X).
        if (activePlaylist != newPlaylist)
        {
          // A service playlist that does not match is left in place, and the method returns
          // without handing anything over.
          if (!activePlaylist.matches(newPlaylist)) {
            return;
          }
          int currentTrack = activePlaylist.getCurrentIndex();
          if ((currentTrack == -1) || (!AudioItem.areSame(activePlaylist.getItem(currentTrack), audioService.getCurrentItem())))
          {
            AudioItem serviceCurrentItem = audioService.getCurrentItem();
            if (serviceCurrentItem != null)
            {
              currentTrack = newPlaylist.indexOf(serviceCurrentItem);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOfUri(serviceCurrentItem.uri);
              }
            }
            else
            {
              currentTrack = -1;
            }
          }
          // Only a valid index is applied, so -1 leaves the new playlist's own cursor as it was.
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // The new playlist takes the player's state, even when it is the same object as the
        // service's playlist.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      
      audioService.startIndex = 0;
    }
  }
  
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      // The service instance comes from the binder's serviceRef.
      audioService = ((AudioService)binder.serviceRef.get());
      serviceBound = true;
      
      // The UI is rebuilt as soon as the player is known, and the blink resumes if the player is
      // paused on this playlist.
      refreshPlaybackUi();
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        startBlink();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service gets this playlist. A matching service playlist replaces the local one,
        // so both share the service's instance and the adapter shows it. A different non-empty
        // playlist is left in place.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          
          audioService.startIndex = 0;
          
          audioService.setAutoPlay(false);
        }
        else if (playlist.matches(servicePlaylist))
        {
          playlist = servicePlaylist;
          
          audioService.startIndex = 0;
          
          audioService.setAutoPlay(false);
          
          PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(servicePlaylist);
          }
        }
        // Pending automatic starts run here, after the playlist hand-over, so playTrack sends the
        // settled list.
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
      updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the bound flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };
  
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = ((AudioCacheService)binder.serviceRef.get());
      cacheServiceBound = true;
      
      // Selects the shared cache file, preloads this activity's cache file and starts reconciling
      // cache entries in the background.
      audioCacheService.setCurrentFile("audio_cache.dat");
      
      audioCacheService.preloadFile("Audio357571_cache.dat");
      cacheSyncTask = new CacheUpdateTask();
      cacheSyncTask.activity = Audio357571.this;
      cacheSyncTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      cacheServiceBound = false;
      cacheUpdater = null;
    }
  };
  private boolean cacheServiceBound;
  private CacheHelper cacheUpdater;
  MetadataTask trackInfoTaskRef;
  volatile String lastBadHtml;
  boolean showingTrackInfo;
  private View trackInfoView;
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions are ignored; any other position starts that track.
    if (position < 0) {
      return;
    }
    playTrack(position);
    
    getEventName();
    
    getActivityTitleForAnalytics();
  }
  
  private boolean isNewBadHtml(String remoteUri)
  {
    boolean bad = false;
    // True for a non-null URI that differs from lastBadHtml, which onPrepareDialog treats as a
    // reason to fetch Shoutcast data; a null URI gives false.
    if ((remoteUri != null) && (!remoteUri.equals(lastBadHtml))) {
      bad = true;
    }
    return bad;
  }
  
  private boolean hasCachedFile(String fileName)
  {
    // True only with the cache service bound, a non-empty name and an existing file at the
    // service's cache path; CacheUpdateTask calls it from its worker thread.
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getCachedFilePath(fileName)).exists());
  }
  
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    // Builds "title (artist, album, year)" from the parts present: title T with artist A and year
    // Y gives "T (A, Y)", album B with year Y gives "T (B, Y)", and no details gives "T". Remote
    // items get a space and their URI appended; without a title the URI alone is used. The result
    // is wrapped in listening_to.
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        if ((haveArtist) || (haveAlbum) || (haveYear))
        {
          String details = title + " (";
          if (haveArtist)
          {
            details = details + artist;
            if (haveAlbum) {
              details = details + ", " + album;
            }
            if (haveYear) {
              details = details + ", " + year;
            }
          }
          else if (!haveAlbum)
          {
            if (haveYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (haveYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String location = item.uri;
        if ((location != null) && (location.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { text });
  }
  
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    String status;
    // Real Shoutcast data adds the stream's song title after a blank line and builds a five-line
    // status block; otherwise only the item title is used and the status is empty. Artist, album
    // and year are cleared in both cases.
    if ((info != null) && (info != ShoutcastInfo.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      // A nonzero status reads as online; the listeners line shows the current and unique counts.
      status = new StringBuilder()
        .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) })).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) })).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) })).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) })).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      status = "";
    }
    trackInfoShoutcast = status;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    // Fetch state is cleared at once, and the dialog work is posted to the main-thread handler, so
    // callers on other threads can use this method.
    trackInfoTaskRef = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Removes the progress dialog, fills the fields, opens the description at the top and
          // shows the info dialog.
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
  {
    // Menu entries carry the action as group id and the row position as item id, and
    // onContextItemSelected reads both.
    if ((playlist == null) || (!playlist.isValidIndex(position))) {
      return;
    }
    AudioItem audio = playlist.getItem(position);
    if (audio != null)
    {
      contextMenu.setHeaderTitle(audio.title);
      
      contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also requires a device with a phone.
    if ((ringtoneEnabled) && (hasPhone())) {
      contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // An item id of -1 carries no row position and is passed to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // For track info, pendingTrackItem is set and the progress dialog shown; its onPrepareDialog
    // starts the fetch.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem audio = playlist.getItem(itemId);
        if (audio != null)
        {
          audio.type.isLiveStream();
          pendingTrackItem = audio;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Sound choices go straight to setAsSound when the app may write system settings, and through
    // the settings screen first otherwise. The group becomes the request code, and the position
    // travels as the second argument.
    case 1: 
      if (ringtoneEnabled)
      {
        if (canWriteSettings()) {
          setAsSound(1, itemId);
        } else {
          requestWriteSettingsPermission(1, itemId);
        }
        return true;
      }
      break;
    case 2: 
      if (notificationEnabled)
      {
        if (canWriteSettings()) {
          setAsSound(2, itemId);
        } else {
          requestWriteSettingsPermission(2, itemId);
        }
        return true;
      }
      break;
    case 3: 
      if (alarmEnabled)
      {
        if (canWriteSettings()) {
          setAsSound(3, itemId);
        } else {
          requestWriteSettingsPermission(3, itemId);
        }
        return true;
      }
      break;
    // Shares the row's now-playing text; a missing item or playlist shows an error toast instead.
    case 4: 
      if (shareEnabled)
      {
        Intent shareIntent = null;
        int resId;
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            String text = buildNowPlayingText(audioItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, new Object[] { ResourceUtils.getAppName(this, accentColor) });
            }
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
          }
          else
          {
            resId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, resId, 1).show();
          }
        }
        else
        {
          resId = R.string.error_no_playlist;
          Toast.makeText(this, resId, 1).show();
        }
        if (shareIntent != null)
        {
          startActivity(shareIntent);
          return true;
        }
      }
      break;
    // Downloads the track and plays it afterwards. The play request carries the track index,
    // playlist id, manager prefix, an optional title and a PendingIntent that loads the playlist
    // file; it is wrapped in a PendingIntent handed to the cache service or sent in a DOWNLOAD
    // intent.
    case 11: 
    {
      if (playlist != null)
      {
        AudioItem audio = playlist.getItem(itemId);
        if ((audio != null) && (audio.isDownloadable()) && (!audio.type.isLiveStream()))
        {
          // IdGenerator supplies distinct request codes, so each PendingIntent stays separate.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = playlist;
          String title = audio.title;
          Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357571_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
          }
          Intent loadIntent = Audio357571_PlaylistManager.createLoadIntent(this, "Audio357571_playlist.json");
          playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (playPendingIntent == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
            return true;
          }
          if (audioCacheService != null)
          {
            audioCacheService.downloadWithOptions(audio.uri, false, true, playPendingIntent);
          }
          else
          {
            Intent downloadIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audio.uri);
            downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
            downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", playPendingIntent);
            startService(downloadIntent);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      break;
    }
    case 12: 
    {
      // Downloads without playing; live streams and non-downloadable tracks are skipped.
      if (playlist != null)
      {
        AudioItem audio = playlist.getItem(itemId);
        if ((audio != null) && (audio.isDownloadable()) && (!audio.type.isLiveStream()))
        {
          if (audioCacheService != null)
          {
            audioCacheService.downloadFile(audio.uri);
            return true;
          }
          Intent downloadIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audio.uri);
          downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      break;
    }
    case 13: 
    {
      // Cancelling a download requires the bound cache service.
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem audio = playlist.getItem(itemId);
        if (audio != null)
        {
          audioCacheService.cancelDownload(audio.uri);
          return true;
        }
      }
      break;
    }
    // Both groups start the track.
    case 14: 
    case 15: 
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    // Pause and stop act only on the service's current track of this playlist.
    case 16: 
      if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        return true;
      }
      break;
    case 17: 
      if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        return true;
      }
      break;
    // Resets stored progress to 0. The current track is also rewound in the player, while any
    // other track is reset only in the cache; rows are redrawn afterwards.
    case 18: 
      if ((audioService != null) && (playlist != null))
      {
        boolean reset = false;
        if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
          }
          reset = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
          reset = true;
        }
        if (reset)
        {
          RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
          if (currentAdapter != null)
          {
            currentAdapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    case 19: 
    {
      // Deletes the cached file directly when the cache service is bound, and through a DELETE
      // intent otherwise.
      if (playlist != null)
      {
        AudioItem audio = playlist.getItem(itemId);
        if (audio != null)
        {
          if (audioCacheService != null)
          {
            audioCacheService.deleteCachedFile(audio.uri);
            return true;
          }
          Intent deleteIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audio.uri);
          startService(deleteIntent);
          return true;
        }
      }
      break;
    }
    default: 
      return super.onContextItemSelected(item);
    }
    // Cases that break out end here and still report the event as handled.
    return true;
  }
  
  private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener, which tells them apart by its which argument; dismissal
    // goes to cancelListener.
    new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  private void setAsSound(int requestCode, int ringtoneType)
  {
    // The request is recorded first, so the permission callbacks can resume it.
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    // Without external-storage write permission, a rationale dialog comes first when the platform
    // recommends one; otherwise the permission is requested directly with requestCode, which
    // onRequestPermissionsResult maps back.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // -1 is the positive button; any other choice drops the request.
            case -1: 
              ActivityCompat.requestPermissions(Audio357571.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              
              break;
            case -2: 
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              break;
            default: 
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        };
        showChoiceDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // With the permission held, groups 1, 2 and 3 become sound types 1, 2 and 4, and ringtoneType
    // goes on as the track index; for example, alarm group 3 on position 5 calls setRingtone(5,
    // 4).
    switch (requestCode)
    {
    case 1: 
      setRingtone(ringtoneType, 1);
      break;
    case 2: 
      setRingtone(ringtoneType, 2);
      break;
    case 3: 
      setRingtone(ringtoneType, 4);
      break;
    default: 
      break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }
  
  private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
  {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    // The positive button opens the system write-settings screen for this package with request
    // code 50, handled in onActivityResult; the negative button or dismissal clears the pending
    // request.
    showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
          startActivityForResult(intent, 50);
          break;
        case -2: 
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
          break;
        default: 
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    });
  }
  
  private boolean canWriteSettings()
  {
    boolean grant = true;
    // Before API 23 the permission is granted at install, so only newer versions ask
    // Settings.System.canWrite.
    if (Build.VERSION.SDK_INT >= 23) {
      grant = Settings.System.canWrite(this);
    }
    return grant;
  }
  
  private void setRingtone(int trackIndex, int soundType)
  {
    // Requires mounted external storage, a playlist, a valid index, a non-live track and, for
    // ringtones (type 1), a phone; each failure shows its own toast. SetRingtoneService does the
    // work, and SetRingtoneReceiver is registered for its result broadcasts.
    if (!"mounted".equals(Environment.getExternalStorageState()))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }), 1).show();
    }
    else if (playlist != null)
    {
      AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }), 1).show();
        }
        else if ((hasPhone() == false) && (soundType == 1))
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
        }
        else
        {
          Intent serviceIntent = new Intent(this, SetRingtoneService.class);
          serviceIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
          serviceIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          serviceIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", soundType);
          
          startService(serviceIntent);
        }
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }
  }
  
  private boolean hasPhone()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // A device without a TelephonyManager counts as having a phone; otherwise any phone type other
    // than 0 does.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  private String getSoundTypeName(int soundType)
  {
    int resId;
    // Maps sound types 1, 2 and 4 to names; any other value throws IllegalArgumentException, so
    // callers must pass one of those three.
    switch (soundType)
    {
    case 1: 
      resId = R.string.ringtone;
      break;
    case 2: 
      resId = R.string.notification_sound;
      break;
    case 4: 
      resId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    String soundTypeName = getString(resId);
    return soundTypeName;
  }
}
