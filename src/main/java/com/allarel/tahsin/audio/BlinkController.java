/*
 * Reposts one self-rescheduling Runnable on a main-looper Handler: start queues the first tick one
 * interval ahead, each tick runs the task and queues the next, and stop removes the pending tick,
 * so the task runs every 500 ms until stop.
 */
package com.allarel.tahsin.audio;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread between start() and stop(). */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The next tick is queued only after the task returns, so the spacing is 500 ms
                // plus the task's running time.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing any pending tick first means a repeated start restarts the delay instead of
        // running two chains of ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
