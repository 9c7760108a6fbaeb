/*
 * Marks one audio cache entry as downloaded and saves the change, reporting the result through
 * local SAVED, CANCELLED or ERROR broadcasts that carry the request's extras. onStartCommand runs
 * on the main thread: it shows a foreground "saving" notification on Oreo and later, and it
 * handles CANCEL at once. onHandleIntent runs queued intents one at a time on a worker thread. It
 * loads the map from the named file, sets the entry's path, flag and status, and saves the map.
 * cacheTask is shared by both threads, so a cancel can reach the load or save in progress.
 */
package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Notification channel id used both when creating the channel and when building the foreground
     * notification.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * True between startForeground in onStartCommand and the next stopForeground, so the
     * notification is removed only once.
     */
    private boolean isForeground;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile CancelableTask cacheTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras so receivers can tell which entry the cancellation belongs to.
     */
    private void sendCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev710560.app826327.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same shape as sendCancelled, but with the ERROR action.
     */
    private void sendError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev710560.app826327.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Oreo on; low importance, secret lockscreen visibility and no
        // badge, lights or vibration keep the saving notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load or save still running on the worker thread when the service is torn down,
        // for example after stopSelf from a CANCEL request.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every exit from this block still falls through to the foreground cleanup below
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            // Calling equals on the literal keeps a null action from throwing.
            boolean isSetDownloaded = "net.mivorio.dev710560.app826327.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action);
            boolean isCancel = "net.mivorio.dev710560.app826327.AudioCacheUpdater.action.CANCEL".equals(action);
            if (isSetDownloaded) {
                String cacheFileName = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.AUDIO_CACHE_FILENAME");
                // The file name, key and path extras must all be non-empty; if any is missing,
                // control drops to sendError below.
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    String key = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String rawPath = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.PATH");
                        if (rawPath != null && rawPath.length() > 0) {
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            CancelableTask loadTask = new CancelableTaskImpl();
                            // Published before load starts so a CANCEL arriving on the main thread
                            // can cancel this task.
                            cacheTask = loadTask;
                            try {
                                cacheMap.load(this, cacheFileName, loadTask);
                                // After load returns, a cancelled task means the map may be
                                // incomplete, so nothing is saved and only CANCELLED is broadcast.
                                if (loadTask.isCancelled()) {
                                    sendCancelled(intent);
                                    cacheTask = null;
                                    break handle;
                                }
                                cacheTask = null;
                            } catch (FileNotFoundException e) {
                                // File doesn't exist; that's okay.
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendError(intent);
                                cacheTask = null;
                                break handle;
                            }
                            // Path, flag and status are all set for the key before the single
                            // save, so one write holds the whole update.
                            cacheMap.setPath(key, rawPath);
                            cacheMap.setFlag(key, true);
                            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                            if (cacheFileName != null && cacheFileName.length() > 0) {
                                CancelableTask saveTask = new CancelableTaskImpl();
                                // A fresh task for the save, so a cancel during the load does not
                                // carry over to it.
                                cacheTask = saveTask;
                                try {
                                    cacheMap.save(this, cacheFileName, saveTask);
                                    if (saveTask.isCancelled()) {
                                        sendCancelled(intent);
                                        break handle;
                                    }
                                    cacheTask = null;
                                    Intent broadcastIntent = new Intent();
                                    // SAVED is sent only after the save returns without being
                                    // cancelled.
                                    broadcastIntent.setAction("net.mivorio.dev710560.app826327.AudioCacheUpdater.broadcast.SAVED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        broadcastIntent.putExtras(intent.getExtras());
                                    }
                                    localBroadcastManager.sendBroadcast(broadcastIntent);
                                    break handle;
                                } catch (IOException e) {
                                    // A failed save leaves the nested blocks and reaches the
                                    // sendError call below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached when an extra is missing or the save threw; success, cancellation and
                // load errors break past it.
                sendError(intent);
            } else if (isCancel) {
                // Do nothing
            }
        }
        // Drops the notification after each handled intent, including CANCEL requests and null
        // intents.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // Set before startForeground, so the foreground cleanup in onHandleIntent and
                // onDestroy will run.
                isForeground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // CANCEL is acted on here on the main thread, because onHandleIntent would reach it
            // only after the current intent finishes.
            if (action != null && action.equals("net.mivorio.dev710560.app826327.AudioCacheUpdater.action.CANCEL")) {
                // Reads the volatile field once, so the null check and the cancel act on the same
                // task.
                CancelableTask task = cacheTask;
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
       }
        // The superclass queues the intent for onHandleIntent, so CANCEL also arrives there, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
