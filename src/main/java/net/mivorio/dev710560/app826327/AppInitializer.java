package net.mivorio.dev710560.app826327;

public final class AppInitializer {
    private AppInitializer() {
    }

    /**
     * Called once the application has its context; the app has nothing else to set up at start.
     */
    public static void initialize() {
    }
}
