/*
 * Drives a repeating callback through a main-looper Handler. start posts the first tick, each tick
 * runs the action and reposts itself, and stop removes whatever tick is pending.
 */
package com.mivorio.dev628627.app685498;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second from start() until stop(); the screens
 * blink their current-time label with it.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    /** A second start while running changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes half a second after start, not at once.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending tick ends the chain, after which start can begin a new one.
        handler.removeCallbacks(tick);
    }
}
