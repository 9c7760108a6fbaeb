package net.mivorio.dev710560.app826327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private final List<Object> delivered = new ArrayList<>();
    private HttpServer server;
    private MetadataTask task;

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves {@code page} as /7.html and returns a stream URL on that server. */
    private String serve(String page, boolean cancelWhileServing) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            if (cancelWhileServing) {
                task.cancel(false);
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private List<Object> lookUp(String url) {
        delivered.clear();
        task = new MetadataTask(new MetadataTask.DialogListener() {
            @Override
            public void onError(String badUrl, int code) {
                delivered.add(badUrl + " " + code);
            }

            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                delivered.add(info);
            }
        });
        task.execute(url);
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    private List<Object> readTags(Object source) {
        delivered.clear();
        new MetadataTask(delivered::add).execute(source);
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    @Test
    public void liveStreamGivesTheStatusPageOfItsServer() throws IOException {
        List<Object> result = lookUp(serve(
                "<html><head></head><body>12,1,40,100,9,128,Artist - Song, Live</body></html>", false));
        assertEquals(1, result.size());
        ShoutcastInfo info = (ShoutcastInfo) result.get(0);
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist - Song, Live", info.getSongTitle());
    }

    @Test
    public void badPageBadUrlAndUnreachableServerReportTheUrlThenGiveEmpty() throws IOException {
        String url = serve("<html><body>Server is down</body></html>", false);
        assertEquals(Arrays.asList(url + " -1", ShoutcastInfo.empty()), lookUp(url));

        assertEquals(Arrays.asList("no url -3", ShoutcastInfo.empty()), lookUp("no url"));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/";
        assertEquals(Arrays.asList(unreachable + " -2", ShoutcastInfo.empty()), lookUp(unreachable));
    }

    @Test
    public void tagsOfAnAssetOrARemoteFile() throws IOException {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        TrackInfo info = (TrackInfo) readTags(asset).get(0);
        assertEquals(Arrays.asList("Artist", "Album", "1999", "Jazz"),
                Arrays.asList(info.artist, info.album, info.year, info.genre));

        String remote = "http://music.test/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");
        assertEquals("Remote", ((TrackInfo) readTags(remote).get(0)).artist);

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://music.test/gone.mp3"),
                new IllegalArgumentException());
        assertEquals(Arrays.asList((Object) null), readTags("http://music.test/gone.mp3"));
        file.delete();
    }

    @Test
    public void cancelledTaskDeliversNothing() throws IOException {
        assertTrue(lookUp(serve("<html><body>1,1,1,1,1,128,Song</body></html>", true)).isEmpty());
        assertTrue(task.isCancelled());
    }
}
