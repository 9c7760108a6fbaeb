package net.mivorio.dev710560.app826327;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "net.mivorio.dev710560.app826327.";
    private static final byte[] TRACK = "ID3 a tiny track".getBytes();

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith("page.mp3");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            if (exchange.getRequestURI().getPath().endsWith("missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, TRACK.length);
                exchange.getResponseBody().write(TRACK);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioCacheService startCommand(AudioCacheService service, String action, String extra, String value) {
        if (service == null)
            service = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** Runs the IntentService the code under test started last, as Android would, then idles the main looper. */
    private Intent runStartedService(Class<? extends IntentService> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        IntentService service = Robolectric.buildIntentService(type, intent).create().get();
        if (service instanceof FileDownloader)
            ((FileDownloader) service).onHandleIntent(intent);
        else if (service instanceof AudioCacheSaver)
            ((AudioCacheSaver) service).onHandleIntent(intent);
        else if (service instanceof AudioCacheLoader)
            ((AudioCacheLoader) service).onHandleIntent(intent);
        else
            ((AudioCacheUpdater) service).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private String actionAt(int index) {
        return broadcasts.get(index).getAction().replace(P + "AudioCache.broadcast.", "");
    }

    private String download(AudioCacheService service, String url) {
        startCommand(service, "DOWNLOAD", "FROM_URI", url);
        runStartedService(FileDownloader.class);
        assertEquals("DOWNLOADED", actionAt(broadcasts.size() - 1));
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadStoresTheFileAndThenStartsTheAutoplayIntent() throws Exception {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", base + "track.mp3")
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.onStartCommand(intent, 0, 1);
        runStartedService(FileDownloader.class);

        assertEquals(2, broadcasts.size());
        assertEquals("DOWNLOADING", actionAt(0));
        assertEquals("DOWNLOADED", actionAt(1));
        String path = broadcasts.get(1).getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, service.getCachedFilePath(base + "track.mp3"));
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void downloadingADownloadedTrackAgainEndsTheForegroundNotification() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        download(service, base + "track.mp3");
        startCommand(service, "DOWNLOAD", "FROM_URI", base + "track.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void savedCacheLoadsBackInANewService() {
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        String path = download(first, base + "track.mp3");
        startCommand(first, "SAVE_CACHE", "FILENAME", "audio_cache.dat");
        runStartedService(AudioCacheSaver.class);
        assertEquals("SAVED", actionAt(broadcasts.size() - 1));
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        AudioCacheService second = startCommand(null, "LOAD_CACHE", "FILENAME", "audio_cache.dat");
        runStartedService(AudioCacheLoader.class);
        second.setCurrentFile("audio_cache.dat");
        assertTrue(second.isFileCached(base + "track.mp3"));
        assertEquals(path, second.getCachedFilePath(base + "track.mp3"));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String path = download(service, base + "track.mp3");
        startCommand(service, "DELETE", "FROM_URI", base + "track.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DELETED", actionAt(broadcasts.size() - 1));
        assertFalse(new File(path).exists());
        assertFalse(service.isFileCached(base + "track.mp3"));
    }

    @Test
    public void missingFileAndWebPageGiveAnError() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            broadcasts.clear();
            startCommand(service, "DOWNLOAD", "FROM_URI", base + name);
            runStartedService(FileDownloader.class);
            assertEquals("ERROR", actionAt(broadcasts.size() - 1));
            assertFalse(service.isFileCached(base + name));
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent downloaded = new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "Audio357564_cache.dat")
                .putExtra(P + "extra.FROM_URI", base + "track.mp3")
                .putExtra(P + "extra.TO_PATH", "/music/track.mp3");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(AudioCacheUpdater.class);
        assertEquals("DOWNLOADED", actionAt(broadcasts.size() - 1));

        AudioCacheMap map = new AudioCacheMap();
        map.load(app, "Audio357564_cache.dat", new CancelableTaskImpl());
        assertTrue(map.isCached(base + "track.mp3"));
        assertEquals("/music/track.mp3", map.getPath(base + "track.mp3"));
    }
}
