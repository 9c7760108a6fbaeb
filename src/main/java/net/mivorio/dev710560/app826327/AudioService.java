package net.mivorio.dev710560.app826327;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import java.io.IOException;

/**
 * Plays the tracks of a playlist on a {@link MediaPlayer}: asset tracks from the playlist's folder, other tracks
 * from their URL. The screens bind it, hand it their playlist and drive it with the actions below; it tells them
 * what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "net.mivorio.dev710560.app826327.audio.action.PLAY";
    private static final String ACTION_PAUSE = "net.mivorio.dev710560.app826327.audio.action.PAUSE";
    private static final String ACTION_STOP = "net.mivorio.dev710560.app826327.audio.action.STOP";
    private static final String ACTION_NEXT = "net.mivorio.dev710560.app826327.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "net.mivorio.dev710560.app826327.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev710560.app826327.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev710560.app826327.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev710560.app826327.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev710560.app826327.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev710560.app826327.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev710560.app826327.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev710560.app826327.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826327.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev710560.app826327.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "net.mivorio.dev710560.app826327.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev710560.app826327.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "net.mivorio.dev710560.app826327.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "net.mivorio.dev710560.app826327.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev710560.app826327.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    // the running service, to which the playlist managers hand the playlists they load
    private static AudioService runningService;

    // the track the playlist starts at once it is loaded (see setAutoPlay)
    public int startIndex;
    private boolean autoPlay;
    private String pendingPlaylistId;
    private String pendingTitle;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private String nowPlayingText = "";
    private int playerType;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private MediaSession mediaSession;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** A playlist manager has loaded a playlist: the running service takes it if it plays (or awaits) that list. */
    static void onPlaylistLoaded(Playlist loaded) {
        postPlaylist(loaded);
    }

    /** A playlist manager has expanded a playlist: the running service takes it if it plays (or awaits) that list. */
    static void onPlaylistExpanded(Playlist expanded) {
        postPlaylist(expanded);
    }

    // the managers call from their worker threads: the service takes the playlist on the main thread
    private static void postPlaylist(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (runningService != null) runningService.adoptPlaylist(newPlaylist);
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        handler = new Handler();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        mediaSession = new MediaSession(this, "AudioService");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setCallback(new MediaButtonCallback());
        mediaSession.setActive(true);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        notificationManager.cancel(NOTIFICATION_ID);
        mediaSession.release();
        stopListeningToPlaylistManager();
        if (runningService == this) runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        return START_NOT_STICKY;
    }

    // started from a PendingIntent (after a download) without the playlist: have its manager load it, then play
    private void loadAndPlay(String playlistId, int index, String title, String managerPrefix, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTitle = title != null ? title : "";
        startIndex = index;
        autoPlay = true;
        setNowPlayingText(pendingTitle);
        if (managerPrefix != null) {
            stopListeningToPlaylistManager();
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            playlistNotLoaded();
        }
    }

    private void playlistNotLoaded() {
        stopListeningToPlaylistManager();
        pendingPlaylistId = null;
        autoPlay = false;
        fail(pendingTitle);
    }

    private void stopListeningToPlaylistManager() {
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private void adoptPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null || newPlaylist.id == null || newPlaylist.size() == 0) return;
        boolean awaited = newPlaylist.id.equals(pendingPlaylistId);
        if (!awaited && (playlist == null || !newPlaylist.id.equals(playlist.id))) return;
        if (currentItem != null) {
            int index = newPlaylist.indexOf(currentItem);
            if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
        }
        playlist = newPlaylist;
        if (awaited) {
            stopListeningToPlaylistManager();
            pendingPlaylistId = null;
            if (autoPlay) {
                autoPlay = false;
                playTrack(startIndex);
            }
        }
    }

    // resumes the paused track if it is the one asked for, else plays that track from the start
    private void play(int index) {
        if (state == PlaybackState.Paused && playlist != null && playlist.isValidIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            broadcastPosition();
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = playlist.getItem(index);
        streaming = !currentItem.isAsset();
        setNowPlayingText(currentItem.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                String name = currentItem.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) name = playlist.folder + "/" + name;
                AssetFileDescriptor descriptor = getAssets().openFd(name);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                // a track downloaded for offline play is played from its file
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                if (cache != null && cache.isCached(currentItem.uri)) {
                    streaming = false;
                    player.setDataSource(cache.getPath(currentItem.uri));
                } else {
                    player.setDataSource(currentItem.uri);
                }
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail(currentItem.title);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void next() {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
    }

    private void previous() {
        if (playlist != null) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** A media key (its KeyEvent code, as a string) pressed while the service's session is active. */
    void handleKey(String key) {
        int code = Integer.parseInt(key);
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (state == PlaybackState.Playing) pause();
            else if (playlist != null) play(playlist.getCurrentIndex());
        } else if (code == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (playlist != null) play(playlist.getCurrentIndex());
        } else if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            pause();
        } else if (code == KeyEvent.KEYCODE_MEDIA_NEXT) {
            next();
        } else if (code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            previous();
        } else if (code == KeyEvent.KEYCODE_MEDIA_STOP) {
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        broadcastPosition();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            playTrack(playlist.getCurrentIndex());
        } else if (playlist != null
                && (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS || !playlist.isLastInOrder())) {
            next();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem != null ? currentItem.title : "");
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        broadcastPosition();
    }

    // the track cannot be played: stop, and say why
    private void fail(String title) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        if (newState == PlaybackState.Playing) {
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
            builder.setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(nowPlayingText)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } else {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the playlist, once loaded, starts playing at startIndex. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the track comes from its URL rather than from the app's assets. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Whether a track is ready: playing or paused. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track's length in ms, -1 when there is no track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** The position in the track in ms, -1 when there is no track. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) player.seekTo(position);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    /** The playlist's repeat mode, or the one the screens stored when there is no playlist. */
    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null) return playlist.repeatMode;
        return Playlist.RepeatMode.valueOf(getScreenPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /** The playlist's shuffle mode, or the one the screens stored when there is no playlist. */
    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null) return playlist.shuffleMode;
        return Playlist.ShuffleMode.valueOf(getScreenPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private SharedPreferences getScreenPreferences() {
        return getSharedPreferences("net.mivorio.dev710560.app826327.AudioActivity", MODE_PRIVATE);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    // media keys reach the service through its session; each is handled on the service's handler
    private final class MediaButtonCallback extends MediaSession.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                handler.post(new MediaKeyRunnable(AudioService.this, String.valueOf(event.getKeyCode())));
            }
            return true;
        }
    }

    // the manager of the awaited playlist could not load it
    private final class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            playlistNotLoaded();
        }
    }
}
