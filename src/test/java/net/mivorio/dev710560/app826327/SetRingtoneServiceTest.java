package net.mivorio.dev710560.app826327;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String S = "net.mivorio.dev710560.app826327.SetRingtoneService.";

    /** Sends the service what a screen sends and returns the actions it broadcasts. */
    private List<String> setRingtone(AudioItem item) {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction().replace(S, ""));
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", "Audio357564")
                .putExtra(S + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        List<String> actions = setRingtone(new AudioItem("tone.wav", "Tone", "", AudioItem.TrackType.ASSET));
        assertEquals(List.of("RINGTONE_SET"), actions);
        Application app = RuntimeEnvironment.getApplication();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        byte[] asset;
        try (InputStream in = app.getAssets().open("Audio357564/tone.wav")) {
            asset = in.readAllBytes();
        }
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(asset, in.readAllBytes());
        }
        try (Cursor cursor = app.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(Environment.DIRECTORY_RINGTONES));
        }
    }

    @Test
    public void liveStreamGivesAnError() {
        List<String> actions = setRingtone(new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.TrackType.STREAM));
        assertEquals(List.of("ERROR"), actions);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }
}
