/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, while a
 * bound AudioCacheService tracks download and cache state for each track. The playlist is built at
 * once from resource arrays, or it is loaded, expanded and saved in the background by
 * Audio357964_PlaylistManager, which reports back by local broadcast. onStart binds both services
 * and registers three local receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so everything in between reacts to service callbacks and broadcasts. Shared fields such as
 * playlist, audioService, statusText and the refresh-spinner flags tie the handlers together.
 * State that must survive recreation goes out in onSaveInstanceState under the same keys onCreate
 * reads back.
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
import android.app.AlertDialog;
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
 * Serves as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistAdapter passes this activity to PlaylistAdapter in all
 * three roles.
 */
public class Audio357964 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /*
   * Activity lifecycle methods
   */


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Every findViewById below returns null if the layout lacks that id, so each lookup is guarded
    // and a missing control simply gets no listener.
    super.onCreate(savedInstanceState);

    // The same manager instance must register receivers in onStart and unregister them in onStop,
    // or the unregister would not find them.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio357964_activity_title);

    /*
     * Attach the player controls to the view stub defined in the layout
     */
    ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsViewStub != null)
    {
      // The stub is replaced by the music_controls layout; after inflation, findViewById no longer
      // sees the stub, only the inflated controls.
      controlsViewStub.setLayoutResource(R.layout.music_controls);
      // NO_ID stops the stub from overriding the inflated root's id, so the root keeps whatever id
      // its own layout gives it.
      controlsViewStub.setInflatedId(ViewStub.NO_ID);
      if (controlsViewStub.inflate() == null)
      {
        controlsViewStub.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached in fields because updatePlayPauseButtons toggles them again and
    // again; the other buttons only need a listener and stay local.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      repeatIndicator.setOnClickListener(this);
    }

    // recyclerView is used without a null check here and in many handlers, so the audio_main
    // layout must contain R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // use a linear layout manager
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True when the restored state says the track info dialog was open or a metadata fetch was
    // under way; its only use is choosing the max age passed to loadPlaylist.
    boolean trackInfoPending;


    if (savedInstanceState != null)
    {
      // These keys must match onSaveInstanceState exactly; a renamed key silently restores null,
      // false or 0.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      // A non-null item means the progress dialog was fetching metadata when the activity went
      // away, so this also counts as pending track info.
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
      {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Re-applying the saved status text keeps the title line from going blank until the service
      // reconnects and updatePlayerUi runs.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      // Restored so a spinner started before recreation starts again when onCreateOptionsMenu sees
      // progressPending.
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 means no track was asked for; whichever of onServiceConnected or refreshPlaylistAdapter
      // first has both a playlist and a service plays it, then resets it to -1 so it plays once.
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    /*
     * Set up the model: load the playlist, or build it from the resources.
     */
    needsInitialPlay = false;
    // While the manager is still loading, the playlist arrives later through
    // PlaylistManagerReceiver, so nothing is built here.
    if (!Audio357964_PlaylistManager.isLoading(this))
    {
      // An expandable playlist comes from the manager and can be refreshed, which is why the
      // refresh menu action is enabled with it.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio357964_track_types, R.array.Audio357964_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Playlist can be loaded directly from storage
        long mostRecent = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L; // 1 day, in milliseconds
        loadPlaylist(mostRecent);
      }
      else
      {
        // Playlist comes from the default values in resources
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The name, source, modes and id match what expandPlaylist sets, so a list built here and
        // one expanded by the manager describe the same playlist.
        builder.name = "Audio357964/playlist_826327_710560_357964";
        Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio357964_track_files, R.array.Audio357964_track_titles, R.array.Audio357964_track_descriptions, R.array.Audio357964_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle and repeat come from shared preferences, so a rebuilt list keeps the user's last
        // choice.
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = this.getClass().getName();
        // Built at once on the main thread, so the adapter can be filled right away without
        // waiting for a broadcast.
        playlist = expander.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      // On a fresh start the flags are worked out here; after recreation they were already
      // restored from the bundle.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio357964_track_types, R.array.Audio357964_track_files);
        needRefreshAction = playlistExpandable;
      }
      // If the menu does not exist yet, startRefreshSpinner only sets progressPending and
      // onCreateOptionsMenu starts the spinner later.
      if (Audio357964_PlaylistManager.isExpanding(this))
      {
        startRefreshSpinner();
      }
    }

    // Hardware volume keys then adjust the music stream even when nothing is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }
    // -1 tells applyToolbarTheme to work out the accent colour from the toolbar theme rather than
    // from a swatch.
    applyToolbarTheme(-1);
  }

  /*
   * Called whenever the user pauses the current activity, such as when the device goes to sleep
   * or when another activity comes to the foreground
   */
  @Override
  protected void onPause()
  {
    // Saving here stores the list scroll row and current track while the activity is still intact;
    // refreshPlaylistAdapter scrolls back to the stored row later.
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Called to retrieve per-instance state from an activity before it is killed.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Every value written here is read back in onCreate under the same key, so the two lists must
    // stay in step.
    super.onSaveInstanceState(outState);
    // Put only when set, so onCreate's getParcelable returns null and does not treat a fetch as
    // pending.
    if (trackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view so onPrepareDialog can restore it after
    // recreation; otherwise the previously stored trackInfoScrollY is not written.
    if (showingTrackInfo && trackInfoView != null)
    {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // First inflate the menu to the menu object
    MenuInflater inflater = getMenuInflater();
    // Items are inflated first and then removed or adjusted, so later findItem calls return null
    // for removed items.
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction)
    {
      // The share item is forced into the toolbar with its share icon whenever showShareAction is
      // set.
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
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is kept so startRefreshSpinner and stopRefreshSpinner can expand and
    // collapse its action view; null means there is no refresh action.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner asked for before the menu existed is started now that the item is available.
      if (progressPending)
      {
        startRefreshSpinner();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Radio state is taken from saved preferences every time the menu opens, so it reflects
    // changes made with the shuffle button as well.
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null)
    {
      SubMenu shuffleMenu = shuffle.getSubMenu();
      if (shuffleMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        int menuItemId = R.id.shuffle_mode_on;
        // Any mode other than SEQUENTIAL marks the "on" item.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          menuItemId = R.id.shuffle_mode_off;
        }
        MenuItem shuffleItem = shuffleMenu.findItem(menuItemId);
        if (shuffleItem != null)
        {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null)
    {
      SubMenu repeatMenu = repeat.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // OFF is the fallback, so any repeat mode not named in the switch checks the "off" item.
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        MenuItem repeatItem = repeatMenu.findItem(menuItemId);
        if (repeatItem != null)
        {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Set to true when this method fully handles the item and returns true; the shuffle cases
    // leave it false, so those items still reach the superclass after the mode changes.
    boolean refreshNeeded = false;

    switch (item.getItemId())
    {
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        // Without a playlist the repeat choice is ignored here and the item passes to the
        // superclass.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          refreshNeeded = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          refreshNeeded = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          refreshNeeded = true;
        }
        break;

      case R.id.refresh:
      {
        // The scroll row is saved before the list is rebuilt so refreshPlaylistAdapter can scroll
        // back to it once the expanded list arrives.
        savePlaybackState();
        // Starts a background expansion from resources and the refresh spinner; PLAYLIST_EXPANDED
        // later swaps the list and stops the spinner.
        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        refreshNeeded = true;
        break;
      }
      case R.id.goto_current_track:
        refreshNeeded = true;

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.stop:
      {
        // The stop intent is addressed to the running service's own class, with the action string
        // the service supplies.
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        refreshNeeded = true;
        break;
      }
      case R.id.share:
      {
        String message = "";

        // With a loaded track the text comes from the service, e.g. now-playing text "Song A" on a
        // remote item gives listening_to("Song A") followed by a space and the item's URI.
        if (audioService != null && audioService.hasTrack())
        {
          String nowPlayingText = audioService.getNowPlayingText();
          // The "no track" placeholder is not worth sharing, so it leaves the message empty and
          // the later fallback applies.
          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
          {
            message = getString(R.string.listening_to, nowPlayingText);
          }

          // Append the URI for items that can be shared by address
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            if (message.length() > 0)
            {
              message += " ";
            }
            String uri = currentItem.uri;
            message += uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          message = describeTrack(playlist.getCurrentItem());
        }

        // Last resort: shares the app name, looked up through fallbackTitleId, inside the same
        // listening_to text.
        if (message.length() == 0)
        {
          String localResult = ResourceUtils.getAppName(this, fallbackTitleId);
          message = getString(R.string.listening_to, localResult);
        }

        // Send an action to another app
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Plain-text ACTION_SEND lets the system offer any app that accepts shared text.
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
        refreshNeeded = true;
        break;

      }

    }

    if (!refreshNeeded)
    {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
    // screen; canWriteSettings is checked again directly instead of reading resultCode.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        // The permission was granted.
        if (pendingRequestCode != -1 && pendingRequestType != -1)
        {
          startSetAudioWithPermission(pendingRequestCode, pendingRequestType);
        }
      }
      else
      {
        // The permission was NOT granted.
        pendingRequestCode = -1;
        pendingRequestType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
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


  /*
   * Handle touch for main screen buttons
   * This runs when the user taps one of the buttons on the activity's user interface
   */
  @Override
  public void onClick(View view)
  {
    // A null view ends the method with no effect.
    if (view == null)
    {
      return;
    }

    String eventName = null;


    int id = view.getId();
    if (id == R.id.play)
    {
      // Without a bound service nothing can play, so the tap is dropped.
      if (audioService == null)
      {
        return;
      }
      // The service is given this playlist before the play action so the index below refers to
      // this list.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      int index = 0;
      if (playlist != null)
      {
        // Plays the list's selected track; without a playlist index 0 is sent.
        index = playlist.getCurrentIndex();
      }
      playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
      playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
      startService(playIntent);
      eventName = getAnalyticsEventName();
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When the service is playing this list, previous and next are sent to it; otherwise only
      // the selected row moves and the list is redrawn, with no playback started.
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else
      {
        if (playlist != null)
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
    }
    else if (id == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else
      {
        if (playlist != null)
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
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between the two modes and shows a toast naming the new state.
      Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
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
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
      // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
      // step.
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
    }

    if (eventName != null)
    {
      getActivityTitleForAnalytics();
    }

  }

  /* -------------------------------------------------------
   * Activity update methods
   * --------------------------------------------------- */

  @Override
  protected void onRestart()
  {
    // Coming back from stopped, an expandable playlist is refreshed according to the status the
    // manager last recorded.
    super.onRestart();

    if (playlistExpandable)
    {
      AdLoader.refresh();

      PlaylistStatus status = Audio357964_PlaylistManager.readStatus(this);
      // EXPANDED triggers a new expansion; SAVED reloads the stored file; any other status leaves
      // the current list as it is.
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before widening to long.
        long oneDayMilliseconds = 1000 * 60 * 60 * 24;
        loadPlaylist(oneDayMilliseconds);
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
  protected void onStart()
  {
    super.onStart();

    // The player type is read on each start, but the intents built in this class always send
    // PLAYER_TYPE 0.
    playerType = PodcastPreferences.getPlayerType(this);

    /*
     * If we have not already started the audio service and got ourselves bound
     * to it we start and bind to it now. This will allow the access to
     * the functions we need to actually control it. Later, we will
     * register the local receiver so that we can know what the audio
     * service is doing.
     */
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE extra
      // travel with the binding intent.
      Intent startServiceIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
      startServiceIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
      this.bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service stays bound until onStop; its connection callback starts a CacheSyncTask
    // each time it connects.
    if (!cacheBound)
    {
      Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
      this.bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered once per start and nulled in onStop, so start and
    // stop stay paired.
    if (audioServiceReceiver == null)
    {
      // This registers the local broadcast receiver so that
      // we hear from the audio engine when things happen.
      IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      // This registers the local broadcast receiver so that
      // we hear from the ringtone service when things happen.
      IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      // This registers the local broadcast receiver so that
      // we hear from the playlist engine when things happen.
      IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357964.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("net.mivorio.dev710560.app826327.Audio357964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("net.mivorio.dev710560.app826327.Audio357964.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("net.mivorio.dev710560.app826327.Audio357964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("net.mivorio.dev710560.app826327.Audio357964.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }

    // Force the controls to update based on the state of the audio service
    updatePlayerUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Another save is not queued while one is still running in the background.
    if (playlistExpandable && !Audio357964_PlaylistManager.isSaving(this))
    {
      // Save the playlist UNLESS a prior save is currently running in the background
      savePlaylist();
    }

    // Cancelling lets the loop in doInBackground stop early and keeps onPostExecute from touching
    // the list after stop.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Both flags are cleared so the next onStart binds again.
    if (serviceBound)
    {
      Audio357964.this.unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound)
    {
      Audio357964.this.unbindService(cacheConnection);
      cacheBound = false;
    }

    // Unregistering here matches the registration in onStart; without it broadcasts would keep
    // reaching a stopped activity.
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

    // Cached views are dropped so they are looked up again on the next start; a null seekBar also
    // makes progressUpdater return without rescheduling.
    trackTitleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  @Override
  protected void onDestroy()
  {
    // Cancelling the metadata fetch keeps its callback from reaching a destroyed activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      // Dialog 2 shows track details; the view is kept in a field so onPrepareDialog can fill it
      // and onSaveInstanceState can read its scroll position.
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // OK and cancel both clear the flag, so the dialog is not reopened after
                // recreation.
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
      // Dialog 3 is an indeterminate progress dialog shown while metadata is fetched.
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling stops the fetch, forgets the item and removes the dialog so the next
            // showDialog(3) builds a fresh one.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Refills the info dialog on every showing because the managed dialog instance is reused.
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // An empty or null title is replaced by the "no title" text.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional field shows its heading, divider and text only when it has content;
        // otherwise all three are hidden.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after layout, when the description's height is
            // known; scrolling earlier would stop at the old content height.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Restore the scroll position once the layout is done
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            // Returns only when the description text view exists; otherwise control falls through
            // to the final return.
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Preparing dialog 3 starts the fetch; the item was stored by the track info context action
      // just before showDialog(3).
      AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        // Live streams fetch stream metadata for a URL unless it matches the last one that failed,
        // in which case details show at once with empty stream info.
        if (item.type.isLiveStream())
        {
          if (isNewUrl(item.uri))
          {
            this.trackInfoItem = item;
            TrackDialogListener listener = new TrackDialogListener(this, item);
            MetadataTask shoutcastTask = new MetadataTask(listener);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        this.trackInfoItem = item;
        TrackInfoCallback callback = new Audio357964TrackInfoListener(this, item);
        // Asset tracks are opened from the APK assets; e.g. folder "audio" and uri "a.mp3" give
        // "audio/a.mp3", while an empty folder uses the uri alone.
        if (item.isAsset())
        {
          MetadataTask assetTask = new MetadataTask(callback);
          trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, task and item are cleared and a runnable is posted
            // instead of the fetch.
            e.printStackTrace();
            trackInfoTask = null;
            this.trackInfoItem = null;
            if (handler != null)
            {
              handler.post(new TrackDialogRunnable(this, item));
            }
            return;
          }
        }
        // Any other track is read from its URI string.
        MetadataTask metadataTask = new MetadataTask(callback);
        trackInfoTask = metadataTask;
        metadataTask.execute(new String[]{item.uri});
        return;
      }
      // With no item to describe, an error runnable is posted.
      if (handler != null)
      {
        handler.post(new Audio357964TrackInfoErrorRunnable(this));
      }
    }
  }

  /*
   * A receiver to detect when the service has finished
   * setting a ringtone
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

  /*
   * A custom class to receive messages from the playlist manager service
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * Applies results from the playlist manager: a loaded or expanded list replaces the current
     * one, a missing one triggers expansion, and an expansion error stops the spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev710560.app826327.Audio357964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // True when a service exists and either has no playlist or has one matching the current
        // list; it is worked out before playlist is replaced, so it compares against the old list.
        boolean serviceSynced = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        Playlist loadedPlaylist = Audio357964_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          // The saved modes override whatever the stored list carried, so the user's latest choice
          // wins.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Hands the list to the service and selects the track the service is playing, when both
          // lists are the same list.
          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();
          updateModeIcons();

          // Writes the loaded list back through the manager with the current modes applied.
          savePlaylist();

          if (serviceSynced)
          {
            // Sync the change to the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updatePlayerUi();

          // A paused service playing this list makes the time text blink, as in the Paused state
          // broadcast.
          if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            startBlink();
          }
        }
      }
      else if ("net.mivorio.dev710560.app826327.Audio357964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Need to expand the playlist
        expandPlaylist();
      }
      else if ("net.mivorio.dev710560.app826327.Audio357964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as PLAYLIST_LOADED but without saving, because expandPlaylist already asks
        // the manager to save after expanding.
        boolean serviceSynced = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        Playlist loadedPlaylist = Audio357964_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();
          updateModeIcons();

          if (serviceSynced)
          {
            // Sync the change to the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Stop any spinning action icons or other spinning indicators
        stopRefreshSpinner();
      }
      else if (!"net.mivorio.dev710560.app826327.Audio357964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "net.mivorio.dev710560.app826327.Audio357964.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // valueOf throws if the extra is not a PlaylistStatus name; only ERROR_EXPANDING needs a
          // response here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /*
   * A custom class to receive messages from the background AudioService
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      /*
       * If the service isn't playing this playlist, its messages have nothing to do with it,
       * so we can just ignore them without updating state or UI.
       */
      if (!isPlayingPlaylist())
      {
        return;
      }

      if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action))
      {
        // Get extra data included in the Intent
        String stateString = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
        intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

        // The STATE extra must hold a PlaybackState name; a null or unknown value makes valueOf
        // throw.
        AudioService.PlaybackState liveState = AudioService.PlaybackState.valueOf(stateString);
        switch (liveState)
        {
          // Preparing shows the pause button and resets the position to zero while the new track
          // loads.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped clears the title unless it already shows the "no track" text.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          // Paused shows play and starts the time text blinking.
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }
        // Rows are redrawn so each shows the new state.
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
          // The position also feeds the time label, so both stay in step.
          int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
        // An empty text is shown as "no track"; while stopped, a status text other than "no track"
        // is replaced with an empty title.
        if (text == null || text.length() == 0)
        {
          text = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
        {
          // Ignore text messages while stopped, once a real status text has been set
          text = "";
        }
        setTrackTitle(text);
      }
      else if (!"net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)
          && "net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action))
      {
        final String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          // The error message replaces the title; an ERROR without a message changes nothing.
          setTrackTitle(errorMessage);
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

  /**
   * Background pass that reconciles each playlist item's cache record with the files on disk and
   * with the service's playback; activity must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio357964 activity;

    @Override
    protected Object doInBackground(Object[] params)
    {
      boolean needsRefresh = false;
      // Runs on a worker thread and reads activity fields directly; it only calls the cache
      // service, and leaves the views to onPostExecute.
      Playlist activePlaylist = activity.playlist;
      if (activePlaylist != null && activity.audioCacheService != null)
      {
        // Settings are read once per run, so a change made during the run takes effect the next
        // time.
        boolean keepCacheItems = CacheSettings.isCacheEnabled();
        boolean downloadQueueItems = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          // When the service plays this list, its current item is compared against each row;
          // otherwise an empty item is used for the comparison.
          boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int numItems = activity.playlist.size();
          // The cancel(true) in onStop ends the loop at the next item.
          for (int index = 0; index < numItems && !isCancelled(); index++)
          {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean matches = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasCacheItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A cached flag with caching disabled or the file absent is cleared, while the
                // record and its path stay.
                if (cacheItem.cached)
                {
                  boolean fileExists = keepCacheItems && activity.isCachedFileAvailable(cacheItem.fileName);
                  if (!fileExists)
                  {
                    // Keep the item and its cache path; just clear the flag
                    activity.audioCacheService.setItemFlag(uri, false);
                    needsRefresh = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean fileExists = keepCacheItems && activity.isCachedFileAvailable(cacheItem.fileName);
                  if (fileExists)
                  {
                    // Keep the item and its cache path; just set the flag
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  needsRefresh = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, QUEUED downloadable items that are not live streams start
                // downloading; otherwise a PLAYING or STREAMING mark on anything but the service's
                // current item becomes STOPPED.
                if (!(downloadQueueItems && state == CacheItem.CacheState.QUEUED))
                {
                  if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  {
                    if (!(playing && matches))
                    {
                      activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                      needsRefresh = true;
                    }
                  }
                }
                else if (item.isDownloadable() && !item.type.isLiveStream())
                {
                  activity.audioCacheService.downloadFile(item.uri);
                }
              }

              // The row the service is playing takes STREAMING, PLAYING or PAUSED from the
              // service.
              if (playing && matches)
              {
                // Mirror the service's playback state on the item currently being played
                if (activity.audioService.isPlaying())
                {
                  activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  needsRefresh = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  needsRefresh = true;
                }
              }
            }
          }

        }
        else
        {
          // Without an audio service only the cached flags are reconciled; continue skips rows
          // that needed no change so they don't force a redraw.
          int numItems = activity.playlist.size();
          for (int index = 0; index < numItems && !isCancelled(); index++)
          {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.audioCacheService.hasCacheItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  boolean fileExists = keepCacheItems && activity.isCachedFileAvailable(cacheItem.fileName);
                  if (!fileExists)
                  {
                    // Keep the item and its cache path; just clear the flag
                    activity.audioCacheService.setItemFlag(uri, false);
                  }
                  else
                  {
                    continue;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean fileExists = keepCacheItems && activity.isCachedFileAvailable(cacheItem.fileName);
                  if (fileExists)
                  {
                    // Keep the item and its cache path; just set the flag
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                else
                {
                  continue;
                }
                needsRefresh = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }

      // A Boolean return tells onPostExecute whether any record changed.
      return new Boolean(needsRefresh);
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Object result)
    {
      Boolean needsRefresh = (Boolean) result;
      // The list is redrawn only if the task was not cancelled and at least one record changed.
      if (!isCancelled() && needsRefresh && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  /* --------------------------------------------------------------------------------------------------------------
   * Audio service and playlist management methods
   * ------------------------------------------------------------------------------------------------------------ */

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service; the guards below handle a null result.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlayerUi();
      // A service left paused on this list makes the time text blink as soon as the activity
      // reconnects.
      if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        startBlink();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service holding a matching non-empty list keeps its copy, so the activity shares the
        // service's current index; a service with no list or an empty one receives this activity's
        // list.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.matches(servicePlaylist))
          {
            // Adopt the service's copy of the same playlist
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            // Autoplay is switched off so handing over the list does not start playback on its
            // own.
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // An explicit track from the launch intent wins over the initial play, and both are
        // cleared once used.
        if (autoPlayIndex >= 0)
        {
          playTrack(autoPlayIndex);
          autoPlayIndex = -1;
          needsInitialPlay = false;
        }
        else if (needsInitialPlay)
        {
          playTrack(0);
          needsInitialPlay = false;
        }
      }
      // Icons are refreshed from saved preferences now that the service's modes are reachable.
      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service keeps its data in the named file and preloads the second one before the sync
      // pass runs.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Audio357964_cache.dat");
      // A new task each time, since an AsyncTask can execute only once.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio357964.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      serviceHelper = null;
    }
  };

  private void startSetAudioWithPermission(int requestCode, int itemIndex)
  {
    // The request and item are stored first so permission callbacks, which only receive a code,
    // can resume the request.
    pendingRequestCode = requestCode;
    pendingRequestType = itemIndex;

    // The storage permission must be granted before a ringtone, notification or alarm sound is
    // written.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // The context menu id doubles as the request code, so onRequestPermissionsResult
                // can tell which sound type was asked for.
                ActivityCompat.requestPermissions(Audio357964.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingRequestType = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingRequestType = -1;
          }
        };

        showPermissionDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);

      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
      // Returns while the pending fields stay set; onRequestPermissionsResult uses and then clears
      // them.
      return;
    }

    // Codes 1, 2 and 3 are the ringtone, notification and alarm context menu ids; other codes do
    // nothing.
    switch (requestCode)
    {
      case 1:
        startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  private void loadPlaylist(long maxAgeMilliseconds)
  {
    // The manager reads the named JSON file and reports PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
    // the max age goes along with it.
    Intent playlistManager = new Intent("net.mivorio.dev710560.app826327.Audio357964.PlaylistManager.action.LOAD", null, Audio357964.this, Audio357964_PlaylistManager.class);
    playlistManager.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357964_playlist.json");
    playlistManager.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(playlistManager);
  }

  private void expandPlaylist()
  {
    // The application context is used as the intent's context instead of the activity.
    Intent expandIntentExplicit = new Intent("net.mivorio.dev710560.app826327.Audio357964.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357964_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio357964/playlist_826327_710560_357964";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.id = this.getClass().getName();
    // A list shell with name, id and modes is set on the manager first; the intent then supplies
    // the four resource arrays it fills the list from.
    Audio357964_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntentExplicit.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357964_track_files);
    expandIntentExplicit.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357964_track_titles);
    expandIntentExplicit.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357964_track_descriptions);
    expandIntentExplicit.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357964_track_types);
    expandIntentExplicit.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357964_playlist.json");
    // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler does
    // not save again.
    expandIntentExplicit.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntentExplicit);

    startRefreshSpinner();
  }

  private void savePlaylist()
  {
    Intent saveIntent = new Intent("net.mivorio.dev710560.app826327.Audio357964.PlaylistManager.action.SAVE", null, Audio357964.this, Audio357964_PlaylistManager.class);
    saveIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", "Audio357964_playlist.json");
    // The intent carries only the file name, so the list to save is placed in the manager
    // beforehand.
    Audio357964_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /*
   * Hands the loaded playlist to the service, keeping the service's current
   * track selected when both playlists are the same list.
   */
  private void syncServicePlaylist(Playlist loadedPlaylist)
  {
    // With no service or no list nothing happens.
    if (audioService != null && loadedPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureLoaded();
        // The same object needs no index work; a different list that does not match is left alone
        // and the service keeps its own.
        if (servicePlaylist != loadedPlaylist)
        {
          if (!servicePlaylist.matches(loadedPlaylist))
          {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service list's current index is trusted only if the item there is the service's
          // current item; e.g. index 3 holding another item starts a search by item, then by URI.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            // Could not find the exact object, so look for the item or its URI
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = loadedPlaylist.indexOf(item);
              if (index == -1)
              {
                index = loadedPlaylist.indexOfUri(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index not found stays -1 and fails isValidIndex, so the loaded list keeps its own
          // current track.
          if (loadedPlaylist.isValidIndex(index))
          {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        // The loaded list records the service's playback state.
        loadedPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void startSetRingtoneService(int index, int type)
  {
    // External storage must be mounted before an item is handed to SetRingtoneService.
    String storageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(storageState))
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(index))
        {
          item = playlist.getItem(index);
        }
        if (item != null)
        {
          // Live streams cannot become a sound, so a toast names the chosen sound type instead.
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
          }

          // Ringtones are refused on a device without telephony; notification and alarm sounds
          // still go ahead.
          if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          // The service receives the item, the playlist folder and the RingtoneManager type.
          Intent intent = new Intent(Audio357964.this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * With the item present the spinner starts now and progressPending is false; without it
   * progressPending becomes true and onCreateOptionsMenu starts it later.
   */
  private void startRefreshSpinner()
  {
    // If the menu item doesn't exist yet, start the spinner once it is created
    boolean deferred = refreshMenuItem == null;

    if (refreshMenuItem != null)
    {
      refreshMenuItem.expandActionView();
    }

    progressPending = deferred;
  }

  private void stopRefreshSpinner()
  {
    // Clearing progressPending also cancels any spinner still waiting for the menu.
    if (refreshMenuItem != null)
    {
      refreshMenuItem.collapseActionView();
    }
    progressPending = false;
  }

  /*
   * A method to tell whether the last failure to load from a URL matches
   * a URL to be checked.
   */
  private boolean isNewUrl(String url)
  {
    // False for a null URL or for one equal to lastFailedUrl.
    return url != null && !url.equals(lastFailedUrl);
  }

  private boolean isCachedFileAvailable(String cachePath)
  {
    // The stored name is resolved to a full path by the cache service, so without a bound service
    // every file counts as unavailable.
    return audioCacheService != null && cachePath != null && cachePath.length() > 0 && new File(audioCacheService.getCachedFilePath(cachePath)).exists();
  }

  private void updatePlayerUi()
  {
    // Looked up on every call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null)
    {
      return;
    }

    // With no service, or a service playing another list, the controls show the idle state.
    if (audioService == null || !isPlayingPlaylist())
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();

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
      // The seek bar's range is the track duration, so progress values are positions in the same
      // unit.
      int max = audioService.getDuration();
      seekBar.setMax(max);
      // The title is replaced only when nothing real is shown, so a more specific status text is
      // kept.
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
      {
        // Display the last known track name
        setTrackTitle(audioService.getNowPlayingText());
      }

      int position = audioService.getCurrentPosition();
      String positionText;
      // -1 means the service has no position yet; the bar and label show zero.
      if (position != -1)
      {
        seekBar.setProgress(position);
        positionText = TimeFormatter.format(position);
      }
      else
      {
        seekBar.setProgress(0);
        positionText = "0:00";
      }
      setCurrentTimeText(positionText);

      int duration = audioService.getDuration();
      positionText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
      setTotalTimeText(positionText);

      if (audioService.isPlaying())
      {
        // The service is currently playing.
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
    else
    {
      seekBar.setProgress(0);
    }

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        // Programmatic changes from progressUpdater and the receivers also fire this listener;
        // only user drags may seek.
        if (!fromUser)
        {
          return;
        }

        if (audioService == null)
        {
          return;
        }

        // The change was initiated by the user, so seek.
        if (isPlayingPlaylist())
        {
          // Seeks only when the service plays this list; the label still follows the thumb.
          audioService.seekTo(progress);
        }
        setCurrentTimeText(TimeFormatter.format(progress));
      }

    });

    updatePlayPauseButtons(audioService.isPlaying());
  }

  private boolean isPlayingPlaylist()
  {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private void updatePlayPauseButtons(boolean showPause)
  {
    // The pause button appears only when asked for and when the service is playing this list.
    boolean getPause = showPause && isPlayingPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      // When both buttons exist, exactly one is visible.
      if (getPause)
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
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (getPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTrackTitle(String title)
  {
    // statusText is kept even when the view is absent, because it is saved with the instance state
    // and compared against "no track" elsewhere.
    statusText = title;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTimeText(String time)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(time);
    }
  }

  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      // Only progress and the time label reset; the maximum is left as it was.
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void startBlink()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  private void stopBlink()
  {
    // The time text is made visible again so a blink does not leave it hidden.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIcons()
  {
    // Both icons follow saved preferences, not the playlist fields.
    updateShuffleIcon(getSavedShuffleMode());
    updateRepeatIcon(getSavedRepeatMode());
  }

  private void showToast(String message)
  {
    if (message == null || message.length() == 0)
    {
      return;
    }

    // One Toast is reused, so quick taps replace the text rather than queue several toasts.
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

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView == null)
    {
      return;
    }

    int color;

    // ONE_TRACK swaps to the repeat-one icon; OFF uses the inactive colour and the other modes the
    // accent colour.
    switch (repeatMode)
    {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = accentColor;
        break;
      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = accentColor;
        break;
      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // The mode is applied to the service, the local list, the icon and preferences, so all of them
    // agree.
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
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
        // commit writes at once, so the next getSavedRepeatMode reads the new value.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton == null)
    {
      return;
    }

    int color;

    // SHUFFLE keeps whatever drawable the button has and only recolours it.
    switch (shuffleMode)
    {
      case SEQUENTIAL:
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE:
        color = accentColor;
        break;
      default:
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      // Turning shuffle on reorders the local list at once.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service's list is reshuffled only when it does not already have the same order as
        // the local one.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
        {
          servicePlaylist.shuffle();
        }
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
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  private void savePlaybackState()
  {
    if (layoutManager == null)
    {
      return;
    }
    // The first fully visible row; -1 (no row fully visible) is stored as 0.
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1)
    {
      index = 0;
    }

    // Stored in the activity's own preferences, separate from the mode preferences in getPrefs.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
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

  private SharedPreferences getPrefs()
  {
    // Shared by name, so mode choices live in one preferences file under a fixed name.
    return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if (prefs != null)
    {
      // A stored value must be a ShuffleMode name or valueOf throws; the fallbacks below are
      // reached only when prefs is null.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (prefs != null)
    {
      // Same scheme as the shuffle mode, defaulting to OFF when nothing is stored.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }

    // The adapter is created once with this activity as its three listeners; later calls only swap
    // its playlist.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357964));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    /*
     * Scroll the playlist to show the last visible item
     */
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // Scrolls back to the row savePlaybackState stored, defaulting to 0.
      int itemIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(itemIndex);
      }
    }

    if (playlist != null && audioService != null)
    {
      if (autoPlayIndex >= 0)
      {
        boolean sameList = playlist.matches(audioService.getPlaylist());
        boolean stopped = audioService.isStopped();
        // Plays only if the service is stopped, or paused on another list; playback already under
        // way is left running.
        if (stopped || (audioService.isPaused() && !sameList))
        {
          playTrack(autoPlayIndex);
        }
        // Cleared whether or not it played, so the request fires once.
        autoPlayIndex = -1;
        needsInitialPlay = false;
      }
      else if (needsInitialPlay)
      {
        boolean sameList = playlist.matches(audioService.getPlaylist());
        boolean stopped = audioService.isStopped();
        if (stopped || (audioService.isPaused() && !sameList))
        {
          playTrack(0);
        }
        needsInitialPlay = false;
      }
    }
  }

  private void playTrack(int index)
  {
    if (playlist != null)
    {
      // The index is set on the list before lookup, so the play intent and the list agree on the
      // selected track.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is looked up through the adapter, so nothing plays until the adapter exists.
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Cleared so the next setTrackTitle looks the view up again.
      trackTitleView = null;
      // When unbound, the play intent also binds the service, and onServiceConnected then
      // refreshes the UI.
      if (!serviceBound)
      {
        Audio357964.this.serviceBinding = true;
        Audio357964.this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlayerUi();
      }
    }
  }

  private Toast toast = null;

  private boolean hasPhoneService()
  {
    TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A null telephony manager counts as having phone service; only an explicit PHONE_TYPE_NONE
    // counts as none.
    return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private boolean canWriteSettings()
  {
    // Before Android M no runtime write-settings grant exists, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private int lastRotation = -1;

  private int autoPlayIndex = -1;

  private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
  {
    // One listener handles both buttons and tells them apart by the button value it receives.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, dialogListener)
        .setNegativeButton(android.R.string.cancel, dialogListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private String describeTrack(AudioItem item)
  {
    // Example: title "Song", album "A", artist "B" gives "Song (A, B)"; with no title the URI
    // alone is used, and the result is always wrapped in listening_to.
    String message = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        // The third part of the bracket comes from item.year.
        String genre = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasGenre = genre != null && genre.length() > 0;

        if (hasAlbum || hasArtist || hasGenre)
        {
          message = title + " (";
          if (hasAlbum)
          {
            message += album;
            if (hasArtist)
            {
              message += ", " + artist;
            }
            if (hasGenre)
            {
              message += ", " + genre;
            }
          }
          else if (hasArtist)
          {
            message += artist;
            if (hasGenre)
            {
              message += ", " + genre;
            }
          }
          else
          {
            message += genre;
          }
          message += ")";
        }
        else
        {
          message = title;
        }

        // Remote items also get their URI, after a space.
        if (item.isRemote())
        {
          if (message.length() > 0)
          {
            message += " ";
          }
          message += item.uri;
        }
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          message = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, message);
  }

  /**
   * Filled by setTrackInfo, shown by onPrepareDialog and carried across recreation in the bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Vertical scroll of the info dialog, saved with the instance state and restored after layout.
   */
  int trackInfoScrollY;

  /**
   * The item whose metadata is being fetched; non-null while dialog 3 is busy.
   */
  AudioItem trackInfoItem;
  MetadataTask trackInfoTask;

  /**
   * Compared by isNewUrl so a stream that already failed is not fetched again.
   */
  volatile String lastFailedUrl;

  boolean showingTrackInfo;

  /**
   * May be replaced by the service's own copy when both hold the same list.
   */
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /*
   * Fields that control the use of the refresh action and spinner
   */
  private boolean needRefreshAction;

  /**
   * Null whenever the menu has no refresh item or has not been created yet.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when a spinner was asked for before the menu existed; saved with the instance state.
   */
  private boolean progressPending;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private boolean canShare = true;
  private boolean showShareAction = true;
  private boolean blinkVisible = false;

  private TextView trackTitleView;
  private View trackInfoView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheSyncTask;
  private final Handler handler = new Handler();
  private CacheHelper serviceHelper;

  private SeekBar seekBar;
  private String statusText;

  /**
   * serviceBound is true once connected; serviceBinding is true from bindService until onStop,
   * blocking a second bind.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound;

  private static boolean debugMode = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  int fallbackTitleId = -1;
  /**
   * Each tick flips the time text between visible and invisible while paused; the timing lives in
   * BlinkController.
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

  private boolean needsInitialPlay;
  private boolean playlistExpandable;
  private boolean retainingInstance;

  /**
   * Both start with the same value and are replaced by applyToolbarTheme.
   */
  private int accentColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  /**
   * -1 means no request is pending; set before asking for a permission and cleared once it is
   * handled or refused.
   */
  private int pendingRequestType = -1;
  private int pendingRequestCode = -1;

  private PlayerType playerType = PlayerType.STREAM;

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio357964_activity_title);
  }

  private static String getAnalyticsEventName()
  {
    // Always "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      // Returns without rescheduling once the service or seek bar is gone, which ends the loop.
      if (audioService == null || seekBar == null)
      {
        return;
      }

      // Update the progress bar
      int position = audioService.getCurrentPosition();
      seekBar.setProgress(position);
      if (position != -1)
      {
        setCurrentTimeText(TimeFormatter.format(position));
      }
      else
      {
        setCurrentTimeText("0:00");
      }

      // Reschedules itself every 1000 ms only while the service keeps playing.
      if (audioService.isPlaying())
      {
        // The service is currently playing.
        // Queue up another call in a second.
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  private int toolbarColor;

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

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    // audio_main must contain the ids looked up in onCreate, including the recycler, which is not
    // null-checked.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int themeColor)
  {
    // -1 means no swatch; the controls bar then keeps its background.
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    // The theme colour also recolours the player controls.
    applyToolbarTheme(themeColor);
  }

  private void applyToolbarTheme(int themeColor)
  {
    int themeId;
    // With -1 the accent becomes a text colour readable on the toolbar theme's background; if that
    // theme attribute is unset, the previous accent is kept.
    if (themeColor == -1)
    {
      themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, themeId));
        accentColor = themeColor;
      }
    }
    else
    {
      accentColor = themeColor;
    }

    // inactiveColor starts equal to the accent and becomes a secondary text colour when a toolbar
    // theme exists.
    inactiveColor = accentColor;

    themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      themeColor = ThemeUtils.getThemeBackgroundColor(this, themeId);
      inactiveColor = ThemeUtils.getSecondaryTextColor(themeColor, accentColor);
    }

    ImageView btnImage = (ImageView) findViewById(R.id.play);
    if (btnImage != null)
    {
      btnImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    btnImage = (ImageView) findViewById(R.id.pause);
    if (btnImage != null)
    {
      btnImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }

    btnImage = (ImageView) findViewById(R.id.prev);
    if (btnImage != null)
    {
      btnImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    btnImage = (ImageView) findViewById(R.id.next);
    if (btnImage != null)
    {
      btnImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat start in the inactive colour; updateRepeatIcon and updateShuffleIcon
    // recolour them for their modes.
    btnImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if (btnImage != null)
    {
      btnImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    btnImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (btnImage != null)
    {
      btnImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }


  }

  private void setTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    String shoutcast;
    // Compared by reference with ShoutcastInfo.empty(), so only real stream metadata adds the
    // extra lines.
    if (info != null && info != ShoutcastInfo.empty())
    {
      String newline = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0)
      {
        // The stream's current song follows the item title after a blank line.
        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
      }
      else
      {
        trackInfoTitle = item.title;
      }
      // A non-zero status reads as online, zero as offline; listener counts and bitrate follow on
      // separate lines.
      String currentStatus = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      shoutcast = currentStatus + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(R.string.metadata_max_listeners, info.maxListeners) + newline + getString(R.string.metadata_bitrate, info.bitrate);
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    // Clearing the task first means the progress dialog's cancel handler no longer finds a running
    // task.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // Runs on the main thread: removes the progress dialog, fills the fields, resets the
          // scroll and opens dialog 2.
          removeDialog(3);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewUrl(item.uri);
        }
      });
    }
  }

  static void access$3300(Audio357964 activity, AudioItem item, ShoutcastInfo info)
  {
    // Static entry point that shows the track info dialog for the given activity.
    activity.showTrackInfo(item, info);
  }

  static int access$5100(Audio357964 activity)
  {
    // Resets the stored scroll offset and returns the new value, 0.
    activity.trackInfoScrollY = 0;
    return 0;
  }

  static AudioItem access$5400(Audio357964 activity)
  {
    // Clears the pending track info item and returns the cleared value.
    activity.trackInfoItem = null;
    return null;
  }

  static MetadataTask access$5600(Audio357964 activity)
  {
    // Clears the running metadata task and returns the cleared value.
    activity.trackInfoTask = null;
    return null;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Reloads the content ad once the delayed load fires.
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /*
   * Called when the user selects a track in the list
   */
  @Override
  public void onItemClick(int index)
  {
    // Negative indexes are ignored.
    if (index < 0)
    {
      return;
    }

    playTrack(index);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    // Invalid rows get no menu.
    if (playlist == null || !playlist.isValidIndex(index))
    {
      return;
    }
    AudioItem item = playlist.getItem(index);

    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      // The group id carries the action and the item id carries the row, which is how
      // onContextItemSelected reads them back; e.g. sharing row 4 gives group 4, item 4.
      menu.add(CONTEXT_MENU_ID_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Ringtone also needs phone service, matching the check in startSetRingtoneService.
    if (canSetRingtone && hasPhoneService())
    {
      menu.add(Audio357964.CONTEXT_MENU_ID_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
    }
    if (canSetNotification)
    {
      menu.add(Audio357964.CONTEXT_MENU_ID_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (canSetAlarm)
    {
      menu.add(Audio357964.CONTEXT_MENU_ID_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (canShare)
    {
      menu.add(Audio357964.CONTEXT_MENU_ID_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  /**
   * 1 to 3 also serve as storage permission request codes, matched in onRequestPermissionsResult.
   */
  private static final int CONTEXT_MENU_ID_RINGTONE = 1;
  private static final int CONTEXT_MENU_ID_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_ID_ALARM = 3;
  private static final int CONTEXT_MENU_ID_SHARE = 4;
  private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_ID_PLAY = 14;
  private static final int CONTEXT_MENU_ID_PLAY_NOW = 15;
  private static final int CONTEXT_MENU_ID_PAUSE = 16;
  private static final int CONTEXT_MENU_ID_STOP = 17;
  private static final int CONTEXT_MENU_ID_RESTART = 18;
  private static final int CONTEXT_MENU_ID_DELETE = 19;



  /*
   * Callback to handle context menu events
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id holds the row index set in onCreateItemContextMenu; -1 is passed to the
    // superclass.
    int itemIndex = item.getItemId();

    if (itemIndex == -1)
    {
      return super.onContextItemSelected(item);
    }

    int menuId = item.getGroupId();

    String eventName = null;

    Intent contextMenuIntent;
    switch (menuId)
    {
      case CONTEXT_MENU_ID_TRACK_INFO:
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(itemIndex);
          if (selectedItem != null)
          {
            selectedItem.type.isLiveStream();
            // The item is stored before showDialog(3) so onPrepareDialog can start its metadata
            // fetch.
            trackInfoItem = selectedItem;
            showDialog(3);
          }
        }
        return true;

      case CONTEXT_MENU_ID_RINGTONE:
      {
        if (canSetRingtone)
        {
          // Write-settings access is checked first; the storage permission is checked next, inside
          // startSetAudioWithPermission.
          if (canWriteSettings())
          {
            startSetAudioWithPermission(CONTEXT_MENU_ID_RINGTONE, itemIndex);
          }
          else
          {
            requestWriteSettingsPermission(CONTEXT_MENU_ID_RINGTONE, itemIndex);
          }
        }
        return true;
      }
      case CONTEXT_MENU_ID_NOTIFICATION:
      {
        if (canSetNotification)
        {
          if (canWriteSettings())
          {
            startSetAudioWithPermission(CONTEXT_MENU_ID_NOTIFICATION, itemIndex);
          }
          else
          {
            requestWriteSettingsPermission(CONTEXT_MENU_ID_NOTIFICATION, itemIndex);
          }
        }
        return true;
      }
      case CONTEXT_MENU_ID_ALARM:
      {
        if (canSetAlarm)
        {
          if (canWriteSettings())
          {
            startSetAudioWithPermission(CONTEXT_MENU_ID_ALARM, itemIndex);
          }
          else
          {
            requestWriteSettingsPermission(CONTEXT_MENU_ID_ALARM, itemIndex);
          }
        }
        return true;
      }
      case CONTEXT_MENU_ID_SHARE:
      {
        if (canShare)
        {
          Intent shareIntent = null;
          int prompt = R.string.error_no_playlist;
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(itemIndex);
            if (selectedItem != null)
            {
              String message = describeTrack(selectedItem);

              // describeTrack always wraps its text in listening_to, so this fallback applies only
              // if that string comes out empty.
              if (message.length() == 0)
              {
                String localResult = ResourceUtils.getAppName(this, fallbackTitleId);
                message = getString(R.string.listening_to, localResult);
              }

              // Send an action to another app
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            }
            else
            {
              prompt = R.string.error_could_not_get_selected_item;
            }
          }

          if (shareIntent != null)
          {
            startActivity(shareIntent);
          }
          else
          {
            Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
          }
        }
        return true;
      }

      case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY:
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(itemIndex);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
          {
            // Each PendingIntent gets a fresh request code, so it is not matched with an earlier
            // one and its extras are kept.
            int requestCode = IdGenerator.next();

            Playlist currentPlaylist = playlist;
            String title = selectedItem.title;

            // Play intent the cache service fires after downloading; it names the track, the
            // playlist id and the manager prefix.
            Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", itemIndex);
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
            {
              playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357964_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty())
            {
              playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
            }

            Intent managerIntent = Audio357964_PlaylistManager.createLoadIntent(this, "Audio357964_playlist.json");
            // A pending load intent goes along so the playlist can be reloaded from its file when
            // playback starts.
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));

            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            if (pendingIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // The bound service is called directly; otherwise a DOWNLOAD intent starts the service
            // with the autoplay intent attached.
            if (audioCacheService != null)
            {
              audioCacheService.downloadWithOptions(selectedItem.uri, false, true, pendingIntent);
            }
            else
            {
              Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", selectedItem.uri);
              cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
              cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", pendingIntent);

              startService(cacheIntent);
            }
            eventName = getAnalyticsEventName();
          }
        }
        break;

      case CONTEXT_MENU_ID_DOWNLOAD:
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(itemIndex);
          // Only downloadable items that are not live streams can be downloaded.
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.downloadFile(selectedItem.uri);
            }
            else
            {
              Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", selectedItem.uri);
              cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);

              startService(cacheIntent);
            }
          }
        }
        break;

      case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null)
        {
          AudioItem selectedItem = playlist.getItem(itemIndex);
          if (selectedItem != null)
          {
            audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;

      case CONTEXT_MENU_ID_PLAY:
      case CONTEXT_MENU_ID_PLAY_NOW:
        playTrack(itemIndex);
        eventName = getAnalyticsEventName();
        break;


      case CONTEXT_MENU_ID_PAUSE:
      {
        if (audioService != null && playlist != null)
        {
          boolean isPlaylist = playlist.matches(audioService.getPlaylist());
          // Pause and stop act only when the row is the current track of the list the service is
          // playing.
          if (isPlaylist && playlist.isCurrentIndex(itemIndex))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            contextMenuIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(contextMenuIntent);
          }
        }
        break;
      }
      case CONTEXT_MENU_ID_STOP:
      {
        if (audioService != null && playlist != null)
        {
          boolean isPlaylist = playlist.matches(audioService.getPlaylist());
          if (isPlaylist && playlist.isCurrentIndex(itemIndex))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            contextMenuIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(contextMenuIntent);
          }
        }
        break;
      }
      case CONTEXT_MENU_ID_RESTART:
      {
        boolean refreshUi = false;
        if (audioService != null && playlist != null)
        {
          boolean isPlaylist = playlist.matches(audioService.getPlaylist());
          // The current track is rewound in the service and its cached progress reset; any other
          // row only has its cached progress reset.
          if (isPlaylist && playlist.isCurrentIndex(itemIndex))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            // Reset the cached progress as well
            if (audioCacheService != null)
            {
              audioCacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
            }
            refreshUi = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
            refreshUi = true;
          }

          if (refreshUi)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case CONTEXT_MENU_ID_DELETE:
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(itemIndex);
          if (selectedItem != null)
          {
            // The bound service deletes directly; otherwise a DELETE intent is sent.
            if (audioCacheService != null)
            {
              audioCacheService.deleteCachedFile(selectedItem.uri);
            }
            else
            {
              Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", selectedItem.uri);
              startService(cacheIntent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    // eventName is set only by download-and-play and play.
    if (eventName != null)
    {
      getActivityTitleForAnalytics();
    }

    return true;
  }

  private void requestWriteSettingsPermission(int requestCode, int itemIndex)
  {
    // Stored before the dialog so onActivityResult can resume the request after the system
    // settings screen.
    pendingRequestCode = requestCode;
    pendingRequestType = itemIndex;

    // Create a dialog explaining why the app needs the permission,
    // and pass in the implementation for what to do after the user presses
    // the OK and Cancel buttons.
    final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the write-settings page for this app; request code 50 routes
            // the return to onActivityResult.
            intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // The permission request was denied
            pendingRequestCode = -1;
            pendingRequestType = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        // The permission request was denied
        pendingRequestCode = -1;
        pendingRequestType = -1;
      }
    };

    showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] results)
  {
    // The request code is the context menu id passed to requestPermissions, and pendingRequestType
    // holds the row index.
    switch (requestCode)
    {
      case CONTEXT_MENU_ID_RINGTONE:
      {
        // If request is cancelled, the result arrays are empty.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
        {
          // The permission was granted, so launch the operation
          startSetRingtoneService(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case CONTEXT_MENU_ID_NOTIFICATION:
      {
        // If request is cancelled, the result arrays are empty.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
        {
          // The permission was granted, so launch the operation
          startSetRingtoneService(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case CONTEXT_MENU_ID_ALARM:
      {
        // If request is cancelled, the result arrays are empty.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
        {
          // The permission was granted, so launch the operation
          startSetRingtoneService(pendingRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, results);
        break;
    }
    // Cleared in every case, so a later result cannot reuse a stale row.
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  /*
   * Returns the display name of a ringtone type
   */
  private String getTypeLabel(int type)
  {
    // Only the three RingtoneManager types have labels; any other type throws.
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }
}
