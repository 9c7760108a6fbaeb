package net.mivorio.dev710560.app826327;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache file in the background and hands the map to AudioCacheService.putCacheMap.
 * Its broadcasts echo the intent's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager localBroadcastManager;
    private CancelableTask cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        super.onDestroy();
    }

    private void broadcast(String action, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev710560.app826327.AudioCacheLoader.broadcast." + action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FILENAME");
        AudioCacheMap cacheMap = new AudioCacheMap();
        cacheTask = new CancelableTaskImpl();
        try {
            cacheMap.load(this, filename, cacheTask);
            if (cacheTask.isCancelled()) {
                broadcast("CANCELLED", intent);
            } else {
                AudioCacheService.putCacheMap(filename, cacheMap);
                broadcast("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        }
        cacheTask = null;
    }
}
