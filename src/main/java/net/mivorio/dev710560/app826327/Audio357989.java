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

public class Audio357989 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
  private final String PLAYLIST_FILE = "Audio357989_playlist.json";
  private static final String KEY_SHARED_PREFS = "net.mivorio.dev710560.app826327.AudioActivity";
  private static final String KEY_START_REFRESH = "StartProgressWhenActionReady";
  private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
  private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
  private static final int SET_ALARM_PERMISSION_REQUEST = 3;
  private static final int WRITE_SETTINGS_PERMISSION_INTENT = 50;

  private int permissionRequestCode = -1;
  private int pendingRingtoneType = -1;


  private static boolean defaultFlag = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private CacheHelper cacheMonitor;
  private int toolbarColor;

  int sharePattern = -1;
  private int accentColor = -536870913;
  private int secondaryColor = accentColor;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;  // help with synchronizing service binding
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private Playlist playlist;
  private SeekBar seekBar;
  private TextView currentTimeView, totalTimeView, trackTitleView;
  private ImageButton playButton, pauseButton;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private CacheSyncTask infoTask;
  private int rotation = -1;
  private int autoPlayTrack = -1;
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean retainedInstance;
  private boolean refreshPending;
  private MenuItem refreshItem;
  private boolean refreshNeeded;

  /*
   * The following are used to support the display of track info dialogs
   * even if the app is shut down and the activity recreated (e.g. on rotation).
   * We continue to manage the track info data here, even though an async task
   * is helping fetch the data.
   */
  private View trackInfoView;
  boolean showingTrackInfo;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  int trackInfoScrollY;
  AudioItem gettingTrackInfo;
  MetadataTask trackInfoTask;
  volatile String errorText;


  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }


  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }


  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }


  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }


  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }


  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }


  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio357989_activity_title);
  }


  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }


  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == WRITE_SETTINGS_PERMISSION_INTENT)
    {
      if (canWriteSettings())
      {
        if (permissionRequestCode != -1 && pendingRingtoneType != -1)
        {
          setSoundWithPermission(permissionRequestCode, pendingRingtoneType);
        }
      }
      else
      {
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }


  /**
   * Respond to the user's action from the context menu.
   * @param item
   * @return
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    String sharedText = null;

    if (index == -1)
    {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId())
    {
      case 1:  // set ringtone
        if (ringtoneAllowed)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(SET_RINGTONE_PERMISSION_REQUEST, index);
          }
          else
          {
            showWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, index);
          }
        }

        break;

      case 2:  // set notification sound
        if (notificationAllowed)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
          }
          else
          {
            showWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
          }
        }

        break;

      case 3:  // set alarm sound
        if (alarmAllowed)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(SET_ALARM_PERMISSION_REQUEST, index);
          }
          else
          {
            showWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, index);
          }
        }

        break;

      case 4:  // share
        if (shareAllowed)
        {
          AudioItem item2 = null;

          if (playlist != null)
          {
            item2 = playlist.getItem(index);

            if (item2 == null)
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (item2 != null)
          {
            sharedText = formatNowPlaying(item2);

            if (sharedText.length() == 0)
            {
              sharedText = getString(R.string.listening_to, ResourceUtils.getAppName(this, sharePattern));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
            startActivity(shareIntent);
          }
        }

        break;

      case 6:  // track info

        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(index);

          if (item2 != null)
          {
            item2.type.isLiveStream();

            gettingTrackInfo = item2;

            showDialog(3);
          }
        }

        break;

      case 11:  // play auto
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(index);

          if (item2 != null && item2.isDownloadable() && (!item2.type.isLiveStream()))
          {
            int requestCode = IdGenerator.next();
            Playlist playlist2 = playlist;
            String trackTitle = item2.title;
            Intent service2 = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this,
                AudioService.class);

            service2.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
            service2.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

            if (playlist2 != null)
            {
              service2.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", playlist2.id);
            }

            service2.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX",
                Audio357989_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty())
              service2.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", trackTitle);
            Intent intent2 = Audio357989_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
            service2.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), intent2, 0));

            PendingIntent pendingIntent2 = PendingIntent.getService(this, requestCode, service2, 0);

            if (pendingIntent2 != null)
            {
              if (cacheService != null)
              {
                cacheService.downloadWithOptions(item2.uri, false, true, pendingIntent2);
              }
              else
              {
                Intent service = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);

                service.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item2.uri);
                service.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                service.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", pendingIntent2);
                startService(service);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }

        break;

      case 12:  // cache
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(index);

          if (item2 != null && item2.isDownloadable() && (!item2.type.isLiveStream()))
          {
            if (cacheService != null)
            {
              cacheService.downloadFile(item2.uri);
            }
            else
            {
              Intent service = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);

              service.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item2.uri);
              service.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
              startService(service);
            }
          }
        }

        break;

      case 13:  // uncache
        if (playlist != null && cacheService != null)
        {
          AudioItem item2 = playlist.getItem(index);

          if (item2 != null)
          {
            cacheService.cancelDownload(item2.uri);
          }
        }

        break;

      case 14:
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 15:  // play
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 16:  // pause
        if (audioService != null)
        {
          if (playlist != null)
          {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

              startService(service);
            }
          }
        }

        break;

      case 17:  // stop
        if (audioService != null)
        {
          if (playlist != null)
          {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

              startService(service);
            }
          }
        }

        break;

      case 18:  // reset
        boolean ok = false;

        if (audioService != null)
        {
          if (playlist != null)
          {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null)
              {
                cacheService.setItemProgress(playlist.getItemKey(index), 0);
              }

              ok = true;
            }
            else if (cacheService != null)
            {
              cacheService.setItemProgress(playlist.getItemKey(index), 0);
              ok = true;
            }

            if (ok)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }

        break;

      case 19:  // expire cache
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(index);

          if (item2 != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteCachedFile(item2.uri);
            }
            else
            {
              Intent purgeIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);

              purgeIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item2.uri);
              startService(purgeIntent);
            }

          }
        }

        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }


  /**
   * This method handles play events that come from the play buttons
   * in the user interface.
   * @param view
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();

      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int current = playlist != null ? playlist.getCurrentIndex() : 0;

          service.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", current);
          service.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
          startService(service);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(service);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(service);
        }
      }
      else if (id == R.id.prev)
      {
        if (isCurrentPlaylistPlaying())
        {
          Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(service);
        }
        else if (playlist != null)
        {
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isCurrentPlaylistPlaying())
        {
          Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(service);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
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
            break;

          default:

            break;
        }
      }
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Intent intent;

    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio357989_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View playbackControls = stub.inflate();
      if (playbackControls == null)
        stub.setVisibility(View.GONE);
    }

    // find and hook up to the views that are the playback controls
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }

    // Set up the recycler view with the playlist adapter
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean metadataPending = false;

    if (savedInstanceState != null)
    {
      Bundle e = savedInstanceState;

      showingTrackInfo = e.getBoolean("ShowingTrackInfo");
      errorText = e.getString("LastBad7Html");
      gettingTrackInfo = (AudioItem)e.getParcelable("GettingTrackInfo");

      if (gettingTrackInfo != null)
      {
        metadataPending = true;
      }

      trackTitle = e.getString("TrackInfoTitle");
      trackAlbum = e.getString("TrackInfoAlbum");
      trackArtist = e.getString("TrackInfoArtist");
      trackYear = e.getString("TrackInfoYear");
      trackShoutcast = e.getString("TrackInfoShoutcast");
      trackDescription = e.getString("TrackInfoDescription");
      trackInfoScrollY = e.getInt("TrackInfoScrollY", 0);

      statusText = e.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      refreshPending = e.getBoolean(KEY_START_REFRESH);
      refreshNeeded = e.getBoolean(KEY_NEED_REFRESH);
      playlistExpandable = e.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    }

    intent = getIntent();

    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    if (!Audio357989_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio357989_track_types, R.array.Audio357989_track_files);

      if (playlistExpandable)
      {
        refreshNeeded = true;

        long maxAge = (showingTrackInfo || metadataPending) ? 0L : 24L * 60L * 60L * 1000L;

        loadPlaylist(maxAge);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio357989/playlist_826327_710560_357989";
        expander = expander.withResources(this, R.array.Audio357989_track_files, R.array.Audio357989_track_titles,
            R.array.Audio357989_track_descriptions, R.array.Audio357989_track_types);

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        playlist = expander.build();

        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio357989_track_types, R.array.Audio357989_track_files);
        refreshNeeded = playlistExpandable;
      }

      if (Audio357989_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, adLayout);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    if (display != null)
    {
      rotation = display.getRotation();
    }

    applyToolbarColors(-1);
  }


  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (gettingTrackInfo != null)
    {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }

    outState.putString("LastBad7Html", errorText);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean(KEY_START_REFRESH, refreshPending);
    outState.putBoolean(KEY_NEED_REFRESH, refreshNeeded);
    outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString("StatusText", statusText);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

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

    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);

      if (refreshPending)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshItem = null;

      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean handled = true;

    switch (itemId)
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        break;

      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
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
        }
        else
        {
          handled = false;
        }

        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          handled = false;
        }

        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.share:
        String sharedText = "";

        if (audioService != null && audioService.hasTrack())
        {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              (!trackTitle.equals(getString(R.string.no_track))))
          {
            sharedText = getString(R.string.listening_to, trackTitle);
          }

          AudioItem trackPlaying = audioService.getCurrentItem();
          if (trackPlaying != null)
          {
            if (trackPlaying.isRemote())
            {
              if (sharedText.length() > 0)
              {
                sharedText += " ";
              }

              sharedText += trackPlaying.uri;
            }
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          AudioItem current = playlist.getCurrentItem();

          sharedText = formatNowPlaying(current);
        }

        if (sharedText.length() == 0)
        {
          sharedText = getString(R.string.listening_to, ResourceUtils.getAppName(this, sharePattern));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
        startActivity(shareIntent);

        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(service);
        }

        break;

      default:
        handled = false;
        break;
    }

    if (!handled)
    {
      if (super.onOptionsItemSelected(item))
      {
        handled = true;
      }
    }

    return handled;
  }


  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch (id)
    {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        return new android.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int id)
              {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
            .create();


      case 3:
        dialog = new ProgressDialog(this);
        ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog)dialog).setIndeterminate(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(3);
            }
          }
        });

        return dialog;

      default:
        return super.onCreateDialog(id);
    }
  }


  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);

    switch (dialogId)
    {
      case 2:
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView tv;

          tv = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (tv != null)
          {
            String heading = trackTitle;

            if (heading == null || heading.length() <= 0)
            {
              heading = getString(R.string.track_has_no_title);
            }

            tv.setText(heading);
          }

          View vh = (View)trackInfoView.findViewById(R.id.artist_heading);
          View vl = (View)trackInfoView.findViewById(R.id.artist_line);
          View v = (View)trackInfoView.findViewById(R.id.artist_text);

          if (trackArtist != null && (trackArtist.length() > 0))
          {
            if (vh != null)
            {
              vh.setVisibility(View.VISIBLE);
            }

            if (vl != null)
            {
              vl.setVisibility(View.VISIBLE);
            }

            if (v != null)
            {
              tv = (TextView)v;
              tv.setText(trackArtist);
              v.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (vh != null)
            {
              vh.setVisibility(View.GONE);
            }

            if (vl != null)
            {
              vl.setVisibility(View.GONE);
            }

            if (v != null)
            {
              v.setVisibility(View.GONE);
            }
          }

          vh = (View)trackInfoView.findViewById(R.id.album_heading);
          vl = (View)trackInfoView.findViewById(R.id.album_line);
          v = (View)trackInfoView.findViewById(R.id.album_text);

          if (trackAlbum != null && (trackAlbum.length() > 0))
          {
            if (vh != null)
            {
              vh.setVisibility(View.VISIBLE);
            }

            if (vl != null)
            {
              vl.setVisibility(View.VISIBLE);
            }

            if (v != null)
            {
              tv = (TextView)v;
              tv.setText(trackAlbum);
              v.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (vh != null)
            {
              vh.setVisibility(View.GONE);
            }

            if (vl != null)
            {
              vl.setVisibility(View.GONE);
            }

            if (v != null)
            {
              v.setVisibility(View.GONE);
            }
          }

          vh = (View)trackInfoView.findViewById(R.id.year_heading);
          vl = (View)trackInfoView.findViewById(R.id.year_line);
          v = (View)trackInfoView.findViewById(R.id.year_text);

          if (trackYear != null && (trackYear.length() > 0))
          {
            if (vh != null)
            {
              vh.setVisibility(View.VISIBLE);
            }

            if (vl != null)
            {
              vl.setVisibility(View.VISIBLE);
            }

            if (v != null)
            {
              tv = (TextView)v;
              tv.setText(trackYear);
              v.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (vh != null)
            {
              vh.setVisibility(View.GONE);
            }

            if (vl != null)
            {
              vl.setVisibility(View.GONE);
            }

            if (v != null)
            {
              v.setVisibility(View.GONE);
            }
          }

          vh = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
          vl = (View)trackInfoView.findViewById(R.id.shoutcast_line);
          v = (View)trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackShoutcast != null && (trackShoutcast.length() > 0))
          {
            if (vh != null)
            {
              vh.setVisibility(View.VISIBLE);
            }

            if (vl != null)
            {
              vl.setVisibility(View.VISIBLE);
            }

            if (v != null)
            {
              tv = (TextView)v;
              tv.setText(trackShoutcast);
              v.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (vh != null)
            {
              vh.setVisibility(View.GONE);
            }

            if (vl != null)
            {
              vl.setVisibility(View.GONE);
            }

            if (v != null)
            {
              v.setVisibility(View.GONE);
            }
          }

          vh = (View)trackInfoView.findViewById(R.id.description_heading);
          vl = (View)trackInfoView.findViewById(R.id.description_line);
          v = (View)trackInfoView.findViewById(R.id.description_text);

          if (trackDescription != null && (trackDescription.length() > 0))
          {
            if (vh != null)
            {
              vh.setVisibility(View.VISIBLE);
            }

            if (vl != null)
            {
              vl.setVisibility(View.VISIBLE);
            }

            if (v != null)
            {
              tv = (TextView)v;
              tv.setText(trackDescription);
              v.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null)
              {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (vh != null)
            {
              vh.setVisibility(View.GONE);
            }

            if (vl != null)
            {
              vl.setVisibility(View.GONE);
            }

            if (v != null)
            {
              v.setVisibility(View.GONE);
            }
          }
        }

        break;

      case 3:
        AudioItem item = gettingTrackInfo;

        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            if (hasNewBadHtml(item.uri))
            {
              gettingTrackInfo = item;

              Audio357989ShoutcastListener listener = new Audio357989ShoutcastListener(this, item);
              MetadataTask metadataTask = new MetadataTask(listener);

              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{item.uri});
            }
            else
            {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
          else
          {
            gettingTrackInfo = item;

            Audio357989TrackInfoListener listener = new Audio357989TrackInfoListener(this, item);

            if (item.isAsset())
            {
              MetadataTask assetTask = new MetadataTask(listener);
              trackInfoTask = assetTask;

              try
              {
                String name = item.uri;
                String folder = playlist != null ? playlist.folder : null;

                if (folder != null && !"".equals(folder))
                {
                  name = folder + "/" + name;
                }

                AssetFileDescriptor descriptor = getAssets().openFd(name);

                assetTask.execute(new AssetFileDescriptor[]{descriptor});
              }
              catch (IOException e)
              {
                e.printStackTrace();

                trackInfoTask = null;  // nobody is listening
                gettingTrackInfo = null;
                if (handler != null)
                {
                  handler.post(new Audio357989TrackInfoFallbackRunnable(this, item));
                }
              }
            }
            else  // remote
            {
              MetadataTask remoteTask = new MetadataTask(listener);
              trackInfoTask = remoteTask;

              remoteTask.execute(new String[]{item.uri});
            }
          }
        }
        else
        {
          if (handler != null)
          {
            handler.post(new Audio357989TrackInfoErrorRunnable(this));
          }
        }

        break;

      default:
        break;
    }
  }


  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // shuffle mode
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null)
    {
      Menu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null)
      {
        int currentId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem currentItem = subMenu.findItem(currentId);

        if (currentItem != null)
        {
          currentItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null)
    {
      Menu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int currentId;

        switch (repeatMode)
        {
          case ONE_TRACK:
            currentId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            currentId = R.id.repeat_mode_all;
            break;

          case OFF:
          default:
            currentId = R.id.repeat_mode_off;
            break;
        }

        MenuItem currentItem = subMenu.findItem(currentId);
        if (currentItem != null)
        {
          currentItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }


  /**
   * This method handles the callback from the 'allow' checkbox in
   * the permission dialog.
   * @param requestCode
   * @param permissions
   * @param grantResults
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case SET_RINGTONE_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }

        break;

      case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;

      case SET_ALARM_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }

        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    permissionRequestCode = -1;
    pendingRingtoneType = -1;
  }


  @Override
  protected void onPause()
  {
    super.onPause();

    savePlaybackState();

    retainedInstance = false;
  }


  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdLoader.refresh();

      PlaylistStatus status = Audio357989_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        final long maxAge = 24L * 60L * 60L * 1000L;

        loadPlaylist(maxAge);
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
  protected void onStart()
  {
    Intent service;

    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      service = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
      service.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
      bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound)
    {
      service = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(service, cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");

      filter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        broadcastManager.registerReceiver(audioReceiver, filter);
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
      IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updatePlaybackUi();
  }


  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Audio357989_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }

    if (serviceBound)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound)
    {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }

    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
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
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    gettingTrackInfo = null;
    audioService = null;

    super.onDestroy();
  }


  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }


  @Override
  protected void onUserLeaveHint()
  {

  }


  @Override
  public void onItemClick(int position)
  {
    if (position < 0)
    {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }


  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist == null || !playlist.isValidIndex(position))
    {
      return;
    }

    AudioItem item1 = playlist.getItem(position);
    if (item1 != null)
    {
      menu.setHeaderTitle(item1.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneAllowed)
    {
      if (hasTelephony())
      {
        menu.add(1, // groupID
            position, // itemID
            0, // order
            R.string.audio_context_menu_ringtone); // text to display
      }
    }

    if (notificationAllowed)
    {
      menu.add(2, // groupID
          position, // itemID
          0, // order
          R.string.audio_context_menu_notification_sound); // text to display
    }

    if (alarmAllowed)
    {
      menu.add(3, // groupID
          position, // itemID
          0, // order
          R.string.audio_context_menu_alarm_sound); // text to display
    }

    if (shareAllowed)
    {
      menu.add(4, // groupID
          position, // itemID
          0, // order
          R.string.audio_context_menu_share); // text to display
    }
  }


  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
  }


  /**
   * Get the last recorded repeat mode from preferences.
   * @return Repeat mode.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;
    String name;

    if (prefs != null)
    {
      name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(name);
    }

    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }


  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (position == -1)
      {
        position = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          editor.putInt("listIndex", position);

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
   * Get the last recorded shuffle mode from preferences.
   * @return Shuffle mode.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = null;
    String name;

    if (prefs != null)
    {
      name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(name);
    }

    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }


  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    Playlist activePlaylist = null;

    if (playlist != null)
    {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    if (audioService != null)
    {
      activePlaylist = audioService.getPlaylist();
    }

    if (activePlaylist != null)
    {
      activePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE &&
        (playlist == null || !activePlaylist.hasSameOrder(playlist)))
      {
        activePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    // save in preferences
    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }


  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null)
    {
      int indicatorColor;

      switch (mode)
      {
        case SHUFFLE:
          indicatorColor = accentColor;
          break;

        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorColor = secondaryColor;
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorColor = secondaryColor;
          break;
      }

      indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }


  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    // save in preferences
    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }


  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      int indicatorColor;

      switch (mode)
      {
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicatorColor = accentColor;
          break;

        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorColor = accentColor;
          break;

        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorColor = secondaryColor;
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorColor = secondaryColor;
          break;
      }

      indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }


  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }


  private void refreshList()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        recyclerView.setAdapter(new PlaylistAdapter(this, this,
            this, playlist, R.layout.audio_list_row_audio357989));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }

      // restore the saved scroll position
      int index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
        index = prefs.getInt("listIndex", index);

        if (layoutManager != null)
          layoutManager.scrollToPosition(index);
      }

      if (playlist != null && audioService != null)
      {
        boolean play = false;
        boolean playCurrent = false;

        if (autoPlayTrack >= 0)
        {
          playCurrent = playlist.matches(audioService.getPlaylist());
          play = audioService.isStopped() ? true : (audioService.isPaused() ? (playCurrent ? false : true) : false);

          if (play)
          {
            playTrack(autoPlayTrack);
          }

          autoPlayTrack = -1;
        }
        else if (autoPlayPending)
        {
          playCurrent = playlist.matches(audioService.getPlaylist());
          play = audioService.isStopped() ? true : (audioService.isPaused() ? (playCurrent ? false : true) : false);

          if (play)
          {
            playTrack(0);
          }
        }

        autoPlayPending = false;
      }
    }
  }


  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (theme != 0)
      {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, theme));
      }
    }
    else
    {
      accentColor = color;
    }

    secondaryColor = accentColor;

    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (theme != 0)
    {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, theme), accentColor);
    }

    ImageView view = (ImageView)findViewById(R.id.play);
    if (view != null)
    {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.pause);
    if (view != null)
    {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null)
    {
      tv.setTextColor(accentColor);
    }

    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null)
    {
      tv.setTextColor(accentColor);
    }

    view = (ImageView)findViewById(R.id.prev);
    if (view != null)
    {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.next);
    if (view != null)
    {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.indicator_shuffle);
    if (view != null)
    {
      view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null)
    {
      tv.setTextColor(accentColor);
    }
  }


  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
  {
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;

      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

      if (layout != null)
      {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyToolbarColors(titleColor);
  }


  private boolean isCurrentPlaylistPlaying()
  {
    boolean result = false;

    if (audioService != null && playlist != null)
    {
      result = playlist.matches(audioService.getPlaylist());
    }

    return result;
  }


  private boolean canWriteSettings()
  {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= 23)
    {
      result = Settings.System.canWrite(this);
    }

    return result;
  }


  private boolean hasTelephony()
  {
    boolean result = true;
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    if (tm != null)
    {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
      {
        result = false;
      }
    }

    return result;
  }


  private void startRefreshAnimation()
  {
    if (refreshItem != null)
    {
      refreshItem.expandActionView();
      refreshPending = false;
    }
    else
    {
      refreshPending = true;
    }
  }


  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      refreshItem.collapseActionView();
    }

    refreshPending = false;
  }


  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;

      updatePlaybackUi();

      if (audioService != null && isCurrentPlaylistPlaying())
      {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        {
          if (blinker != null)
          {
            blinker.start();
          }
        }
      }

      // Reconcile the activity playlist with the service one.
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist == null || servicePlaylist.size() == 0)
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

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
          {
            ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
          }
        }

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
    public void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };


  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preloadFile("Audio357989_cache.dat");
      infoTask = new CacheSyncTask();
      infoTask.activity = Audio357989.this;
      infoTask.execute();
    }


    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      cacheMonitor = null;
    }
  };


  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if (!isCurrentPlaylistPlaying())
      {
        return;
      }

      if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action))
      {
        String value = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");

        intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlaybackState.valueOf(value))
        {
          case Preparing:

            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            showTrackTitle();

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;

          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);  // play
            showTrackTitle();

            if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
            {
              setTrackTitle("");
            }

            break;

          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            showTrackTitle();
            break;

          case Paused:
            updatePlayPauseButtons(false);

            if (blinker != null)
            {
              blinker.start();
            }

            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String title = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");

        if (title == null || title.length() == 0)
        {
          title = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
        {
          if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
          {
            title = "";
          }
        }

        setTrackTitle(title);
      }
      else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");

        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }


  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }


  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if ("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }


  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if ("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        Playlist loaded;

        boolean needServiceRefresh = true;

        if (audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
        {
          needServiceRefresh = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode mode = getShuffleMode();

        loaded = Audio357989_PlaylistManager.getCurrentPlaylist();

        if (loaded != null)
        {
          playlist = loaded;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = mode;

          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();

          savePlaylist();  // must be updated in case of rotation

          if (needServiceRefresh)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updatePlaybackUi();

          // Reset on the service may have resumed playback.  Set the
          // blinker again if that is why.
          if (audioService != null && isCurrentPlaylistPlaying())
          {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
              if (blinker != null)
              {
                blinker.start();
              }
            }
          }
        }
      }
      else if ("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        Playlist loaded;

        boolean needServiceRefresh = true;

        if (audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
        {
          needServiceRefresh = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode mode = getShuffleMode();
        loaded = Audio357989_PlaylistManager.getCurrentPlaylist();

        if (loaded != null)
        {
          playlist = loaded;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = mode;

          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();

          if (needServiceRefresh)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshAnimation();
      }
      else if ("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // not interested - we won't load it until we really need it
      }
      else if ("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");

        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus)
          {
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
   * Hands the loaded playlist to the service, keeping the service's current
   * track and player state where the service already plays the same list.
   */
  private void syncServicePlaylist(Playlist loaded)
  {
    if (audioService != null && loaded != null)
    {
      Playlist serviceList = audioService.getPlaylist();

      if (serviceList != null)
      {
        Playlist.ensureLoaded();

        if (serviceList != loaded)
        {
          if (!serviceList.matches(loaded))
          {
            return;
          }

          int index = serviceList.getCurrentIndex();

          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();

            if (item != null)
            {
              index = loaded.indexOf(item);
              if (index == -1)
              {
                index = loaded.indexOfUri(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }

          if (loaded.isValidIndex(index))
          {
            loaded.setCurrentIndex(index);
          }
        }

        loaded.playerState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(loaded);
      audioService.startIndex = 0;
    }
  }


  private void loadPlaylist(long maxAge)
  {
    Intent service = new Intent("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.action.LOAD", null, this,
        Audio357989_PlaylistManager.class);

    service.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    service.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(service);
  }


  private void savePlaylist()
  {
    Intent service = new Intent("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.action.SAVE", null, this,
        Audio357989_PlaylistManager.class);

    service.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    Audio357989_PlaylistManager.setCurrentPlaylist(playlist);

    startService(service);
  }


  private void expandPlaylist()
  {
    Intent service = new Intent("net.mivorio.dev710560.app826327.Audio357989.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio357989_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.name = "Audio357989/playlist_826327_710560_357989";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();

    Audio357989_PlaylistManager.setCurrentPlaylist(expander.build());

    service.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357989_track_files);
    service.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357989_track_titles);
    service.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio357989_track_descriptions);
    service.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio357989_track_types);
    service.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    service.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(service);

    startRefreshAnimation();
  }


  private void showWriteSettingsPermission(int requestCode, int sound)
  {
    permissionRequestCode = requestCode;
    pendingRingtoneType = sound;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case Dialog.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_INTENT);
                break;

              case Dialog.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
                break;

              default:
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
  }


  private void setSoundWithPermission(int requestCode, int position)
  {
    permissionRequestCode = requestCode;
    pendingRingtoneType = position;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case Dialog.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio357989.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                    break;

                  case Dialog.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;

                  default:
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialogInterface)
              {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
              }
            });
      }
      else
      {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
        case SET_RINGTONE_PERMISSION_REQUEST:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case SET_ALARM_PERMISSION_REQUEST:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;

        default:

          break;
      }

      permissionRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }


  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new android.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }


  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, adLayout);
  }


  private String getRingtoneTypeName(int sound)
  {
    int resource;

    switch (sound)
    {
      case RingtoneManager.TYPE_NOTIFICATION:
        resource = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        resource = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        resource = R.string.ringtone;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + sound);
    }

    return getString(resource);
  }


  /**
   * Set the ringtone with extra permission checks.
   * @param position
   * @param ringtoneType
   */
  private void setRingtone(int position, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else
          {
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent service = new Intent(this, SetRingtoneService.class);

              service.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
              service.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              service.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

              startService(service);
            }
          }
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
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }


  private void updatePlaybackUi()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar == null)
    {
      return;
    }

    if (audioService == null || (!isCurrentPlaylistPlaying()))
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      updatePlayPauseButtons(false);  // play
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      showTrackTitle();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }

      return;
    }

    seekBar.setEnabled(true);

    if (audioService.hasTrack())
    {
      seekBar.setMax(audioService.getDuration());

      if ((trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))))
      {
        setTrackTitle(audioService.getNowPlayingText());
      }

      int current = audioService.getCurrentPosition();

      if (current != -1)
      {
        seekBar.setProgress(current);
        setCurrentTimeText(TimeFormatter.format(current));
      }
      else
      {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }

      int duration = audioService.getDuration();
      setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

      // start the background process to update the progress
      if (audioService.isPlaying())
      {
        seekBar.postDelayed(progressRunnable, 1000);
      }
    }
    else
    {
      seekBar.setProgress(0);
    }

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar s, int progress, boolean fromUser)
      {
        if (fromUser && audioService != null)
        {
          if (isCurrentPlaylistPlaying())
          {
            audioService.seekTo(progress);
          }

          setCurrentTimeText(TimeFormatter.format(progress));
        }
      }


      @Override
      public void onStartTrackingTouch(SeekBar s)
      {
      }


      @Override
      public void onStopTrackingTouch(SeekBar s)
      {
      }
    });

    updatePlayPauseButtons(audioService.isPlaying());
  }


  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }

    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }

    setCurrentTimeText("0:00");
  }


  private void setCurrentTimeText(String text)
  {
    TextView view;

    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    view = currentTimeView;

    if (view != null)
    {
      view.setText(text);
    }
  }


  private void setTotalTimeText(String text)
  {
    TextView view;

    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    view = totalTimeView;

    if (view != null)
    {
      view.setText(text);
    }
  }


  private void setTrackTitle(String title)
  {
    TextView view;

    statusText = title;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    view = trackTitleView;

    if (view != null)
    {
      view.setText(title);
    }
  }


  private void showTrackTitle()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }


  final private void playTrack(int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

    if (item == null || audioService == null)
    {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
    audioService.setAutoPlay(false);

    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    service.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);

    startService(service);

    trackTitleView = null;

    if (!serviceBound)
    {
      serviceBinding = true;
      bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      updatePlaybackUi();
    }
  }

  final private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService == null)
      {
        return;
      }

      if (seekBar != null)
      {
        int currentPosition = audioService.getCurrentPosition();

        if (currentPosition != -1)
        {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText(TimeFormatter.format(currentPosition));
        }
        else
        {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000);
      }
    }
  };

  /**
   * Handles display of playback blinker.
   */
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });


  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = isPlaying && isCurrentPlaylistPlaying();

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }


  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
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


  private boolean hasNewBadHtml(String url)
  {
    boolean result = false;

    if (url != null)
    {
      result = !url.equals(errorText);
    }

    return result;
  }


  private boolean isCacheFilePresent(String fileName)
  {
    return cacheService != null && fileName != null && fileName.length() > 0 &&
        new File(cacheService.getCachedFilePath(fileName)).exists();
  }


  final class CacheSyncTask extends AsyncTask
  {
    Audio357989 activity;


    @Override
    protected final Object doInBackground(Object[] args)
    {
      boolean active;
      boolean canCache = ((activity.playlist != null) && (activity.cacheService != null));

      active = false;
      if (canCache)
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean canQueue = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          boolean syncCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentItem = syncCurrent ? (activity.audioService.getCurrentItem()) : AudioItem.empty();
          int count = activity.playlist.size();

          active = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);

              if (activity.cacheService.hasCacheItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                if (cacheItem.cached)
                {
                  boolean inCache = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);

                  if (!inCache)
                  {
                    activity.cacheService.setItemFlag(uri, false);
                    active = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean inCache = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);

                  if (inCache)
                  {
                    activity.cacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  active = true;
                }

                CacheItem.CacheState state = cacheItem.state;

                if (canQueue && state == CacheItem.CacheState.QUEUED)
                {
                  // make sure queued items are still in the queue
                  if (item.isDownloadable() && (!item.type.isLiveStream()))
                  {
                    activity.cacheService.downloadFile(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                    (!syncCurrent || !isCurrentItem))
                {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  active = true;
                }
              }

              if (syncCurrent && (isCurrentItem))
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }

                  active = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  active = true;
                }
              }
            }
          }
        }
        else
        {
          int count = activity.playlist.size();

          active = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null)
            {
              String uri = item.uri;

              if (activity.cacheService.hasCacheItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                if (cacheItem.cached)
                {
                  boolean inCache = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);

                  if (!inCache)
                  {
                    activity.cacheService.setItemFlag(uri, false);
                    active = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean inCache = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);

                  if (inCache)
                  {
                    activity.cacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  active = true;
                }
              }
            }
          }
        }
      }

      return new Boolean(active);
    }


    @Override
    protected final void onCancelled()
    {
    }


    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean active = (Boolean)result;

      if (!isCancelled())
      {
        if (active && activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }


  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    trackInfoTask = null;
    gettingTrackInfo = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          setShoutcastTrackInfo(item, info);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
          hasNewBadHtml(item.uri);
        }
      });
    }
  }


  private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    String shoutcastText;

    if (info != null && info != ShoutcastInfo.empty())
    {
      String lineSep = System.getProperty("line.separator");

      if (info.getSongTitle().length() > 0)
      {
        trackTitle = item.title + lineSep + lineSep + info.getSongTitle();
      }
      else
      {
        trackTitle = item.title;
      }

      shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
          lineSep +
          getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
              Integer.valueOf(info.uniqueListeners)) +
          lineSep +
          getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
          lineSep +
          getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
          lineSep +
          getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    }
    else
    {
      trackTitle = item.title;
      shoutcastText = "";
    }

    trackShoutcast = shoutcastText;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }


  private String formatNowPlaying(AudioItem item)
  {
    String sharedText = "";

    if (item != null)
    {
      String itemSong = item.title;

      if (itemSong != null && itemSong.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String description = item.year;

        boolean hasAlbum = album != null && (album.length() > 0);
        boolean hasArtist = artist != null && (artist.length() > 0);
        boolean hasDescription = description != null && (description.length() > 0);

        if (hasAlbum || hasArtist || hasDescription)
        {
          itemSong += " (";

          if (hasAlbum)
          {
            itemSong += album;

            if (hasArtist)
            {
              itemSong += (", " + artist);
            }

            if (hasDescription)
            {
              itemSong += (", " + description);
            }
          }
          else if (hasArtist)
          {
            itemSong += artist;

            if (hasDescription)
            {
              itemSong += (", " + description);
            }
          }
          else if (hasDescription)
          {
            itemSong += description;
          }

          itemSong += ")";
        }

        if (item.isRemote())
        {
          if (itemSong.length() > 0)
          {
            itemSong += " ";
          }

          itemSong += item.uri;
        }
      }
      else // no song name
      {
        String itemUri = item.uri;

        if (itemUri != null && itemUri.length() > 0)
        {
          itemSong = item.uri;
        }
        else
        {
          itemSong = "";
        }
      }

      sharedText = itemSong;
    }

    return getString(R.string.listening_to, sharedText);
  }


  static int access$1000(Audio357989 audio)
  {
    audio.autoPlayTrack = -1;
    return -1;
  }


  static boolean access$1300(Audio357989 audio)
  {
    audio.autoPlayPending = false;
    return false;
  }


  static CacheHelper access$1800(Audio357989 audio)
  {
    audio.cacheMonitor = null;
    return null;
  }


  static void access$2700(Audio357989 audio, AudioItem item, ShoutcastInfo info)
  {
    audio.setShoutcastTrackInfo(item, info);
  }


  static boolean access$2800()
  {
    return true;
  }


  static boolean access$2900(Audio357989 audio, String fileName)
  {
    return audio.isCacheFilePresent(fileName);
  }


  static String access$3100(int time)
  {
    return TimeFormatter.format(time);
  }


  static void access$3300(Audio357989 audio, AudioItem item, ShoutcastInfo info)
  {
    audio.showTrackInfo(item, info);
  }


  static void access$3400(Audio357989 audio, Playlist loaded)
  {
    audio.syncServicePlaylist(loaded);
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


  static int access$4600(Audio357989 audio)
  {
    audio.permissionRequestCode = -1;
    return -1;
  }


  static int access$4900(Audio357989 audio)
  {
    audio.pendingRingtoneType = -1;
    return -1;
  }


  static int access$5100(Audio357989 audio)
  {
    audio.trackInfoScrollY = 0;
    return 0;
  }


  static AudioItem access$5400(Audio357989 audio)
  {
    audio.gettingTrackInfo = null;
    return null;
  }


  static MetadataTask access$5600(Audio357989 audio)
  {
    audio.trackInfoTask = null;
    return null;
  }


  static void access$6400(Audio357989 audio)
  {
    audio.resetSeekBar();
  }


  static void access$6700(Audio357989 audio)
  {
    if (audio.blinker != null)
    {
      audio.blinker.start();
    }
  }


  static void access$7100(Audio357989 audio)
  {
    audio.updateModeIndicators();
  }
}
