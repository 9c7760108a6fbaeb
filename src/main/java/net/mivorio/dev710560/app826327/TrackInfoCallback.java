package net.mivorio.dev710560.app826327;

/**
 * Receives the tags a {@link MetadataTask} read from an asset or a remote file, on the UI thread.
 */
public interface TrackInfoCallback {
    /** @param info the tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo info);
}
