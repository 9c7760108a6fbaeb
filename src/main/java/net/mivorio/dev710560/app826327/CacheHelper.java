package net.mivorio.dev710560.app826327;

/**
 * Marks the audio cache service.
 */
public interface CacheHelper {
}
