/*
 * Runs a music-player screen for a playlist built from resource arrays. Playback goes through a
 * bound AudioService, and per-track downloads go through a bound AudioCacheService. onCreate
 * builds the controls and then either builds the playlist directly or asks
 * Audio357592_PlaylistManager to load a saved copy, falling back to expanding it from resources.
 * The manager answers with local broadcasts and passes the playlist back through its static
 * loaded-playlist slot. onStart binds both services and registers three receivers, and onStop
 * undoes all of it, so player updates reach the screen only between those calls. Context-menu
 * actions cover track info dialogs, sharing, caching and setting a track as a system sound behind
 * a chain of permission checks.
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
 * Serves as the track list's click and context-menu listener, and as the click listener for the
 * play, pause, previous, next, shuffle and repeat buttons wired up in onCreate.
 */
public class Audio357592 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{

  private static boolean shareMenuDefault = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Holds a sound request across the permission dialog, the system settings screen and the runtime
   * permission prompt. A value of -1 means nothing is pending, and 1, 2 and 3 are the ringtone,
   * notification and alarm kinds used by onContextItemSelected. Every path that finishes or
   * abandons the request resets both fields to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Re-read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created lazily by showToast and then reused, so a quick second toggle replaces the text of the
   * first toast instead of queueing another one.
   */
  private Toast toast = null;
  int themeColor = -1;

  private LocalBroadcastManager broadcastManager;
  /**
   * Starting tint for the control icons and time labels, kept until applyThemeColors replaces it
   * from the toolbar theme or the toolbar swatch.
   */
  private int iconColor = -536870913;
  private int activeIconColor = -536870913;
  private int controlsColor;
  /**
   * Set in onCreate from Playlist.isExpandable or restored from saved state. When true, the
   * playlist goes through the manager's load, expand and save cycle in onCreate, onStop and
   * onRestart instead of being built in place.
   */
  private boolean playlistExpandable;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private Playlist playlist;
  private CacheHelper serviceHelper;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView trackList;
  /**
   * One task per cache-service connection; onStop cancels it so it does not keep walking the
   * playlist after the screen is hidden.
   */
  private CacheSyncTask cacheSyncTask;
  private boolean retainingConfig;
  /**
   * Vertical scroll of the track info dialog's description, saved in onSaveInstanceState and
   * reapplied by onPrepareDialog after a recreation.
   */
  int trackInfoScrollY;
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Compared against a stream address by isNewHtml; persisted under the key "LastBad7Html", which
   * onCreate must read back with the same spelling.
   */
  volatile String lastBadHtml;
  /**
   * The metadata fetch in progress for dialog 3; cleared when it is cancelled, when an asset
   * cannot be opened, and in showTrackInfo.
   */
  MetadataTask trackInfoTask;
  /**
   * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel clears it;
   * onPrepareDialog fills the dialog only while it is true.
   */
  boolean showingTrackInfo;
  /**
   * The track whose info is being fetched; it is parcelled across recreation so that onCreate can
   * tell track info was in progress.
   */
  AudioItem gettingTrackItem;
  /**
   * The toolbar refresh item, null until onCreateOptionsMenu runs and whenever the refresh action
   * is removed from the menu.
   */
  private MenuItem refreshItem;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item is kept; it is true only for
   * expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * The last text passed to setTrackTitle, kept even when no title view exists so that
   * onSaveInstanceState can restore it.
   */
  private String statusText;

  /**
   * Tied to the thread that creates the activity, so the dialog work posted through it runs on the
   * UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Looks up the view once and caches it; if the layout has no such view, the text is silently
   * dropped.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * Records the text in statusText before touching the view. Several checks compare statusText
   * with the no_track string to decide whether a real title is showing.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(text);
  }

  /**
   * Display rotation captured at the end of onCreate.
   */
  private int lastRotation = -1;

  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Connection to AudioCacheService; the service object is taken from the binder's reference.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      // The cache sync task is started only here, after cacheService is set, because its
      // background work does nothing while cacheService is null.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preloadFile("Audio357592_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio357592.this;
      cacheSyncTask.execute();
    }

    public void onServiceDisconnected(ComponentName arg0)
    {
      cacheBound = false;
      // Only the bound flag is cleared; cacheService keeps its last reference.
      serviceHelper = null;
    }
  };

  private AudioService audioService;
  private boolean serviceBound = false;
  /**
   * Set true when onStart or playTrackAt calls bindService and reset only in onStop. This stops
   * onStart from binding a second time while a connection is still pending.
   */
  private boolean serviceBinding = false;

  /**
   * Connection to AudioService. Once connected, it syncs the UI, reconciles the service's playlist
   * with this screen's playlist and runs any deferred autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // The UI is refreshed first, so that the seek bar, times and title reflect whatever the
      // service is already doing before the playlist is touched.
      updatePlaybackUi();

      // Playback paused on this playlist resumes the blinking of the current time, the same way a
      // Paused broadcast does.
      if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        if (blinkController != null)
          blinkController.start();
      }

      if (playlist != null && audioService != null)
      {
        Playlist p = audioService.getPlaylist();
        // A service with no playlist, or an empty one, is given ours without autoplay, so binding
        // alone never starts sound.
        if (p == null || p.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(p))
        {
          // When the service already plays a matching playlist, this screen adopts the service's
          // instance. The current index and player state are then shared, and the adapter is
          // switched to the same object.
          playlist = p;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(p);
        }
        // A track index from the launching intent wins over a pending refresh. Both are cleared
        // here so the deferred start happens once, even if refreshTrackList runs later.
        if (autoPlayTrack >= 0)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          pendingPlaylistRefresh = false;
        } else if (pendingPlaylistRefresh)
        {
          playTrackAt(0);
          pendingPlaylistRefresh = false;
        }
      }

      updateIconsFromState();
    }

    public void onServiceDisconnected(ComponentName arg0)
    {
      serviceBound = false;
    }
  };

  /**
   * Gate for most UI updates and broadcast handling: true only with a bound service whose playlist
   * matches ours by Playlist.matches.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * These three flags gate the ringtone, notification and alarm entries both where the context
   * menu is built and where its selections are handled.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;

  /**
   * shareEnabled gates the per-track share entry; shareAsActionEnabled decides whether the toolbar
   * share item is pinned or removed in onCreateOptionsMenu.
   */
  private boolean shareEnabled = true;
  private boolean shareAsActionEnabled = true;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Flipped on every blink tick, so the current-time label alternates between visible and
   * invisible.
   */
  private boolean timeVisible = false;
  /**
   * When true, playback of track 0 starts once a playlist and service are both available; onCreate
   * resets it to false.
   */
  private boolean pendingPlaylistRefresh;

  // Toggles the visibility of the current time while playback is paused.
  private BlinkController blinkController = new BlinkController(new Runnable()
  {
    public void run()
    {
      if (currentTimeView != null)
      {
        if (timeVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Exactly one of play and pause is shown. Pause appears only when the caller reports playing and
   * the service holds this playlist, so playback of another playlist still shows play here.
   */
  private void updatePlayPauseButtons(boolean visible)
  {
    boolean usePauseButton = visible && isPlayingThisPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (usePauseButton)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (usePauseButton)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Rebuilds the playback strip from the service. It enables seeking and shows real times only for
   * this playlist; otherwise it resets everything to 0:00 and the no_track title.
   */
  private void updatePlaybackUi()
  {
    // Looked up again on each call because onStop nulls the cached seek bar.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
          // The bar's maximum is the track duration, so progress values and service positions
          // share the same units.
          seekBar.setMax(audioService.getDuration());
          // The service's text is taken only when no real title is showing yet, so a title set by
          // a broadcast is not overwritten.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

          int pos = audioService.getCurrentPosition();
          String text;
          // A position of -1 means the service has none to report; it is shown as 0 and 0:00.
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            text = TimeFormatter.format(pos);
          } else
          {
            seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTimeText(text);

          pos = audioService.getDuration();
          text = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
          setTotalTimeText(text);

          // Starts the once-per-second polling done by progressUpdater, which re-posts itself only
          // while playing.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        } else
          seekBar.setProgress(0);

        // A fresh listener is installed on every call; it replaces the previous one rather than
        // adding to it.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public void onStopTrackingTouch(SeekBar arg0)
          {
          }

          public void onStartTrackingTouch(SeekBar arg0)
          {
          }

          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // setProgress calls made by this class also reach onProgressChanged but with fromUser
            // false, so only user drags are acted on.
            if (fromUser)
            {
              // Notify the service
              if (audioService != null)
              {
                // Seeking is sent only when the service holds this playlist, but the time label
                // follows the drag either way.
                if (isPlayingThisPlaylist())
                  audioService.seekTo(progress);

                String text = TimeFormatter.format(progress);
                setCurrentTimeText(text);
              }
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else
      // If service isn't bound or service's playlist is different from our playlist, disable seekBar.
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);

        String text = "0:00";
        setCurrentTimeText(text);

        text = "0:00";
        setTotalTimeText(text);

        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        // The list is redrawn so rows stop reflecting a playback state that no longer applies to
        // this playlist.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for error messages; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
    String name = null;
    switch (type)
    {
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * Checks in turn for mounted external storage, a playlist, a valid item, a non-live track and,
   * for ringtones only, telephony support; the first failed check shows a toast and returns. The
   * actual work is handed to SetRingtoneService.
   */
  private void setSystemSound(int trackIndex, int type)
  {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));

      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    // isValidIndex guards getItem, so a stale or out-of-range index turns into the
    // could-not-get-item toast.
    if (playlist.isValidIndex(trackIndex))
      item = playlist.getItem(trackIndex);
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream())
    {
      String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));

      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    // Only the ringtone type needs a phone-capable device; notification and alarm sounds pass on
    // any device.
    boolean cellularCapable = isCellularCapable();
    if (!cellularCapable)
    {
      if (type == RingtoneManager.TYPE_RINGTONE)
      {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }
    }

    // The item, the playlist folder and the sound type travel as extras; SetRingtoneService
    // reports back through broadcasts that SetRingtoneReceiver is registered for.
    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
    serviceIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
    serviceIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    serviceIntent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", type);
    startService(serviceIntent);
  }

  /**
   * Stores the request and asks the user to open the system write-settings screen. The flow
   * resumes in onActivityResult with request code 50, and declining or cancelling clears the
   * stored request.
   */
  private void requestWriteSettingsPermission(final int type, final int trackIndex)
  {
    pendingPermissionType = type;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            // The package URI takes the settings screen straight to this app's toggle.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialogInterface)
      {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    };

    showPermissionDialog(message, onClickListener, cancelListener);
  }

  /**
   * Second stage of setting a sound, reached once system settings may be written. It stores the
   * request, then either asks for external-storage write permission, with or without a rationale
   * dialog, or sets the sound at once when the permission is already granted.
   */
  private void startRingtoneWithPermission(int type, int trackIndex)
  {
    pendingPermissionType = type;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // The pending type (1, 2 or 3) doubles as the permission request code, so
                // onRequestPermissionsResult knows which sound kind to set.
                ActivityCompat.requestPermissions(Audio357592.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType
                );
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        };

        showPermissionDialog(message, onClickListener, cancelListener);
      } else
      // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
    } else
    {
      // Maps the menu's kind numbers to RingtoneManager types: 1 is ringtone, 2 is notification, 3
      // is alarm; any other value does nothing.
      switch (type)
      {
        case 1:
          setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      // The request is finished, so the pending state is cleared.
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; back or
   * outside-touch goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                          DialogInterface.OnCancelListener cancelListener)
  {
    new android.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Null or empty messages are ignored. Otherwise the shared toast gets the new text and is shown
   * again.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Tints the playback controls. baseColor -1 means derive the color from the toolbar theme's
   * background text color; if the theme attribute is missing, iconColor keeps its previous value.
   */
  private void applyThemeColors(int baseColor)
  {
    if (baseColor == -1)
    {
      int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (id != 0)
      {
        baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, id));
        iconColor = baseColor;
      }
    } else
      iconColor = baseColor;

    // The shuffle and repeat indicators use a secondary color derived from the toolbar background
    // and iconColor, or plain iconColor when no toolbar theme resolves.
    activeIconColor = iconColor;
    int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (id != 0)
      activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, id), iconColor);
    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null)
      image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    image = (ImageView) findViewById(R.id.pause);
    if (image != null)
      image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null)
      text.setTextColor(iconColor);

    text = (TextView) findViewById(R.id.time_current);
    if (text != null)
      text.setTextColor(iconColor);

    image = (ImageView) findViewById(R.id.prev);
    if (image != null)
      image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    image = (ImageView) findViewById(R.id.next);
    if (image != null)
      image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    // Both indicators start in activeIconColor; updateShuffleIcon and updateRepeatIcon later
    // recolor them per mode.
    image = (ImageView) findViewById(R.id.indicator_shuffle);
    if (image != null)
      image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null)
      image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    text = (TextView) findViewById(R.id.time_total);
    if (text != null)
      text.setTextColor(iconColor);
  }

  /**
   * SEQUENTIAL draws the shuffle icon in activeIconColor and SHUFFLE in iconColor, so the two
   * modes are told apart by tint alone.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      boolean useActiveColor = false;
      switch (shuffle)
      {
        case SEQUENTIAL:
          useActiveColor = true;
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          break;

        case SHUFFLE:
          useActiveColor = false;
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      int color = (useActiveColor) ? activeIconColor : iconColor;
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
   * persists the choice and optionally shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service's playlist is shuffled here only when we have no playlist or hasSameOrder
      // reports it differs from ours, so a list already shuffled above is not shuffled a second
      // time.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
        servicePlaylist.shuffle();
    }
    updateShuffleIcon(mode);

    // Stored under PLAYLIST_MODE in the app preferences, which getShuffleMode reads, so menus,
    // icons and later playlist loads all see the new mode.
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * OFF uses the plain repeat icon in activeIconColor, and ONE_TRACK switches to the repeat-one
   * icon in iconColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      int color = iconColor;
      switch (mode)
      {
        case OFF:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = activeIconColor;
          break;

        case ONE_TRACK:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          break;

        case ALL_TRACKS:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service and to the local playlist, redraws the icon and saves it under
   * REPEAT_MODE, where getRepeatMode reads it back.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);

    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * Remembers that a refresh spinner was requested before the menu existed; onCreateOptionsMenu
   * starts it once refreshItem is available, and the flag is kept across recreation.
   */
  private boolean startProgressWhenActionReady;

  /**
   * Expanding the refresh item's action view is the busy indicator. Without the item yet, for
   * example during onCreate, the request is deferred through startProgressWhenActionReady.
   */
  private void startRefreshIndicator()
  {
    boolean mustWait;
    if (refreshItem != null)
    {
      refreshItem.expandActionView();
      mustWait = false;
    } else
      mustWait = true;
    startProgressWhenActionReady = mustWait;
  }

  /**
   * Collapses the indicator and drops any deferred start, so a later menu creation does not show
   * it again.
   */
  private void stopRefreshIndicator()
  {
    if (refreshItem != null)
      refreshItem.collapseActionView();
    startProgressWhenActionReady = false;
  }

  /**
   * Runs before each showDialog. For id 2 it fills the info dialog from the trackInfo fields; for
   * id 3 it starts the metadata fetch for gettingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      // Filling happens only while showingTrackInfo is set and the dialog view has been inflated
      // by onCreateDialog.
      case 2:
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (text != null)
          {
            // An empty title falls back to the track_has_no_title string, so the title row never
            // appears blank.
            text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each optional row (artist, album, year, stream status, description) is shown with its
          // heading and divider only for non-empty text and hidden with GONE otherwise.
          // fillTrackInfo blanks artist, album and year, so those rows stay hidden for tracks it
          // fills.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (artistText != null)
              artistText.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (albumText != null)
            {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (albumText != null)
              albumText.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (yearText != null)
            {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (yearText != null)
              yearText.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (shoutcastText != null)
            {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (shoutcastText != null)
              shoutcastText.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the new text has been laid out; scrolling
              // earlier would be clamped to the old content height.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                scrollView.post(new Runnable()
                {
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (descriptionText != null)
              descriptionText.setVisibility(View.GONE);
          }
        }
        break;

      // Starts fetching info for the track chosen in the context menu. A null track posts
      // ShowTrackErrorRunnable instead.
      case 3:
        final AudioItem track = gettingTrackItem;
        if (track != null)
        {
          if (track.type.isLiveStream())
          {
            // A live stream is fetched only when isNewHtml reports its address differs from
            // lastBadHtml; otherwise the dialog opens at once with empty stream info.
            if (isNewHtml(track.uri))
            {
              gettingTrackItem = track;
              FileDialogListener listener = new FileDialogListener(this, track);
              MetadataTask shoutcastInfoTask = new MetadataTask(listener);
              trackInfoTask = shoutcastInfoTask;
              shoutcastInfoTask.execute(new String[]{track.uri});
            } else
              showTrackInfo(track, ShoutcastInfo.empty());
          } else
          {
            gettingTrackItem = track;
            TrackInfoCallback callback = new Audio357592TrackInfoListener(this, track);
            // Bundled assets are read through an AssetFileDescriptor; other tracks are fetched by
            // URI.
            if (track.isAsset())
            {
              MetadataTask assetInfoTask = new MetadataTask(callback);
              trackInfoTask = assetInfoTask;

              try
              {
                AssetFileDescriptor afd;
                // With playlist folder "music" and track uri "a.mp3", the asset path opened is
                // "music/a.mp3"; a null or empty folder leaves the uri unchanged.
                String filePath = track.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder))
                  filePath = folder + '/' + filePath;
                afd = getAssets().openFd(filePath);
                assetInfoTask.execute(afd);
              } catch (IOException exc)
              {
                // On failure, both fetch fields are cleared first, so that a cancel of the
                // progress dialog does not act on a task that never ran.
                exc.printStackTrace();
                trackInfoTask = null;
                gettingTrackItem = null;

                if (handler != null)
                  handler.post(new ShowTrackDialogRunnable(this, track));
              }
            } else
            {
              MetadataTask remoteInfoTask = new MetadataTask(callback);
              trackInfoTask = remoteInfoTask;
              remoteInfoTask.execute(new String[]{track.uri});
            }
          }
        } else
        if (handler != null)
          handler.post(new ShowTrackErrorRunnable(this));
        break;

      default:
        break;
    }
  }

  /**
   * Android creates each managed dialog once per id and reuses it until removeDialog, so per-show
   * content belongs in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
        LayoutInflater factory = LayoutInflater.from(this);
        // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
        // scroll position.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                    // Clearing the flag stops onPrepareDialog and onSaveInstanceState from
                    // treating the dialog as still open.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  public void onCancel(DialogInterface dialogInterface)
                  {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;

      case 3:
        // Indeterminate progress shown while a metadata fetch runs; cancelling it aborts the
        // fetch.
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialogInterface)
          {
            // Cancellation stops the task and clears the pending item. removeDialog makes the next
            // request build a fresh progress dialog.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              removeDialog(3);
            }
          }
        });

        dialog = progress;
        break;

      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Stops a running metadata fetch and drops the service reference before the base class tears
   * down.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Mirrors onStart: it saves an expandable playlist, cancels the cache sync, unbinds both
   * services and unregisters all three receivers.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // The save is skipped while the manager is already saving or expanding, so two writes are not
    // queued for the same file.
    if (playlistExpandable && !Audio357592_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Disconnect from the service and all our receivers.
    if (serviceBound)
    {
      // serviceBinding is reset together with serviceBound so the next onStart binds again.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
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

    // Cached views are dropped; updatePlaybackUi and setTrackTitle look them up again after
    // restart.
    titleView = null;
    seekBar = null;

    // Collapses the spinner and clears the deferred start so a stale one is not shown on return.
    stopRefreshIndicator();
  }

  /**
   * Refreshes the player type, binds both services, registers the receivers and shows the reset UI
   * state until the player connection arrives.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Guarding on serviceBinding as well as serviceBound prevents a second bind while the first
    // connection is still pending.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      // Start and bind to the service.
      Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

      // BIND_AUTO_CREATE starts the service if needed; playerConnection.onServiceConnected arrives
      // later on the main thread.
      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound)
    {
      Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null)
    {
      // The player's state, text, position, track and error broadcasts all go to one receiver,
      // which dispatches on the action.
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
      intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
      intentFilter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }

    if (playlistReceiver == null)
    {
      // The manager's load, not-loaded, saved, expanded and error broadcasts drive the playlist
      // life cycle in PlaylistManagerReceiver.
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }

    // Called before the player connects, so the strip shows the disabled 0:00 state until
    // onServiceConnected refreshes it.
    updatePlaybackUi();
  }

  /**
   * Registered in onStart for the ringtone service's success and error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "net.mivorio.dev710560.app826327.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed by
   * whichever of refreshTrackList or onServiceConnected first sees both a playlist and a service.
   */
  private int autoPlayTrack = -1;

  /**
   * Evaluates to "audio_event".
   */
  private static String analyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Applies player broadcasts to the playback strip, but only while the service holds this
   * playlist; broadcasts about other playlists are dropped before any action is read.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Ignore notifications, if the service isn't playing this playlist.
      if (!isPlayingThisPlaylist())
        return;

      if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
        intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

        // The state arrives as the enum constant's name; Enum.valueOf throws for a name that is
        // not a PlaybackState constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          // A new track is being prepared: its title is shown, pause is offered, blinking stops
          // and progress starts from 0:00.
          case Preparing:
          {
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          }

          // updatePlaybackUi reloads duration and position and restarts the one-second progress
          // polling.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Play is offered again and the current time starts blinking until playback resumes or
          // stops.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkController != null)
              blinkController.start();
            break;

          // A real title is replaced with an empty string, while the no_track text is left as it
          // is.
          case Stopped:
            resetProgress(Audio357592.this);
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          default:
            break;
        }
        // Rows are redrawn after any state change so the list reflects the new playback state.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          String text = TimeFormatter.format(position);
          setCurrentTimeText(text);
        }
      } else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
        // Empty text falls back to no_track. A real text is blanked when the service is stopped
        // and a title is already showing, which matches the Stopped handling above.
        if (text == null || text.length() == 0)
          text = getString(R.string.no_track);
        else
          // clear the text if the service is stopped and a track title is shown
          if (audioService != null)
          {
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
              text = "";
          }

        setTrackTitle(text);
      } else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action))
      {
      } else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action))
      {
        String text = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
        // Errors replace the title line; a missing message leaves the title unchanged.
        if (text != null)
          setTrackTitle(text);
      }
    }
  }

  /**
   * Stops the blink and forces the label visible, since the blink may have stopped on its hidden
   * phase.
   */
  private void stopBlinking()
  {
    if (blinkController != null && currentTimeView != null)
    {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Polls the service once a second while it plays, keeping the seek bar and current-time label
   * moving between position broadcasts.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      if (audioService != null && seekBar != null)
      {
        int pos = audioService.getCurrentPosition();
        String text;
        if (pos != -1)
        {
          seekBar.setProgress(pos);
          text = TimeFormatter.format(pos);
        } else
        {
          seekBar.setProgress(pos);
          text = "0:00";
        }
        setCurrentTimeText(text);

        // The chain ends as soon as the service is not playing; updatePlaybackUi or a Playing
        // broadcast starts it again.
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Static so it can be called with this activity; it finds the seek bar if needed and zeroes both
   * the bar and the time label.
   */
  static void resetProgress(Audio357592 audioActivity)
  {
    if (audioActivity.seekBar == null)
      audioActivity.seekBar = (SeekBar) audioActivity.findViewById(R.id.seekbar);
    if (audioActivity.seekBar != null)
      audioActivity.seekBar.setProgress(0);
    audioActivity.setCurrentTimeText("0:00");
  }

  /**
   * Asks the manager to rebuild the playlist from the four resource arrays and save the result to
   * Audio357592_playlist.json. The result arrives as PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status.
   */
  private void expandPlaylist()
  {
    Intent playlistIntent = new Intent("net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357592_PlaylistManager.class);
    // The expander is given only name, source, modes and id, no resource arrays; the manager
    // receives those array ids as intent extras.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio357592/playlist_826327_710560_357592";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Playlist resourcePlaylist = expander.build();
    // The static slot is filled before startService, so the manager finds the playlist shell when
    // it handles the intent.
    Audio357592_PlaylistManager.setLoadedPlaylist(resourcePlaylist);
    playlistIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357592_track_files);
    playlistIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357592_track_titles);
    playlistIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357592_track_descriptions);
    playlistIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357592_track_types);
    playlistIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357592_playlist.json");
    playlistIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    // The spinner runs until PLAYLIST_EXPANDED or an expansion error stops it.
    startRefreshIndicator();
  }

  /**
   * Asks the manager to read the saved playlist file, passing the age limit; the answer is
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.action.LOAD", null, this, Audio357592_PlaylistManager.class);
    loadIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357592_playlist.json");
    loadIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * The current playlist goes through the manager's static slot, which is set before the save
   * intent is sent so the service reads the right object.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.action.SAVE", null, this, Audio357592_PlaylistManager.class);
    saveIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357592_playlist.json");
    Audio357592_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Installs playlists that the manager loaded or expanded, falls back to expansion when nothing
   * was loaded, and stops the spinner on expansion results.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before playlist is replaced: true when the service has no playlist or its
        // playlist matches the old one, meaning the service should be moved onto the new instance.
        boolean playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist)));
        // Modes come from preferences, so choices made before the load override whatever the saved
        // file holds.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist resourcePlaylist = Audio357592_PlaylistManager.getLoadedPlaylist();
        if (resourcePlaylist != null)
        {
          playlist = resourcePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Carries the service's current track and player state over into the new instance before
          // it is displayed.
          mergePlaylist(Audio357592.this, playlist);

          refreshTrackList();
          updateIconsFromState();

          // The loaded playlist, now carrying current modes and track position, is written back
          // through the manager.
          savePlaylist();

          if (playingThisPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlaybackUi();

          // Same paused-means-blinking rule as when the player connects.
          if (audioService != null && isPlayingThisPlaylist() &&
                  audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            if (blinkController != null)
              blinkController.start();
          }
        }
      } else if ("net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved copy exists, so the playlist is rebuilt from resources, which also shows
        // the spinner.
        expandPlaylist();
      } else if ("net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same install steps as PLAYLIST_LOADED without the save, since the expand request already
        // asked the manager to save after expanding.
        boolean playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist resourcePlaylist = Audio357592_PlaylistManager.getLoadedPlaylist();
        if (resourcePlaylist != null)
        {
          playlist = resourcePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergePlaylist(Audio357592.this, playlist);

          refreshTrackList();
          updateIconsFromState();

          if (playingThisPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Stopped even when no playlist was handed over, so the spinner cannot stay stuck.
        stopRefreshIndicator();
      } else if ("net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      } else if ("net.mivorio.dev710560.app826327.Audio357592.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Only the expansion error needs handling here, because it is the one case with a running
        // spinner.
        String stateName = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
        if (stateName != null)
          switch (PlaylistStatus.valueOf(stateName))
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              stopRefreshIndicator();
              break;

            default:
              break;
          }
      }
    }
  }

  /**
   * Shows the current playlist, restores the saved scroll row, then performs a deferred autoplay
   * if one is waiting.
   */
  private void refreshTrackList()
  {
    if (trackList == null)
      return;

    // The first call creates the adapter, and later calls swap its playlist so the RecyclerView
    // keeps its state.
    if (trackList.getAdapter() == null)
    {
      trackList.setAdapter(
        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357592));
    } else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // listIndex is written by savePlaybackState; a missing value scrolls to the top.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int firstVisible = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(firstVisible);
    }

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
        // A deferred start never interrupts the same playlist. It plays when the service is
        // stopped, or paused on another playlist; if the service is playing, or paused on this
        // playlist, nothing happens and the request is still dropped.
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
          playTrackAt(autoPlayTrack);
        autoPlayTrack = -1;
      } else
      {
        // Without a pending refresh there is nothing to start, so the method returns before
        // clearing anything.
        if (!pendingPlaylistRefresh)
          return;
        boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
          playTrackAt(0);
      }
      pendingPlaylistRefresh = false;
    }
  }

  /**
   * Shuffle and repeat choices live in this named preferences file, separate from the activity
   * preferences used for the list position.
   */
  private SharedPreferences getAppPrefs()
  {
    return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE with OFF as the default. Enum.valueOf never returns null and throws on an
   * unknown name, so the fallbacks below run only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatName);
    }
    if (repeatMode == null)
    {
      // backup: get value from playlist...
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      // backup: get value from audioService...
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      // default: just set it to OFF if everything else fails...
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
    }
    if (shuffleMode == null)
    {
      // backup: get value from playlist...
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      // backup: get value from audioService...
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      // default: just set it to SEQUENTIAL if everything else fails...
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores the top fully visible row, plus the playlist's player state and current index, in the
   * activity preferences. Nothing is written when no layout manager exists.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int topRow = 0;
      // -1 means no row is fully visible, for example while a single tall row fills the screen;
      // the position then falls back to row 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index != -1)
        topRow = index;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", topRow);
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

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio357592_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Every entry's item id is the track index it was added with; the group id selects the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index == -1)
    {
      // task item was null
      return super.onContextItemSelected(item);
    }

    int trackIndex;
    // Groups 1 to 3 set a system sound, 4 shares, 6 shows info, 11 and 12 download (11 then
    // plays), 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress and
    // 19 deletes the cached file.
    switch (item.getGroupId())
    {
      // Write-settings permission is checked first; when missing, the request detours through
      // system settings and resumes in onActivityResult.
      case 1:
        trackIndex = item.getItemId();
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
            startRingtoneWithPermission(1, trackIndex);
          else
            requestWriteSettingsPermission(1, trackIndex);
        }
        break;

      case 2:
        trackIndex = item.getItemId();
        if (notificationSoundEnabled)
        {
          if (canWriteSettings())
            startRingtoneWithPermission(2, trackIndex);
          else
            requestWriteSettingsPermission(2, trackIndex);
        }
        break;

      case 3:
        trackIndex = item.getItemId();
        if (alarmSoundEnabled)
        {
          if (canWriteSettings())
            startRingtoneWithPermission(3, trackIndex);
          else
            requestWriteSettingsPermission(3, trackIndex);
        }
        break;

      case 4:
        if (shareEnabled)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(index);
            if (track != null)
            {
              // describeTrack wraps the details in the listening_to string; the app-name text is
              // the fallback for an empty result.
              String message = describeTrack(track);
              if (message.length() == 0)
                message = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
            } else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          if (intent != null)
            startActivity(intent);
        }
        break;

      case 6:
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(index);
          if (track != null)
          {
            track.type.isLiveStream();
            // The track is stored before showDialog(3), because onPrepareDialog reads
            // gettingTrackItem to start the fetch.
            gettingTrackItem = track;
            showDialog(3);
          }
        }
        break;

      // Download then play, for downloadable non-live tracks. A play intent carrying the track,
      // playlist id, manager prefix, title and a reload intent for the playlist file is wrapped in
      // a PendingIntent for the cache service to fire after the download.
      case 11:
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(index);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream())
          {
            // Each PendingIntent gets its own request code from IdGenerator, so the system does
            // not hand back an earlier PendingIntent with different extras.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String trackTitle = track.title;
            Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
              playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", currentPlaylist.id);
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357592_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty())
              playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", trackTitle);
            Intent loadIntent = Audio357592_PlaylistManager.createLoadIntent(this, "Audio357592_playlist.json");
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingIntent != null)
            {
              // A bound cache service is called directly; otherwise the same request is sent as a
              // DOWNLOAD intent with autoplay on.
              if (cacheService != null)
                cacheService.downloadWithOptions(track.uri, false, true, pendingIntent);
              else
              {
                Intent downloadIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                downloadIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }
              analyticsEventName();
              getActivityTitleForAnalytics();
            } else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // Download only, with autoplay off in the intent path.
      case 12:
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(index);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream())
          {
            if (cacheService != null)
              cacheService.downloadFile(track.uri);
            else
            {
              Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", track.uri);
              intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      // Cancelling needs the bound cache service; without it the selection does nothing.
      case 13:
        if (playlist != null && cacheService != null)
        {
          AudioItem track = playlist.getItem(index);
          if (track != null)
            cacheService.cancelDownload(track.uri);
        }
        break;

      case 14:
      case 15:
        playTrackAt(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop apply only when the service holds this playlist and the chosen row is its
      // current track.
      case 16:
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case 17:
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      // Resetting the current track also seeks the player to 0. For any other track only the
      // stored cache progress is zeroed, which requires a bound cache service.
      case 18:
        if (audioService != null && playlist != null)
        {
          boolean reset = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.setItemProgress(playlist.getItemKey(index), 0);
            reset = true;
          } else if (cacheService != null)
          {
            cacheService.setItemProgress(playlist.getItemKey(index), 0);
            reset = true;
          }
          if (reset)
          {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;

      // Deletes through the bound service when available, otherwise by a DELETE intent to
      // AudioCacheService.
      case 19:
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(index);
          if (track != null)
          {
            if (cacheService != null)
              cacheService.deleteCachedFile(track.uri);
            else
            {
              Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", track.uri);
              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent class names come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Reloads the content ad into the same layout that onCreate filled.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, layout);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Both icons are redrawn from the preference-backed modes, not from the playlist fields.
   */
  private void updateIconsFromState()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Hands playlist p to the service while keeping the service's current track. If the service
   * holds a different but matching object, p's current index is moved to the track the service is
   * actually playing; a non-matching playlist leaves the service untouched.
   */
  static void mergePlaylist(Audio357592 audioActivity, Playlist p)
  {
    if (audioActivity.audioService != null && p != null)
    {
      AudioService service = audioActivity.audioService;
      Playlist original = service.getPlaylist();      // this is what the service is using, if anything
      if (original != null)
      {
        Playlist.ensureLoaded();
        // With the same object there is nothing to line up, so only the player state is copied.
        boolean thisPlaylist = original == p;
        if (!thisPlaylist)
        {
          if (!original.matches(p))
            return;

          // The original's own index is trusted only when it points at the item the service is
          // playing. Otherwise the track is searched in p by item and then by uri; for example, a
          // service on "b.mp3" with p holding it at index 2 gives offset 2.
          int offset = original.getCurrentIndex();
          if (offset == -1 || !AudioItem.areSame(original.getItem(offset), audioActivity.audioService.getCurrentItem()))
          {
            offset = -1;
            AudioItem currentTrack = audioActivity.audioService.getCurrentItem();
            if (currentTrack != null)
            {
              offset = p.indexOf(currentTrack);
              if (offset == -1)
                offset = p.indexOfUri(currentTrack.uri);
            }
          }
          // An offset of -1 (not found) or any other out-of-range value leaves p's index as it
          // was.
          if (p.isValidIndex(offset))
            p.setCurrentIndex(offset);
        }

        // The new list carries the service's playback state, so rows and saved state show playing
        // or paused correctly.
        p.playerState = audioActivity.audioService.getPlaybackState();
      }

      // Reached also when the service had no playlist at all, so a freshly loaded list becomes the
      // service's list.
      audioActivity.audioService.setPlaylist(p);
      audioActivity.audioService.startIndex = 0;
    }
  }

  /**
   * Sets up controls and the list, restores track-info and menu state, then starts the playlist.
   * An expandable playlist is loaded from file (or expanded later), while a fixed one is built
   * from resources at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    boolean gotTrackInfo = false;
    super.onCreate(savedInstanceState);

    // Must exist before onStart, which registers the receivers with it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio357592_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // An inflated id of -1 keeps the id from the inflated layout's root rather than assigning a
      // new one.
      stub.setInflatedId(-1);
      View music_controls = stub.inflate();
      if (music_controls == null)
        stub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton) findViewById(R.id.next);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null)
      button.setOnClickListener(this);

    // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
    trackList = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip re-measuring itself when rows change.
    trackList.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    // Track-info flags count as in progress if either the info dialog was showing or a fetch item
    // was parcelled; that choice changes the load age limit below.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gotTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackItem != null)
        gotTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // The notification flag is read but not stored.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingPlaylistRefresh = false;
    // If the manager is already loading or expanding, its broadcast will deliver the playlist, so
    // no new request is sent.
    if (!Audio357592_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandable playlists go through the saved file; fixed ones are built here with the saved
      // modes, and refreshTrackList shows them right away.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio357592_track_types, R.array.Audio357592_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;

        // a saved playlist may be up to one day old, unless track info is being restored
        loadPlaylist((!showingTrackInfo && !gotTrackInfo) ? 86400000L : 0L);
      } else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio357592/playlist_826327_710560_357592";
        expander = expander.withResources(this, R.array.Audio357592_track_files, R.array.Audio357592_track_titles, R.array.Audio357592_track_descriptions,
                                              R.array.Audio357592_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshTrackList();
      }
    } else
    {
      // On a fresh start the flags are recomputed; after recreation they were restored from the
      // bundle above.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio357592_track_types, R.array.Audio357592_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Resumes the spinner for an expansion that started before this instance existed.
      if (Audio357592_PlaylistManager.isExpanding(this))
        startRefreshIndicator();
    }

    // Volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, layout);

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();
    // Uses the toolbar-theme colors until onToolbarSwatchReady supplies a swatch.
    applyThemeColors(-1);
  }

  /**
   * True for a non-null address that differs from lastBadHtml; a null address gives false.
   */
  private boolean isNewHtml(String html)
  {
    boolean badPage = (html != null && !html.equals(lastBadHtml));
    return badPage;
  }

  /**
   * Builds share text: the title followed by a parenthesised artist, album and year list of the
   * non-empty parts, plus the uri for remote tracks. Without a title, the uri alone is used. The
   * result is always formatted through listening_to.
   */
  private String describeTrack(AudioItem track)
  {
    String details = "";
    if (track != null)
    {
        String title = track.title;
        if (title == null || title.length() <= 0)
        {
          // when title is null, just directly store the file name...
          String filename = track.uri;
          if (filename != null && filename.length() > 0)
            details = track.uri;
        } else
        {
          details = title;

          String artist = track.artist;
          String album = track.album;
          String year = track.year;
          boolean withArtist = (artist != null && artist.length() > 0);
          boolean withAlbum = (album != null && album.length() > 0);
          boolean withYear = (year != null && year.length() > 0);

          // track details
          if (withArtist || withAlbum || withYear)
          {
            // Title "Song", artist "Band", no album, year "Y" gives "Song (Band, Y)"; with only an
            // album "Live" it gives "Song (Live)".
            details += " (";
            if (withArtist)
            {
              details += artist;
              if (withAlbum)
                details += ", " + album;
              if (withYear)
                details += ", " + year;
            } else
            if (withAlbum)
            {
              details += album;
              if (withYear)
                details += ", " + year;
            } else
            if (withYear)
              details += year;
            details += ")";
          }

          // stream url if present
          if (track.isRemote())
          {
            if (details.length() > 0)
              details += " ";
            details = details + track.uri;
          }
        }
    }
    // Runs even when details is empty, so callers get the listening_to text around an empty
    // string.
    details = getString(R.string.listening_to, details);
    return details;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Dispatches the playback-strip buttons. Play, pause and stop go to the service as intents;
   * previous and next move only the local cursor when the service is not on this playlist.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    switch (view.getId())
    {
      // Playing from the button hands our playlist to the service and starts at the playlist's
      // current index, or 0 without a playlist.
      case R.id.play:
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
          startService(intent);
          analyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.prev:
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else
        if (playlist != null)
        {
          // Only the local selection moves; the list is redrawn so the new current row shows.
          playlist.previous();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        break;

      case R.id.next:
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else
        if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        break;

      // Toggles between SEQUENTIAL and SHUFFLE, reading the current value from preferences.
      case R.id.indicator_shuffle:
        // toggle shuffle mode...
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;

      case R.id.indicator_repeat:
        // toggle repeat mode...
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        switch (repeatMode)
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
        break;

      default:
        break;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Request code 50 comes back from the write-settings screen. If permission is now granted and a
   * request is pending, the flow continues to the storage-permission step; otherwise the pending
   * request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case 50:
        boolean canWriteSettings = canWriteSettings();
        if (canWriteSettings)
        {
          if (pendingPermissionType != -1 && pendingTrackIndex != -1)
            startRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
        } else
        {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1 to 3 are the sound kinds sent by startRingtoneWithPermission. An empty result
   * array means the prompt was cancelled, and the pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
      case 2:
      case 3:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // RingtoneManager.TYPE_RINGTONE is 1 and TYPE_NOTIFICATION is 2, so those codes pass
          // through unchanged; only 3 must be mapped to TYPE_ALARM, which is 4.
          int type = (requestCode == 3) ? RingtoneManager.TYPE_ALARM : requestCode;
          setSystemSound(pendingTrackIndex, type);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Inflates the toolbar menu, pins or removes the share item, and keeps the refresh item only for
   * expandable playlists, starting a spinner that was deferred before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu items for use in the action bar
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareAsActionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
      menu.removeItem(R.id.share);

    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady)
        startRefreshIndicator();
    } else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Checks the shuffle and repeat radio items to match the preference-backed modes each time the
   * menu opens.
   */
  @SuppressWarnings("deprecation")
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null)
      {
        Playlist.ShuffleMode shuffleType = getShuffleMode();
        boolean shuffleOff = (shuffleType == Playlist.ShuffleMode.SEQUENTIAL);
        int selected = (shuffleOff ? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
        MenuItem menuItem = shuffleSubMenu.findItem(selected);
        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null)
      {
        Playlist.RepeatMode repeatType = getRepeatMode();
        int selected = R.id.repeat_mode_off;
        switch (repeatType)
        {
          case ONE_TRACK:
            selected = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selected = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            break;
        }
        MenuItem menuItem = repeatSubMenu.findItem(selected);
        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items not marked handled fall through to the base class; the result is true unless the base
   * class also declines.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId())
    {
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The scroll row and state are saved before the rebuild so refreshTrackList can return to
      // the same row.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();

        analyticsEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      // Prefers the service's now-playing text (not the no_track placeholder) plus a remote uri.
      // Without a service track it describes the playlist's current item, and the app name is the
      // last resort.
      case R.id.share:
        String message = "";
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            message = getString(R.string.listening_to, title);

          AudioItem track = audioService.getCurrentItem();
          if (track != null && track.isRemote())    // add stream url?
          {
            if (message.length() > 0)
              message += " ";
            message += track.uri;
          }
        } else
        if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          AudioItem track = playlist.getCurrentItem();
          message = describeTrack(track);
        }
        if (message.length() == 0)
          message = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        handled = true;
        break;

      // The shuffle choices leave handled false, so the base class also sees these items.
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;

      // Repeat choices are applied only with a playlist; without one they fall through to the base
      // class.
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      default:
        break;
    }
    if (!handled)
      if (!super.onOptionsItemSelected(item))
        return false;
    return true;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Each pause writes the list position and player state, so refreshTrackList can restore the row
   * after a restart.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    savePlaybackState();

    retainingConfig = false;
  }

  /**
   * Marks that the instance is being kept across a configuration change; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track-info dialog, its scroll, the menu spinner flags, expandability and the title
   * line, all under the keys onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (gettingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", gettingTrackItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog is showing; otherwise the field's last
    // value is kept and the key is not written.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollHolder = trackInfoView.findViewById(R.id.scrollview);
      if (scrollHolder != null)
      {
        trackInfoScrollY = scrollHolder.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  // Brings the cache state of every playlist item in line with the player's state.
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * Set by cacheConnection before execute; the task reads the playlist and both services from
     * it.
     */
    Audio357592 activity;

    /**
     * Walks every playlist item that has a cache entry and corrects its flags and state against
     * files on disk and the player. It returns whether any entry changed, so onPostExecute redraws
     * only when needed.
     */
    @Override
    protected Boolean doInBackground(Void... params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean updatedTrackItem = false;
      if (currentPlaylist != null && activity.cacheService != null)
      {
        boolean autocacheEnabled = CacheSettings.isCacheEnabled();
        boolean autodownloadEnabled = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          // Without a player, or on a different playlist, the current item is AudioItem.empty(),
          // so no row counts as the playing track.
          boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentItem = (playingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i)
          {
            AudioItem nextItem = activity.playlist.getItem(i);
            if (nextItem == null)
              continue;

            String downloadUrl = nextItem.uri;
            boolean sameTrack = nextItem.isSameAs(currentItem);
            // A cached flag is cleared when caching is off or the file is gone. A DOWNLOADED entry
            // whose file exists under enabled caching gets the flag; otherwise its state falls
            // back to NONE.
            if (activity.cacheService.hasCacheItem(downloadUrl))
            {
              CacheItem cacheItem = activity.cacheService.getCacheItem(downloadUrl);
              if (cacheItem.cached)
              {
                if (!(autocacheEnabled && Audio357592.isTrackCached(activity, cacheItem.fileName)))
                {
                  activity.cacheService.setItemFlag(downloadUrl, false);
                  updatedTrackItem = true;
                }
              } else
              if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if (autocacheEnabled && Audio357592.isTrackCached(activity, cacheItem.fileName))
                  activity.cacheService.setItemFlag(downloadUrl, true);
                else
                  activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.NONE);
                updatedTrackItem = true;
              }
              // The state read here drives both follow-ups: queued items download when
              // auto-download is on, and PLAYING or STREAMING entries that are not the player's
              // current track become STOPPED.
              CacheItem.CacheState currentState = cacheItem.state;
              if (autodownloadEnabled && currentState == CacheItem.CacheState.QUEUED)
              {
                if (nextItem.isDownloadable() && !nextItem.type.isLiveStream())
                  activity.cacheService.downloadFile(nextItem.uri);
              } else
              if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) &&
                      (!playingPlaylist || !sameTrack))
              {
                activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.STOPPED);
                updatedTrackItem = true;
              }
            }

            // the current track's cache state follows the player's state
            if (playingPlaylist && sameTrack)
            {
              CacheItem.CacheState playerState;
              // The current track's state mirrors the player: STREAMING or PLAYING while it plays,
              // PAUSED when paused. In any other player state the entry is left alone.
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming())
                  playerState = CacheItem.CacheState.STREAMING;
                else
                  playerState = CacheItem.CacheState.PLAYING;
              } else
              {
                if (!activity.audioService.isPaused())
                  continue;
                playerState = CacheItem.CacheState.PAUSED;
              }
              activity.cacheService.setItemStatus(downloadUrl, playerState);
              updatedTrackItem = true;
            }
          }
        } else
        {
          // Without a bound player, only the flag and file checks run; no playback state is
          // touched.
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i)
          {
            AudioItem nextItem = activity.playlist.getItem(i);
            if (nextItem == null)
              continue;

            String downloadUrl = nextItem.uri;
            if (activity.cacheService.hasCacheItem(downloadUrl))
            {
              CacheItem cacheItem = activity.cacheService.getCacheItem(downloadUrl);
              if (cacheItem.cached)
              {
                if (autocacheEnabled && Audio357592.isTrackCached(activity, cacheItem.fileName))
                  continue;
                activity.cacheService.setItemFlag(downloadUrl, false);
              } else
              {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  continue;
                if (autocacheEnabled && Audio357592.isTrackCached(activity, cacheItem.fileName))
                  activity.cacheService.setItemFlag(downloadUrl, true);
                else
                  activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.NONE);
              }
              updatedTrackItem = true;
            }
          }
        }
      }

      // The result is boxed so onPostExecute can read it.
      return new Boolean(updatedTrackItem);
    }

    /**
     * Skipped when cancelled, for example by onStop, or when the list view is gone.
     */
    @Override
    protected void onPostExecute(Boolean updatedTrackItem)
    {
      if (!isCancelled() && updatedTrackItem && activity.trackList != null)
      {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onCancelled()
    {
    }
  }

  /**
   * A track counts as cached only when the cache service is bound, a file name is given and the
   * path the service returns exists on disk.
   */
  static boolean isTrackCached(Audio357592 activity, String relativeUrl)
  {
    if (activity.cacheService == null)
      return false;

    if (relativeUrl == null || relativeUrl.length() == 0)
      return false;

    File file = new File(activity.cacheService.getCachedFilePath(relativeUrl));
    boolean cached = file.exists();
    return cached;
  }

  /**
   * Copies a track and its stream metadata into the fields that dialog 2 displays. For a stream
   * reporting song "X", the title becomes the track title, two line separators, then "X"; the
   * status block is five lines covering online state, listeners, peak, maximum and bitrate.
   */
  static void fillTrackInfo(Audio357592 audioActivity, AudioItem track, ShoutcastInfo info)
  {
    String status;
    // No metadata, or the shared empty value, leaves the title as the track's own and the status
    // text empty, which hides the status row.
    if (info == null || info == ShoutcastInfo.empty())
    {
      audioActivity.trackInfoTitle = track.title;
      status = "";
    } else
    {
      String eol = System.getProperty("line.separator");
      audioActivity.trackInfoTitle = (info.getSongTitle().length() > 0) ? track.title + eol + eol + info.getSongTitle() : track.title;

      status = audioActivity.getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
              + audioActivity.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + eol
              + audioActivity.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + eol
              + audioActivity.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + eol
              + audioActivity.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    }
    audioActivity.trackInfoShoutcast = status;

    // Artist, album and year are blanked, so onPrepareDialog hides those rows for every track
    // filled here.
    audioActivity.trackInfoArtist = "";
    audioActivity.trackInfoAlbum = "";
    audioActivity.trackInfoYear = "";

    audioActivity.trackInfoDescription = track.description;
  }

  /**
   * Ends a fetch and opens the info dialog. The fetch fields are cleared at once, while the dialog
   * work is posted to the UI thread, where the progress dialog is removed and dialog 2 is filled
   * and shown from the top.
   */
  private void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
  {
    trackInfoTask = null;
    gettingTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          removeDialog(3);

          fillTrackInfo(Audio357592.this, track, info);

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(track.uri);
        }
      });
    }
  }

  /**
   * Forwards to showTrackInfo.
   */
  static void access$3300(Audio357592 audioActivity, AudioItem track, ShoutcastInfo info)
  {
    audioActivity.showTrackInfo(track, info);
  }

  /**
   * Resets the info dialog's scroll offset and returns 0.
   */
  static int access$5100(Audio357592 audioActivity)
  {
    audioActivity.trackInfoScrollY = 0;
    return 0;
  }

  /**
   * Clears the pending info track and returns null.
   */
  static AudioItem access$5400(Audio357592 audioActivity)
  {
    audioActivity.gettingTrackItem = null;
    return null;
  }

  /**
   * Clears the current metadata task and returns null.
   */
  static MetadataTask access$5600(Audio357592 audioActivity)
  {
    audioActivity.trackInfoTask = null;
    return null;
  }

  /**
   * A tap plays the tapped row; negative positions are ignored.
   */
  @Override
  public void onItemClick(final int position)
  {
    if (position < 0)
      return;

    playTrackAt(position);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the per-row menu, using the row position as every entry's item id. The ringtone entry
   * also requires a phone-capable device, matching the check setSystemSound makes later.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem track = playlist.getItem(position);
      if (track != null)
      {
        menu.setHeaderTitle(track.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (ringtoneEnabled && isCellularCapable())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationSoundEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmSoundEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Makes position the playlist's current index and starts it in the service. Nothing starts when
   * the adapter has no item there or the service is not bound.
   */
  private void playTrackAt(int position)
  {
    if (playlist != null)
      playlist.setCurrentIndex(position);  // set playlist current index to given item...
    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        // The play intent carries only the track index; the service already has this playlist from
        // the calls above.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);
        startService(intent);

        // Dropping the cached title view makes setTrackTitle look it up again.
        titleView = null;
        // When unbound, the play intent itself is used to bind, so the UI sync in
        // onServiceConnected follows.
        if (!serviceBound)
        {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else    // otherwise make sure UI updated for next track playing...
        {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * Before Android 6.0 writing system settings needs no runtime check, so it reports true.
   */
  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canWriteSettings = Settings.System.canWrite(this);  // Check if we have write settings permission
    return canWriteSettings;
  }

  /**
   * A missing TelephonyManager counts as capable; only a reported phone type of NONE blocks
   * ringtones.
   */
  private boolean isCellularCapable()
  {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    boolean cellularCapable = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return cellularCapable;
  }

  /**
   * On return to the screen, the expandable playlist is re-expanded if the manager last expanded
   * it, or reloaded with the one-day age limit if it last saved.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdLoader.refresh();
      PlaylistStatus status = Audio357592_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  /**
   * A background of -1 leaves the controls bar color unchanged; the foreground is passed on to
   * applyThemeColors, where -1 again means use the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      controlsColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(controlsColor);
    }
    applyThemeColors(foregroundColor);
  }
}
