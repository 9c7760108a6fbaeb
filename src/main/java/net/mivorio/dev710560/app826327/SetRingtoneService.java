package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the shared folder of
 * that kind of sound through the media store and sets it, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    private void broadcast(String action) {
        Intent broadcastIntent = new Intent("net.mivorio.dev710560.app826327.SetRingtoneService." + action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("net.mivorio.dev710560.app826327.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("net.mivorio.dev710560.app826327.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.type.isLiveStream()) {
            broadcast("ERROR");
            return;
        }
        try {
            Uri uri = copyToExternalStorage(item, folder, type);
            if (uri == null) {
                broadcast("ERROR");
                return;
            }
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } catch (SecurityException e) {
                getContentResolver().delete(uri, null, null);
                throw new IOException(e);
            }
            broadcast("RINGTONE_SET");
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR");
        }
    }

    /**
     * Copies the asset or remote file into the shared folder of ringtones, notifications or alarms and
     * adds it to the media store as that kind of sound; returns its media store uri, or null.
     */
    private Uri copyToExternalStorage(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;

        InputStream in;
        String fileName;
        if (item.isAsset()) {
            String name = item.uri;
            if (folder != null && !"".equals(folder))
                name = folder + "/" + name;
            in = getAssets().openFd(name).createInputStream();
            fileName = new File(item.uri).getName();
        } else {
            in = new URL(item.uri).openStream();
            fileName = URLUtil.guessFileName(item.uri, null, null);
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        OutputStream out;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store creates the file in the shared folder
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    return null;
                out = resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, fileName);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            try {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0)
                    out.write(buffer, 0, read);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return uri;
    }
}
