package net.mivorio.dev710560.app826327;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started; the screens use it to blink
 * the current time while playback is paused.
 */
public class BlinkController {
    private static final long INTERVAL_MILLISECS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, or starts over when already ticking. */
    public void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MILLISECS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
