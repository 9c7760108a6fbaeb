package net.mivorio.dev710560.app826327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "net.mivorio.dev710560.app826327.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String[] IDS = {"357503", "357507", "357511", "357517", "357522", "357526", "357530",
            "357536", "357549", "357552", "357555", "357559", "357564", "357567", "357571", "357576", "357581",
            "357586", "357592", "357596", "357601", "357604", "357609", "357633", "357634", "357635", "357636",
            "357638", "357639", "357645", "357651", "357654", "357658", "357922", "357927", "357932", "357937",
            "357941", "357946", "357949", "357953", "357958", "357964", "357968", "357979", "357985", "357989",
            "357992"};

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Test
    public void everyManagerExpandsSavesAndLoadsItsScreensPlaylist() throws Exception {
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        for (String id : IDS) {
            String screen = "Audio" + id;
            String[] files = context.getResources().getStringArray(array(screen, "files"));
            String[] types = context.getResources().getStringArray(array(screen, "types"));
            listen(screen);

            Playlist base = basePlaylist(screen);
            setPlaylist(screen, base);
            audioService.setPlaylist(base);
            run(screen, expandIntent(screen));
            assertEquals(screen, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received(screen));
            assertSame(screen, getPlaylist(screen), audioService.getPlaylist());
            assertTrue(screen, new File(context.getFilesDir(), screen + "_playlist.json").exists());

            setPlaylist(screen, null);
            run(screen, loadIntent(screen, 0));
            assertEquals(screen, List.of("PLAYLIST_LOADED"), received(screen));
            Playlist loaded = getPlaylist(screen);
            assertEquals(screen, files.length, loaded.size());
            for (int i = 0; i < files.length; i++) {
                assertEquals(files[i], loaded.getItem(i).uri);
                assertEquals(types[i].toUpperCase(), loaded.getItem(i).type.name());
            }
            assertEquals(PKG + screen, loaded.id);
            assertEquals(screen, loaded.folder);
        }
    }

    @Test
    public void loadingAMissingFileReportsNotFound() throws Exception {
        listen("Audio357645");
        run("Audio357645", loadIntent("Audio357645", 0));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), received("Audio357645"));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadingAFileOlderThanTheMaxAgeReportsStale() throws Exception {
        listen("Audio357645");
        setPlaylist("Audio357645", basePlaylist("Audio357645"));
        run("Audio357645", expandIntent("Audio357645"));
        File file = new File(context.getFilesDir(), "Audio357645_playlist.json");
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));

        run("Audio357645", loadIntent("Audio357645", 24 * 3600 * 1000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), received("Audio357645"));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandingWithoutAPlaylistReportsAnError() throws Exception {
        listen("Audio357645");
        setPlaylist("Audio357645", null);
        run("Audio357645", expandIntent("Audio357645"));
        assertEquals(List.of("ERROR"), received("Audio357645"));
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio357645_PlaylistManager.readStatus(context));
    }

    // the playlist a screen hands its manager before EXPAND
    private Playlist basePlaylist(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = screen + "/playlist_826327_710560_" + screen.substring(5);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.id = PKG + screen;
        return expander.build();
    }

    private Intent expandIntent(String screen) {
        Intent intent = new Intent(PKG + screen + ".PlaylistManager.action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"));
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(String screen, long maxAge) {
        Intent intent = new Intent(PKG + screen + ".PlaylistManager.action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private int array(String screen, String kind) {
        return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
    }

    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    // the broadcasts received since the last run
    private List<String> received(String screen) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().replace(PKG + screen + ".PlaylistManager.broadcast.", ""));
        }
        return names;
    }

    private void run(String screen, Intent intent) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        broadcasts.clear();
        Class<?> manager = manager(screen);
        intent.setClass(context, manager);
        IntentService service = Robolectric.buildIntentService(manager.asSubclass(IntentService.class), intent)
                .create().get();
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    // each manager keeps the current playlist in a static field, set and read under its own names
    private void setPlaylist(String screen, Playlist playlist) throws Exception {
        staticMethod(screen, void.class, Playlist.class).invoke(null, playlist);
    }

    private Playlist getPlaylist(String screen) throws Exception {
        return (Playlist) staticMethod(screen, Playlist.class).invoke(null);
    }

    private Method staticMethod(String screen, Class<?> returns, Class<?>... params) throws Exception {
        for (Method m : manager(screen).getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && List.of(m.getParameterTypes()).equals(List.of(params))) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException(screen);
    }

    private Class<?> manager(String screen) throws ClassNotFoundException {
        return Class.forName(PKG + screen + "_PlaylistManager");
    }
}
