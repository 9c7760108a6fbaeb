package net.mivorio.dev710560.app826327;

/**
 * What the audio cache knows about one track: its state, whether its file is kept, where the file is and
 * the saved playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String fileName = "";
    public int progress;

    /** The item of a track the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
