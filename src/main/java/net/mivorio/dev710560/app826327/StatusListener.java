package net.mivorio.dev710560.app826327;

/**
 * Told when the state of a track in an audio cache map changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
