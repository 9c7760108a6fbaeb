package net.mivorio.dev710560.app826327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of an audio screen, as a user does it: the launcher opens the screen, the screen binds AudioService and
 * has its playlist manager expand its playlist, and what the screen starts runs as Android would run it.
 * A screen joins by being listed in screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    private static final String P = "net.mivorio.dev710560.app826327.";
    private static final int DURATION = 125000;
    private static final byte[] TRACK = "ID3 a tiny track".getBytes();

    /** The screens, each with the names of its ringtone, notification and alarm flags (which the app ships off). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio357503.class, new String[] {"ringtoneEnabled", "notificationSoundEnabled", "alarmSoundEnabled"}},
                {Audio357507.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357511.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357517.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357522.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357526.class, new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}},
                {Audio357530.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357536.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357549.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357552.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357555.class, new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}},
                {Audio357559.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357564.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357567.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357571.class, new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}},
                {Audio357576.class, new String[] {"allowRingtone", "allowNotificationSound", "allowAlarmSound"}},
                {Audio357581.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357586.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357592.class, new String[] {"ringtoneEnabled", "notificationSoundEnabled", "alarmSoundEnabled"}},
                {Audio357596.class, new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}},
                {Audio357601.class, new String[] {"ringtoneEnabled", "notificationSoundEnabled", "alarmSoundEnabled"}},
                {Audio357604.class, new String[] {"ringtoneEnabled", "notificationSoundEnabled", "alarmSoundEnabled"}},
                {Audio357609.class, new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}},
                {Audio357633.class, new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}},
                {Audio357634.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357635.class, new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}},
                {Audio357636.class, new String[] {"ringtoneEnabled", "notificationSoundEnabled", "alarmSoundEnabled"}},
                {Audio357638.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357639.class, new String[] {"ringtoneAllowed", "notificationSoundAllowed", "alarmSoundAllowed"}},
                {Audio357645.class, new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}},
                {Audio357651.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357654.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357658.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357922.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357927.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357932.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357937.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357941.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357946.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357949.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357953.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357958.class, new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}},
                {Audio357964.class, new String[] {"canSetRingtone", "canSetNotification", "canSetAlarm"}},
                {Audio357968.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357979.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357985.class, new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}},
                {Audio357989.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
                {Audio357992.class, new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}},
        });
    }

    private final Class<? extends MivorioActivity> screenClass;
    private final String[] soundFlags;
    private final List<Intent> otherServices = new ArrayList<>();
    private final List<DataSource> played = new ArrayList<>();
    private Application app;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;
    private HttpServer server;
    private String base;

    public AudioScreenTest(Class<? extends MivorioActivity> screenClass, String[] soundFlags) {
        this.screenClass = screenClass;
        this.soundFlags = soundFlags;
    }

    @Before
    public void openTheScreenFromTheLauncher() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        });
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,30,100,10,128,Song of the hour</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.createContext("/sample.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        audioService = Robolectric.buildService(AudioService.class, start).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(start));
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent startCache = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(startCache,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(startCache));

        MivorioMainActivity launcher = Robolectric.setupActivity(MivorioMainActivity.class);
        List<String> classes = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes));
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(classes.indexOf(screenClass.getName()));
        controller = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
    }

    @After
    public void stopServer() {
        server.stop(0);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the app started, as Android would, and the work they post, until nothing is left. */
    private void runServices() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (type.getName().endsWith("_PlaylistManager") || type == FileDownloader.class
                    || type == AudioCacheLoader.class || type == AudioCacheSaver.class) {
                IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                        .create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                otherServices.add(intent);
            }
        }
    }

    // an entry of one of the screen's track arrays
    private String string(String suffix, int index) {
        int id = screen.getResources().getIdentifier(screenClass.getSimpleName() + suffix, "array", screen.getPackageName());
        return screen.getResources().getStringArray(id)[index];
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    // the first track of the kind asked for: "asset", "file" or "stream"
    private int track(String type) {
        for (int i = 0; ; i++) {
            if (string("_track_types", i).equals(type)) return i;
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    private ContextMenu longPress(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(position).createContextMenu(menu);
        return menu;
    }

    private List<String> titles(ContextMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private void choose(int position, int titleRes) throws Exception {
        ContextMenu menu = longPress(position);
        MenuItem chosen = menu.getItem(titles(menu).indexOf(screen.getString(titleRes)));
        assertEquals(position, chosen.getItemId());
        screen.onContextItemSelected(chosen);
        runServices();
    }

    private Dialog trackInfoDialog(int position) throws Exception {
        choose(position, R.string.audio_context_menu_track_info);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void playFirstTrack() throws Exception {
        list().getChildAt(track("asset")).performClick();
        runServices();
    }

    @Test
    public void listShowsItsTracks() {
        int titles = screen.getResources().getIdentifier(screenClass.getSimpleName() + "_track_titles", "array",
                screen.getPackageName());
        assertEquals(screen.getResources().getStringArray(titles).length, list().getChildCount());
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            assertEquals(string("_track_titles", i), ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            assertEquals(string("_track_descriptions", i),
                    ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        }
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItThroughTheServiceAndTheControlsShowIt() throws Exception {
        playFirstTrack();

        assertTrue(audioService.isPlaying());
        assertTrue(AudioItem.areSame(item(track("asset")), audioService.getCurrentItem()));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(string("_track_titles", track("asset")), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(screen.getString(R.string.audio_row_playing),
                ((TextView) list().getChildAt(track("asset")).findViewById(R.id.row_state)).getText().toString());
    }

    @Test
    public void pauseNextPreviousSeekAndStop() throws Exception {
        playFirstTrack();
        int first = track("asset");

        tap(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));

        tap(R.id.next);
        assertTrue(audioService.isPlaying());
        assertEquals(string("_track_titles", first + 1), text(R.id.track_title));

        tap(R.id.prev);
        assertEquals(string("_track_titles", first), text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        idle();
        assertEquals(61, audioService.getCurrentPosition() / 1000);
        assertEquals("1:01", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() throws Exception {
        playFirstTrack();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);

        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetTrack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        int asset = track("asset");
        // screens whose closures keep the genre and the track's location (infoGenre, editGenre) show them where the
        // others show the year and the description
        boolean genre = Arrays.stream(screenClass.getDeclaredFields())
                .anyMatch(f -> f.getName().equals("infoGenre") || f.getName().equals("editGenre"));

        Dialog dialog = trackInfoDialog(asset);
        assertTrue(dialog.isShowing());
        assertEquals(string("_track_titles", asset), text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(genre ? "Jazz" : "1999", text(dialog, R.id.year_text));
        assertEquals(genre ? item(asset).uri : string("_track_descriptions", asset), text(dialog, R.id.description_text));
    }

    // turned while it reads an asset track's tags: Android prepares the restored progress dialog before the playlist
    // is loaded again (Robolectric restores no managed dialog, so the test prepares it as Android would)
    @Test
    public void trackInfoOfAnAssetTrackOutlivesATurnBeforeThePlaylistLoads() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        int rows = list().getChildCount();
        choose(track("asset"), R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();

        controller.recreate();
        screen = controller.get();
        Method prepare = screenClass.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        prepare.setAccessible(true);
        prepare.invoke(screen, 3, progress);
        runServices();
        assertEquals(rows, list().getChildCount());
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        int live = track("stream");
        item(live).uri = base;

        Dialog dialog = trackInfoDialog(live);
        String lines = System.getProperty("line.separator");
        assertEquals(string("_track_titles", live) + lines + lines + "Song of the hour", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online) + lines
                + screen.getString(R.string.metadata_current_listeners, 12, 10)));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        playFirstTrack();
        menu(R.id.share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, string("_track_titles", track("asset"))),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // whether the user lets the app change system settings (Settings.System.canWrite)
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAsksForWhatItNeedsAndStartsTheService() throws Exception {
        for (String flag : soundFlags) {
            java.lang.reflect.Field field = screenClass.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(screen, true);
        }
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        int asset = track("asset");

        choose(asset, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission()
                .requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();
        choose(asset, R.string.audio_context_menu_notification_sound);
        choose(asset, R.string.audio_context_menu_alarm_sound);

        assertEquals(3, otherServices.size());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Intent set = otherServices.get(i);
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(types[i], set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
            AudioItem sound = set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
            assertTrue(sound.isSameAs(item(asset)));
        }
    }

    @Test
    public void downloadPlayAfterDownloadAndDeleteGoThroughTheCacheService() throws Exception {
        int remote = track("file");
        item(remote).uri = base + "sample.mp3";
        assertTrue(titles(longPress(remote)).contains(screen.getString(R.string.audio_context_menu_download)));

        choose(remote, R.string.audio_context_menu_download);
        String path = cacheService.getCachedFilePath(base + "sample.mp3");
        assertTrue(new File(path).exists());
        // the screen, recreated as on rotation, still shows the track downloaded
        controller.recreate();
        screen = controller.get();
        runServices();
        assertTrue(titles(longPress(remote)).contains(screen.getString(R.string.audio_context_menu_delete_download)));
        assertEquals(screen.getString(R.string.audio_row_downloaded),
                ((TextView) list().getChildAt(remote).findViewById(R.id.row_state)).getText().toString());

        list().getChildAt(remote).performClick();
        runServices();
        assertTrue(audioService.isPlaying());
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));

        choose(remote, R.string.audio_context_menu_delete_download);
        assertFalse(new File(path).exists());
        assertTrue(titles(longPress(remote)).contains(screen.getString(R.string.audio_context_menu_play_after_download)));

        choose(remote, R.string.audio_context_menu_play_after_download);
        assertTrue(new File(cacheService.getCachedFilePath(base + "sample.mp3")).exists());
        assertTrue(audioService.isPlaying());
        assertTrue(AudioItem.areSame(item(remote), audioService.getCurrentItem()));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        File saved = screen.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json");
        assertTrue(saved.delete());
        int rows = list().getChildCount();
        AudioItem before = item(0);

        menu(R.id.refresh);
        assertNotSame(before, item(0));
        assertTrue(before.isSameAs(item(0)));
        assertEquals(rows, list().getChildCount());
        assertSame(item(0), audioService.getPlaylist().getItem(0));
        assertTrue(saved.exists());
    }
}
