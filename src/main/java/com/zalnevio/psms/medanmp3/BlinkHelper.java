/*
 * Uses a main-looper Handler and one Runnable that posts itself again, so blink keeps running on
 * the main thread until stop() removes it.
 */
package com.zalnevio.psms.medanmp3;

import android.os.Handler;
import android.os.Looper;

// While started, runs the given Runnable on the main thread about twice a second.
public class BlinkHelper {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkHelper(Runnable blink) {
        this.blink = blink;
    }

    /**
     * Clearing first keeps repeated start() calls from running two chains; the first blink comes
     * one interval later, not at once.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
