package net.mivorio.dev710560.app826327;

/**
 * How a screen's tracks are played.
 */
public enum PlayerType {
    STREAM
}
