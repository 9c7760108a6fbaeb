/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView, drives a bound AudioService
 * for playback and uses a bound AudioCacheService for downloads. onStart binds both services and
 * registers local broadcast receivers. Those receivers then update the seek bar, title, play/pause
 * buttons and list as the player and the playlist manager report events, and onStop saves, unbinds
 * and unregisters. The playlist field is shared with the service: several paths hand it over with
 * setPlaylist, or adopt the service's instance when the two match. Shuffle and repeat modes
 * persist in shared preferences and are reapplied to each new playlist.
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

public class Audio357586 
       extends MivorioActivity 
       implements View.OnClickListener,
                  PlaylistAdapter.ItemClickListener, 
                  PlaylistAdapter.ContextMenuListener
{
  /**
   * Handles the playlist manager service's broadcasts. A loaded or expanded playlist replaces the
   * field and is pushed to the player. A missing saved playlist triggers an expansion from the
   * resource arrays. An expansion error stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // forceReload is computed against the old playlist, before it is replaced. It is true when
        // the service has no playlist or holds one matching this screen's, so the service is then
        // told to use the new instance. With no bound service it stays false, so the later
        // setPlaylist call never runs against a null service.
        boolean forceReload = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          forceReload = servicePlaylist == null || servicePlaylist.matches(playlist);
        }

        // Modes are read before the swap because the incoming playlist's own modes are overwritten
        // with these persisted ones; getShuffleMode and getRepeatMode prefer the shared
        // preferences.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager hands over its result through a static current playlist; null leaves the
        // existing playlist and list untouched.
        Playlist enhancedPlaylist = Audio357586_PlaylistManager.getCurrentPlaylist();
        if (enhancedPlaylist != null) {
          playlist = enhancedPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncServicePlaylist carries the service's current track index and playback state into
          // the new instance before the list redraws, so the highlighted row matches what is
          // playing.
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateModeIndicators();
          // Writes the newly adopted playlist back through the manager's SAVE action.
          savePlaylist();

          if (forceReload) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateControls();
          if (audioService != null) {
            // A paused track on this playlist restarts the blinking time display, which a fresh
            // activity would not otherwise show.
            if (isCurrentPlaylistPlaying()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
              }
            }
          }
        }
      }
      else if ("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist was usable, so a new one is built from the resource arrays; the
        // manager answers later with PLAYLIST_EXPANDED or ERROR.
        startPlaylistExpand();
      } 
      else if ("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same hand-over as the loaded case. No save is requested here because the expand intent
        // already asks the manager to save after expanding.
        boolean forceReload = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          forceReload = servicePlaylist == null || servicePlaylist.matches(playlist);
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist enhancedPlaylist = Audio357586_PlaylistManager.getCurrentPlaylist();
        if (enhancedPlaylist != null) {
          playlist = enhancedPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateModeIndicators();

          if (forceReload) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Runs whether or not a playlist arrived, so the spinner started by startPlaylistExpand
        // stops either way.
        stopRefreshSpinner();
      } 
      else if ("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved
      } 
      else if ("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra carries a PlaylistStatus constant name; valueOf throws
        // IllegalArgumentException for a name that is not in that enum.
        String status 
          = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");

        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
          // Only an expansion error has visible state to undo, the spinner; load and save errors
          // leave the screen as it is.
          case ERROR_SAVING:
          case ERROR_LOADING:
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

  /**
   * Mirrors AudioService broadcasts onto the controls. Playback state toggles play/pause and the
   * blinking time, position broadcasts move the seek bar, and text broadcasts set the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Take action only if the current playlist is running.

      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action)) {
        // The STATE extra holds an AudioService.PlaybackState constant name, which valueOf turns
        // back into the enum.
        String stateFlag 
          = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");

        intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

        AudioService.PlaybackState playbackState 
          = AudioService.PlaybackState.valueOf(stateFlag);

        switch (playbackState) {
          // A new track is being prepared: take the title from the service, show pause, and reset
          // the position to 0:00 before any POSITION_CHANGED arrives.
          case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopTitleBlink();

              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
            }
            break;

          // updateControls reloads duration, title and position, and schedules progressUpdater
          // while the service reports playing.
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;

          case Stopped:
            // onStop clears the seek bar reference, so it may need looking up again here.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");

            updatePlayPauseButtons(false);
            stopTitleBlink();

            // A stopped player blanks the title unless the title already shows the no-track text,
            // which stays in place.
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;

          default:
            break;
        }

        // Rows redraw so the adapter can show the new state of each track.
        RecyclerView.Adapter adapter 
          = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } 
      else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The SEEK_POSITION extra defaults to 0 when absent; the same value drives both the bar
          // and the formatted time.
          int position = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          setCurrentTime(TimeFormatter.format(position));
        }
      } 
      else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the no-track placeholder. Non-empty text is blanked while
        // the service is stopped, unless the title already shows the placeholder.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  text = "";
                }
              }
            }
          }
        }
        setTrackTitle(text);
      } 
      else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action)) {
        // Track changes are reported through the state broadcasts
      } 
      else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action)) {
        // An error replaces the title with its message; a broadcast without a message changes
        // nothing.
        String message = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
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
   * Builds the share line for one item: the title, then a parenthesised, comma-separated list of
   * the non-empty album, artist and year fields in that order, then the URI for remote items. For
   * title "Song", album "A", no artist and year "1999" the result is "Song (A, 1999)". With no
   * title the URI alone is used, and a null item gives an empty string. The text then becomes the
   * argument of the listening_to resource string.
   */
  private String formatNowPlaying(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        // The third field in the parentheses comes from the item's year field.
        String genre = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasGenre = genre != null && genre.length() > 0;
        if (hasAlbum || hasArtist || hasGenre) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasGenre) {
              title += ", " + genre;
            }
          } else {
            if (hasArtist) {
              title += artist;
              if (hasGenre) {
                title += ", " + genre;
              }
            } else {
              if (hasGenre) {
                title += genre;
              }
            }
          }
          title += ")";
        }

        // Remote items append their URI after a space, so the shared text points at the stream.
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        nowPlaying = title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    String resultText = getString(R.string.listening_to, nowPlaying);

    return resultText;
  }

  /**
   * Delay in milliseconds between progress updates, so the seek bar and time refresh once a second
   * while playing.
   */
  private static final int UPDATE_TICK = 1000;

  /**
   * Lower-cases the literal, giving "audio_event".
   */
  private static String getEventName() {
    String eventName = "Audio_event".toLowerCase();
    return eventName;
  }

  /**
   * Fields shown by the track info dialog; onSaveInstanceState saves them and onCreate restores
   * them, so the dialog survives recreation.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
  /**
   * Vertical scroll of the description in the track info dialog, captured on save and replayed
   * when the dialog is prepared.
   */
  int trackInfoScrollY;
  /**
   * True while the track info dialog is open; its OK and cancel handlers set it back to false.
   */
  boolean showingTrack;
  /**
   * Item whose metadata is being fetched. Non-null means a fetch is pending, and the item is
   * parcelled across recreation.
   */
  AudioItem trackInfoItem;
  /**
   * Running metadata fetch, kept so the progress dialog or onDestroy can cancel it.
   */
  MetadataTask infoTask;
  /**
   * URI that isNewHtml compares against; a live stream whose URI equals it skips the fetch and
   * shows empty info.
   */
  volatile String lastBadHtml;
  private View trackInfoView;

  /**
   * True for a non-null value that differs from lastBadHtml; null never counts as new.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * A cache entry counts as valid only while the cache service is bound, the file name is
   * non-empty and a file exists at the path the service builds for that name.
   */
  private boolean isCachedFileValid(String fileName) {
    return cacheService != null
             && fileName != null
             && fileName.length() > 0
             && new File(cacheService.getCachedFilePath(fileName)).exists();
  }

  /**
   * Fills the dialog fields from an item and optional stream info. With stream info, the title is
   * the item title, two line separators and the current song, and the stream block lists online
   * status, listeners, peak, maximum and bitrate on separate lines. Without it, the title is the
   * item title and the block is empty. Artist, album and year are set empty, so onPrepareDialog
   * hides those rows.
   */
  private void setTrackInfo(AudioItem trackItem, ShoutcastInfo shoutcastInfo) {
    String details;
    // empty() is compared by reference, so only that exact instance counts as no stream info.
    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
      String nl = System.getProperty("line.separator");

      if (shoutcastInfo.getSongTitle().length() > 0) {
        trackInfoTitle = trackItem.title + nl + nl + shoutcastInfo.getSongTitle();
      } else {
        trackInfoTitle = trackItem.title;
      }

      details = new StringBuilder()
                  .append(getString(shoutcastInfo.status != 0 
                                      ? R.string.metadata_status_online 
                                      : R.string.metadata_status_offline)).append(nl)
                  .append(getString(R.string.metadata_current_listeners, 
                                    Integer.valueOf(shoutcastInfo.currentListeners), 
                                    Integer.valueOf(shoutcastInfo.uniqueListeners))).append(nl)
                  .append(getString(R.string.metadata_peak_listeners, 
                                    Integer.valueOf(shoutcastInfo.peakListeners))).append(nl)
                  .append(getString(R.string.metadata_max_listeners, 
                                    Integer.valueOf(shoutcastInfo.maxListeners))).append(nl)
                  .append(getString(R.string.metadata_bitrate, 
                                    Integer.valueOf(shoutcastInfo.bitrate)))
                  .toString();
    } else {
      trackInfoTitle = trackItem.title;
      details = "";
    }

    trackInfoShoutcast = details;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = trackItem.description;
  }

  /**
   * Called when a metadata fetch finishes. It clears the pending task and item at once, then, on
   * the main thread through the handler, replaces the progress dialog with the info dialog,
   * scrolled to the top.
   */
  private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
    infoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
          @Override
          public void run() {
            // removeDialog drops the managed progress dialog rather than only hiding it.
            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            setTrackInfo(trackItem, shoutcastInfo);
            trackInfoScrollY = 0;

            showingTrack = true;

            showDialog(DIALOG_TRACK_INFO);
            isNewHtml(trackItem.uri);
          }
        });
    }
  }

  /**
   * Static helpers in this package that give other classes access to private members; this one
   * forwards to showTrackInfo.
   */
  static void access$3300(Audio357586 activity, AudioItem trackItem, ShoutcastInfo shoutcastInfo) {
    activity.showTrackInfo(trackItem, shoutcastInfo);
  }

  /**
   * Resets the track info scroll offset and returns the new value, 0.
   */
  static int access$5100(Audio357586 activity) {
    activity.trackInfoScrollY = 0;
    return 0;
  }

  /**
   * Clears the pending track info item and returns the new value, null.
   */
  static AudioItem access$5400(Audio357586 activity) {
    activity.trackInfoItem = null;
    return null;
  }

  /**
   * Clears the metadata task reference and returns null; the task itself is not cancelled here.
   */
  static MetadataTask access$5600(Audio357586 activity) {
    activity.infoTask = null;
    return null;
  }

  /**
   * Reconciles the cache service's per-track records with the files on disk and with the player,
   * off the main thread. cacheConnection starts it once the cache service connects, and onStop
   * cancels it. The loops check isCancelled between tracks, so a cancel stops them early. It
   * returns whether any record changed, and onPostExecute then redraws the list.
   */
  final class PlaylistCacheSyncTask
    extends AsyncTask<Void, Void, Boolean> 
  {
    /**
     * Set by the creator before execute; the task reads the activity's playlist and both services
     * through it.
     */
    Audio357586 activity;

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean changed = false;

      if (activity.playlist != null && activity.cacheService != null) {
        // With cache enabled, an entry is trusted only if its file exists; with it disabled, every
        // cached flag is cleared. With auto download on, QUEUED entries are started again.
        boolean useTimestamps = CacheSettings.isCacheEnabled();
        boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // Current-track comparisons apply only when the service plays this same playlist;
          // otherwise each item is compared with AudioItem.empty().
          boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

          AudioItem currentTrack
            = isCurrentPlaylist 
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();

          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentTrack = item.isSameAs(currentTrack);

              // Has this item been cached?

              if (activity.cacheService.hasCacheItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                // Flagged as cached: the flag stays only when timestamps are in use and the file
                // is present; otherwise it is cleared.
                if (cacheItem.cached) {
                  if (!(useTimestamps && activity.isCachedFileValid(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // If not valid, set state to 'None'

                  if (useTimestamps && activity.isCachedFileValid(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads restart only for downloadable, non-live items. PLAYING or
                // STREAMING marks left on any track other than the service's current one become
                // STOPPED.
                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                             && (!isCurrentPlaylist || !isCurrentTrack)) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // For the current track, mirror the audio service state in the cache.

              if (isCurrentPlaylist && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }

                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound player only the file-validity pass runs; play states are not touched.
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;

              // Has this item been cached?

              if (activity.cacheService.hasCacheItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                if (cacheItem.cached) {
                  if (!(useTimestamps && activity.isCachedFileValid(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // If not valid, set state to 'None'

                  if (useTimestamps && activity.isCachedFileValid(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      // Boxed because AsyncTask's result type is Boolean.
      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Boolean changed) {
      // A cancelled task does not redraw, even if it already changed records.
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
   * Dialog ids for showDialog: the info dialog, and the indeterminate progress dialog shown while
   * its data loads.
   */
  protected static final int DIALOG_TRACK_INFO         = 2;
  protected static final int DIALOG_TRACK_INFO_PROGRESS= 3;

  // Menu groups

  private static final int MG_RINGTONE      = 1;
  /**
   * Context menu group ids. onContextItemSelected switches on the group to pick the action, while
   * the item id carries the playlist position.
   */
  private static final int MG_NOTIFICATION  = 2;
  private static final int MG_ALARM         = 3;
  private static final int MG_SHARE         = 4;
  private static final int MG_CACHE         = 11;
  private static final int MG_DOWNLOAD      = 12;
  private static final int MG_DOWNLOADED    = 13;
  private static final int MG_PLAY          = 14;
  private static final int MG_PLAY2         = 15;
  private static final int MG_PAUSE         = 16;
  private static final int MG_STOP          = 17;
  private static final int MG_NEW_POSITION  = 18;
  private static final int MG_DELETE        = 19;
  private static final int MG_TRACK_INFO    = 6;

  // Menu items

  private static final int MI_RINGTONE      = 0;
  /**
   * Order values passed to ContextMenu.add; with equal orders, entries keep the order in which
   * they were added.
   */
  private static final int MI_NOTIFICATION  = 0;
  private static final int MI_ALARM         = 0;
  private static final int MI_SHARE         = 0;
  private static final int MI_PLAY          = 0;

  private static boolean defaultEnabled = true;

  /**
   * Last text passed to setTrackTitle. It is compared with the no-track string to decide whether
   * to overwrite the title, and it is saved across recreation.
   */
  private String statusText;
  /**
   * Passed to ResourceUtils.getAppName when share text falls back to the app name.
   */
  int fallbackColor = -1;

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static ParentChecker with the key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio357586_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Set when the player connection arrives and cleared in onDestroy; most callers check it for
   * null first.
   */
  private AudioService audioService;
  /**
   * Set when the cache service connects. The menu actions fall back to starting the service with
   * an intent while it is null.
   */
  private AudioCacheService cacheService;
  private CacheHelper cacheHelper;
  /**
   * The playlist this screen shows. It may be replaced by the manager's loaded or expanded
   * playlist, or by the service's own instance when the two match.
   */
  private Playlist playlist;
  /**
   * Cache reconciliation, started when the cache service connects and cancelled in onStop.
   */
  private Audio357586.PlaylistCacheSyncTask syncTask;

  /**
   * Created on the main thread, so runnables posted to it run there.
   */
  private final Handler handler = new Handler();
  private BlinkController blinker;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView, totalTimeView;
  private ImageButton playButton, pauseButton;
  private int toolbarColor;

  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Permission request in progress and the playlist index it applies to, with -1 for none. They
   * carry the request across the permission dialog and the system settings screen.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;

  private static final int REQUEST_RINGTONE_PERMISSION      = 1;
  private static final int REQUEST_NOTIFICATION_PERMISSION  = 2;
  private static final int REQUEST_ALARM_PERMISSION         = 3;
  /**
   * Request code for the write-settings screen, distinct from the three permission codes.
   */
  private static final int REQUEST_WRITE_SETTINGS           = 50;

  /**
   * startProgressWhenReady records a spinner request made before the options menu exists;
   * needRefreshAction decides whether the refresh item stays in the menu.
   */
  private boolean startProgressWhenReady, needRefreshAction;
  private MenuItem refreshMenuItem;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * playlistExpandable means the playlist comes through the manager rather than being built in
   * place. autoPlayTrack is the index to play once the player is ready, or -1.
   */
  private boolean playlistExpandable, autoPlayPending;
  private int autoPlayTrack = -1;

  /**
   * Ringtone, notification and alarm context-menu entries appear only while their flags are true;
   * share starts enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  private static MivorioActivity.ParentChecker parentChecker
                = new MivorioActivity.ParentChecker();

  /**
   * Below API 23 writing settings needs no runtime grant, so the result stays true; from 23 the
   * system is asked.
   */
  private boolean canWriteSettings() {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int type) {
    int resId = -1;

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
    return getString(resId);
  }

  /**
   * Second step of setting a sound. If write external storage is already granted, it calls
   * setAsRingtone straight away and clears the pending request. Otherwise the request is recorded,
   * a rationale dialog or the system prompt follows, and onRequestPermissionsResult finishes using
   * the recorded values.
   */
  private void requestStoragePermission(int requestCode, int selectedItem) {
    // Record the request in case permission isn't initially granted

    pendingRequestCode = requestCode;
    pendingRingtoneType = selectedItem;
    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, permission)
          != PackageManager.PERMISSION_GRANTED)
    {
      // Permission not granted
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Uses the recorded code, not the argument, so the dialog acts on the latest
                  // recorded request.
                  ActivityCompat.requestPermissions(Audio357586.this, 
                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Declining forgets the request, so a later result does nothing.
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
              }
            }
          };

        DialogInterface.OnCancelListener cancelListener
          = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
              }
            };
        showPermissionDialog(message, listener, cancelListener);
      } else {
        // Request permission silently (no rationale provided)
        ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
      }
    } else {
      // Permission was already granted
      switch (requestCode) {
        // Each request code maps to its RingtoneManager type; selectedItem is the playlist index.
        case REQUEST_RINGTONE_PERMISSION:
          setAsRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION_PERMISSION:
          setAsRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_PERMISSION:
          setAsRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * First step when the app may not write system settings. After the user agrees, the
   * write-settings screen opens for this package, and onActivityResult checks again and continues
   * with requestStoragePermission.
   */
  private void requestWriteSettingsPermission(int requestCode, int selectedItem) {
    // Record the request in case permission isn't initially granted

    pendingRequestCode = requestCode;
    pendingRingtoneType = selectedItem;

    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Launch settings, allowing user to make a selection
              Intent intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI makes the settings screen open on this app's entry.
              intent.setData(Uri.parse("package:net.mivorio.dev710560.app826327"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              break;
          }
        }
      };

    DialogInterface.OnCancelListener cancelListener
      = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        };
    showPermissionDialog(message, listener, cancelListener);
  }

  /**
   * One listener serves both buttons and switches on which; a dismissal by back or outside tap
   * goes to the cancel listener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener)
  {
    android.app.AlertDialog.Builder builder
      = new android.app.AlertDialog.Builder(this);

    builder.setMessage(message)
           .setPositiveButton(android.R.string.ok, listener)
           .setNegativeButton(android.R.string.cancel, listener)
           .setOnCancelListener(cancelListener);

    android.app.AlertDialog dialog = builder.create();

    dialog.show();
  }

  /**
   * Hands one playlist item, the playlist folder and the sound type to SetRingtoneService. It
   * refuses with a toast when external storage is not mounted, there is no playlist, the index
   * gives no item, the item is a live stream, or a phone ringtone is requested on a device without
   * telephony.
   */
  private void setAsRingtone(int selectedItem, final int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem item = null;

      if (playlist != null) {
        if (playlist.isValidIndex(selectedItem)) {
          item = playlist.getItem(selectedItem);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast toast = Toast.makeText(
                            this, 
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG);
            toast.show();
          } else {
            boolean hasPhoneCapability = hasTelephony();

            // Notification and alarm sounds are still allowed without telephony; only the ringtone
            // type is refused.
            if (!hasPhoneCapability && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, 
                             R.string.unable_to_set_ringtone_on_wifi, 
                             Toast.LENGTH_LONG)
                   .show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, 
                         R.string.error_could_not_get_selected_item, 
                         Toast.LENGTH_LONG)
               .show();
        }
      } else {
        Toast.makeText(this, 
                       R.string.error_no_playlist, 
                       Toast.LENGTH_LONG)
             .show();
      }
    } else {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                     Toast.LENGTH_LONG)
           .show();
    }
  }

  /**
   * Reports telephony unless TelephonyManager says PHONE_TYPE_NONE; a missing manager counts as
   * having telephony.
   */
  private boolean hasTelephony() {
    boolean hasPhoneCapability = true;
    TelephonyManager telephonyManager 
      = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        hasPhoneCapability = false;
      }
    }

    return hasPhoneCapability;
  }

  /**
   * Looks the view up lazily and caches it; calls made before the layout holds the view do
   * nothing.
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

  private boolean titleVisible = false;

  /**
   * The blinker toggles the current time view; it exists only after onCreate.
   */
  private void startTitleBlink() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Stopping also forces the time visible, so a blink stopped mid-cycle does not leave it hidden.
   * Nothing happens until the time view has been found.
   */
  private void stopTitleBlink() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * statusText is updated even if the view can't be found, so later comparisons and saved state
   * still see the intended title.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * serviceBound follows the connection. serviceBindRequested keeps onStart from binding again
   * while a bind is pending, and onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * On connect, takes the service from the binder, refreshes the controls and reconciles
   * playlists. A service with no playlist, or an empty one, gets this screen's; a matching one
   * replaces the local field so both share one instance. Any requested autoplay then runs.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

      serviceBound = true;

      // Update the controls

      updateControls();

      if (audioService != null) {
        if (isCurrentPlaylistPlaying()) {
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTitleBlink();
          }
        }
      }

      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // No playlist or size 0 on the service: hand it ours, starting at index 0, with autoplay
          // switched off.
          if (servicePlaylist == null || servicePlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
          } else {
            // A matching service playlist wins because it carries the live index and state; the
            // adapter is pointed at it too.
            if (playlist.matches(servicePlaylist)) {
              // Use the playlist held by the AudioService

              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          }

          // Play a track?

          if (autoPlayTrack >= 0) {
            // Play specified track
            playTrack(autoPlayTrack);
            // Each autoplay request is cleared once used, so a later reconnect does not replay it;
            // an explicit track takes priority over autoPlayPending, which plays index 0.
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else if (autoPlayPending) {
            // Play the first track
            playTrack(0);
            autoPlayPending = false;
          }
        }
      }

      // Indicators update even without a playlist, from the stored preferences.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag changes; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  private boolean cacheBound;
  /**
   * On connect, sets the cache's current file, preloads this screen's cache file and starts a new
   * PlaylistCacheSyncTask; each connection starts a fresh task.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preloadFile("Audio357586_cache.dat");
      syncTask = new PlaylistCacheSyncTask();
      syncTask.activity = Audio357586.this;
      syncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;

      // Only the helper is dropped; cacheService keeps its reference.
      cacheHelper = null;
    }
  };

  /**
   * Copies the service position onto the seek bar and time text, then posts itself again after
   * UPDATE_TICK while the service plays, so the loop ends once playback stops. A position of -1
   * shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentTime;

          currentTime = audioService.getCurrentPosition();

          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            setCurrentTime(TimeFormatter.format(currentTime));
          } else {
            seekBar.setProgress(currentTime);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, UPDATE_TICK);
          }
        }
      }
    }
  };

  private Toast toast = null;

  /**
   * Reuses one Toast so rapid mode changes replace the text; null or empty messages are ignored.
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
   * Preference file for the shuffle and repeat modes. List position and player state go to the
   * activity's own preferences instead.
   */
  protected static final String PREFS_NAME = "net.mivorio.dev710560.app826327.AudioActivity";
  protected static final String PREFS_POSITION = "listIndex";
  protected static final String PREFS_TRACK = "currentTrack";
  protected static final String PREFS_STATE = "playerState";

  /**
   * Mode 0 is Context.MODE_PRIVATE.
   */
  private SharedPreferences getPrefs() {
    SharedPreferences prefs 
      = getSharedPreferences(PREFS_NAME, 0);
    return prefs;
  }

  /**
   * Preference keys under which the shuffle and repeat mode names are stored.
   */
  protected static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  protected static final String REPEAT_MODE   = "REPEAT_MODE";

  /**
   * The stored name defaults to SEQUENTIAL, and valueOf throws IllegalArgumentException if it is
   * not a ShuffleMode constant. The fallbacks, playlist then service then SEQUENTIAL, apply only
   * when nothing was read.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String modeName
        = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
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
   * Same scheme as getShuffleMode: the stored name defaults to OFF, and the fallbacks are
   * playlist, service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String modeName 
        = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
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
   * Display rotation read in onCreate; -1 until then.
   */
  private int lastRotation = -1;

  /**
   * Stores the first fully visible row, or 0 when there is none, plus the playlist's player state
   * name and current index when a playlist exists. refreshPlaylistView scrolls back to that row.
   * commit writes before returning.
   */
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      int lastVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (lastVisibleItem == RecyclerView.NO_POSITION) {
        lastVisibleItem = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt(PREFS_POSITION, lastVisibleItem);
          if (playlist != null) {
            editor.putString(PREFS_STATE, playlist.playerState.name());
            editor.putInt(PREFS_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is bound and holds a playlist matching this screen's; most UI
   * updates depend on it.
   */
  private boolean isCurrentPlaylistPlaying() {
    boolean result 
      = audioService != null && playlist != null
          && playlist.matches(audioService.getPlaylist());

    return result;
  }

  /**
   * Installs newPlaylist in the service while keeping playback continuous. A different service
   * playlist that does not match is left alone and the method returns. A matching one passes its
   * current index across: when that index is -1 or no longer points at the service's current item,
   * the item is looked up in the new playlist, first as an item, then by URI. With no index and
   * the item fifth, the new index is 4. The player state is copied too.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureLoaded();
        if (servicePlaylist != newPlaylist) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          // Carry the current track over to the new playlist

          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 
                || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      // Also reached when the service had no playlist, which simply installs the new one.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Shuffle on tints the icon with the active colour and keeps its drawable; off resets the
   * drawable and tints it with the inactive colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (shuffleMode) {
        case SHUFFLE:
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case SEQUENTIAL:
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Repeat one and repeat all use the active tint and differ by icon; off shows the plain repeat
   * icon in the inactive tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (repeatMode) {
        case ONE_TRACK:
          indicator.setImageDrawable(getResources()
                      .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          indicator.setImageDrawable(getResources()
                      .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case OFF:
        default:
          indicator.setImageDrawable(getResources()
                      .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Exactly one of play and pause is visible; pause shows only while playing and the service holds
   * this screen's playlist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isCurrentPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Brings the controls in line with the service. When the service plays this playlist, the seek
   * bar is enabled, ranged to the duration and set to the position, the title and times are
   * filled, and a progress loop starts if playing. Otherwise everything resets to 0:00 with the
   * no-track title. The seek bar is looked up on each call because onStop clears it.
   */
  private void updateControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView != null) {
            // A title already set, other than the no-track placeholder, is kept rather than
            // overwritten with the service text.
            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
              setTrackTitle(audioService.getNowPlayingText());
            }
          } else {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int currentTime = audioService.getCurrentPosition();
          String currentTimeText = "0:00";
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            currentTimeText = TimeFormatter.format(currentTime);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTime(currentTimeText);

          // A duration of -1 shows 0:00.
          String totalTime = "0:00";
          int totalTimeSecs = audioService.getDuration();
          if (totalTimeSecs != -1) {
            totalTime = TimeFormatter.format(totalTimeSecs);
          }
          setTotalTime(totalTime);

          boolean playing = audioService.isPlaying();
          if (playing) {
            seekBar.postDelayed(progressUpdater, UPDATE_TICK);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Only user drags seek, and only while this playlist is the service's; the time text
        // follows the thumb whenever the service is bound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }
          @Override public void onStartTrackingTouch(SeekBar seekBar) {}
          @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");

        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Applies a mode to the local and service playlists, persists it and shows the message. The
   * service's list is reshuffled only when its order differs from the local playlist after the
   * local shuffle, so a shared instance is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String undoMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean regenerateShuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
        if (regenerateShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if (undoMessage != null && undoMessage.length() > 0) {
      showToast(undoMessage);
    }
  }

  /**
   * Pushes the repeat mode to the service and playlist, updates the icon, persists the name under
   * REPEAT_MODE and shows the optional message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String undoMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (undoMessage != null && undoMessage.length() > 0) {
      showToast(undoMessage);
    }
  }

  /**
   * The manager reads the static current playlist rather than an extra, so it is set before the
   * SAVE intent starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager.action.SAVE", null, 
                               this, Audio357586_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", 
                    "Audio357586_playlist.json");
    Audio357586_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Asks the manager to build the playlist from the resource arrays. A skeleton with the fixed
   * name, automatic source, current modes and this class's name as id is installed first. The
   * arrays travel as resource ids, and the manager saves to the playlist file when done. The
   * spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
   */
  private void startPlaylistExpand() {
    Intent expandIntent = new Intent("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager.action.EXPAND", 
                                     null, getApplicationContext(), 
                                     Audio357586_PlaylistManager.class);

    // Build a playlist with default values

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio357586/playlist_826327_710560_357586";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();

    Audio357586_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID",
                          R.array.Audio357586_track_files);
    expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID",
                          R.array.Audio357586_track_titles);
    expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                          R.array.Audio357586_track_descriptions);
    expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                          R.array.Audio357586_track_types);

    expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", 
                          "Audio357586_playlist.json");

    expandIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);
    startRefreshSpinner();
  }

  /**
   * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadIntent = new Intent("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager.action.LOAD", 
                                   null, this, 
                                   Audio357586_PlaylistManager.class);
    loadIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", 
                        "Audio357586_playlist.json");
    loadIntent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(loadIntent);
  }

  /**
   * expandActionView shows the refresh item's action view; before onCreateOptionsMenu has run, the
   * request is remembered instead.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      refreshMenuItem.expandActionView();
      startProgressWhenReady = false;
    } else {
      // The menu isn't ready yet; start once it is
      startProgressWhenReady = true;
    }
  }

  /**
   * Also clears any remembered request, so a later menu creation does not start the spinner.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      refreshMenuItem.collapseActionView();
    }

    startProgressWhenReady = false;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      // Play hands the playlist to the service and plays its current index, or 0 with no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", 
                          playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // While the service holds another playlist, previous and next only move this playlist's
        // cursor and redraw.
        if (isCurrentPlaylistPlaying()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, 
                           R.string.error_no_playlist, 
                           Toast.LENGTH_LONG)
                 .show();
          }
        }
      }

      else if (id == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter 
              = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, 
                           R.string.error_no_playlist, 
                           Toast.LENGTH_LONG)
                 .show();
          }
        }
      } 

      else if (id == R.id.indicator_shuffle) {
        // The shuffle indicator toggles between the two modes.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                         getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                         getString(R.string.audio_shuffle_is_off));
        }
      } 

      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode) {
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

          default:
            break;
        }
      }
    }
  }

  /**
   * Inflates the controls, wires the listeners and the list, and restores track info and menu
   * flags. It then obtains the playlist: expandable playlists are loaded through the manager, and
   * others are built in place from resource arrays. A manager that is already loading or expanding
   * is left alone, and the spinner restarts if it is expanding.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio357586_activity_title);

    // Inflate the player controls

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);

      // -1 is View.NO_ID, so the inflated layout keeps its own id.
      stub.setInflatedId(-1);
      View playerControls = stub.inflate();
      if (playerControls == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Blinks the current time while playback is paused

    blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
          if (currentTimeView != null) {
            // titleVisible flips on each tick, alternating the time view between visible and
            // invisible.
            if (titleVisible) {
              currentTimeView.setVisibility(View.VISIBLE);
            } else {
              currentTimeView.setVisibility(View.INVISIBLE);
            }
            titleVisible = !titleVisible;
          }
        }
      });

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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // A fixed size lets RecyclerView skip re-measuring itself when rows change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Set when track info is shown or still being fetched

    boolean trackInfoPending;

    // Restore state

    if (savedInstanceState != null) {
      // Track info counts as pending when the dialog was showing or a fetch was in flight.
      trackInfoPending 
        = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrack = trackInfoPending;

      // Keys must match those written in onSaveInstanceState.
      lastBadHtml 
        = savedInstanceState.getString("LastBad7Html");

      trackInfoItem
        = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      if (trackInfoItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast 
        = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription
        = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY
        = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = 
          savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefreshAction
        = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable 
        = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if (intent != null) {

      // Check to see if we're supposed to start the audio player

      autoPlayTrack 
        = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    // autoPlayPending starts false; only autoPlayTrack from the intent can request playback here.
    autoPlayPending = false;

    // If the PlaylistManager is still working, then leave it alone

    if (!Audio357586_PlaylistManager.isLoadingOrExpanding(this)) {
      // Decides between loading through the manager and building in place.
      playlistExpandable 
        = Playlist.isExpandable(this, R.array.Audio357586_track_types, 
                                      R.array.Audio357586_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // One day is 24*60*60*1000 = 86,400,000 ms. While track info is showing or pending, the
        // age passed is 0 instead.
        long maxAge = !showingTrack && !trackInfoPending ? 24 * 60 * 60 * 1000L
                                                         : 0L;
        loadPlaylist(maxAge);
      } else {
        // Non-expandable playlists are built synchronously and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio357586/playlist_826327_710560_357586";

        Playlist.PlaylistExpander tracksBuilder 
          = builder.withResources(this, R.array.Audio357586_track_files,
                                    R.array.Audio357586_track_titles,
                                    R.array.Audio357586_track_descriptions,
                                    R.array.Audio357586_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.id = getClass().getName();

        playlist = tracksBuilder.build();

        refreshPlaylistView();
      }
    } else {
      // On a fresh start the flags are computed here; after recreation the restored values stand.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable 
          = Playlist.isExpandable(this, R.array.Audio357586_track_types, 
                                        R.array.Audio357586_track_files);
      }

      if (Audio357586_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Volume keys control the music stream

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up ads

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, adLayout);

    // Records the display rotation at creation.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 means no toolbar colour yet, so the colours come from the toolbar theme.
    applyToolbarTheme(-1);
  }

  /**
   * Sets the active colour from the toolbar theme's text colour over its background, or to the
   * given colour, and the inactive colour to the theme's secondary text colour over that
   * background. With no toolbar theme, inactive equals active. The transport buttons, title and
   * times get the active colour; the shuffle and repeat indicators get the inactive one.
   */
  private void applyToolbarTheme(int toolbarColor) {
    if (toolbarColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
      }
    } else {
      this.activeColor = toolbarColor;
    }

    this.inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), 
                                                       this.activeColor);
    }

    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView control = (TextView) findViewById(R.id.track_title);
    if (control != null) {
      control.setTextColor(this.activeColor);
    }

    control = (TextView) findViewById(R.id.time_current);
    if (control != null) {
      control.setTextColor(this.activeColor);
    }

    ImageView indicator = (ImageView) findViewById(R.id.prev);
    if (indicator != null) {
      indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    indicator = (ImageView) findViewById(R.id.next);
    if (indicator != null) {
      indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    indicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    control = (TextView) findViewById(R.id.time_total);
    if (control != null) {
      control.setTextColor(activeColor);
    }
  }

  /**
   * Creates the adapter on first use and otherwise swaps its playlist, scrolls to the saved row,
   * then starts any pending autoplay. Playback starts only when the service is stopped, or paused
   * on another playlist, so a track playing elsewhere is not interrupted.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                  playlist,
                                                  R.layout.audio_list_row_audio357586));
    } else {
      PlaylistAdapter adapter
        = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt(PREFS_POSITION, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
        // Reads as stopped, or paused on a different playlist, because && binds tighter than ||.
        if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Returns early when nothing is pending, so autoPlayPending stays false.
        if (!autoPlayPending) {
          return;
        }
        boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Sets the playlist cursor, hands the playlist to the service and sends a play request for the
   * index. The item is fetched through the adapter; without one, or without a bound service,
   * nothing is sent.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;

      audioService.setAutoPlay(false);
      Intent intent = new Intent(
        audioService.getPlayAction(), 
        null, this, audioService.getClass());

      intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", index);
      startService(intent);

      // Cleared so the next setTrackTitle looks the view up again.
      trackTitleView = null;
      // If the player is not bound yet, the same intent is used to bind, and onServiceConnected
      // refreshes the controls.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateControls();
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the row menu; every entry uses the position as item id, so onContextItemSelected can
   * find the track. Track info appears only for a real item, and ringtone also needs telephony.
   */
  @Override
  public void onCreateItemContextMenu(
    ContextMenu contextMenu, 
    int position)
  {
    boolean isValidPosition = playlist != null && playlist.isValidIndex(position);
    if (isValidPosition) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(MG_TRACK_INFO, position, MI_PLAY, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed) {
        boolean hasPhoneCapability = hasTelephony();
        if (hasPhoneCapability) {
          contextMenu.add(MG_RINGTONE, position, MI_RINGTONE, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationAllowed) {
        contextMenu.add(MG_NOTIFICATION, position, MI_NOTIFICATION, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        contextMenu.add(MG_ALARM, position, MI_ALARM, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        contextMenu.add(MG_SHARE, position, MI_SHARE,   R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // An id of -1 carries no position here, so the superclass handles it.
    int menuItemIndex = menuItem.getItemId();
    if (menuItemIndex == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    AudioItem item;

    switch (groupId) {
      // Downloads a track and plays it when ready. A PLAY intent for this playlist and index is
      // wrapped in a PendingIntent together with a PendingIntent that reloads the playlist file,
      // and handed to the cache service, or sent to it in a DOWNLOAD intent while unbound.
      case MG_CACHE:
        if (playlist != null) {
          item = playlist.getItem(menuItemIndex);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Distinct request codes from IdGenerator keep each PendingIntent separate, since
            // getService with an equal intent and the same code returns the existing one.
            int requestId = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = item.title;

            // Intent that starts playback once the download is ready

            Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY",
                                           null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", menuItemIndex);
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio357586_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", title);
            }
            Intent loadIntent = Audio357586_PlaylistManager.createLoadIntent(this, "Audio357586_playlist.json");
            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent start = PendingIntent.getService(this, requestId, playIntent, 0);
            if (start != null) {
              if (cacheService != null) {
                cacheService.downloadWithOptions(item.uri, false, true, start);
              } else {
                Intent i = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD",
                                      null, getApplicationContext(), 
                                      AudioCacheService.class);
                i.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item.uri);
                i.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                i.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", start);
                startService(i);
              }

              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, 
                             R.string.error_unable_to_start_audio_service, 
                             Toast.LENGTH_LONG)
                   .show();
            }
          }
        }
        break;
      // Plain download without playback, for downloadable non-live items.
      case MG_DOWNLOAD:
        if (playlist != null) {
          item = playlist.getItem(menuItemIndex);
          if (item != null) {
            if (item.isDownloadable() && !item.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadFile(item.uri);
              } else {
                Intent i = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD",
                                      null, getApplicationContext(), 
                                      AudioCacheService.class);
                i.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item.uri);
                i.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                startService(i);
              }
            }
          }
        }
        break;
      // Cancels the item's download; this needs the bound cache service.
      case MG_DOWNLOADED:
        if (playlist != null && cacheService != null) {
          item = playlist.getItem(menuItemIndex);
          if (item != null) {
            cacheService.cancelDownload(item.uri);
          }
        }
        break;

      case MG_PLAY:
      case MG_PLAY2:
        playTrack(menuItemIndex);

        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop act only when the row is the current track of the playlist the service
      // holds.
      case MG_PAUSE:
        if (audioService != null) {
          if (playlist != null) {
            boolean forPlaylist 
              = playlist.matches(audioService.getPlaylist())
                  && playlist.isCurrentIndex(menuItemIndex);

            if (forPlaylist) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent 
                = new Intent(audioService.getPauseAction(), 
                             null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;

      case MG_STOP:
        if (audioService != null) {
          if (playlist != null) {
            if (playlist.matches(audioService.getPlaylist())
                  && playlist.isCurrentIndex(menuItemIndex))
            {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent 
                = new Intent(audioService.getStopAction(), 
                             null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;

      // Restarts a track from zero. The current track is seeked to 0 and its saved progress
      // cleared; any other track only has its saved progress cleared, which needs the cache
      // service.
      case MG_NEW_POSITION:
        boolean trackRefreshed = false;

        if (audioService != null) {
          if (playlist != null) {
            boolean forPlaylist
              = playlist.matches(audioService.getPlaylist())
                  && playlist.isCurrentIndex(menuItemIndex);

            if (forPlaylist) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                // Progress is keyed by the playlist's item key, not by the URI.
                cacheService.setItemProgress(playlist.getItemKey(menuItemIndex), 0);
              }
              trackRefreshed = true;
            } else {
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getItemKey(menuItemIndex), 0);
                trackRefreshed = true;
              }
            }

            if (trackRefreshed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;

      case MG_DELETE:
        if (playlist != null) {
          item = playlist.getItem(menuItemIndex);
          if (item != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(item.uri);
            } else {
              Intent i = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE",
                                    null, getApplicationContext(), 
                                    AudioCacheService.class);
              i.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", item.uri);
              startService(i);
            }
          }
        }
        break;

      // Starts the track info flow: onPrepareDialog for the progress dialog launches the fetch for
      // trackInfoItem.
      case MG_TRACK_INFO:
        if (playlist != null) {
          item = playlist.getItem(menuItemIndex);
          if (item != null) {
            item.type.isLiveStream();
            trackInfoItem = item;
            showDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        }
        break;

      // Ringtone-type actions first need settings-write access, then storage permission, and then
      // reach setAsRingtone.
      case MG_RINGTONE:
        if (ringtoneAllowed) {
          boolean canWriteSettings = canWriteSettings();
          if (canWriteSettings) {
            requestStoragePermission(REQUEST_RINGTONE_PERMISSION, menuItemIndex);
          } else {
            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, menuItemIndex);
          }
        }
        break;
      case MG_NOTIFICATION:
        if (notificationAllowed) {
          boolean canWriteSettings = canWriteSettings();
          if (canWriteSettings) {
            requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, menuItemIndex);
          } else {
            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, menuItemIndex);
          }
        }
        break;
      case MG_ALARM:
        if (alarmAllowed) {
          boolean canWriteSettings = canWriteSettings();
          if (canWriteSettings) {
            requestStoragePermission(REQUEST_ALARM_PERMISSION, menuItemIndex);
          } else {
            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, menuItemIndex);
          }
        }
        break;
      // Shares the row as plain text built by formatNowPlaying, with an app-name line when that
      // text is empty.
      case MG_SHARE:
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(menuItemIndex);
            if (selectedItem != null) {
              String shareText = formatNowPlaying(selectedItem);

              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, fallbackColor));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, 
                             R.string.error_could_not_get_selected_item, 
                             Toast.LENGTH_LONG)
                   .show();
            }
          } else {
            Toast.makeText(this, 
                           R.string.error_no_playlist, 
                           Toast.LENGTH_LONG)
                 .show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When visible, share is forced into the toolbar with the share icon; otherwise it is removed.
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          int iconId = R.drawable.ic_share_black_24dp;

          shareItem.setIcon(iconId);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needRefreshAction is set; a spinner requested before the
    // menu existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean result = super.onCreateOptionsMenu(inflater, menu, false);

    return result;
  }

  private boolean shareMenuVisible = true;

  /**
   * Handles this screen's items; any item that leaves result false, including the shuffle items
   * and unknown ids, also goes to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    switch (item.getItemId()) {

      case R.id.share:
        {
          // Shares the service's now-playing text unless it is the no-track string, followed by a
          // remote item's URI. Without a track, the playlist's current item is formatted instead,
          // and an empty result becomes the app-name line.
          String currentTrack = "";
          if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0) {
              if (!nowPlaying.equals(getString(R.string.no_track))) {
                currentTrack = getString(R.string.listening_to, nowPlaying);
              }
            }
            AudioItem item2 = audioService.getCurrentItem();
            if (item2 != null && item2.isRemote()) {
              if (currentTrack.length() > 0) {
                currentTrack += " ";
              }
              currentTrack += item2.uri;
            }
          } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
              AudioItem track = playlist.getCurrentItem();
              currentTrack = formatNowPlaying(track);
            }
          }

          if (currentTrack.length() == 0) {
            currentTrack = getString(R.string.listening_to, ResourceUtils.getAppName(this, fallbackColor));
          }

          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
          startActivity(shareIntent);
        }
        break;

      case R.id.refresh:

        // Saves the scroll row before expanding, so refreshPlaylistView returns to it.
        savePlaybackPosition();
        startPlaylistExpand();

        getEventName();
        getActivityTitleForAnalytics();

        break;

      case R.id.goto_current_track:
        Toast.makeText(this, 
                       R.string.no_current_track, 
                       Toast.LENGTH_LONG)
             .show();
        break;

      // Stops the service whichever playlist it is playing.
      case R.id.stop:
        if (audioService != null) {
          Intent intent 
            = new Intent(audioService.getStopAction(), 
                         null, 
                         this, 
                         audioService.getClass());
          startService(intent);
        }
        break;

      // Shuffle items return false, so the superclass also sees them after the change.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;

      case R.id.repeat_mode_off:
        // Repeat items need a playlist; without one the superclass handles them.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          result = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          result = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          result = false;
        }
        break;

      default:
        result = false;
        break;
    }

    if (!result) {
      if (super.onOptionsItemSelected(item)) { result = true; }
      else { result = false; }
    }
    return result;
  }

  /**
   * Checks the submenu entries that match the persisted modes, so the menu reflects changes made
   * through the indicators.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem modeOption = menu.findItem(R.id.shuffle_mode);
    if (modeOption != null) {
      SubMenu modeMenu = modeOption.getSubMenu();
      if (modeMenu != null) {
        MenuItem item 
          = modeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL 
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    modeOption = menu.findItem(R.id.repeat_mode);
    if (modeOption != null) {
      SubMenu modeMenu = modeOption.getSubMenu();
      if (modeMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        MenuItem item = null;
        switch (repeatMode) {
          case ONE_TRACK:
            item = modeMenu.findItem(R.id.repeat_mode_single);
            break;
          case ALL_TRACKS:
            item = modeMenu.findItem(R.id.repeat_mode_all);
            break;
          case OFF:
          default:
            item = modeMenu.findItem(R.id.repeat_mode_off);
            break;
        }

        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onPause() {
    // Saves the scroll row and player state each time the activity leaves the foreground.
    super.onPause();

    // Save playback position

    savePlaybackPosition();

    retainingInstance = false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write-settings screen: continue to storage permission if writing is now
    // allowed and a request is pending, otherwise forget the request.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          requestStoragePermission(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // pendingRingtoneType holds the playlist index recorded by requestStoragePermission. The
    // pending values are cleared afterwards whatever the code.
    switch (requestCode) {
      case REQUEST_RINGTONE_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_NOTIFICATION_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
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
  protected void onRestart() {
    // On return from stopped: a manager status of EXPANDED starts a new expansion, and SAVED
    // reloads with a one-day maximum age.
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Audio357586_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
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
   * Marks that the instance is being retained across a configuration change; onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDelayedAdLoad() {
    // Repeats the content ad load into the same layout once the base class signals a delayed load.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, adLayout);
  }

  /**
   * For the info dialog, fills the title and shows each of the artist, album, year, stream and
   * description rows only with a non-empty value. For the progress dialog, starts the fetch for
   * trackInfoItem; results come back through listeners that call showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrack && trackInfoView != null) {
          TextView valueControl = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (valueControl != null) {
            // An empty title shows the track_has_no_title string.
            String title 
              = trackInfoTitle != null && trackInfoTitle.length() > 0
                  ? trackInfoTitle : getString(R.string.track_has_no_title);
            valueControl.setText(title);
          }

          View valueLine;
          View labelControl;
          labelControl = trackInfoView.findViewById(R.id.artist_heading);
          valueLine = trackInfoView.findViewById(R.id.artist_line);
          valueControl = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (labelControl != null) {
              labelControl.setVisibility(View.VISIBLE);
            }
            if (valueLine != null) {
              valueLine.setVisibility(View.VISIBLE);
            }
            if (valueControl != null) {
              valueControl.setText(trackInfoArtist);
              valueControl.setVisibility(View.VISIBLE);
            }
          } else {
            if (labelControl != null) {
              labelControl.setVisibility(View.GONE);
            }
            if (valueLine != null) {
              valueLine.setVisibility(View.GONE);
            }
            if (valueControl != null) {
              valueControl.setVisibility(View.GONE);
            }
          }

          labelControl = trackInfoView.findViewById(R.id.album_heading);
          valueLine = trackInfoView.findViewById(R.id.album_line);
          valueControl = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (labelControl != null) {
              labelControl.setVisibility(View.VISIBLE);
            }
            if (valueLine != null) {
              valueLine.setVisibility(View.VISIBLE);
            }
            if (valueControl != null) {
              valueControl.setText(trackInfoAlbum);
              valueControl.setVisibility(View.VISIBLE);
            }
          } else {
            if (labelControl != null) {
              labelControl.setVisibility(View.GONE);
            }
            if (valueLine != null) {
              valueLine.setVisibility(View.GONE);
            }
            if (valueControl != null) {
              valueControl.setVisibility(View.GONE);
            }
          }

          labelControl = trackInfoView.findViewById(R.id.year_heading);
          valueLine = trackInfoView.findViewById(R.id.year_line);
          valueControl = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (labelControl != null) {
              labelControl.setVisibility(View.VISIBLE);
            }
            if (valueLine != null) {
              valueLine.setVisibility(View.VISIBLE);
            }
            if (valueControl != null) {
              valueControl.setText(trackInfoYear);
              valueControl.setVisibility(View.VISIBLE);
            }
          } else {
            if (labelControl != null) {
              labelControl.setVisibility(View.GONE);
            }
            if (valueLine != null) {
              valueLine.setVisibility(View.GONE);
            }
            if (valueControl != null) {
              valueControl.setVisibility(View.GONE);
            }
          }

          labelControl = trackInfoView.findViewById(R.id.shoutcast_heading);
          valueLine = trackInfoView.findViewById(R.id.shoutcast_line);
          valueControl = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (labelControl != null) {
              labelControl.setVisibility(View.VISIBLE);
            }
            if (valueLine != null) {
              valueLine.setVisibility(View.VISIBLE);
            }
            if (valueControl != null) {
              valueControl.setText(trackInfoShoutcast);
              valueControl.setVisibility(View.VISIBLE);
            }
          } else {
            if (labelControl != null) {
              labelControl.setVisibility(View.GONE);
            }
            if (valueLine != null) {
              valueLine.setVisibility(View.GONE);
            }
            if (valueControl != null) {
              valueControl.setVisibility(View.GONE);
            }
          }

          labelControl = trackInfoView.findViewById(R.id.description_heading);
          valueLine = trackInfoView.findViewById(R.id.description_line);
          valueControl = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (labelControl != null) {
              labelControl.setVisibility(View.VISIBLE);
            }
            if (valueLine != null) {
              valueLine.setVisibility(View.VISIBLE);
            }
            if (valueControl != null) {
              valueControl.setText(trackInfoDescription);
              valueControl.setVisibility(View.VISIBLE);

              // The scroll is posted, so it runs after the current layout pass has sized the text.
              final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroller != null) {
                scroller.post(new Runnable() {
                    @Override
                    public void run() {
                      scroller.scrollTo(0, trackInfoScrollY);
                    }
                  });
              }
            }
          } else {
            if (labelControl != null) {
              labelControl.setVisibility(View.GONE);
            }
            if (valueLine != null) {
              valueLine.setVisibility(View.GONE);
            }
            if (valueControl != null) {
              valueControl.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_TRACK_INFO_PROGRESS:
        AudioItem pendingItem = trackInfoItem;
        if (pendingItem != null) {
          // Live streams query stream metadata; a URI equal to lastBadHtml goes straight to empty
          // info.
          if (pendingItem.type.isLiveStream()) {
            if (isNewHtml(pendingItem.uri)) {
              trackInfoItem = pendingItem;
              Audio357586ShoutcastListener listener = new Audio357586ShoutcastListener(this, pendingItem);
              MetadataTask task = new MetadataTask(listener);
              infoTask = task;
              task.execute(pendingItem.uri);
            } else {
              showTrackInfo(pendingItem, ShoutcastInfo.empty());
            }
          } else {
            trackInfoItem = pendingItem;
            Audio357586TrackInfoListener listener = new Audio357586TrackInfoListener(this, pendingItem);

            // Asset items open under the playlist folder: folder "audio" and uri "a.mp3" give
            // "audio/a.mp3". Without a folder the URI is used as is.
            if (pendingItem.isAsset()) {
              // Load from the app's assets

              MetadataTask task = new MetadataTask(listener);
              infoTask = task;
              try {
                String uri = pendingItem.uri;
                String dir = playlist != null ? playlist.folder : null;
                if (dir != null && !"".equals(dir)) {
                  uri = dir + "/" + uri;
                }
                task.execute(getAssets().openFd(uri));
              } catch (IOException ex) {
                ex.printStackTrace();

                infoTask = null;
                trackInfoItem = null;

                if (handler != null) {
                  handler.post(new Audio357586TrackInfoFallbackRunnable(this, pendingItem));
                }
              }
            } else {
              MetadataTask task = new MetadataTask(listener);
              infoTask = task;
              task.execute(pendingItem.uri);
            }
          }
        } else {
          // With no pending item, the error runnable is posted.
          if (handler != null) {
            handler.post(new Audio357586TrackInfoErrorRunnable(this));
          }
        }
        break;

      default:
        break;
    }
  }

  /**
   * Builds the info dialog around a freshly inflated view kept in trackInfoView, which
   * onPrepareDialog and onSaveInstanceState read. Both OK and cancel clear showingTrack. The
   * progress dialog is indeterminate; on cancel it cancels a running fetch and removes itself.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    LayoutInflater inflater;

    switch (id) {
      case DIALOG_TRACK_INFO:
        inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        return new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          showingTrack = false;
                        }
                      })

                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          showingTrack = false;
                        }
                      })

                    .create();

      case DIALOG_TRACK_INFO_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (infoTask != null) {
                infoTask.cancel(true);
                infoTask = null;
                trackInfoItem = null;

                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              }
            }
          });

        return progressDialog;

      default:
        break;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Saves what onCreate restores, under the same keys. The description scroll offset is read from
   * the live view only while the info dialog shows; otherwise no scroll key is written and
   * onCreate uses 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrack);

    if (showingTrack) {
      if (trackInfoView != null) {
        View scrollerView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollerView != null) {
          trackInfoScrollY = scrollerView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * A toolbar colour other than -1 also fills the controls bar; the accent colour then goes to
   * applyToolbarTheme, where -1 falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(accentColor);
  }

  /**
   * Reads the player type, binds the player unless bound or already requested, binds the cache
   * unless bound, registers each of the three local receivers if missing, and refreshes the
   * controls.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;

      Intent intent 
        = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    IntentFilter filter;

    if (ringtoneReceiver == null) {
      filter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    IntentFilter playlistManagerFilter;

    if (playlistReceiver == null) {
      playlistManagerFilter 
        = new IntentFilter("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("net.mivorio.dev710560.app826327.Audio357586.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
      }
    }

    updateControls();

  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels cache
   * sync, unbinds both services, unregisters the receivers and drops cached views so later calls
   * look them up again. The spinner stops as well.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Save data

    if (playlistExpandable) {
      if (!Audio357586_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    // Unbind from service

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Cancels any running metadata fetch and drops the service reference before the base class tears
   * down.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }
}
