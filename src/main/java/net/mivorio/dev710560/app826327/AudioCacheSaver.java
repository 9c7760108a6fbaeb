package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache map that AudioCacheService registered under a file name, as a foreground service.
 * Its broadcasts carry the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager localBroadcastManager;
    private CancelableTask cacheTask;
    private boolean isForeground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null)
            cacheTask.cancel();
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // AudioCacheService created the "audio_cache" channel
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            isForeground = true;
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcast(String action, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev710560.app826327.AudioCacheSaver.broadcast." + action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev710560.app826327.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FILENAME");
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                broadcast("ERROR", filename);
            } else {
                cacheTask = new CancelableTaskImpl();
                try {
                    cacheMap.save(this, filename, cacheTask);
                    broadcast(cacheTask.isCancelled() ? "CANCELLED" : "SAVED", filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcast("ERROR", filename);
                }
                cacheTask = null;
            }
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }
}
