package net.mivorio.dev710560.app826327;

import android.content.Context;
import android.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem per track URL, saved to and loaded from a private file of the app.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public DeleteListener listener;
    public StatusListener statusListener;

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener listener) {
        this.listener = listener;
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Takes the other map's items, except where this one keeps a file that the other does not. */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || !mine.cached || entry.getValue().cached)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String key) {
        return getItem(key).fileName;
    }

    public void setPath(String key, String path) {
        getOrCreate(key).fileName = path;
    }

    public void setFlag(String key, boolean cached) {
        getOrCreate(key).cached = cached;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = getOrCreate(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    }

    public void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    /** The folder that holds the downloaded tracks. */
    public String getDirectory() {
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A file in the cache folder for the track, named after its URL. */
    public String createTempPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public void load(Context context, String file, CancelableTask task) throws FileNotFoundException, IOException {
        DataInputStream in = new DataInputStream(new AtomicFile(context.getFileStreamPath(file)).openRead());
        try {
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }

    public void save(Context context, String file, CancelableTask task) throws IOException {
        AtomicFile atomicFile = new AtomicFile(context.getFileStreamPath(file));
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(stream);
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                if (task.isCancelled()) {
                    atomicFile.failWrite(stream);
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
            out.flush();
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            atomicFile.failWrite(stream);
            throw e;
        }
    }
}
