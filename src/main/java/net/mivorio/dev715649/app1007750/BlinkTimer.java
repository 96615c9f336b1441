/*
 * Repeats a given Runnable on the main thread every 500 ms: start() schedules the loop, which runs
 * the tick and reposts itself while running is set, and stop() clears the flag and removes the
 * pending post.
 */
package net.mivorio.dev715649.app1007750;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * A second start() while running does not add a second loop.
     */
    void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    void stop() {
        // Clearing the flag also ends a loop that is in the middle of its run.
        running = false;
        handler.removeCallbacks(loop);
    }
}
