/*
 * Keeps an index of cached audio files (an AudioCacheMap) for one named cache file at a time and
 * coordinates the helper services that download audio, save the index, load it and update other
 * cache files. Requests arrive as start intents in onStartCommand or as direct calls on a bound
 * instance. Work goes out to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater as intents, and their results come back as local broadcasts handled by four
 * inner receivers registered in onCreate. Shared state includes a static name-to-map registry, the
 * current file name and map, the names being saved or loaded, a set of pending download keys and a
 * counter that keeps the service in the foreground while downloads run. Status changes stamp
 * lastChangeTime and a confirmed save stamps lastSaveTime, and comparing the two decides whether
 * the index still needs saving.
 */
package net.mivorio.dev710560.app826327;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers are non-static inner classes, so they read and change this instance's fields
 * directly; all of them run through the local broadcast manager, inside this process only.
 */
public class AudioCacheService extends Service implements CacheHelper {
    /**
     * Static registry shared by every instance, created on first put. The intent built in
     * startSaver carries only the file name, so the map is registered here under that name before
     * the saver is started.
     */
    private static Map<String,AudioCacheMap> cachesByName = null;
    /**
     * An empty name means no cache file has been chosen yet, which setCurrentFile treats as a case
     * of its own.
     */
    private String currentFileName = "";
    /**
     * Receives the outcome of deletions that AudioCacheMap performs itself and turns each one into
     * a local DELETED or ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            // On failure the error text includes the path that could not be deleted, and the cache
            // key goes in the FILE extra.
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Java runs field initialisers in textual order, so cacheMapListener above is already set
     * here, while cacheMapStatusListener, declared further down, is still null; onCreate attaches
     * the status listener for that reason.
     */
    AudioCacheMap currentCacheMap = new AudioCacheMap(cacheMapListener);
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name handed to AudioCacheSaver and not yet confirmed; startSaver skips a second save of the
     * same name while this matches, and it is cleared when the saver reports back.
     */
    private String savingFileName;
    /**
     * Name of the load in progress; loadFile refuses to start the same name twice, and the loader
     * receiver clears it once the load ends.
     */
    private String loadingFileName;
    /**
     * When non-empty, this file is loaded as soon as the running save ends, so a load does not
     * overlap the save; it is cleared once that load is started.
     */
    private String queuedFileName = "";
    /**
     * Keys handed to the downloader and not yet finished; created lazily and set back to null
     * whenever it becomes empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts the downloads holding the foreground notification. downloadWithOptions raises it and
     * each finish, cancel or error lowers it; at zero it is clamped and the notification is
     * removed.
     */
    private int activeDownloadCount;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Wall-clock milliseconds of the last status change or load; compared with lastSaveTime to
     * decide whether a save is needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When set, every status change is passed on to it after the local broadcast has been sent.
     */
    private StatusListener externalStatusListener;

    /**
     * A null or empty name is ignored, and a null map removes the entry rather than storing null,
     * which ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String name, AudioCacheMap cache) {
        if (name != null && name.length() > 0) {
            if (cachesByName == null)
                cachesByName = new ConcurrentHashMap<>();
            if (cachesByName != null) {
                if (cache != null)
                    cachesByName.put(name, cache);
                else
                    cachesByName.remove(name);
            }
        }
    }

    /**
     * Returns null when the name is empty, when nothing has been registered yet or when no map
     * exists under that name.
     */
    public static AudioCacheMap getCacheMap(String name) {
        AudioCacheMap cache = null;
        if (name != null && name.length() > 0) {
            if (cachesByName != null)
                cache = cachesByName.get(name);
        }
        return cache;
    }

    /**
     * Starts a save only when a change is newer than the last confirmed save, for example a change
     * at 5000 ms and a save at 4000 ms; with equal times nothing is saved.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            long currentTime = System.currentTimeMillis();
            startSaver(currentFileName, currentCacheMap);
        }
    }

    /**
     * Stores a per-file marker in this service's private preferences, which preloadFile reads so
     * that it does not try the same file again; apply writes asynchronously.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The key is the file name with a "notfound_" prefix, so each file has its own
                    // marker.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map, records the name as being saved and starts AudioCacheSaver; ContextCompat
     * uses startForegroundService on API 26 and higher and startService below that.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Dropped when the name is empty, the map is null or the same name is already being saved,
        // so repeated calls do not start parallel saves of one file.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("net.mivorio.dev710560.app826327.extra.FILENAME", filename);
            // Set before the service starts so that the saver receiver can match the result
            // broadcast against this name.
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename the current cache file. If no map is registered under it, an empty map is
     * created, registered and filled by a load from disk; otherwise the registered map is reused.
     */
    private void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap m = getCacheMap(filename);
        // The fresh map must get the status listener here, since only maps created by the field
        // initialiser or in onCreate get it elsewhere.
        if (m == null) {
            currentCacheMap = new AudioCacheMap(cacheMapListener);
            currentCacheMap.statusListener = cacheMapStatusListener;
            putCacheMap(filename, currentCacheMap);
            loadFile(filename);
        } else {
            // Listeners are re-attached because a registered map may have been detached in
            // onDestroy or created by another component.
            m.listener = cacheMapListener;
            m.statusListener = cacheMapStatusListener;
            // With merge true, the current map's entries are merged into the target map, so items
            // gathered before switching are kept; merging a map into itself is skipped.
            if (merge && currentCacheMap != null && m != currentCacheMap)
                m.merge(currentCacheMap);
            currentCacheMap = m;
        }
        // The name changes last, after the map, so the current name and the current map always
        // refer to the same file once this returns.
        currentFileName = filename;
    }

    /**
     * Strictly greater: if a save and a change fall on the same millisecond, the change counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, through which clients call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Prepares the notification channel, makes sure a usable current map exists and registers each
     * result receiver once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // used in getNotificationBuilder, or the download notification has no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY instance is swapped for a fresh map so that later writes and listener
        // changes do not touch the shared instance.
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY)
            currentCacheMap = new AudioCacheMap(cacheMapListener);
        // Attached here because cacheMapStatusListener was still null when the field initialiser
        // built the first map.
        currentCacheMap.statusListener = cacheMapStatusListener;
        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same object does not register it twice.
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.mivorio.dev710560.app826327.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.mivorio.dev710560.app826327.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears any old save name so startSaver is not blocked by a save whose result can
                // no longer reach this receiver.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.mivorio.dev710560.app826327.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Clears any old load name so loadFile is not blocked by a load whose result can
                // no longer reach this receiver.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("net.mivorio.dev710560.app826327.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev710560.app826327.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters every receiver and clears the in-flight names, then starts a save if the index
     * has changed since the last confirmed save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so this instance does not handle the saver's result
        // broadcast.
        saveCacheIfChanged();
        // Detaches both listeners because the map can stay in the static registry after this
        // service is gone and must not call back into it.
        if (currentCacheMap != null) {
            currentCacheMap.statusListener = null;
            currentCacheMap.listener = null;
        }
        currentCacheMap = null;

        super.onDestroy();
    }

    /**
     * Adds nothing to the default behaviour.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Sorts start requests by action; START and SET_ITEM do nothing here, and every path returns
     * START_NOT_STICKY, so the system does not restart the service after killing it unless more
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // getAction is called on the intent without a null check, so each start request is
        // expected to carry an action.
        if (action.equals("net.mivorio.dev710560.app826327.AudioCache.action.START")) {
            // Nothing to do for this action.
        }
        else if (action.equals("net.mivorio.dev710560.app826327.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file; if both are empty,
            // startSaver receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // Saves when ONLY_IF_CHANGED is false or absent, or when there are unsaved changes;
            // for example ONLY_IF_CHANGED true with no change since the last save starts nothing.
            if (!intent.getBooleanExtra("net.mivorio.dev710560.app826327.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("net.mivorio.dev710560.app826327.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            loadFile(filename);
        }
        else if (action.equals("net.mivorio.dev710560.app826327.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        }
        else if (action.equals("net.mivorio.dev710560.app826327.AudioCache.action.DOWNLOAD")) {
            String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev710560.app826327.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT");
            downloadWithOptions(filename, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("net.mivorio.dev710560.app826327.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // The same result is returned for unknown actions, which are ignored.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Switches the current cache file. filename must not be null, because length() is called on
     * it, and an empty name is ignored.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCacheMap != null) {
                // Choosing the file that is already current does nothing, so its map is neither
                // saved nor reloaded.
                if (filename.equals(currentFileName))
                    return;
                // With a file already chosen, its map is registered and a save is started before
                // the switch, and the switch then runs without merging.
                if (currentFileName != null && currentFileName.length() > 0) {
                    putCacheMap(currentFileName, currentCacheMap);
                    saveCache(currentFileName);
                } else {
                    // With no file chosen yet, entries collected so far are merged into the new
                    // file's map, so nothing gathered before the first choice is lost.
                    switchCurrentFile(filename, true);
                    return;
                }
            }
            // Also reached when currentCacheMap is null; in that case nothing is saved or merged.
            switchCurrentFile(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to read another cache file so that its entries can be merged into the
     * current one. filename must not be null, and empty names, the current file and files marked
     * not found are skipped.
     */
    public void preloadFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            // loadingFileName is not set on this path, so a preload is not counted as the load in
            // progress and is not held back by loadFile's duplicate check.
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev710560.app826327.extra.FILENAME", filename);
                // MERGE_AND_DELETE makes the loader receiver merge the loaded entries into the
                // current map and then delete the file instead of switching to it.
                intent.putExtra("net.mivorio.dev710560.app826327.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public boolean downloadFile(String key) {
        return downloadWithOptions(key, false, false, null);
    }

    /**
     * Returns false when there is no map, the key is empty, caching is off or the key is not
     * cached. Otherwise it returns true, even when nothing needed deleting.
     */
    public boolean deleteCachedFile(String key) {
        // isCached is checked last, so it is only reached with a usable map and a non-empty key.
        if (currentCacheMap == null || key == null || key.length() == 0 || !CacheSettings.isCacheEnabled() || !currentCacheMap.isCached(key))
            return false;

        final String path = currentCacheMap.getPath(key);
        if (path != null && path.length() > 0) {
            final File file = new File(path);
            // For an existing file, true means the deletion has been started; the entry is updated
            // only when the asynchronous delete succeeds.
            if (file.exists()) {
                deleteCachedFileAsync(key, path);
                return true;
            } else {
                // If the file is already gone, only the entry is reset to not cached and READY,
                // and no DELETED broadcast is sent.
                currentCacheMap.setFlag(key, false);
                currentCacheMap.setStatus(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Asks FileDownloader to stop a download for the key in the current map; the outcome comes
     * back later as a CANCELLED broadcast, which FileDownloaderReceiver handles.
     */
    public void cancelDownload(String key) {
        if (currentCacheMap == null || key == null || key.length() == 0)
            return;
        CacheItem.CacheState status = currentCacheMap.getStatus(key);
        // Only QUEUED or DOWNLOADING entries are cancelled; for READY, DOWNLOADED and other states
        // the call does nothing.
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            final Intent intent = new Intent("net.mivorio.dev710560.app826327.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", key);
            intent.putExtra("net.mivorio.dev710560.app826327.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("net.mivorio.dev710560.app826327.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    public void setItemProgress(String key, int progress) {
        if (currentCacheMap != null)
            currentCacheMap.setProgress(key, progress);
    }

    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCacheMap != null)
            currentCacheMap.setStatus(key, status);
    }

    public void setItemFlag(String key, boolean flag) {
        if (currentCacheMap != null)
            currentCacheMap.setFlag(key, flag);
    }

    /**
     * These accessors all read the current map and return a neutral value when there is none: an
     * empty item, false or an empty path.
     */
    public CacheItem getCacheItem(String key) {
        if (currentCacheMap != null)
            return currentCacheMap.getItem(key);
        return CacheItem.empty();
    }

    public boolean hasCacheItem(String key) {
        if (currentCacheMap != null)
            return currentCacheMap.hasItem(key);
        return false;
    }

    public boolean isFileCached(String key) {
        if (currentCacheMap != null)
            return currentCacheMap.isCached(key);
        return false;
    }

    public String getCachedFilePath(String key) {
        if (currentCacheMap != null)
            return currentCacheMap.getPath(key);
        return "";
    }

    /**
     * Always saves the current map under the given name, whichever file that map was loaded for.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCacheMap);
    }

    /**
     * Null-safe membership test, because the set is null whenever no download is pending.
     */
    boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Creates the set on first use; adding a key that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Starts a download of key into the current cache file, or reports an existing copy. Returns
     * true when the key is already pending, already cached or queued, and false when there is no
     * map, the key is empty or caching is off.
     */
    public boolean downloadWithOptions(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns at once without touching the counter, so one download is
        // never counted twice.
        if (isPendingDownload(key))
            return true;

        // Clears any file name left in the shared builder by an earlier progress update before the
        // notification is shown again.
        Notification notification = getNotificationBuilder().setContentText("").build();
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);

        // Every exit below that does not start a download calls releaseDownloadForeground, undoing
        // the increment made above.
        if (currentCacheMap != null && key != null && key.length() > 0) {
            // With overwrite false, an entry marked cached is only reused if its file still
            // exists; a missing file falls through to a new download.
            if (!overwrite && currentCacheMap.isCached(key)) {
                String destination = currentCacheMap.getPath(key);
                // getPath's result goes straight into File, so a cached entry is expected to have
                // a non-null path.
                if (new File(destination).exists()) {
                    currentCacheMap.setStatus(key, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev710560.app826327.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", key);
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.TO_PATH", destination);
                    //noinspection ConstantConditions
                    localBroadcastManager.sendBroadcast(intent);
                    // No download was started, so the foreground claim taken above is given back.
                    releaseDownloadForeground();
                    return true;
                }
            }
            // Marks the entry QUEUED and points it at a new temporary path before FileDownloader
            // starts, so status listeners see the queue state immediately.
            if (CacheSettings.isCacheEnabled()) {
                currentCacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                // Creates the cache directory and any missing parents; the result is not checked,
                // and the download itself fails if the directory cannot be made.
                new File(currentCacheMap.getDirectory()).mkdirs();
                // The downloader is given this temporary path; FileDownloaderReceiver later
                // records whatever destination the DOWNLOADED broadcast reports.
                String destination = currentCacheMap.createTempPath(key);
                currentCacheMap.setPath(key, destination);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", key);
                intent.putExtra("net.mivorio.dev710560.app826327.extra.TO_PATH", currentCacheMap.getPath(key));
                intent.putExtra("net.mivorio.dev710560.app826327.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", autoplay);
                intent.putExtra("net.mivorio.dev710560.app826327.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("net.mivorio.dev710560.app826327.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached-file shortcut above is skipped.
                intent.putExtra("net.mivorio.dev710560.app826327.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                // Listing text/html as unacceptable lets the downloader reject a web page served
                // in place of audio.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev710560.app826327.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Added after the request is sent; the receivers remove the key and lower the
                // counter when the download ends. For example, two keys give a count of 2, and the
                // notification goes only after both have finished.
                addPendingDownload(key);
                return true;
            }
        }
        // Reached with no map, an empty key or caching off; the increment is undone and false is
        // returned.
        releaseDownloadForeground();
        return false;
    }

    /**
     * Gives back one foreground claim; at zero or below the count is clamped to 0 and the
     * notification is removed.
     */
    private void releaseDownloadForeground() {
        --activeDownloadCount;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            stopForeground(true);
        }
    }

    /**
     * Builds the download notification once and reuses it, so progress updates only change its
     * text and bar; its channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts AudioCacheLoader for filename unless it is empty or already loading; the loader
     * receiver clears loadingFileName when the load ends.
     */
    void loadFile(String filename) {
        if (filename != null &&
                filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev710560.app826327.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            // A queued file that is being loaded now is no longer waiting, so the queue is cleared
            // so that it is not loaded a second time.
            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Deletes the file off the calling thread through FileDeleteTask; the callback reads
     * currentCacheMap when it runs, which may be a different map if the current file changed while
     * the delete was running.
     */
    private void deleteCachedFileAsync(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onComplete(boolean result) {
                // Only a successful delete resets the entry to not cached and READY; a failure
                // leaves the entry as it was and sends an error with the path.
                if (result) {
                    currentCacheMap.setFlag(key, false);
                    currentCacheMap.setStatus(key, CacheItem.CacheState.READY);
                    broadcastDeleted(key, path);
                }
                else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);
    }

    /**
     * The helpers below each send one local broadcast under an AudioCache action, carrying either
     * the file name or the key and path as extras.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826327.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app826327.extra.FILENAME", filename);
        //noinspection ConstantConditions
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826327.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app826327.extra.FILENAME", filename);
        //noinspection ConstantConditions
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826327.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", key);
        intent.putExtra("net.mivorio.dev710560.app826327.extra.TO_PATH", path);
        //noinspection ConstantConditions
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826327.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", key);
        intent.putExtra("net.mivorio.dev710560.app826327.extra.TO_PATH", path);
        //noinspection ConstantConditions
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message, for failures not tied to
     * one key.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826327.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app826327.extra.FILE", "");
        //noinspection ConstantConditions
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this carries both the message and the key it relates to.
     */
    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826327.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.mivorio.dev710560.app826327.extra.FILE", key);
        //noinspection ConstantConditions
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change in the current map passes through here, is rebroadcast and marks the
     * index as changed.
     */
    private StatusListener cacheMapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Stamping the change time makes hasUnsavedChanges true until a later save is
            // confirmed, so the next saveCacheIfChanged writes the index.
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("net.mivorio.dev710560.app826327.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev710560.app826327.extra.STATUS", status.name());
            intent.putExtra("net.mivorio.dev710560.app826327.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // Called after the local broadcast has been sent, so local receivers get the change
            // first.
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For SAVED, any autoplay request is fired first and a completed download is then
            // announced; a key still pending also gives back its foreground claim.
            if ("net.mivorio.dev710560.app826327.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A PendingIntent cancelled by its owner throws CanceledException; it
                            // is ignored here, so the download is still recorded.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If FileDownloaderReceiver already removed the key because the current map
                    // also held it, the key is not pending here, so the counter is not lowered
                    // twice.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Still announced for a key this service was not tracking, so listeners
                        // learn about downloads finished for other cache files.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancellations and errors from the updater only do bookkeeping for pending
                    // keys; no broadcast is sent for them.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver; a result whose name differs from savingFileName is
     * ignored as stale.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FILENAME");
                // Comparing against savingFileName also drops results when no save is in progress,
                // because savingFileName is then empty and an empty name is never saved.
                if (filename != null && filename.equals(savingFileName)) {
                    // Recording the save time clears the unsaved state; for example, a change at
                    // 1000 ms followed by SAVED at 1500 ms makes hasUnsavedChanges false.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev710560.app826327.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev710560.app826327.extra.FILENAME", filename);
                    //noinspection ConstantConditions
                    localBroadcastManager.sendBroadcast(broadcast);
                    // Cleared before the queued load is started so that a save of the same name
                    // can start again.
                    savingFileName = "";
                    // Whatever the save's outcome, a file waiting for the save to end is loaded
                    // now; the same steps follow CANCELLED and ERROR below.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader for both plain loads and preloads; preloads are told
     * apart by the MERGE_AND_DELETE extra that preloadFile adds.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826327.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A preload folds the loaded file into the current index and then removes that
                    // file, rather than making it the current file.
                    boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev710560.app826327.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merge = false;
                        // The merge happens only if the loaded file is not current and a map is
                        // registered under its name; otherwise the broadcast has no effect.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap m = getCacheMap(filename);
                            if (m != null) {
                                m.listener = cacheMapListener;
                                m.statusListener = cacheMapStatusListener;
                                if (m != currentCacheMap && currentCacheMap != null)
                                    m.merge(currentCacheMap);
                                currentCacheMap = m;
                                // The combined map is registered under the current name, so the
                                // next save writes it there; with an empty current name
                                // putCacheMap ignores this.
                                putCacheMap(currentFileName, currentCacheMap);
                                merge = true;
                                // The loaded file is looked up in the app's private files
                                // directory and deleted asynchronously, since its entries now live
                                // in the current index.
                                final File cacheFile = getFileStreamPath(filename);
                                final String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                            // The result is not used here.
                                        }
                                    });
                                    task.execute(cachePath);
                                }
                                // Marking the file not found and dropping its registry entry keeps
                                // preloadFile from loading and merging it again.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (cachesByName != null)
                                    cachesByName.remove(filename);
                            }
                        }
                        // The change stamp makes the merged entries count as unsaved, so the next
                        // saveCacheIfChanged writes them into the current file.
                        if (merge) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is used only if its file is still current; a load for a
                        // file the user has since left is ignored.
                        if (filename.equals(currentFileName)) {
                            switchCurrentFile(filename, true);
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FILENAME");
                // Only the load in progress counts; cancellations for any other name are ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("net.mivorio.dev710560.app826327.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev710560.app826327.extra.MERGE_AND_DELETE", false);
                // A preload of a missing file just records the marker; a plain load of a missing
                // file reports an error and clears the loading name.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("net.mivorio.dev710560.app826327.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev710560.app826327.extra.MERGE_AND_DELETE", false);
                // Preload errors are dropped without any broadcast; only the load in progress
                // reports an error.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A key is handled when the broadcast names the current
     * cache file or when the current map already holds that key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // sameFile is true only when the download was requested for the current cache file;
            // downloads for other files are still tracked if the current map knows the key.
            String filename = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.AUDIO_CACHE_FILENAME");
            // currentCacheMap is used without a null check in the branches below, so it is
            // expected to be set while the receivers are registered.
            boolean sameFile = filename != null && filename.equals(currentFileName);
            if ("net.mivorio.dev710560.app826327.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Sets the status to DOWNLOADING and records the key as pending, so downloads
                    // started outside this service are tracked as well.
                    if (sameFile || currentCacheMap.hasItem(key)) {
                        String destination = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.TO_PATH");
                        currentCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // Only the pending set changes here; the foreground counter is raised only
                        // in downloadWithOptions.
                        addPendingDownload(key);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev710560.app826327.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.mivorio.dev710560.app826327.extra.FROM_URI", key);
                        broadcastIntent.putExtra("net.mivorio.dev710560.app826327.extra.TO_PATH", destination);
                        //noinspection ConstantConditions
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // A separate chain from the DOWNLOADING check above; because the action strings
            // differ, at most one branch runs for any broadcast.
            if ("net.mivorio.dev710560.app826327.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameFile || currentCacheMap.hasItem(key)) {
                        String destination = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.TO_PATH");
                        // Marks the entry cached and DOWNLOADED before autoplay fires, so playback
                        // started by the PendingIntent sees a finished entry.
                        currentCacheMap.setFlag(key, true);
                        currentCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev710560.app826327.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed below, because afterwards
                        // isPendingDownload would be false; the key is removed whether or not it
                        // was active.
                        boolean active = sameFile || isPendingDownload(key);
                        // Dropping the set when it empties keeps isPendingDownload cheap and
                        // resets it to its initial state.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, destination);
                        if (active) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download requested for another cache file is passed on to
                    // AudioCacheUpdater, even if the current map was updated above, so that file's
                    // index also records it.
                    if (!sameFile) {
                        String destination = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                destination != null && !destination.isEmpty()) {
                            // Copies every extra of the downloader's broadcast, including autoplay
                            // data, and then sets the file name, key and path the updater reads.
                            final Intent audioCacheUpdaterIntent = new Intent("net.mivorio.dev710560.app826327.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                audioCacheUpdaterIntent.putExtras(intent.getExtras());
                            // A foreground start keeps the updater within the limits on background
                            // service starts from API 26.
                            audioCacheUpdaterIntent.putExtra("net.mivorio.dev710560.app826327.extra.AUDIO_CACHE_FILENAME", filename);
                            audioCacheUpdaterIntent.putExtra("net.mivorio.dev710560.app826327.extra.KEY", key);
                            audioCacheUpdaterIntent.putExtra("net.mivorio.dev710560.app826327.extra.PATH", destination);
                            ContextCompat.startForegroundService(AudioCacheService.this, audioCacheUpdaterIntent);
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameFile || currentCacheMap.hasItem(key)) {
                        // Missing byte counts default to 0, which gives an empty progress bar.
                        long bytesRead = intent.getLongExtra("net.mivorio.dev710560.app826327.extra.PROGRESS_BYTES", 0);
                        long contentLength = intent.getLongExtra("net.mivorio.dev710560.app826327.extra.TOTAL_BYTES", 0);
                        String path = "";
                        String tempPath = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.TO_PATH");
                        if (tempPath != null) {
                            path = tempPath;
                            // Shows only the file name in the notification; for example,
                            // ".../cache/track.tmp" becomes "track.tmp", and a path with no
                            // separator is shown unchanged.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0)
                                pos = path.lastIndexOf('\\');
                            if (pos >= 0)
                                path = path.substring(pos + 1);
                        }
                        // Both values are cast to int for setProgress; a count above
                        // Integer.MAX_VALUE does not fit and is truncated. For example, 3000 of
                        // 12000 bytes fills a quarter of the bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) contentLength, (int) bytesRead, false)
                                .build();
                        // Uses the id passed to startForeground, so it updates the foreground
                        // notification rather than posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The entry is marked CANCELLED even when this service was not tracking the
                    // download; the counter is lowered only for active ones.
                    if (sameFile || currentCacheMap.hasItem(key)) {
                        currentCacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        // A download for the current file counts as active even when its key is no
                        // longer in the pending set.
                        boolean active = sameFile || isPendingDownload(key);
                        if (active) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev710560.app826327.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameFile || currentCacheMap.hasItem(key)) {
                        // The entry is marked ERROR before any broadcast goes out, so listeners
                        // that read the map see the failed state.
                        currentCacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("net.mivorio.dev710560.app826327.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is sent in the FILE extra of the ERROR
                        // broadcast; without one, a plain error with an empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("net.mivorio.dev710560.app826327.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("net.mivorio.dev710560.app826327.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same bookkeeping as for cancellation: only active downloads remove their
                        // key and lower the counter, which at zero saves the index and ends the
                        // foreground state.
                        boolean active = sameFile || isPendingDownload(key);
                        if (active) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
