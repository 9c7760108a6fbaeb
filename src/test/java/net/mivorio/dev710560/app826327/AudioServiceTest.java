package net.mivorio.dev710560.app826327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.session.ISessionCallback;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = "net.mivorio.dev710560.app826327.";
    private static final int DURATION = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void bindAsAScreenDoes() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter(PKG + "broadcast.STATE_CHANGED");
        filter.addAction(PKG + "broadcast.POSITION_CHANGED");
        filter.addAction(PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PKG + "broadcast.TRACK_CHANGED");
        filter.addAction(PKG + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring((PKG + "broadcast.").length());
                if (intent.hasExtra(PKG + "extra.STATE")) name += " " + intent.getStringExtra(PKG + "extra.STATE");
                if (intent.hasExtra(PKG + "extra.ERROR_MESSAGE")) name += " " + intent.getStringExtra(PKG + "extra.ERROR_MESSAGE");
                events.add(name);
            }
        }, filter);

        Intent startIntent = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        startIntent.putExtra(PKG + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, startIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                created.onBind(startIntent));
        app.bindService(startIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        assertSame(created, service);
        shadowOf(app).clearStartedServices();
    }

    private static Playlist playlist(String type, String... files) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) titles[i] = "Track " + i;
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, type);
        return new Playlist.PlaylistExpander("Test", "Test/playlist").expand(files, titles, titles, types).build();
    }

    private static Playlist remotePlaylist() {
        return playlist("file", "https://tracks.invalid/0.mp3", "https://tracks.invalid/1.mp3", "https://tracks.invalid/2.mp3");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // what a screen does: builds the intent from the service's action and starts it
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0) intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex);
        app.startService(intent);
        deliver();
    }

    private void deliver() {
        Intent started = shadowOf(app).getNextStartedService();
        service.onStartCommand(started, 0, 1);
        idle();
    }

    private void playToTheEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    private boolean notificationShown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return !shadowOf(manager).getAllNotifications().isEmpty();
    }

    @Test
    public void playsPausesMovesOnAndStopsAsAScreenDrivesIt() {
        Playlist playlist = remotePlaylist();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
        send(service.getPlayAction(), 0);
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED"), events);
        assertEquals("Track 0", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertEquals(true, service.isStreaming());
        assertEquals(true, notificationShown());
        assertSame(AudioService.PlaybackState.Playing, playlist.playerState);

        events.clear();
        send(service.getPauseAction(), -1);
        assertEquals(List.of("STATE_CHANGED Paused"), events);
        assertEquals(false, notificationShown());

        events.clear();
        send(service.getPlayAction(), 0);
        assertEquals(List.of("STATE_CHANGED Playing", "POSITION_CHANGED"), events);

        service.seekTo(1000);
        idle();
        assertEquals(1000, service.getCurrentPosition());

        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(true, service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());

        events.clear();
        send(service.getStopAction(), -1);
        assertEquals(List.of("STATE_CHANGED Stopped"), events);
        assertEquals(true, service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(false, notificationShown());
    }

    @Test
    public void playsAnAssetFromThePlaylistFolderAndADownloadedTrackFromItsFile() {
        List<DataSource> sources = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        });
        Playlist assets = playlist("asset", "tone.wav");
        assets.folder = "Audio357564";
        service.setPlaylist(assets);
        send(service.getPlayAction(), 0);
        assertEquals(true, service.isPlaying());
        assertEquals(false, service.isStreaming());

        Playlist remote = remotePlaylist();
        AudioCacheMap cache = new AudioCacheMap();
        cache.setPath(remote.getItem(0).uri, "/data/audio_cache/0.mp3");
        cache.setFlag(remote.getItem(0).uri, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        service.setPlaylist(remote);
        send(service.getPlayAction(), 0);
        assertEquals(true, service.isPlaying());
        assertEquals(false, service.isStreaming());
        assertEquals(DataSource.toDataSource("/data/audio_cache/0.mp3"), sources.get(sources.size() - 1));
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void theEndOfTheLastTrackStopsOrGoesOnByTheRepeatMode() {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK};
        int[] thenPlaying = {-1, 0, 2};
        for (int i = 0; i < modes.length; i++) {
            Playlist playlist = remotePlaylist();
            service.setPlaylist(playlist);
            service.setRepeatMode(modes[i]);
            send(service.getPlayAction(), 2);
            playToTheEnd();
            if (thenPlaying[i] < 0) {
                assertEquals(modes[i].name(), AudioService.PlaybackState.Stopped, service.getPlaybackState());
            } else {
                assertEquals(modes[i].name(), AudioService.PlaybackState.Playing, service.getPlaybackState());
                assertSame(modes[i].name(), playlist.getItem(thenPlaying[i]), service.getCurrentItem());
            }
        }
    }

    @Test
    public void shuffledWithoutRepeatItPlaysEveryTrackOnceThenStops() {
        Playlist playlist = remotePlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        Set<AudioItem> played = new HashSet<>();
        while (service.isPlaying() && played.add(service.getCurrentItem())) {
            playToTheEnd();
        }
        assertEquals(3, played.size());
        assertEquals(true, service.isStopped());
    }

    @Test
    public void aTrackWhoseSourceFailsGivesAnError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://tracks.invalid/gone.mp3"), new IOException("gone"));
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        breaking.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://tracks.invalid/breaks.mp3"), breaking);
        Playlist[] failing = {playlist("file", "https://tracks.invalid/gone.mp3"),
                playlist("asset", "missing.mp3"), playlist("file", "https://tracks.invalid/breaks.mp3")};
        for (Playlist playlist : failing) {
            events.clear();
            service.setPlaylist(playlist);
            send(service.getPlayAction(), 0);
            playToTheEnd();
            assertEquals(playlist.getItem(0).uri, "ERROR Unable to play Track 0", events.get(events.size() - 1));
            assertEquals(playlist.getItem(0).uri, true, service.isStopped());
        }
    }

    @Test
    public void mediaKeysReachingTheSessionDriveTheSameTransitions() throws Exception {
        Playlist playlist = remotePlaylist();
        playlist.setCurrentIndex(0);
        service.setPlaylist(playlist);
        // what the system calls on the active session for a headset or notification key
        ISessionCallback session = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mediaSession"), "mCbStub");
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_STOP};
        AudioService.PlaybackState[] states = {AudioService.PlaybackState.Playing, AudioService.PlaybackState.Paused,
                AudioService.PlaybackState.Playing, AudioService.PlaybackState.Playing, AudioService.PlaybackState.Playing,
                AudioService.PlaybackState.Paused, AudioService.PlaybackState.Playing, AudioService.PlaybackState.Stopped};
        int[] tracks = {0, 0, 0, 1, 0, 0, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
            session.onMediaButton(app.getPackageName(), Process.myPid(), Process.myUid(), button, i, null);
            idle();
            assertEquals("key " + keys[i], states[i], service.getPlaybackState());
            assertSame("key " + keys[i], playlist.getItem(tracks[i]), service.getCurrentItem());
        }
    }

    @Test
    public void startedAfterADownloadItLoadsThePlaylistThenPlaysTheTrack() {
        Intent load = new Intent(PKG + "Test.PlaylistManager.action.LOAD", null, app, AudioService.class);
        Intent play = new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(PKG + "extra.TRACK_INDEX", 1);
        play.putExtra(PKG + "extra.PLAYER_TYPE", 0);
        play.putExtra(PKG + "extra.PLAYLIST_ID", "Test");
        play.putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", PKG + "Test.PlaylistManager.");
        play.putExtra(PKG + "extra.TITLE", "Track 1");
        play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals("Track 1", service.getNowPlayingText());
        assertNull(service.getPlaylist());

        Playlist loaded = remotePlaylist();
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(1), service.getCurrentItem());
        assertEquals(true, service.isPlaying());

        // a manager that expands the same playlist hands the running service the new one, at the same track
        Playlist expanded = remotePlaylist();
        AudioService.onPlaylistExpanded(expanded);
        idle();
        assertSame(expanded, service.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());

        // the manager cannot load it: the service gives up with an error
        service.setPlaylist(null);
        service.onStartCommand(play, 0, 2);
        events.clear();
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(PKG + "Test.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        assertEquals("ERROR Unable to play Track 1", events.get(events.size() - 1));
        AudioService.onPlaylistLoaded(remotePlaylist());
        idle();
        assertNull(service.getPlaylist());
        assertEquals(true, service.isStopped());
    }
}
