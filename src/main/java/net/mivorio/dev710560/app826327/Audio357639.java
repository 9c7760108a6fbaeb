/*
 * Runs a playlist screen for audio tracks: it shows the tracks in a RecyclerView with play, pause,
 * previous, next, shuffle and repeat controls, drives playback through a bound AudioService, and
 * takes download and cache state from a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks Audio357639_PlaylistManager to load or expand it, and the
 * manager answers with a local broadcast that PlaylistManagerReceiver handles. onStart binds both
 * services and registers the receivers; onStop saves, cancels the background CacheRefreshTask,
 * unbinds and unregisters. The fields playlist, audioService and audioCacheService are shared by
 * the receivers, the service connections, the background task and the UI handlers, and
 * playerConnection reconciles this activity's playlist with the one the service holds. Context
 * menu entries lead to track info dialogs, downloads, playback commands and a permission flow for
 * setting a track as ringtone, notification or alarm sound.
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

public class Audio357639
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request codes for the storage permission flow that also name the sound kind being set:
     * requestRingtonePermission passes them to requestPermissions and keeps them in
     * pendingPermissionType, and onRequestPermissionsResult switches on them, so the three values
     * must stay distinct.
     */
    static final private int SET_RINGTONE_PERMISSION = 1;
    static final private int SET_NOTIFICATION_PERMISSION = 2;
    static final private int SET_ALARM_PERMISSION = 3;

    /**
     * Managed dialog ids. The progress dialog is shown first; its onPrepareDialog starts the
     * metadata fetch, and the fetch ends in showTrackInfo, which shows TRACK_INFO_DIALOG.
     */
    static final private int TRACK_INFO_DIALOG = 2;
    static final private int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Key in Activity.getPreferences(MODE_PRIVATE) for the first fully visible row, written by
     * savePlaybackState and read back by refreshPlaylistView to restore the scroll position.
     */
    static final private String RECYCLER_INDEX_KEY = "listIndex";
    /**
     * Playlist file named in every load, save and expand request to the manager and in the reload
     * intent built for download-and-play.
     */
    static final private String PLAYLIST_FILENAME = "Audio357639" + "_playlist.json";

    static private boolean enabledByDefault = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    static private MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Reconciles each playlist item's cache record with the files on disk and, when the player
     * service is bound, with the service's playback state, on a background thread. doInBackground
     * returns a Boolean telling whether any record changed, and onPostExecute then redraws the
     * list. The activity field must be set before execute(), as cacheConnection does, because
     * doInBackground dereferences it at once; onStop cancels the task with cancel(true).
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio357639 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override protected Object doInBackground(Object[] objects)
        {
            Playlist playlist = activity.playlist;
            boolean dataChanged = false;

            // Without a playlist or a bound cache service there is nothing to check, so
            // dataChanged stays false and onPostExecute leaves the list alone.
            if (playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run. With caching disabled cachedFileExists can
                // never become true, so every item flagged as cached loses its flag and every
                // DOWNLOADED item falls back to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the player service bound, the loop also corrects playback states and starts
                // queued downloads; the else branch below runs the same file checks without
                // either.
                if (activity.audioService != null)
                {
                    // haveService is true only when the service is playing a playlist that matches
                    // this one; otherwise AudioItem.empty() is used as the comparison item, and
                    // both later playback branches test haveService as well.
                    boolean haveService = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = haveService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    // isCancelled() is tested before each item, so the cancel(true) from onStop
                    // ends the scan between items rather than after the whole playlist.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // Computed once and used twice: to decide whether a PLAYING or
                            // STREAMING record is stale, and to copy the service's live state onto
                            // this item.
                            boolean isServiceItem = item.isSameAs(serviceItem);

                            // Validate the cache flags against the cached files...
                            if (activity.audioCacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached keeps its flag only if its file name
                                // is non-empty and a file exists at getCachedFilePath(fileName);
                                // for example a flagged record whose file was deleted has its flag
                                // cleared, and the list is marked as changed.
                                if (cacheItem.cached)
                                {
                                    boolean cachedFileExists = false;

                                    if (cacheEnabled && activity.audioCacheService != null)
                                    {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0)
                                        {
                                            File cachedFile = new File(activity.audioCacheService.getCachedFilePath(fileName));
                                            if (cachedFile.exists())
                                                cachedFileExists = true;
                                        }
                                    }

                                    if (!cachedFileExists)
                                    {
                                        // Cached file is gone, fix the flag...
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else
                                {
                                    // An unflagged record in state DOWNLOADED is settled one way
                                    // or the other: an existing file restores the flag, a missing
                                    // one resets the state to NONE, and in both cases dataChanged
                                    // becomes true.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean cachedFileExists = false;

                                        if (cacheEnabled && activity.audioCacheService != null)
                                        {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0)
                                            {
                                                File cachedFile = new File(activity.audioCacheService.getCachedFilePath(fileName));
                                                if (cachedFile.exists())
                                                    cachedFileExists = true;
                                            }
                                        }

                                        if (cachedFileExists)
                                        {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }

                                // The state tested below comes from the cacheItem fetched at the
                                // top of this item, not from a fresh lookup after the corrections
                                // above.
                                CacheItem.CacheState state = cacheItem.state;

                                // If cache item is queued for download, start it if needed...
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Queued records start downloading only with auto-download on,
                                    // and only for downloadable items that are not live streams;
                                    // starting a download does not set dataChanged.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }

                                // If item was marked as playing but the service isn't playing it, mark it STOPPED...
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record on an item the service is not
                                    // playing, or with no matching service at all, is reset to
                                    // STOPPED so the row no longer shows it as active.
                                    if (!haveService || !isServiceItem)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // Mirror the service's playback state on its current item...
                            if (haveService && isServiceItem)
                            {
                                // Runs whether or not the item has a cache record. Playing maps to
                                // STREAMING or PLAYING by isStreaming(), paused maps to PAUSED,
                                // and any other service state hits continue, which skips the write
                                // and leaves dataChanged untouched for this item.
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(uri, state);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Cache service bound but no player service: only the file checks run, since
                    // there is no playback state to mirror or compare against.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            // Validate the cache flags against the cached files...
                            if (activity.audioCacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean cachedFileExists = false;

                                    if (cacheEnabled && activity.audioCacheService != null)
                                    {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0)
                                        {
                                            File cachedFile = new File(activity.audioCacheService.getCachedFilePath(fileName));
                                            if (cachedFile.exists())
                                                cachedFileExists = true;
                                        }
                                    }

                                    if (!cachedFileExists)
                                    {
                                        // Cached file is gone, fix the flag...
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cachedFileExists = false;

                                    if (cacheEnabled && activity.audioCacheService != null)
                                    {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0)
                                        {
                                            File cachedFile = new File(activity.audioCacheService.getCachedFilePath(fileName));
                                            if (cachedFile.exists())
                                                cachedFileExists = true;
                                        }
                                    }

                                    if (cachedFileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService svc = activity.audioCacheService;
            }

            // The flag is boxed because the task is declared with raw Object types; onPostExecute
            // unboxes it.
            return new Boolean(dataChanged);
        }

        /**
         * Runs on the UI thread after doInBackground. The list is redrawn only when a record
         * changed, the task was not cancelled and the RecyclerView still exists.
         */
        @Override protected void onPostExecute(Object dataChanged)
        {
            boolean changed = ((Boolean)dataChanged).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static final String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean canRefreshPlaybackUi()
    {
        return true;
    }

    private static boolean isDebugEnabled()
    {
        return false;
    }

    private static boolean canUpdateNowPlayingText()
    {
        return true;
    }

    /**
     * Returns false, so the setAutoPlay(isCacheRefreshEnabled()) calls in playerConnection turn
     * the service's auto-play off.
     */
    private static boolean isCacheRefreshEnabled()
    {
        return false;
    }

    /**
     * Applies the player service's local broadcasts to the controls. Every action is ignored
     * unless the service's playlist matches this activity's playlist, so playback started from
     * another playlist leaves this screen alone. An instance is registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            //
            // Player state changed...
            //
            if ("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra holds a PlaybackState constant name; Enum.valueOf throws if it
                // is missing or unknown, so every STATE_CHANGED sender must include a valid name.
                String playerState = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.STATE");
                intent.getIntExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playerState))
                {
                    // The track is being prepared: the title is shown if the service already knows
                    // it, the pause button appears, blinking stops and the position reads 0:00
                    // until playback reports real positions.
                    case Preparing:
                        // Update UI with track title if known...
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);   // Will display pause button
                        resetTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi reloads duration, position and title from the service and
                    // restarts the one-second progress updates.
                    case Playing:
                        canRefreshPlaybackUi();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);   // Will display pause button
                        resetTimeBlink();
                        break;

                    // Paused shows the play button and starts blinking the current time; the other
                    // states call resetTimeBlink, which stops the blinker and leaves the time
                    // visible.
                    case Paused:
                        updatePlayPauseButtons(false);   // Will display play button
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;

                    // onStop drops the cached seekBar, so it may need to be looked up again here
                    // before being reset. The title is cleared unless it is the no-track text,
                    // which is kept as it is.
                    case Stopped:
                        // Clear UI...
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);   // Will display play button
                        resetTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their per-item playing and paused markers
                // follow the service; recyclerView is expected to be set, as onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            //
            // Playback position...
            //
            else if ("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra is applied directly as seek bar progress, whose maximum
                // refreshPlaybackUi set from getDuration(), and formatted with TimeFormatter for
                // the time label; without a seek bar the update is dropped.
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("net.mivorio.dev710560.app826327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
                else
                {
                    isDebugEnabled();
                }
            }

            //
            // Now playing text...
            //
            else if ("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                canUpdateNowPlayingText();
                String newText = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT");

                // Missing or empty text shows the no-track string. Otherwise, while the service is
                // stopped and a real title is on screen, the new text is replaced by an empty
                // string; for example with the service stopped, title "Song A" showing and new
                // text "Song B", the title becomes blank.
                if (newText == null || newText.length() == 0)
                {
                    newText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                newText = "";
                            }
                        }
                    }
                }

                setTrackTitle(newText);
            }

            //
            // Track changed...
            //
            else if ("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            //
            // Service error...
            //
            else if ("net.mivorio.dev710560.app826327.broadcast.ERROR".equals(action))
            {
                // The error text takes the place of the track title; a null message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheRefreshEnabled();
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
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
     * Reacts to Audio357639_PlaylistManager results. A loaded or expanded playlist is adopted,
     * handed to the service and shown; a failed load starts an expansion from the resource arrays;
     * an expansion error only stops the refresh progress. Loaded playlists are saved again at
     * once, expanded ones are not, because expandPlaylist already asks the manager to save after
     * expanding.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            //
            // Playlist loaded...
            //
            if ("net.mivorio.dev710560.app826327.Audio357639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced: false when there is no service or
                // the service holds a playlist that does not match the current one; a service with
                // no playlist counts as updatable.
                boolean updateService = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;

                // The stored user modes are read first and then forced onto the loaded playlist,
                // so the file's own repeat and shuffle settings never win.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist arrives through a static getter of the manager rather than through
                // the intent; a null result means the broadcast changes nothing.
                Playlist loadedPlaylist = Audio357639_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist hands the new instance to the service and keeps the
                    // service's current track selected in it, unless the service holds a playlist
                    // that does not match.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Automatically save settings...
                    savePlaylist();

                    // Sets the playlist again in case updateServicePlaylist left the service
                    // alone; startIndex is reset to 0 each time the service's playlist is replaced
                    // in this class.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    canRefreshPlaybackUi();
                    refreshPlaybackUi();
                    isDebugEnabled();
                    // refreshPlaybackUi never starts the blinker, so a service paused on this
                    // playlist gets its blinking time restarted here.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                    isCacheRefreshEnabled();
                }
            }

            //
            // Playlist not loaded...
            //
            else if ("net.mivorio.dev710560.app826327.Audio357639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The stored file could not be used, so the playlist is rebuilt from the resource
                // arrays; expandPlaylist also shows refresh progress until PLAYLIST_EXPANDED or
                // ERROR arrives.
                expandPlaylist();
            }

            //
            // Playlist expanded...
            //
            else if ("net.mivorio.dev710560.app826327.Audio357639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as for PLAYLIST_LOADED, without the immediate save and
                // without the pause blinker check.
                boolean updateService = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio357639_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheRefreshEnabled();
                }

                // Refresh progress stops whether or not a playlist was delivered.
                hideRefreshMenu();
            }

            //
            // Playlist saved...
            //
            else if ("net.mivorio.dev710560.app826327.Audio357639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            //
            // Playlist manager error...
            //
            else if ("net.mivorio.dev710560.app826327.Audio357639.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus constant name; only ERROR_EXPANDING ends
                // the refresh progress, other errors leave it as it is.
                String value = intent.getStringExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.STATUS");

                if (value != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    if (status == PlaylistStatus.ERROR_EXPANDING)
                    {
                        hideRefreshMenu();
                    }
                }
            }
        }
    }

    /**
     * Receives the player service once bindService succeeds. It refreshes the controls, brings the
     * service's playlist and this activity's playlist together, and runs any auto-play request
     * that had to wait for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; its get() result is checked for null
            // in the steps below before the service is used.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            isDebugEnabled();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            // Bring the service's playlist and this activity's playlist together...
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist. When the service already holds a
                // matching playlist, its instance replaces this activity's, so both share one
                // current index and the adapter is switched to it as well; a non-matching service
                // playlist is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // isCacheRefreshEnabled() returns false, so the service's auto-play is turned
                    // off here.
                    audioService.setAutoPlay(isCacheRefreshEnabled());
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheRefreshEnabled());
                    isCacheRefreshEnabled();

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                isCacheRefreshEnabled();

                // An AutoPlayTrack index from the start intent is played now because playTrack
                // needs the service; afterwards both auto-play requests are cleared so each runs
                // only once.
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

            // Indicators are refreshed from the stored modes each time the service connects.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy nulls
        // it.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, selects its cache files and starts a CacheRefreshTask; the
     * task's activity field is set before execute() because doInBackground uses it at once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio357639_cache.dat");
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio357639.this;
            cacheRefreshTask.execute();
            isCacheRefreshEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The bound flag and the cache listener are cleared; audioCacheService keeps its
            // reference.
            cacheBound = false;
            cacheListener = null;
            isCacheRefreshEnabled();
        }
    };

    /**
     * Set by playerConnection and read by the receivers, menus, controls and background task;
     * nulled only in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is set in onServiceConnected, serviceBinding when a bind is requested, so
     * onStart does not request a second bind while one is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    private CacheHelper cacheListener;

    /**
     * The playlist shown in the list; it is replaced by loaded, expanded or service-held playlists
     * and shared with the service through setPlaylist.
     */
    private Playlist playlist;
    /**
     * Passed to ResourceUtils.getAppName for the share text used when no track text is available.
     */
    int stationId = -1;
    /**
     * Mirrors the text last set by setTrackTitle; saved across recreation and compared with the
     * no-track string to decide whether a title may be replaced.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views looked up lazily and cached; onStop nulls titleView and seekBar so they are found
     * again after a restart.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Control colors: activeTint for buttons, title and times, inactiveTint for the shuffle and
     * repeat indicators when off. applyColorTheme replaces both from the toolbar theme or swatch.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * Switches for the item context menu. With these values the menu offers only track info and
     * share; shareMenuEnabled separately keeps the share action in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    private CacheRefreshTask cacheRefreshTask;
    private boolean timeVisible = false;
    /**
     * Each tick flips the current time between visible and invisible. timeVisible starts false, so
     * the first tick hides the text. Started when playback is paused and stopped by
     * resetTimeBlink.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable()
        {
            @Override
            public void run()
            {
                // Blink the current time field...
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });

    /**
     * Reused by showToast so a new message replaces the one on screen.
     */
    private Toast toast = null;

    /**
     * A URL that isNewHtml treats as not new: a live stream with this URI gets empty track info
     * without a fetch. Kept volatile and saved across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Contents of the track info dialog, filled by showTrackInfo and read by onPrepareDialog;
     * together with showingTrackInfo and the scroll offset they are saved in onSaveInstanceState
     * and restored in onCreate so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The metadata fetch in flight and the item it is for. The item is saved as a parcelable so
     * the progress dialog can start the fetch again after recreation; both are cleared when
     * results are shown, when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask pendingTrackTask;
    AudioItem pendingTrackItem;

    // Private state...
    private boolean refreshPending;
    /**
     * refreshPending, declared above, remembers that refresh progress must be shown once the menu
     * item exists; refreshable decides whether the refresh menu item is kept; playlistExpandable
     * says whether the playlist comes from the manager, which also drives saving in onStop and
     * reloading in onRestart. All three are saved across recreation.
     */
    private boolean refreshable;
    private boolean playlistExpandable;
    /**
     * Set in onCreateOptionsMenu; null before the menu exists or when the refresh item was
     * removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created with the activity on the UI thread; showTrackInfo and the progress dialog post their
     * dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none; consumed by refreshPlaylistView or
     * playerConnection, whichever first finds both a playlist and the service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Last toolbar swatch color, applied as the music controls background.
     */
    private int toolbarColor;

    /**
     * Inflates the controls, wires their clicks and sets up the list, restores dialog and refresh
     * state, then obtains a playlist in one of three ways: with the manager idle and an expandable
     * playlist, the saved file is requested; with the manager idle and a fixed playlist, it is
     * built here at once; with the manager busy, its broadcast will deliver the playlist later.
     * The ad and the colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio357639_activity_title);

        // NO_ID as inflated id lets the inflated layout keep its own id, which
        // onToolbarSwatchReady looks up as R.id.music_controls. If inflation yields nothing the
        // stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton simpleButton = (ImageButton) findViewById(R.id.prev);
        if (simpleButton != null)
            simpleButton.setOnClickListener(this);

        simpleButton = (ImageButton) findViewById(R.id.next);
        if (simpleButton != null)
            simpleButton.setOnClickListener(this);

        simpleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (simpleButton != null)
            simpleButton.setOnClickListener(this);

        simpleButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (simpleButton != null)
            simpleButton.setOnClickListener(this);

        // recyclerView must exist in the layout: many methods call recyclerView.getAdapter()
        // without a null check. Fixed size tells RecyclerView that item changes do not alter its
        // own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If we have saved state, restore anything worth keeping.
        boolean trackInfoPending;
        // trackInfoPending is true when the dialog was showing or a fetch was in progress, and
        // makes the playlist request below ask for a maximum age of 0.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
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

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // AutoPlayTrack defaults to -1, meaning no track to start.
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Determine if we already have a playlist, or not. If not, start trying to get one...
        if (!Audio357639_PlaylistManager.isLoading(this))
        {
            // The track type and file arrays decide whether the manager has to build the playlist;
            // refresh is offered only for such playlists. The usual max age passed is 86400000 ms,
            // that is 24 × 60 × 60 × 1000, one day.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357639_track_types, R.array.Audio357639_track_files);
            if (playlistExpandable)
            {
                refreshable = true;

                // Force a fresh load while track info is being shown or fetched...
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // A fixed playlist is built synchronously from the file, title, description and
                // type arrays with the stored modes; its name and id are the same ones
                // expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio357639/playlist_826327_710560_357639";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio357639_track_files, R.array.Audio357639_track_titles, R.array.Audio357639_track_descriptions, R.array.Audio357639_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start needs these flags computed; after recreation they were restored
            // from the saved state above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio357639_track_types, R.array.Audio357639_track_files);
                refreshable = playlistExpandable;
            }

            // If already expanding, show progress on the refresh action
            if (Audio357639_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is recorded only when a display is available; otherwise it stays
        // -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyColorTheme to derive the colors from the toolbar theme;
        // onToolbarSwatchReady calls it again once a swatch is known.
        applyColorTheme(-1);
    }

    /**
     * Sets activeTint and inactiveTint and paints the controls. A colorParam of -1 derives the
     * active color as a text color for the toolbar theme's background; any other value is used as
     * given. -1 is also the int value of opaque white, so that color takes the theme path. If the
     * theme attribute does not resolve, activeTint keeps its earlier value and inactiveTint copies
     * it.
     */
    private void applyColorTheme(int colorParam)
    {
        if (colorParam == -1)
        {
            // Derive a default contrasting color from the toolbar theme...
            int resolvedThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resolvedThemeId != 0)
            {
                colorParam = ThemeUtils.getTextColor(ThemeUtils.getThemeBackgroundColor(this, resolvedThemeId));
                activeTint = colorParam;
            }
        }
        else
            activeTint = colorParam;

        inactiveTint = activeTint;
        int resolvedThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resolvedThemeId != 0)
        {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, resolvedThemeId), activeTint);
        }

        // Play, pause, previous, next, title and times take the active color; shuffle and repeat
        // start inactive until updateShuffleIndicator and updateRepeatIndicator recolor them by
        // mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTint);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTint);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTint);
    }

    /**
     * Saves what onCreate restores: the item being fetched, the last rejected URL, dialog
     * contents, refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // If getting track info, we'll try to resume that after restart.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        // If showing track info, this state can be restored.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Nothing extra is restored here; onCreate reads the saved bundle itself.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so a second
     * onStart without onStop does not repeat them, then draws the controls from whatever service
     * reference is already held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind request while the first connection is still on its
        // way.
        if (!serviceBound && !serviceBinding)
        {
            // Connect to the audio service...
            serviceBinding = true;
            Intent anIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.START", null, this, AudioService.class);

            // Pass desired player type -- may be ignored if service is already running
            anIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; the connection result arrives later
            // in playerConnection, not during this call.
            bindService(anIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // The cache service is bound whenever it is not bound yet; its connection selects the
            // cache files and starts a cache refresh.
            Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register listeners...
        if (audioServiceReceiver == null)
        {
            // Only these actions reach AudioServiceReceiver; a new service broadcast must also be
            // added here to be seen.
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED");

            filter.addAction("net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev710560.app826327.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            // The ringtone service reports success or failure through these two actions.
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_SET");

            filter.addAction("net.mivorio.dev710560.app826327.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // All manager results share one receiver, which tells the steps apart by action name.
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826327.Audio357639.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("net.mivorio.dev710560.app826327.Audio357639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev710560.app826327.Audio357639.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache refresh, unbinds both services, unregisters the receivers and forgets cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist before leaving if it is expandable and not already being saved...
        if (playlistExpandable && !Audio357639_PlaylistManager.isSaving(this))
            savePlaylist();

        // Cancelled before unbinding so the worker stops between items instead of continuing after
        // the services are let go.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unregister listeners...
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Clear cached UI elements...
        titleView = null;
        seekBar = null;

        // Leaves no refresh progress showing for the next start; refreshPending is cleared as
        // well.
        hideRefreshMenu();
    }

    /**
     * Called by the base class with a swatch; a color of -1 means none and leaves the controls
     * background as it is. The text color always goes through applyColorTheme, so a
     * primaryTextColor of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int primaryTextColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(primaryTextColor);
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Looked up once and cached; null when the layout has no total time view.
     */
    private TextView getTotalTimeText()
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        return totalTimeView;
    }

    private void setTotalTimeText(String text)
    {
        TextView view = getTotalTimeText();
        if (view != null)
            view.setText(text);
    }

    private TextView getCurrentTimeText()
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        return currentTimeView;
    }

    /**
     * Does nothing when the layout lacks the current time view.
     */
    private void setCurrentTimeText(String text)
    {
        TextView view = getCurrentTimeText();
        if (view == null)
            return;
        view.setText(text);
    }

    /**
     * statusText is updated even when the title view is missing, so the saved text and the
     * no-track comparisons stay in step with what was requested.
     */
    private void setTrackTitle(String newTitle)
    {
        statusText = newTitle;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setText(newTitle);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int pos)
    {
        if (pos < 0)
            return;

        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds share text for an item: the title, then whichever of album, artist and year are
     * non-empty in parentheses, then the URI for remote items; without a title just the URI. The
     * result is wrapped in the listening_to string. Example: title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)"; with only a year it is "Song (1999)".
     */
    private String describeItem(AudioItem item)
    {
        String shareMessage = "";

        if (item != null)
        {
            String title = item.title;
            String uri;

            if (title != null && title.length() > 0)
            {
                String albumName = item.album;
                String artistName = item.artist;
                String yearValue = item.year;

                boolean hasAlbumName = (albumName != null && albumName.length() > 0);
                boolean hasArtistName = (artistName != null && artistName.length() > 0);
                boolean hasYearValue = (yearValue != null && yearValue.length() > 0);

                if (hasAlbumName || hasArtistName || hasYearValue)
                {
                    title += " (";
                    if (hasAlbumName)
                    {
                        title += albumName;
                        if (hasArtistName)
                        {
                            title += ", ";
                            title += artistName;
                        }

                        if (hasYearValue)
                        {
                            title += ", ";
                            title += yearValue;
                        }
                    }
                    else if (hasArtistName)
                    {
                        title += artistName;
                        if (hasYearValue)
                        {
                            title += ", ";
                            title += yearValue;
                        }
                    }
                    else if (hasYearValue)
                        title += yearValue;
                    title += ")";
                }
                // Remote items add their URI after a space so the recipient gets the stream
                // location along with the title.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                shareMessage = title;
            }
            else
            {
                uri = item.uri;
                if (uri != null && uri.length() > 0)
                    shareMessage = item.uri;
            }
        }

        return getString(R.string.listening_to, shareMessage);
    }

    /**
     * Each entry's item id is the track position and its group id the action;
     * onContextItemSelected reads both back. Positions outside the playlist get no menu at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        // No menu for an item that isn't in the playlist...
        if (playlist == null || !playlist.isValidIndex(pos))
            return;

        AudioItem item = playlist.getItem(pos);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO_GROUP, pos, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Setting a ringtone also needs telephony; the notification, alarm and share entries
        // depend on their switches alone.
        if (ringtoneAllowed && hasTelephony())
            menu.add(MENU_SET_RINGTONE_GROUP, pos, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundAllowed)
            menu.add(MENU_SET_NOTIFICATION_GROUP, pos, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundAllowed)
            menu.add(MENU_SET_ALARM_GROUP, pos, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(MENU_SHARE_GROUP, pos, 0, R.string.audio_context_menu_share);
    }

    /**
     * Group ids select the action in onContextItemSelected, so each value must be distinct; the
     * item id of every entry carries the track position.
     */
    private static final int MENU_TRACK_INFO_GROUP = 6;
    private static final int MENU_SET_RINGTONE_GROUP = 1;
    private static final int MENU_SET_NOTIFICATION_GROUP = 2;
    private static final int MENU_SET_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_DOWNLOAD_FOR_LATER_GROUP = 12;
    private static final int MENU_DOWNLOAD_AND_PLAY_LATER_GROUP = 11;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_PLAY_TRACK_GROUP = 14;
    private static final int MENU_CONTINUE_TRACK_GROUP = 15;
    private static final int MENU_PAUSE_TRACK_GROUP = 16;
    private static final int MENU_STOP_TRACK_GROUP = 17;
    private static final int MENU_PLAY_FROM_START_GROUP = 18;
    private static final int MENU_DELETE_TRACK_GROUP = 19;

    /**
     * Decodes the track position from the item id and the action from the group id. Every handled
     * group ends by returning true, even when its conditions fail; only id -1 and unknown groups
     * reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        // Ignore hierarchical menus...
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Track info starts by showing the progress dialog; its onPrepareDialog picks the item
            // up from pendingTrackItem and launches the fetch.
            case MENU_TRACK_INFO_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            }

            // When settings can be written, the flow goes straight to the storage permission;
            // otherwise the user is sent to the write-settings screen first and onActivityResult
            // continues from there.
            case MENU_SET_RINGTONE_GROUP:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(SET_RINGTONE_PERMISSION, position);
                    else
                        showWriteSettingsDialog(SET_RINGTONE_PERMISSION, position);
                    return true;
                }
                break;
            }

            case MENU_SET_NOTIFICATION_GROUP:
            {
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(SET_NOTIFICATION_PERMISSION, position);
                    else
                        showWriteSettingsDialog(SET_NOTIFICATION_PERMISSION, position);
                    return true;
                }
                break;
            }

            case MENU_SET_ALARM_GROUP:
            {
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(SET_ALARM_PERMISSION, position);
                    else
                        showWriteSettingsDialog(SET_ALARM_PERMISSION, position);
                    return true;
                }
                break;
            }

            case MENU_SHARE_GROUP:
            {
                if (shareAllowed)
                {
                    // A missing playlist or item shows an error toast and nothing is shared.
                    android.content.Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String shareMessage = describeItem(audioItem);
                            // The fallback share text names the app when the description comes out
                            // empty.
                            if (shareMessage.length() == 0)
                                shareMessage = getString(R.string.listening_to, ResourceUtils.getAppName(this, stationId));
                            intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Downloads without playing. A bound cache service does it directly; otherwise the
            // cache service is started with a DOWNLOAD action for this URI and auto-play off. Live
            // streams and non-downloadable items are not handled here.
            case MENU_DOWNLOAD_FOR_LATER_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null)
                    {
                        if (listItem.isDownloadable() && !listItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(listItem.uri);
                            }

                            // AudioCache is not running. Start it and have it download this item...
                            else
                            {
                                Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", listItem.uri);
                                intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }

            // Downloads, then plays. A PLAY intent for this track, carrying the playlist id, the
            // manager prefix, the title and a PendingIntent that reloads the playlist file, is
            // wrapped in a PendingIntent and handed to the cache service with the download.
            case MENU_DOWNLOAD_AND_PLAY_LATER_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null)
                    {
                        if (listItem.isDownloadable() && !listItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own IdGenerator request code;
                            // PendingIntents that differ only in extras would otherwise count as
                            // the same one and replace each other.
                            int controllerRequestCode = IdGenerator.next();
                            Playlist cachePlaylist = playlist;
                            String cacheTitle = listItem.title;

                            Intent playIntent = new Intent("net.mivorio.dev710560.app826327.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);

                            // Pass desired player type -- may be ignored if service is already running
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

                            if (cachePlaylist != null)
                                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_ID", cachePlaylist.id);

                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX", Audio357639_PlaylistManager.getActionPrefix());

                            if (cacheTitle != null && !cacheTitle.isEmpty())
                                playIntent.putExtra("net.mivorio.dev710560.app826327.extra.TITLE", cacheTitle);

                            // Lets the player reload the playlist when started from the cache...
                            Intent loadIntent = Audio357639_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                    this, IdGenerator.next(), loadIntent, 0));

                            // The player is started once the download is complete.
                            PendingIntent controller = PendingIntent.getService(this, controllerRequestCode,
                                    playIntent, 0);
                            // With no PendingIntent no download is started and an error toast is
                            // shown instead.
                            if (controller != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadWithOptions(listItem.uri, false, true, controller);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", listItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", controller);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; without one nothing happens.
            case MENU_CANCEL_DOWNLOAD_GROUP:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null)
                    {
                        audioCacheService.cancelDownload(listItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Play and continue both start the track at this position through playTrack.
            case MENU_PLAY_TRACK_GROUP:
            case MENU_CONTINUE_TRACK_GROUP:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only on the service's current track of this playlist; the same
            // command from any other row is ignored.
            case MENU_PAUSE_TRACK_GROUP:
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            case MENU_STOP_TRACK_GROUP:
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            // For the service's current track the service seeks to 0 and the stored progress is
            // reset; for any other track only the stored progress is reset, which needs the cache
            // service. Rows are then redrawn to show the new progress.
            case MENU_PLAY_FROM_START_GROUP:
            {
                if (audioService != null && playlist != null)
                {
                    boolean refresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);

                        refresh = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                            refresh = true;
                        }
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the cached file, through the bound cache service or by starting it with a
            // DELETE action for this URI.
            case MENU_DELETE_TRACK_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(listItem.uri);
                            return true;
                        }

                        // AudioCache is not running. Start it and have it delete this item's file...
                        Intent intent = new Intent("net.mivorio.dev710560.app826327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", listItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Gives the service the new playlist instance while keeping the service's current track
     * selected in it and copying the service's player state. A service holding a non-matching
     * playlist is left alone. Example: the service's playlist is at index 3 on item X and the new
     * playlist has X at index 5, so the new playlist's current index becomes 5.
     */
    private void updateServicePlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                if (servicePlaylist != playlist)
                {
                    // Leave the service alone if it is playing a different playlist...
                    if (!servicePlaylist.matches(playlist))
                        return;

                    // Find the service's current item in the new playlist...
                    int oldSelectedIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing; otherwise the item is searched in the new playlist,
                    // first with indexOf and then by URI.
                    if (oldSelectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldSelectedIndex), audioService.getCurrentItem()))
                    {
                        oldSelectedIndex = -1;

                        AudioItem itemOnService = audioService.getCurrentItem();
                        if (itemOnService != null)
                        {
                            // First try direct comparison...
                            oldSelectedIndex = playlist.indexOf(itemOnService);

                            // Then try Uri comparison...
                            if (oldSelectedIndex == -1)
                                oldSelectedIndex = playlist.indexOfUri(itemOnService.uri);
                        }
                    }

                    // An item that was not found leaves the new playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(oldSelectedIndex))
                    {
                        playlist.setCurrentIndex(oldSelectedIndex);
                    }
                }

                // Carry the current player state over to the new playlist...
                playlist.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist; then no index or state is copied.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows the playlist, creating the adapter on first use with this activity as click and
     * context-menu listener, then restores the saved scroll position and handles auto-play.
     * Auto-play starts only when the service is stopped, or paused on another playlist, so running
     * playback is not interrupted; the AutoPlayTrack request is consumed even when it does not
     * play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357639));
        }
        else
        {
            // Keep the adapter instance but give it the new playlist...
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore previous scroller position, whether adapter is new or not...
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The scroll index comes from the activity's own preferences written by savePlaybackState;
        // 0 when none was saved.
        if (prefs != null)
        {
            int index = prefs.getInt(RECYCLER_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Without a playlist or a service nothing is consumed, and playerConnection runs the
        // request once the service arrives.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Checks in turn: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony when a ringtone is asked for; each failure shows its own toast. Only then does
     * SetRingtoneService receive the item, the playlist folder and the RingtoneManager type; its
     * RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem listItem = null;
                if (playlist.isValidIndex(position))
                    listItem = playlist.getItem(position);

                if (listItem != null)
                {
                    if (listItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM", listItem);
                            intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Without a TelephonyManager the device is taken to have telephony; a phone type of
     * PHONE_TYPE_NONE means none, which hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
            return (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return true;
    }

    /**
     * Remembers the request, then asks the user to allow writing system settings. OK opens the
     * system screen for this package with request code 50, which onActivityResult matches; Cancel,
     * any other button or backing out clears the pending request.
     */
    private void showWriteSettingsDialog(int pendingPermissionType, int pendingTrackIndex)
    {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                switch(id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "net.mivorio.dev710560.app826327"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        Audio357639.this.pendingPermissionType = -1;
                        Audio357639.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                Audio357639.this.pendingPermissionType = -1;
                Audio357639.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The request waiting on a dialog, a permission answer or the settings screen; -1 in both
     * means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the request, then explains and asks, asks directly, or, when WRITE_EXTERNAL_STORAGE
     * is already granted, sets the sound at once and clears the pending request. The permission
     * type doubles as the request code, so onRequestPermissionsResult can tell the three sound
     * kinds apart.
     */
    private void requestRingtonePermission(int permissionType, int pendingTrackIndex)
    {
        pendingPermissionType = permissionType;
        this.pendingTrackIndex = pendingTrackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch(id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Explanation has been displayed. Request the permission.
                                ActivityCompat.requestPermissions(Audio357639.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                Audio357639.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        Audio357639.this.pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed. Just ask for the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        }
        else
        {
            // Permission has already been granted
            switch (permissionType)
            {
                case SET_RINGTONE_PERMISSION:
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case SET_NOTIFICATION_PERMISSION:
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case SET_ALARM_PERMISSION:
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager for the playlist file no older than maxAgeMillis; the answer comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357639.PlaylistManager.action.LOAD", null, this, Audio357639_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Named preferences for the stored modes, separate from Activity.getPreferences(int), which
     * holds the scroll position and playback state; the two overloads differ only by parameter.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf never returns null and throws
     * on an unknown stored name, so the fallback to the playlist or service mode is reached only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            String stringValue = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(stringValue);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            String stringValue = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(stringValue);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores enum constant names that getRepeatMode reads back with valueOf, so a renamed constant
     * makes an old stored value throw.
     */
    static final private String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it with
     * commit(), which writes synchronously on this thread; a non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Holds the shuffle mode's constant name, read back with valueOf by getShuffleMode.
     */
    static final private String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Sets the mode on this playlist and on the service's playlist, shuffling this playlist when
     * the mode is SHUFFLE; the service's playlist is shuffled separately only when its order
     * differs from this one. The mode is then shown, stored with commit() and optionally toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // No need to shuffle again if the service has the same tracks.
                boolean isSamePlaylist = false;
                if (playlist != null)
                    isSamePlaylist = servicePlaylist.hasSameOrder(playlist);
                if (!isSamePlaylist)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Starts an expansion by the manager: a seed playlist with this activity's name, id and stored
     * modes goes to the manager, the intent names the four resource arrays and the output file,
     * and SAVE_AFTER_EXPANDING asks for the result to be saved. Refresh progress shows until
     * PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357639.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357639_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio357639/playlist_826327_710560_357639";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The playlist is handed to the playlist manager directly rather than through the intent.
        Audio357639_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357639_track_files);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357639_track_titles);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357639_track_descriptions);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357639_track_types);

        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenu();
    }

    /**
     * Hands the current playlist to the manager, which is told to write it to PLAYLIST_FILENAME;
     * PlaylistManagerReceiver ignores the PLAYLIST_SAVED answer.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev710560.app826327.Audio357639.PlaylistManager.action.SAVE", null, this, Audio357639_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826327.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio357639_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * OK and Cancel share one listener, which must switch on the button id; the cancel listener
     * covers backing out and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated taps update a single toast
     * instead of queuing several.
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
     * Expanding the refresh item's action view marks work in progress.
     */
    private void showRefreshMenu()
    {
        // Without a menu item yet, remember to do this once the menu is created...
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        refreshPending = false;
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Makes the position current in this playlist, then, when the adapter has an item there and
     * the service is known, hands the playlist to the service and starts it with a PLAY intent for
     * that index. Without a service only the current index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", position);

            // Start the player service, and connect to it after it starts...
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // If not yet bound, binds with the same intent so playerConnection refreshes the
            // controls on connect; otherwise they are refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Rebuilds the controls from the service. When the service plays this playlist, the seek bar
     * is enabled, sized to the duration and positioned, the times and title are filled in and
     * one-second progress updates start if playing; otherwise every control is reset to the
     * no-track state. The seek bar is looked up again on every call because onStop drops it.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // If service has a track, update UI controls...
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet or it is the
                    // no-track text, so a title set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // A value of -1 from getCurrentPosition or getDuration shows as 0:00.
                    int position = audioService.getCurrentPosition();
                    String formattedTime;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        formattedTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }
                    setCurrentTimeText(formattedTime);

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        formattedTime = TimeFormatter.format(totalTime);
                    }
                    else
                    {
                        formattedTime = "0:00";
                    }
                    setTotalTimeText(formattedTime);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A user drag seeks the service only while it plays this playlist, but the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // Be sure service matches UI before trying to update it...
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                String formattedTime = TimeFormatter.format(progress);
                                setCurrentTimeText(formattedTime);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posts itself every 1000 ms while the service reports playing; a pause or stop, or a null
     * seekBar after onStop, ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    // Keep updating while playing...
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stores scroll and playlist position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingConfiguration = false;
    }

    /**
     * Cancels the metadata fetch; any saved state written earlier already holds pendingTrackItem
     * for a recreated activity.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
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
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio357639_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared ParentChecker, with the string "material", whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Request code 50 comes from showWriteSettingsDialog. If writing settings is now allowed, the
     * remembered request continues with the storage permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen...
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type passed by requestRingtonePermission. A granted first
     * result sets the remembered track; an empty or denied result does nothing. The pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On coming back to a stopped activity, an expandable playlist is refreshed from the manager's
     * stored status: EXPANDED runs the expansion again, SAVED reloads the file with a max age of
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Audio357639_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * True when the service is known, a playlist exists and the two match; keeps commands and
     * broadcasts for other playlists from changing this screen.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Writes the first fully visible row, the playlist's player state name and its current index
     * to the activity's own preferences. When no row is fully visible
     * findFirstCompletelyVisibleItemPosition gives -1, which is stored as 0. Nothing is written
     * without a layout manager.
     */
    private void savePlaybackState()
    {
        // Preserve current scroller state...
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(RECYCLER_INDEX_KEY, listIndex);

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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Share is forced into the toolbar when enabled and removed otherwise; refresh is kept only
     * for refreshable playlists, and refresh progress requested before the menu existed is applied
     * now. refreshMenuItem is reset first so a removed item is not used.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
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

        refreshMenuItem = null;

        if (refreshable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshMenu();
        }
        else
        {
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes. Any shuffle mode other than SEQUENTIAL
     * checks the on entry, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Make sure repeat and shuffle mode menu items match the latest settings...
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            android.view.SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int desiredOption = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(desiredOption);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            android.view.SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int desiredOption;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        desiredOption = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        desiredOption = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        desiredOption = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(desiredOption);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items fully handled here. Shuffle items, and repeat items when there is no
     * playlist, set done to false and so are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean done = true;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    done = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    done = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    done = false;
                break;
            }

            // The scroll position is saved before the expansion replaces the list, and
            // refreshPlaylistView restores it afterwards.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Prefers the service's now-playing text, plus the URI when the current item is
            // remote; otherwise describes this playlist's current item; when both give nothing,
            // names the app. Example: text "Song" with a remote item gives the listening_to text
            // for "Song", a space and the URI.
            case R.id.share:
            {
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, currentTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareMessage = describeItem(playlist.getCurrentItem());
                }

                // If nothing was worth sharing, share the station instead...
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, ResourceUtils.getAppName(this, stationId));
                android.content.Intent intent = new android.content.Intent(
                        android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        shareMessage);
                startActivity(intent);
                break;
            }

            // Stop reaches the service as an intent with its stop action; nothing happens before
            // the service is known.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
                // Not handled here, let the superclass handle it.
                done = false;
        }

        if (!done)
            done = super.onOptionsItemSelected(item);

        return done;
    }

    /**
     * Stops blinking and leaves the time visible; skipped while the time view has not been looked
     * up.
     */
    private void resetTimeBlink()
    {
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible. isPlaying is forced false unless the service plays
     * this playlist, so playback of another playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Only display pause button on screen that is actually playing...
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint, SHUFFLE keeps the current icon in
     * the active tint, and any other mode takes the inactive look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;

                case SHUFFLE:
                {
                    color = activeTint;
                    break;
                }

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active and ALL_TRACKS the
     * repeat icon active; the filter applied last in each case is the chosen tint with SRC_IN.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;

                case ONE_TRACK:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(primaryColor);
                    color = activeTint;
                    break;
                }

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ends a metadata fetch: clears the pending task and item, then on the UI thread removes the
     * progress dialog, fills the track info fields and shows TRACK_INFO_DIALOG. With stream data
     * the title gains the song title after a blank line and the Shoutcast field lists status,
     * listeners, peak, maximum and bitrate, one per line; without it only the item title is used.
     * Album, artist and year are always blanked.
     */
    private void showTrackInfo(AudioItem audioItem, ShoutcastInfo result)
    {
        // Stop waiting for the background task and raise the dialog...
        pendingTrackTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String title;
                    String shoutcast;
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as no data.
                    if (result != null && result != ShoutcastInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");

                        String details = result.getSongTitle();
                        if (details.length() > 0)
                            title = audioItem.title + newLine + newLine + result.getSongTitle();
                        else
                            title = audioItem.title;
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        title = audioItem.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds the two managed dialogs. The Activity creates each once and calls onPrepareDialog
     * before every showing; removeDialog discards the progress dialog so it is built fresh next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Closing the dialog with OK or by cancelling clears showingTrackInfo, so it is no
                // longer saved as open.
                android.app.AlertDialog.Builder builder =
                        new android.app.AlertDialog.Builder(this).
                                setTitle(R.string.track_info_dialog_title).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }).
                                setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and forgets the item; with no task pending the dialog
                // just closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTrackTask != null)
                        {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the track info dialog from the stored fields, or, for the progress dialog, starts the
     * metadata fetch. Because the fetch starts here, every showing of the progress dialog launches
     * one for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        View view;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Each section's heading, line and text are shown only when its string is
                // non-empty, so album, artist and year, which showTrackInfo blanks, stay hidden.
                if (showingTrackInfo && trackInfoView != null)
                {
                    int visibility;

                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String titleText;
                        // An empty or missing title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText = trackInfoTitle;
                        else
                            titleText = getString(R.string.track_has_no_title);

                        textView.setText(titleText);
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    visibility = (trackInfoArtist != null && trackInfoArtist.length() > 0) ? View.VISIBLE : View.GONE;
                    if (view != null)
                        view.setVisibility(visibility);

                    view = trackInfoView.findViewById(R.id.artist_line);
                    if (view != null)
                        view.setVisibility(visibility);

                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (textView != null)
                    {
                        if (visibility == View.VISIBLE)
                            textView.setText(trackInfoArtist);
                        textView.setVisibility(visibility);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    visibility = (trackInfoAlbum != null && trackInfoAlbum.length() > 0) ? View.VISIBLE : View.GONE;
                    if (view != null)
                        view.setVisibility(visibility);

                    view = trackInfoView.findViewById(R.id.album_line);
                    if (view != null)
                        view.setVisibility(visibility);

                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (textView != null)
                    {
                        if (visibility == View.VISIBLE)
                            textView.setText(trackInfoAlbum);
                        textView.setVisibility(visibility);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    visibility = (trackInfoYear != null && trackInfoYear.length() > 0) ? View.VISIBLE : View.GONE;
                    if (view != null)
                        view.setVisibility(visibility);

                    view = trackInfoView.findViewById(R.id.year_line);
                    if (view != null)
                        view.setVisibility(visibility);

                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (textView != null)
                    {
                        if (visibility == View.VISIBLE)
                            textView.setText(trackInfoYear);
                        textView.setVisibility(visibility);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    visibility = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) ? View.VISIBLE : View.GONE;
                    if (view != null)
                        view.setVisibility(visibility);

                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (view != null)
                        view.setVisibility(visibility);

                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (textView != null)
                    {
                        if (visibility == View.VISIBLE)
                            textView.setText(trackInfoShoutcast);
                        textView.setVisibility(visibility);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    visibility = (trackInfoDescription != null && trackInfoDescription.length() > 0) ? View.VISIBLE : View.GONE;
                    if (view != null)
                        view.setVisibility(visibility);

                    view = trackInfoView.findViewById(R.id.description_line);
                    if (view != null)
                        view.setVisibility(visibility);

                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (textView != null)
                    {
                        if (visibility == View.VISIBLE)
                        {
                            final String description = trackInfoDescription;
                            textView.setText(description);
                            textView.setVisibility(visibility);

                            // The saved offset is applied in a posted runnable so it runs after
                            // the new text is laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restore the previous scroll position...
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                        else
                            textView.setVisibility(visibility);
                    }
                }
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG:
            {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null)
                {
                    // Live streams fetch stream metadata by URI unless the URI equals lastBadHtml,
                    // in which case empty info is shown at once.
                    if (audioItem.type.isLiveStream())
                    {
                        if (!isNewHtml(audioItem.uri))
                        {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                        else
                        {
                            pendingTrackItem = audioItem;
                            Audio357639ShoutcastListener listener = new Audio357639ShoutcastListener(this, audioItem);
                            MetadataTask task = new MetadataTask(listener);
                            pendingTrackTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                    else
                    {
                        pendingTrackItem = audioItem;
                        Audio357639TrackInfoListener listener = new Audio357639TrackInfoListener(this, audioItem);

                        // Bundled assets are opened as a file descriptor under the playlist
                        // folder; for example folder "music" and URI "a.mp3" open "music/a.mp3",
                        // while a null or empty folder opens "a.mp3". A failed open clears the
                        // pending fetch and posts the fallback runnable.
                        if (audioItem.isAsset())
                        {
                            MetadataTask task = new MetadataTask(listener);
                            pendingTrackTask = task;
                            try
                            {
                                String fileName = audioItem.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                String localFile;

                                if (folderPath != null && !"".equals(folderPath))
                                    localFile = folderPath + "/" + fileName;
                                else
                                    localFile = fileName;

                                task.execute(getAssets().openFd(localFile));
                            } catch (IOException exception)
                            {
                                exception.printStackTrace();

                                pendingTrackTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio357639TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        } else
                        {
                            // Other items are fetched by their URI.
                            MetadataTask task = new MetadataTask(listener);
                            pendingTrackTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to fetch, so the error runnable is posted.
                    if (handler != null)
                    {
                        handler.post(new Audio357639TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * False for a null URL; otherwise true unless it equals lastBadHtml. Example: lastBadHtml null
     * and url "x" gives true.
     */
    private boolean isNewHtml(String url)
    {
        boolean isNew = (url != null);
        if (isNew)
        {
            isNew = !url.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next move the service when it plays this playlist; otherwise they
     * only move this playlist's current index and redraw the rows, without playing. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            Intent intent;

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                    // Pass desired player type -- may be ignored if service is already running
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            else if (viewId == R.id.indicator_repeat)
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

    /**
     * Loads the content ad again into the same layout when the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Static entry that forwards to showTrackInfo for the given activity.
     */
    static void access$3300(Audio357639 audio, AudioItem item, ShoutcastInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    /**
     * Resets the activity's track info scroll offset and returns the new value, 0.
     */
    static int access$5100(Audio357639 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the activity's pending track item and returns null.
     */
    static AudioItem access$5400(Audio357639 audio)
    {
        audio.pendingTrackItem = null;
        return null;
    }

    /**
     * Clears the activity's pending metadata task and returns null.
     */
    static MetadataTask access$5600(Audio357639 audio)
    {
        audio.pendingTrackTask = null;
        return null;
    }
}
