/*
 * Shows one fixed audio playlist as a scrolling list with a mini player bar. Playback runs through
 * AudioService and downloads through AudioCacheService; both are bound in onStart and released in
 * onStop. The shared playlist field is either built from resource arrays or loaded and expanded in
 * the background by Audio357958_PlaylistManager, whose results arrive as local broadcasts and are
 * passed to the service by syncServicePlaylist. Buttons, row clicks and the per-track context menu
 * send action intents to the services, while broadcast receivers and a one-second progress poll
 * keep the seek bar, times, title and play/pause buttons in step. Shuffle and repeat modes are
 * kept in shared preferences and reapplied to the playlists built or loaded here.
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

//
// Activity for an audio list.
//
public class Audio357958 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

  /**
   * The three sound request codes are used twice: as runtime permission request codes, and as the
   * value stored in pendingRequestCode. After a permission answer, onRequestPermissionsResult maps
   * them back to RingtoneManager types.
   */
  private static final int REQUEST_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
  private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
  /**
   * Passed to startActivityForResult for the system write-settings screen; onActivityResult
   * matches on it to resume the stored ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Managed dialog ids. The progress dialog stays up while metadata is fetched, then showTrackInfo
   * removes it and shows the info dialog in its place.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids. Every menu item is added with the track position as its item id, so
   * onContextItemSelected picks the action from the group and the row from the id.
   */
  private static final int MENU_GROUP_SET_RINGTONE = 1;
  private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SET_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_CACHE_ADD = 11;
  private static final int MENU_GROUP_CACHE_PRELOAD = 12;
  private static final int MENU_GROUP_CACHE_FLUSH = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_PLAY_HEADING = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_REMOVE_MARKS = 18;
  private static final int MENU_GROUP_CACHE_DELETE = 19;

  private static boolean firstLaunch = true;
  /**
   * Static, so a single checker serves every instance of this activity; isParentReachable queries
   * it.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  private int toolbarColor;
  private String statusText;

  // Audio playback members.
  private AudioService            audioService;
  private AudioServiceReceiver    audioReceiver;
  /**
   * True from the cache connection callback until onStop unbinds or the service disconnects;
   * onStart binds only while it is false.
   */
  private boolean                 cacheConnected;
  private AudioCacheService       cacheService;
  private SetRingtoneReceiver     setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager   localBroadcastManager;
  /**
   * Created anew on each cache service connection and cancelled in onStop, so a stale pass cannot
   * refresh the list after the activity stops.
   */
  private CacheSyncTask           cacheSyncTask;

  private View trackInfoView;
  /**
   * Vertical offset of the description ScrollView. onSaveInstanceState reads it from the live
   * view, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for each new item.
   */
  int          trackInfoScrollY;

  /**
   * Filled by setTrackInfo and read by onPrepareDialog; all six travel through the saved instance
   * state so a recreated activity can refill the dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The item whose info is being fetched and the task doing it. Both are cleared when the result
   * is shown, when the progress dialog is cancelled, when an asset cannot be opened, and in
   * onDestroy. pendingItem is also saved as a parcelable so the fetch restarts after recreation.
   */
  AudioItem       pendingItem;
  MetadataTask   pendingTask;
  /**
   * Compared with an item address in hasNewInfoHtml, and carried across recreation under the
   * "LastBad7Html" key.
   */
  volatile String lastInfoHtml;

  /**
   * True when the playlist comes from the playlist manager rather than straight from resource
   * arrays. It decides whether onStop saves the playlist and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first track is played once both the service and the playlist exist;
   * onServiceConnected and refreshPlaylistAdapter clear it after acting.
   */
  private boolean autoPlayPending;
  private boolean resumedFlag;

  /**
   * Shared with CacheSyncTask and the receivers, which refresh its adapter after changing item
   * state.
   */
  protected RecyclerView        recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * refreshNeeded decides whether the refresh menu item is kept. refreshPending records a request
   * to animate that arrived before the menu existed; onCreateOptionsMenu starts the animation once
   * refreshItem is found.
   */
  private MenuItem refreshItem;
  private boolean  refreshPending;
  private boolean  refreshNeeded;

  /**
   * True while the info dialog is meant to be visible. onPrepareDialog fills the views only when
   * it is set, and the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;

  private Playlist       playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheHelper pendingRequest;

  private SeekBar     seekBar;
  private TextView    currentTimeView;
  private TextView    totalTimeView;
  private TextView    trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Resource id handed to ResourceUtils.getAppName when building fallback share text.
   */
  int shareFallbackRes = -1;

  /**
   * The ringtone request and row waiting on an asynchronous permission or settings answer; -1 in
   * both means nothing is pending. They are reset after every answer, refusal or dialog cancel.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex  = -1;

  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * A single Toast is created lazily and reused, so showToast changes the text of the same toast
   * instead of making a new one each time.
   */
  private Toast toast = null;

  /**
   * Starting tint values; applyThemeColors replaces them, and the shuffle and repeat indicators
   * read them.
   */
  private int primaryColor = -536870913;
  private int accentColor  = -536870913;

  /**
   * serviceBinding is set as soon as bindService is called, so a second onStart before the
   * connection arrives does not bind again; onStop clears both flags.
   */
  private boolean serviceBound        = false;
  private boolean serviceBinding      = false;
  private boolean ringtoneEnabled     = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled        = false;
  /**
   * Gate the share entries in the context menu and the options menu.
   */
  private boolean shareEnabled        = true;
  private boolean shareVisible        = true;
  private boolean titleVisible        = false;

  private final Handler handler = new Handler();

  /**
   * lastRotation stores the display rotation at creation. autoPlayTrack comes from the launching
   * intent's "AutoPlayTrack" extra; -1 means none, and it is consumed once, either on service
   * connection or in refreshPlaylistAdapter.
   */
  private int lastRotation  = -1;
  private int autoPlayTrack = -1;

  /**
   * Receives the bound AudioService, refreshes the player controls, and reconciles the service's
   * playlist with this activity's before running any pending auto play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through serviceRef, and its value is checked for null
      // before the playlist work below.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // Runs first so the seek bar, times and buttons reflect whatever the service is already
      // doing before the playlist is swapped.
      refreshPlayerUi();

      // A rebind while our playlist sits paused restarts the blinking time, which onStop left in
      // whatever state it had.
      if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (titleBlinker != null) {
          titleBlinker.start();
        }
      }

      // If the service has no playlist yet, hand it ours; if it is playing the same playlist,
      // adopt the service's copy.
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // An empty service takes our playlist as it is, with startIndex 0 and auto play off.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else {
          // When the service already holds a matching playlist, its copy replaces ours so the
          // current index and player state match what is actually playing; the adapter is pointed
          // at the same object.
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
              pa.setPlaylist(servicePlaylist);
            }
          }
        }

        // An explicit track from the launching intent wins over the generic first-track request,
        // and both flags are cleared so a later rebind does not start playback again. For example,
        // AutoPlayTrack=3 plays index 3 once, and autoPlayTrack returns to -1.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // Modes are read from preferences, so the indicators show the stored choice even when the
      // service held other values.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  /**
   * Receives the bound AudioCacheService, then starts a CacheSyncTask to reconcile the list's
   * cache markers with the files on disk.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheConnected = true;

      // Both files are named on the service before the sync task starts reading cache items from
      // it.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preloadFile("Audio357958_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      // The task reads all its state through this field, so it has to be set before execute hands
      // work to the background thread.
      cacheSyncTask.activity = Audio357958.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheConnected = false;
      pendingRequest = null;
    }
  };

  // Blinks the current time while playback is paused.
  private BlinkController titleBlinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Polls the service once a second while it is playing. It reposts itself only if isPlaying is
   * still true, so a pause or stop ends the loop, and refreshPlayerUi or a Playing broadcast
   * starts it again. A position of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        final int seekPosition = audioService.getCurrentPosition();
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        } else {
          seekBar.setProgress(seekPosition);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Forwards to the private showTrackInfo of the given activity.
   */
  static void access$3300(Audio357958 audio, AudioItem item, ShoutcastInfo info) {
    audio.showTrackInfo(item, info);
  }

  /**
   * Resets the given activity's saved scroll offset and returns the stored value, 0.
   */
  static int access$5100(Audio357958 audio) {
    audio.trackInfoScrollY = 0;
    return 0;
  }

  /**
   * Clears the given activity's pendingItem and returns the stored value, null.
   */
  static AudioItem access$5400(Audio357958 audio) {
    audio.pendingItem = null;
    return null;
  }

  /**
   * Clears the given activity's pendingTask and returns the stored value, null.
   */
  static MetadataTask access$5600(Audio357958 audio) {
    audio.pendingTask = null;
    return null;
  }

  /**
   * Dispatches the mini player buttons by view id. Play, pause and stop go to the service as
   * action intents. Previous and next go to the service only when it is playing our playlist;
   * otherwise they move the local cursor and redraw the rows.
   */
  public void onClick(View v) {
    if (v != null) {
      final int viewId = v.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          // Our playlist is handed over before the play intent, so the service plays it from the
          // playlist's current index, or from 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          final Intent intent = new Intent(audioService.getPlayAction(), null, Audio357958.this, audioService.getClass());
          intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, Audio357958.this, audioService.getClass()));
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, Audio357958.this, audioService.getClass()));
        }
      } else if (viewId == R.id.prev) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, Audio357958.this, audioService.getClass()));
        } else if (playlist != null) {
          // Without our playlist playing, only the highlighted row moves; nothing is played.
          playlist.previous();

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio357958.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, Audio357958.this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio357958.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL counts as on, so a click always switches between the two
        // modes shown.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
        // the new mode.
        final Playlist.RepeatMode repeat = getRepeatMode();
        switch (repeat) {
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
  public void onItemClick(int position) {
    // Ignore clicks on adapter headers and footers, like ad items.
    if (position < 0)
      return;

    // Play the song.
    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for a valid row. Track info is offered only when the item exists,
   * and the ringtone entry also requires telephony. Every entry carries the row position as its
   * item id.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem audio = playlist.getItem(position);
        if (audio != null) {
          menu.setHeaderTitle(audio.title);
          menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
          if (hasTelephony()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
          }
        }
        if (notificationEnabled) {
          menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(MENU_GROUP_SET_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * The item id is the row position. An id of -1 and any unknown group fall through to the base
   * class. Every known group returns true, even when its guard stopped it from doing anything.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
      case MENU_GROUP_PLAY:
      case MENU_GROUP_PLAY_HEADING:
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the service is playing our playlist and the chosen row is its
      // current track; otherwise the selection is consumed with no effect.
      case MENU_GROUP_PAUSE:
        if (audioService != null && playlist != null) {
          final boolean playingPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (playingPlaylist) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case MENU_GROUP_STOP:
        if (audioService != null && playlist != null) {
          final boolean playingPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (playingPlaylist) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      // Clears the stored playback progress of the row. When that row is the one playing, the
      // service also seeks to 0, and this is counted as handled even without a cache service. In
      // every other case, a bound cache service is needed for anything to change, and the rows are
      // redrawn only when something did.
      case MENU_GROUP_REMOVE_MARKS:
        if (audioService != null && playlist != null) {
          boolean handled = false;
          final boolean playingPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (playingPlaylist) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getItemKey(position), 0);
            }
            handled = true;
          } else {
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getItemKey(position), 0);
              handled = true;
            }
          }

          if (handled) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // The write-settings grant comes first. With it already held, the flow goes straight to the
      // storage permission; without it, the user is sent to the system settings screen, and
      // onActivityResult resumes the flow on return.
      case MENU_GROUP_SET_RINGTONE:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, position);
          } else {
            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
          }
        }
        break;
      case MENU_GROUP_SET_NOTIFICATION_SOUND:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
          } else {
            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
          }
        }
        break;
      case MENU_GROUP_SET_ALARM_SOUND:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(REQUEST_ALARM_SOUND_PERMISSION, position);
          } else {
            requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, position);
          }
        }
        break;
      // The braces give this case its own scope for the share intent and its text.
      case MENU_GROUP_SET_SHARE:
      {
        Intent share = null;
        if (shareEnabled) {
          if (playlist != null) {
            final AudioItem audio = playlist.getItem(position);
            if (audio != null) {
              String nowPlayingString = buildNowPlayingText(audio);
              // This fallback replaces an empty result with text that names the app.
              if (nowPlayingString.length() == 0) {
                nowPlayingString = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareFallbackRes));
              }

              share = new Intent(Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (share != null) {
            startActivity(share);
          }
        }
        break;
      }
      case MENU_GROUP_CACHE_ADD:
        if (playlist != null) {
          final AudioItem audio = playlist.getItem(position);
          if (audio != null) {
            // Only downloadable, non-live items can be cached; other rows are ignored without a
            // message.
            if (audio.isDownloadable() && !audio.type.isLiveStream()) {
              // Download the item, then play it through a pending intent that also
              // carries a pending intent for reloading the playlist.
              final int pirAutoplayItem = IdGenerator.next();
              Intent ai = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
              ai.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);
              ai.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                ai.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", playlist.id);
              }
              ai.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357958_PlaylistManager.getActionPrefix());

              final String title = audio.title;
              if (title != null && !title.isEmpty()) {
                ai.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
              }

              // Retrieve an intent to reload the playlist, and add it to this intent.
              Intent li = Audio357958_PlaylistManager.createLoadIntent(this, "Audio357958_playlist.json");
              // A second PendingIntent, with its own fresh request code, lets the play request
              // reload the saved playlist file when it fires.
              ai.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), li, 0));

              final PendingIntent audioPi = PendingIntent.getService(this, pirAutoplayItem, ai, 0);
              if (audioPi != null) {
                // A bound cache service is called directly; otherwise an explicit DOWNLOAD intent
                // carries the same address and autoplay PendingIntent, and starts the service.
                if (cacheService != null) {
                  cacheService.downloadWithOptions(audio.uri, false, true, audioPi);
                } else {
                  Intent cs = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null,
                                         getApplicationContext(), AudioCacheService.class);
                  cs.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audio.uri);
                  cs.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                  cs.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", audioPi);
                  startService(cs);
                }

                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;
      case MENU_GROUP_CACHE_PRELOAD:
        if (playlist != null) {
          final AudioItem audio = playlist.getItem(position);
          if (audio != null) {
            // Same checks and the same bound/unbound split as the download-and-play entry, but
            // AUTOPLAY is false and no play intent is attached.
            if (audio.isDownloadable() && !audio.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadFile(audio.uri);
              } else {
                Intent cs = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null,
                                       getApplicationContext(), AudioCacheService.class);
                cs.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audio.uri);
                cs.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                startService(cs);
              }
            }
          }
        }
        break;
      case MENU_GROUP_CACHE_FLUSH:
        // Acts only with a bound cache service; it cancels the item's download through that
        // service.
        if (playlist != null && cacheService != null) {
          // Flush from the cache.
          final AudioItem audio = playlist.getItem(position);
          if (audio != null) {
            cacheService.cancelDownload(audio.uri);
          }
        }
        break;
      case MENU_GROUP_CACHE_DELETE:
        if (playlist != null) {
          // Delete from cache.
          final AudioItem audio = playlist.getItem(position);
          // Deletion works without a binding too, through an explicit DELETE intent to the cache
          // service.
          if (audio != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audio.uri);
            } else {
              Intent cs = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null,
                                     getApplicationContext(), AudioCacheService.class);
              cs.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", audio.uri);
              startService(cs);
            }
          }
        }
        break;
      case MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          final AudioItem audio = playlist.getItem(position);
          // Only the item is recorded here. The fetch itself starts in onPrepareDialog, which the
          // platform calls as the progress dialog is shown.
          if (audio != null) {
            pendingItem = audio;
            showDialog(DIALOG_GETTING_TRACK_INFO);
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

  //--------------------------------------------------------------------------------------------
  //
  // Dialog handling
  //
  //--------------------------------------------------------------------------------------------

  @Override
  protected Dialog onCreateDialog(final int id) {
    // Managed dialogs are created once per id and reused until removeDialog is called for that id,
    // so per-item content goes into onPrepareDialog rather than here.
    Dialog dialog = null;

    switch (id) {
    case DIALOG_GETTING_TRACK_INFO:
    {
      final ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          // A cancel with no task running leaves the dialog registered, and the dialog is removed
          // only when a fetch was actually cancelled.
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });

      dialog = progress;
      break;
    }
    case DIALOG_TRACK_INFO:
    {
      final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
      // Kept in a field because onPrepareDialog and onSaveInstanceState look up its child views
      // after the dialog is built.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      builder.setTitle(R.string.track_info_dialog_title)
             .setView(trackInfoView)
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  // Both the OK button and a cancel clear the flag, so a later save records the
                  // dialog as closed and recreation does not reopen it.
                  showingTrackInfo = false;
                }
              })
             .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                 showingTrackInfo = false;
               }
             });

      dialog = builder.create();
      break;
    }
    default:
      dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
    case DIALOG_TRACK_INFO:
      // Each section below follows one rule: the heading, divider line and text are shown when the
      // field is non-empty and set to GONE otherwise. For example, an empty trackInfoYear hides
      // all three year views.
      if (showingTrackInfo && trackInfoView != null) {
        final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          // A missing or empty title shows the track_has_no_title string instead of a blank line.
          title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        final View artist_head = trackInfoView.findViewById(R.id.artist_heading);
        final View artist_line = trackInfoView.findViewById(R.id.artist_line);
        final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artist_head != null) {
            artist_head.setVisibility(View.VISIBLE);
          }
          if (artist_line != null) {
            artist_line.setVisibility(View.VISIBLE);
          }
          if (artist != null) {
            artist.setText(trackInfoArtist);
            artist.setVisibility(View.VISIBLE);
          }
        } else {
          if (artist_head != null) {
            artist_head.setVisibility(View.GONE);
          }
          if (artist_line != null) {
            artist_line.setVisibility(View.GONE);
          }
          if (artist != null) {
            artist.setVisibility(View.GONE);
          }
        }

        final View album_head = trackInfoView.findViewById(R.id.album_heading);
        final View album_line = trackInfoView.findViewById(R.id.album_line);
        final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (album_head != null) {
            album_head.setVisibility(View.VISIBLE);
          }
          if (album_line != null) {
            album_line.setVisibility(View.VISIBLE);
          }
          if (album != null) {
            album.setText(trackInfoAlbum);
            album.setVisibility(View.VISIBLE);
          }
        } else {
          if (album_head != null) {
            album_head.setVisibility(View.GONE);
          }
          if (album_line != null) {
            album_line.setVisibility(View.GONE);
          }
          if (album != null) {
            album.setVisibility(View.GONE);
          }
        }

        final View year_head = trackInfoView.findViewById(R.id.year_heading);
        final View year_line = trackInfoView.findViewById(R.id.year_line);
        final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (year_head != null) {
            year_head.setVisibility(View.VISIBLE);
          }
          if (year_line != null) {
            year_line.setVisibility(View.VISIBLE);
          }
          if (year != null) {
            year.setText(trackInfoYear);
            year.setVisibility(View.VISIBLE);
          }
        } else {
          if (year_head != null) {
            year_head.setVisibility(View.GONE);
          }
          if (year_line != null) {
            year_line.setVisibility(View.GONE);
          }
          if (year != null) {
            year.setVisibility(View.GONE);
          }
        }

        final View sc_head = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View sc_line = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView sc = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (sc_head != null) {
            sc_head.setVisibility(View.VISIBLE);
          }
          if (sc_line != null) {
            sc_line.setVisibility(View.VISIBLE);
          }
          if (sc != null) {
            sc.setText(trackInfoShoutcast);
            sc.setVisibility(View.VISIBLE);
          }
        } else {
          if (sc_head != null) {
            sc_head.setVisibility(View.GONE);
          }
          if (sc_line != null) {
            sc_line.setVisibility(View.GONE);
          }
          if (sc != null) {
            sc.setVisibility(View.GONE);
          }
        }

        final View desc_head = trackInfoView.findViewById(R.id.description_heading);
        final View desc_line = trackInfoView.findViewById(R.id.description_line);
        final TextView desc = (TextView) trackInfoView.findViewById(R.id.description_text);
        // The description is the one section that may need scrolling, so the saved offset is
        // restored here.
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (desc_head != null) {
            desc_head.setVisibility(View.VISIBLE);
          }
          if (desc_line != null) {
            desc_line.setVisibility(View.VISIBLE);
          }
          if (desc != null) {
            desc.setText(trackInfoDescription);
            desc.setVisibility(View.VISIBLE);

            // Restore the saved scroll position.
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // Posted rather than run directly, so the scroll happens after the new text has been
              // laid out and the content height is known.
              scroll.post(new Runnable() {
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (desc_head != null) {
            desc_head.setVisibility(View.GONE);
          }
          if (desc_line != null) {
            desc_line.setVisibility(View.GONE);
          }
          if (desc != null) {
            desc.setVisibility(View.GONE);
          }
        }
      }
      break;
    case DIALOG_GETTING_TRACK_INFO:
    {
      // Runs on every prepare of the progress dialog, including the one after recreation when
      // pendingItem came back from the saved state, so the fetch starts again.
      final AudioItem audio = pendingItem;
      if (audio != null) {
        if (audio.type.isLiveStream()) {
          // Live streams: fetch station metadata unless it already failed for this address.
          if (hasNewInfoHtml(audio.uri)) {
            pendingItem = audio;
            final FileChooserCallback chooserCallback = new FileChooserCallback(this, audio);
            final MetadataTask metadataTask = new MetadataTask(chooserCallback);
            pendingTask = metadataTask;
            metadataTask.execute(new String[]{audio.uri});
          } else {
            showTrackInfo(audio, ShoutcastInfo.empty());
          }
        } else {
          pendingItem = audio;

          final TrackInfoCallback callback = new Audio357958TrackInfoListener(this, audio);
          // Bundled tracks are read through an AssetFileDescriptor. Other items pass their address
          // string to the task instead.
          if (audio.isAsset()) {
            final MetadataTask mediaMetadataTask = new MetadataTask(callback);
            pendingTask = mediaMetadataTask;
            try {
              String filename = audio.uri;
              final String playlistFolder = playlist != null ? playlist.folder : null;
              // A non-empty playlist folder is prefixed to the asset name. For example, folder
              // "music" and uri "a.mp3" open "music/a.mp3"; an empty folder leaves "a.mp3".
              final boolean usePlaylistFolder = playlistFolder != null && !"".equals(playlistFolder);
              if (usePlaylistFolder) {
                filename = playlistFolder + "/" + filename;
              }

              mediaMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
            } catch (final IOException ex) {
              ex.printStackTrace();

              pendingTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(new ResetTrackRunnable(this, audio));
              }
            }
          } else {
            final MetadataTask remoteInfoTask = new MetadataTask(callback);
            pendingTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{audio.uri});
          }
        }
      } else {
        // No item to fetch, for example after cancelling, so an error runnable is posted instead
        // of starting a task.
        if (handler != null) {
          handler.post(new Audio357958TrackInfoErrorRunnable(this));
        }
      }
      break;
    }
    default:
      break;
    }
  }

  /**
   * Clears the pending fetch on the calling thread right away, then posts the dialog swap to the
   * handler's thread. setTrackInfo has to run before showDialog, because onPrepareDialog reads the
   * fields it fills.
   */
  private void showTrackInfo(final AudioItem audio, final ShoutcastInfo info) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(audio, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewInfoHtml(audio.uri);
        }
      });
    }
  }

  /**
   * Fills the dialog fields for one item. Artist, album and year are always reset to empty, so
   * those sections are hidden.
   */
  private void setTrackInfo(AudioItem audio, ShoutcastInfo info) {
    String shoutcast;
    // ShoutcastInfo.empty() is compared by identity, so only the shared empty instance counts as
    // no station data.
    if (info != null && info != ShoutcastInfo.empty()) {
      final String lineSeparator = System.getProperty("line.separator");
      // With a song title, the station title is followed by two line separators and the song. For
      // example, "Radio X" and "Song Y" become "Radio X", a blank line, then "Song Y".
      trackInfoTitle = info.getSongTitle().length() > 0
          ? audio.title + lineSeparator + lineSeparator + info.getSongTitle() : audio.title;
      // Five lines: online or offline from the status field (non-zero means online), current and
      // unique listeners, peak, maximum, and bitrate, each formatted from a string resource.
      shoutcast = new StringBuilder()
          .append(getString(info.status != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(info.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(info.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(info.bitrate))).toString();
    } else {
      trackInfoTitle = audio.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audio.description;
  }

  /**
   * True for any non-null address different from lastInfoHtml; a null address gives false.
   */
  private boolean hasNewInfoHtml(String uri) {
    return uri != null && !uri.equals(lastInfoHtml);
  }

  //--------------------------------------------------------------------------------------------
  //
  // Override base methods
  //
  //--------------------------------------------------------------------------------------------

  @Override
  public String[] getParentClassNamesArray() {
    // Resource array of class names that this activity reports as its parents.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio357958_activity_title);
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Returns from the system write-settings screen. If the grant is now held and a request is
   * waiting, the storage-permission step continues with the same code and row. Otherwise the
   * pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          // The user granted WRITE_SETTINGS, so continue with the pending request.
          requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base class runs first; the lookups below expect the activity layout to exist.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Set up the activity to use the mini player control set.
    setToolbarTitle(R.string.Audio357958_activity_title);
    // The mini player controls are inflated from a stub. NO_ID leaves the inflated root with the
    // id from its own layout rather than overriding it.
    final ViewStub miniStub = (ViewStub) findViewById(R.id.music_controls);
    if (miniStub != null) {
      miniStub.setLayoutResource(R.layout.music_controls);
      miniStub.setInflatedId(View.NO_ID);
      final View miniControls = miniStub.inflate();
      if (miniControls == null) {
        miniStub.setVisibility(View.GONE);
      }
    }

    // Play button.
    playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    // Pause button.
    pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // Prev button.
    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    // Next button.
    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    // Shuffle indicator.
    final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setOnClickListener(this);
    }

    // Repeat indicator.
    final ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip relayout of the list itself when adapter content changes.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // trackInfoActive is true when the info dialog was open or a fetch was in progress before
    // recreation; it later lowers the playlist load age.
    boolean trackInfoActive = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoActive  = showingTrackInfo;
      lastInfoHtml     = savedInstanceState.getString("LastBad7Html");
      pendingItem      = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoActive = true;
      }
      trackInfoTitle   = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum   = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist  = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear    = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // A saved title is shown at once, before the service reconnects and refreshPlayerUi can
      // provide one.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshPending  = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded   = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Look for an auto play track in the launching intent.
    final Intent intent = getIntent();
    if (intent != null) {
      // -1 means no track was requested.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // There are three starts. If the manager is idle and the playlist is not expandable, the
    // playlist is built from resource arrays here. If the manager is idle and the playlist is
    // expandable, the saved file is loaded. If the manager is already busy, only the refresh state
    // is set up.
    if (!Audio357958_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio357958_track_types, R.array.Audio357958_track_files);
      if (!playlistExpandable) {
        // Build the playlist directly from the resource arrays.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The expander joins the parallel resource arrays (files, titles, descriptions, types)
        // into one playlist and takes the stored shuffle and repeat modes.
        builder.name = "Audio357958/playlist_826327_710560_357958";
        final Playlist.PlaylistExpander pe =
            builder.withResources(this, R.array.Audio357958_track_files, R.array.Audio357958_track_titles,
                R.array.Audio357958_track_descriptions, R.array.Audio357958_track_types);
        pe.source       = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode  = getShuffleMode();
        pe.repeatMode   = getRepeatMode();
        pe.id   = getClass().getName();

        playlist = pe.build();
        refreshPlaylistAdapter();
      } else {
        // Load the saved playlist through the playlist manager.
        refreshNeeded = true;
        // The maximum age is 86400000 ms (one day) on a normal start. It is 0 while track info was
        // open or being fetched.
        loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
      }
    } else {
      // The playlist manager is already loading or expanding in the background.
      if (savedInstanceState == null) {
        // Only a fresh start computes these; on recreation they were restored from the saved state
        // above.
        refreshNeeded = Playlist.isExpandable(
            this, R.array.Audio357958_track_types, R.array.Audio357958_track_files);

        playlistExpandable = refreshNeeded;
      }

      // While the manager is expanding, the refresh spinner starts, or is deferred until the menu
      // exists.
      if (Audio357958_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ad sizing.
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to derive the tint from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // The share item is promoted to an always-visible action with its own icon when shareVisible
    // is set, and removed otherwise.
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareVisible) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. A spinner requested before the menu
    // existed starts here, now that refreshItem is known.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);

      if (refreshPending) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Checks the submenu entry that matches each stored mode, so the radio groups reflect the
    // preferences each time the menu opens.
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu subMenu = shuffleModeItem.getSubMenu();
      if (subMenu != null) {
        final Playlist.ShuffleMode mode = getShuffleMode();
        final int smid;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          smid = R.id.shuffle_mode_off;
        } else {
          smid = R.id.shuffle_mode_on;
        }
        final MenuItem item = subMenu.findItem(smid);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null) {
        final Playlist.RepeatMode mode = getRepeatMode();

        final int rmid;
        switch (mode) {
        case ONE_TRACK:
          rmid = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          rmid = R.id.repeat_mode_all;
          break;
        // Any repeat mode other than single or all checks the off entry.
        default:
          rmid = R.id.repeat_mode_off;
          break;
        }

        final MenuItem item = subMenu.findItem(rmid);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  // If storage permission was granted, set the pending ringtone or sound.
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // The row comes from pendingTrackIndex, stored before the request. setRingtoneOrSound checks
    // it again, because the playlist may have changed while the dialog was up.
    switch (requestCode) {
    case REQUEST_RINGTONE_PERMISSION:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case REQUEST_NOTIFICATION_SOUND_PERMISSION:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case REQUEST_ALARM_SOUND_PERMISSION:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    // Cleared after every result, including codes handled by the base class, so one stale request
    // cannot fire later.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Known items set handled and return true. Shuffle items and some guarded repeat cases leave
    // it false, so the base class result decides the return value.
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(Audio357958.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // Saves the scroll position and state first, because expanding replaces the playlist and the
      // adapter reads listIndex when it is redrawn.
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.share:
      // Build a 'now playing' string for the currently-playing track.
      String nowPlayingString = "";
      // The text comes from the service's own now-playing text when it has a track, with the
      // address added for remote items. Otherwise it comes from the playlist's current row. If
      // both are empty, the text names the app.
      if (audioService != null && audioService.hasTrack()) {
        final String audioString = audioService.getNowPlayingText();
        if (audioString != null && audioString.length() > 0 &&
            !audioString.equals(getString(R.string.no_track))) {
          nowPlayingString = getString(R.string.listening_to, audioString);
        }

        AudioItem audio = audioService.getCurrentItem();
        if (audio != null && audio.isRemote()) {
          if (nowPlayingString.length() > 0) {
            nowPlayingString += " ";
          }
          nowPlayingString += audio.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        nowPlayingString = buildNowPlayingText(playlist.getCurrentItem());
      }

      if (nowPlayingString.length() == 0) {
        nowPlayingString = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareFallbackRes));
      }

      final Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("text/plain");
      share.putExtra(Intent.EXTRA_TEXT, nowPlayingString);

      startActivity(share);
      handled = true;

      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.stop:
      // Stop the currently playing playlist.
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, Audio357958.this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      break;
    }

    if (!handled) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }

    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list scroll position and playlist state to the activity's private preferences;
    // refreshPlaylistAdapter reads listIndex back.
    savePlaybackState();

    resumedFlag = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only manager-backed playlists refresh here. A playlist the manager has already expanded is
    // expanded again, and a saved one is loaded, accepting a file up to one day old.
    if (playlistExpandable) {
      AdLoader.refresh();
      final PlaylistStatus status = Audio357958_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the instance as being kept across a configuration change.
    resumedFlag = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // pendingItem is saved only when a fetch is running; its presence on restore marks track info
    // as active.
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastInfoHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while it is showing; otherwise the
    // stored field value is kept.
    if (showingTrackInfo && trackInfoView != null) {
      final View trackScroll = trackInfoView.findViewById(R.id.scrollview);
      if (trackScroll != null) {
        trackInfoScrollY = trackScroll.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onStart() {
    // Binds both services and registers three local receivers. Each step is guarded by a flag or
    // null check so a repeated onStart does not bind or register twice, and onStop undoes each
    // one.
    super.onStart();

    // Picks up preference changes made while the activity was stopped.
    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      // If the audio service is already playing, onServiceConnected will update
      // the playlist to point to the one that's playing from the audio service.
      serviceBinding = true;
      // BIND_AUTO_CREATE creates the service if needed, so the activity can bind before anything
      // is playing.
      final Intent audioService = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, Audio357958.this, AudioService.class);
      audioService.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
      bindService(audioService, serviceConnection, BIND_AUTO_CREATE);
    }

    if (!cacheConnected) {
      final Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, Audio357958.this, AudioCacheService.class);
      bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    // Handle broadcast intents from the audio service, ringtone service and playlist manager.
    if (audioReceiver == null) {
      final IntentFilter audioServiceIntentFilter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
      audioServiceIntentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceIntentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
      audioServiceIntentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
      audioServiceIntentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
      audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, audioServiceIntentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      final IntentFilter setRingtoneIntentFilter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
      setRingtoneIntentFilter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
      setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
      }
    }

    if (playlistReceiver == null) {
      final IntentFilter playlistIntentFilter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistIntentFilter.addAction("net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistIntentFilter.addAction("net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistIntentFilter.addAction("net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistIntentFilter.addAction("net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.broadcast.ERROR");
      playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
      }
    }

    // Runs before any connection arrives. With no service yet, it resets the controls to their
    // idle state; onServiceConnected refreshes them again.
    refreshPlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save the current playlist.
    if (playlistExpandable && !Audio357958_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // serviceBinding is reset together with serviceBound, so the next onStart binds again.
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheConnected) {
      unbindService(cacheConnection);
      cacheConnected = false;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Views cached in fields are dropped; setTrackTitle and refreshPlayerUi look them up again on
    // next use.
    trackTitleView = null;
    seekBar        = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // A running metadata fetch is cancelled so it cannot call back into a destroyed activity.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;

    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // -1 means no toolbar colour came with the callback, so the controls keep their background
    // while the text colour is still applied.
    if (color != -1) {
      toolbarColor = color;
      final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Applies a repeat mode to the service, the local playlist and the indicator, then stores it
   * under REPEAT_MODE. A toast appears only when displayString is non-empty; the options menu
   * passes null, so it stays silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayString) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (displayString != null && displayString.length() > 0) {
      showToast(displayString);
    }
  }

  /**
   * Picks the icon for the mode: a single-track repeat has its own icon, and OFF is tinted with
   * accentColor while the other modes use primaryColor. The SRC_IN filter recolours only the
   * icon's opaque pixels.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (repeatMode) {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = accentColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = primaryColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = primaryColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = accentColor;
        break;
      }

      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * SHUFFLE keeps whatever drawable is set and only changes the tint to primaryColor; the other
   * modes reset the icon and use accentColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      int color;
      switch (shuffleMode) {
      case SEQUENTIAL:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = accentColor;
        break;
      case SHUFFLE:
        color = primaryColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = accentColor;
        break;
      }

      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the local playlist and on the playlist the service holds, reshuffling for
   * SHUFFLE. It then updates the indicator and stores the mode under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayString) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Also update the playlist the audio service is playing, reshuffling it unless
    // it matches our playlist.
    final Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = shuffleMode;

      // The service copy is reshuffled only when its order differs from ours. When it is the same
      // object, adopted on connect, the shuffle just above already covered it and a second shuffle
      // is skipped.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
        audioPlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (displayString != null && displayString.length() > 0) {
      showToast(displayString);
    }
  }

  /**
   * A named preferences file for the play modes, separate from the activity-private file that
   * holds the scroll and playback state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
        "net.mivorio.dev710560.app826327.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffle = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final String shuffleName =
          prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      // valueOf never returns null and throws on an unknown name, so the fallbacks below run only
      // if getPrefs returned null.
      shuffle = Playlist.ShuffleMode.valueOf(shuffleName);
    }

    if (shuffle == null) {
      if (playlist != null) {
        shuffle = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffle = audioService.getShuffleMode();
      } else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffle;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeat = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final String repeatName =
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // Same pattern as getShuffleMode, with OFF as the stored default.
      repeat = Playlist.RepeatMode.valueOf(repeatName);
    }

    if (repeat == null) {
      if (playlist != null) {
        repeat = playlist.repeatMode;
      } else if (audioService != null) {
        repeat = audioService.getRepeatMode();
      } else {
        repeat = Playlist.RepeatMode.OFF;
      }
    }

    return repeat;
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first fully visible row is saved, or 0 when none is fully visible.
      int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (scrollIndex == RecyclerView.NO_POSITION) {
        scrollIndex = 0;
      }

      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", scrollIndex);
          if (playlist != null) {
            // playerState and currentTrack are written only when a playlist exists; the scroll
            // index is written either way.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Starts a background expansion. The manager receives a fresh, empty playlist carrying the
   * current modes, plus the ids of the four resource arrays and the file to save into. The result
   * comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.action.EXPAND",
                                     null, getApplicationContext(), Audio357958_PlaylistManager.class);
    final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.name        = "Audio357958/playlist_826327_710560_357958";
    pe.source      = Playlist.PlaylistSource.AUTOMATIC;
    pe.shuffleMode = getShuffleMode();
    pe.repeatMode  = getRepeatMode();
    pe.id  = getClass().getName();

    // The playlist is handed over through a static setter before the service is started, so the
    // manager finds it when the intent arrives.
    Audio357958_PlaylistManager.setCurrentPlaylist(pe.build());

    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357958_track_files);
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357958_track_titles);
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357958_track_descriptions);
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357958_track_types);
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357958_playlist.json");
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshAnimation();
  }

  /**
   * maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED, or with
   * PLAYLIST_NOT_LOADED, which makes the receiver expand from resources.
   */
  private void loadPlaylist(long maxAge) {
    final Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.action.LOAD",
          null, this, Audio357958_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357958_playlist.json");
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.action.SAVE",
                                     null, this, Audio357958_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357958_playlist.json");

    // Hand off the current playlist to the playlist manager.
    Audio357958_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Creates the adapter on first use, or points the existing one at the current playlist, then
   * restores the saved scroll row and handles any pending auto play.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }

    final RecyclerView.Adapter a = recyclerView.getAdapter();
    if (a == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357958));
    } else {
      final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
      if (pa != null) {
        pa.setPlaylist(playlist);
      }
    }

    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      final int scrollIndex    = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollIndex);
      }
    }

    // Handle any pending auto play request.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

        final boolean stopped = audioService.isStopped();
        final boolean paused  = audioService.isPaused();
        // Auto play starts only if the service is stopped, or paused on another playlist; a pause
        // on our own playlist is left alone. For example, with autoPlayTrack 2 and the service
        // paused on this playlist, nothing plays, but autoPlayTrack is still cleared.
        if (stopped || (paused && !playingPlaylist)) {
          playTrackAt(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (!autoPlayPending) {
        // With no request pending, this returns before autoPlayPending is touched.
        return;
      } else {
        final boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

        final boolean stopped = audioService.isStopped();
        final boolean paused  = audioService.isPaused();
        if (stopped || (paused && !playingPlaylist)) {
          playTrackAt(0);
        }
      }

      autoPlayPending = false;
    }
  }

  // Hands the given playlist to the audio service, keeping its current track if it
  // is playing the same playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureLoaded();
        if (servicePlaylist != newPlaylist) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          // The service's own index is trusted only while it still points at the item the service
          // reports as current.
          int currentTrack = servicePlaylist.getCurrentIndex();
          if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
            final AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              // For example, if the playing item moved from index 4 in the old copy to index 7 in
              // the new one, indexOf returns 7 and the new copy's current index becomes 7.
              currentTrack = newPlaylist.indexOf(audioItem);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              currentTrack = -1;
            }
          }

          // An index of -1 or beyond the new copy is ignored, so the new playlist keeps its own
          // current index.
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }

        // Applied both when the objects differ and when the service already holds this very
        // object.
        newPlaylist.playerState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private boolean isPlayingPlaylist() {
    // True only when both the service and the playlist exist and the service's playlist matches
    // ours.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private boolean isCachedFileAvailable(String fileName) {
    // True only with a bound cache service, a non-empty file name, and a file at the path the
    // service reports.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCachedFilePath(fileName)).exists();
  }

  /**
   * Looks up the seek bar again on each call, because onStop clears the cached reference. Returns
   * early when the layout has none.
   */
  private void refreshPlayerUi() {
    // Enable the seek bar and start the progress updater while our playlist is playing;
    // otherwise reset the player controls.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          // Gives the seek bar the same units as the service's position and duration values.
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when no title view is cached, no text is
          // stored, or the stored text is the no-track placeholder, so an error message or blank
          // title is not overwritten.
          if (trackTitleView == null || statusText == null ||
                  statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          final int seekPosition = audioService.getCurrentPosition();
          String time = "0:00";
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            time = TimeFormatter.format(seekPosition);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTime(time);

          final int duration = audioService.getDuration();
          time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
          setTotalTime(time);

          // Starts the once-a-second poll only while playing; the poll stops itself when playback
          // stops.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. The service seeks only while our playlist is playing, but the
            // time label follows the thumb whenever a service is bound.
            if (fromUser) {
              // Let the user drag to change the playback position.
              if (audioService != null) {
                if (isPlayingPlaylist()) {
                  audioService.seekTo(progress);
                }

                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Disable the seek bar.
        seekBar.setEnabled(false);

        // Reset everything else.
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopTitleBlink();

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button appears only when the service is playing and its playlist is ours; in all
    // other cases the play button is shown.
    boolean refreshed = isPlaying;
    if (refreshed) {
      refreshed = isPlayingPlaylist();
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(refreshed ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(refreshed ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Does nothing until the time label has been looked up. When it acts, it also forces the label
   * visible, so a stop mid-blink cannot leave it hidden.
   */
  private void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      // The cursor moves even if nothing is then played.
      playlist.setCurrentIndex(trackIndex);
    }

    final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is read through the adapter at the same index, so adapter positions must match
    // playlist indices. Without an adapter item or a bound service, nothing is sent.
    final AudioItem audio = pa != null ? (AudioItem) pa.getItem(trackIndex) : null;
    if (audio != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      final Intent intent = new Intent(audioService.getPlayAction(), null, Audio357958.this, audioService.getClass());
      intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Dropping the cached title view makes the next setTrackTitle look the view up again.
      trackTitleView = null;

      // If the connection has not arrived yet, the same play intent is used to bind.
      // onServiceConnected then refreshes the controls; when already bound, they are refreshed
      // here.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      } else {
        refreshPlayerUi();
      }
    }
  }

  /**
   * Stores the request, then takes one of three paths. With storage permission already held, the
   * sound is set at once. Otherwise a rationale dialog is shown first when the platform asks for
   * one, and the permission request goes out with the stored code. The answer arrives in
   * onRequestPermissionsResult.
   */
  private void requestRingtonePermission(int requestCode, int trackIndex) {
    // Setting a ringtone, notification sound or alarm sound needs WRITE_EXTERNAL_STORAGE.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Uses pendingRequestCode rather than the parameter, which is the same value
                  // stored just above.
                  ActivityCompat.requestPermissions(Audio357958.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // File save permission granted. Set the ringtone / notification sound / alarm sound.
      switch (requestCode) {
      case REQUEST_RINGTONE_PERMISSION:
        setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_NOTIFICATION_SOUND_PERMISSION:
        setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_ALARM_SOUND_PERMISSION:
        setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The label is looked up on first use and then reused.
   */
  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Empty or null messages are ignored. Otherwise the shared toast gets the new text and is shown.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Asks the user to open the system write-settings screen for this package. Only the positive
   * button opens it; the result returns to onActivityResult with REQUEST_WRITE_SETTINGS. Any other
   * button or a cancel drops the pending request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
    Dialog activityDialog = builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
    activityDialog.show();
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no runtime write-settings grant, so the check passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  private boolean hasTelephony() {
    // Telephony is assumed when no TelephonyManager is available; false is returned only when the
    // phone type is NONE.
    boolean canTelephony = true;
    final TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyService != null) {
      canTelephony = telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return canTelephony;
  }

  /**
   * Sets a row as ringtone, notification or alarm sound through SetRingtoneService. It first
   * checks, in order: external storage is mounted, a playlist exists, the index is still valid,
   * the item is not a live stream, and, for ringtones only, the device has telephony. Each failed
   * check shows its own toast.
   */
  private void setRingtoneOrSound(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        // By the time we respond to a permission request, the playlist may have changed.
        AudioItem audio = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audio != null) {
          if (!audio.type.isLiveStream()) {
            if (!(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)) {
              final Intent setRingtone = new Intent(this, SetRingtoneService.class);
              // The item, the playlist folder and the RingtoneManager type go to the service; its
              // outcome comes back as a broadcast to SetRingtoneReceiver.
              setRingtone.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", audio);
              setRingtone.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtone.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", type);
              startService(setRingtone);
            } else {
              // A ringtone can't be set on a device without telephony.
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            String toastString = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String toastString = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int ringtoneTypeStringResId;
    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      ringtoneTypeStringResId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      ringtoneTypeStringResId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      ringtoneTypeStringResId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(ringtoneTypeStringResId);
  }

  /**
   * Builds the string "audio_event".
   */
  private static String getEventName() {
    StringBuffer buf = new StringBuffer();
    buf.append("Audio".toLowerCase());
    buf.append("_event");
    return buf.toString();
  }

  /**
   * Builds share text from an item. Artist, album and year go in parentheses after the title,
   * joined by ", " and skipping empty parts, and remote items get their address appended. For
   * example, title "Song", artist "A", year "1999" gives "Song (A, 1999)". With no title, the
   * address alone is used. The result is always wrapped in the listening_to string, even when the
   * item is null.
   */
  private String buildNowPlayingText(AudioItem audio) {
    String nowPlayingText = "";

    if (audio != null) {
      String title  = audio.title;
      if (title != null && title.length() > 0) {
        final String artist = audio.artist;
        final String album  = audio.album;
        final String year   = audio.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum  = album != null && album.length() > 0;
        boolean haveYear   = year != null && year.length() > 0;

        if (haveArtist || haveAlbum || haveYear) {
          title += " (";

          if (haveArtist) {
            title += artist;
            if (haveAlbum) {
              title += ", " + album;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveAlbum) {
            title += album;
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveYear) {
            title += year;
          }
          title += ")";
        }

        if (audio.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += audio.uri;
        }

        nowPlayingText = title;
      } else {
        final String uri = audio.uri;
        if (uri != null && uri.length() > 0) {
          nowPlayingText = audio.uri;
        }
      }
    }

    nowPlayingText = getString(R.string.listening_to, nowPlayingText);

    return nowPlayingText;
  }

  /**
   * Spins the refresh action right away when the menu item exists; otherwise it records the
   * request, which onCreateOptionsMenu carries out.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      refreshItem.expandActionView();
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  /**
   * Collapses the spinner if present and always clears any deferred request.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      refreshItem.collapseActionView();
    }

    refreshPending = false;
  }

  private void setTrackTitle(String title) {
    // statusText is kept even when the view is missing, so the title survives in the saved state
    // and is restored in onCreate.
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void applyThemeColors(int mainColor) {
    // With -1, the tint is the text colour readable on the toolbar theme's background. If that
    // theme attribute does not resolve, primaryColor keeps its previous value.
    if (mainColor == -1) {
      final int toolbarAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarAttr != 0) {
        mainColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarAttr));
        primaryColor = mainColor;
      }
    } else {
      primaryColor = mainColor;
    }

    // The shuffle and repeat indicators use the toolbar's secondary color.
    accentColor = primaryColor;
    final int toolbarAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarAttr != 0) {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarAttr), primaryColor);
    }

    // Primary colour tints the play, pause, previous and next icons and the three text labels; the
    // accent tints only the shuffle and repeat indicators.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  //--------------------------------------------------------------------------------------------
  //
  // Audio play UI and broadcast handling
  //
  //--------------------------------------------------------------------------------------------

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Only broadcasts for our own playlist update the UI.
      final boolean isPlayingPlaylist = isPlayingPlaylist();
      if (!isPlayingPlaylist)
        return;

      if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
        final String currentState = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
        intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlaybackState constant name for valueOf to succeed.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(currentState);
        switch (state) {
        // While preparing, the pause button already shows and the position resets to 0:00, before
        // any audio plays.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          updatePlayPauseButtons(true);
          stopTitleBlink();

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped:
          // The seek bar is looked up again because onStop may have cleared it. A real title is
          // blanked, while the no-track placeholder is left as it is.
          if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");

          updatePlayPauseButtons(false);
          stopTitleBlink();

          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          // A full refresh restarts the progress poll and resets the seek bar maximum for the new
          // track.
          refreshPlayerUi();
          updatePlayPauseButtons(true);
          stopTitleBlink();
          break;
        case Paused:
          // Blink the current time while paused.
          updatePlayPauseButtons(false);
          if (titleBlinker != null) {
            titleBlinker.start();
          }
          break;
        default:
          break;
        }

        // Rows are redrawn after every state change, so per-row play markers follow the service.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra counts as 0.
          final int seekPosition = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text shows the no-track placeholder. While the service is stopped, new text blanks
        // a real title instead of showing it.
        String nowPlayingString = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
        if (nowPlayingString == null || nowPlayingString.length() == 0) {
          nowPlayingString = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingString = "";
            }
          }
        }

        setTrackTitle(nowPlayingString);
      } else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
        // Show the error message in place of the track title.
        String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the playlist manager's results. A loaded or expanded playlist replaces ours with the
   * stored modes applied, is synced to the service, and redraws the list; a failed load starts an
   * expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced. It is true when the service has no
        // playlist or is playing one that matches the old copy, and is used below to give the
        // service the new one.
        final boolean hadCurrent = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));

        // Apply the persisted play modes to the loaded playlist.
        Playlist.RepeatMode repeatMode   = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager hands back its result through a static getter; a null result leaves the
        // current playlist untouched.
        final Playlist p = Audio357958_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // A freshly loaded playlist is saved again, through the same static handoff.
          savePlaylist();

          // Re-assigns the playlist after syncServicePlaylist, so a service that held none, or an
          // older copy of ours, ends up with this object.
          if (hadCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          // The controls and the pause blink are refreshed after a load, as on a service
          // connection.
          refreshPlayerUi();
          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (titleBlinker != null) {
                titleBlinker.start();
              }
            }
          }
        }
      } else if ("net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The saved file was missing or too old, so the playlist is rebuilt from the resource
        // arrays.
        expandPlaylist();
      } else if ("net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean hadCurrent = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));

        // Apply the persisted play modes to the expanded playlist.
        Playlist.RepeatMode repeatMode   = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        final Playlist p = Audio357958_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (hadCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner stops even when the manager returned no playlist.
        stopRefreshAnimation();
      } else if ("net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev710560.app826327.Audio357958.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra names a PlaylistStatus constant; only an expansion failure changes
        // anything here, by stopping the spinner.
        final String playlistStatusString = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
        if (playlistStatusString != null) {
          final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
          switch (playlistStatus) {
          case ERROR_LOADING:
          case ERROR_SAVING:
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

  // Brings the cache states of the playlist items in line with the player and the cached files.
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Audio357958 activity;

    @Override
    protected Object doInBackground(Object[] objects) {
      boolean dataChanged = false;

      if (activity.playlist != null && activity.cacheService != null) {
        // Caching and preloading are read once per pass from CacheSettings.
        final boolean cacheLocalFiles = CacheSettings.isCacheEnabled();
        final boolean preloadAllSongs = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          final boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          final AudioItem currentTrack =
              playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          final int playlistSize = activity.playlist.size();
          for (int iter = 0; iter < playlistSize && !isCancelled(); ++iter) {
            final AudioItem playlistTrack = activity.playlist.getItem(iter);
            if (playlistTrack != null) {
              final String uri = playlistTrack.uri;
              final boolean isCurrentTrack = playlistTrack.isSameAs(currentTrack);

              if (activity.cacheService.hasCacheItem(uri)) {
                final CacheItem item = activity.cacheService.getCacheItem(uri);
                // A record marked cached is unmarked when caching is off or its file is gone. A
                // DOWNLOADED record that is not yet marked gets marked if the file exists, or
                // reset to NONE if it does not.
                if (item.cached) {
                  if (!(cacheLocalFiles && activity.isCachedFileAvailable(item.fileName))) {
                    activity.cacheService.setItemFlag(uri, false);
                    dataChanged = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheLocalFiles && activity.isCachedFileAvailable(item.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  dataChanged = true;
                }

                // Start queued downloads when preloading, and stop items that are no longer playing.
                final CacheItem.CacheState itemState = item.state;
                // With preloading on, queued downloadable, non-live tracks start downloading.
                // Otherwise any record still showing PLAYING or STREAMING is set to STOPPED unless
                // it belongs to the current track of our playing playlist.
                if (preloadAllSongs && itemState == CacheItem.CacheState.QUEUED) {
                  if (playlistTrack.isDownloadable() && !playlistTrack.type.isLiveStream()) {
                    activity.cacheService.downloadFile(playlistTrack.uri);
                  }
                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                    && (!playingPlaylist || !isCurrentTrack)) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  dataChanged = true;
                }
              }

              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (playingPlaylist && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  dataChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  dataChanged = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the cached flag and the DOWNLOADED state are reconciled. Rows
          // that are already consistent are skipped with continue, so dataChanged is set only on a
          // real change.
          final int playlistSize = activity.playlist.size();
          for (int iter = 0; iter < playlistSize && !isCancelled(); ++iter) {
            final AudioItem playlistTrack = activity.playlist.getItem(iter);
            if (playlistTrack != null) {
              final String uri = playlistTrack.uri;
              if (activity.cacheService.hasCacheItem(uri)) {
                final CacheItem item = activity.cacheService.getCacheItem(uri);
                if (item.cached) {
                  if (cacheLocalFiles && activity.isCachedFileAvailable(item.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(uri, false);
                } else {
                  if (item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheLocalFiles && activity.isCachedFileAvailable(item.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                dataChanged = true;
              }
            }
          }
        }
      }

      // The flag is boxed because the task's result type is Object.
      return new Boolean(dataChanged);
    }

    @Override
    protected void onPostExecute(Object o) {
      final Boolean dataChanged = (Boolean) o;
      // Runs on the main thread; rows are redrawn only if the pass was not cancelled and it
      // changed something.
      if (!isCancelled() && dataChanged) {
        if (activity.recyclerView != null) {
          final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Registered in onStart for the ringtone service's success and error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

}
