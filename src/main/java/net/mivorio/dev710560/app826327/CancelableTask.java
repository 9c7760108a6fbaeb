package net.mivorio.dev710560.app826327;

/**
 * A long job that another thread may ask to stop.
 */
public interface CancelableTask {
    void cancel();

    boolean isCancelled();
}
