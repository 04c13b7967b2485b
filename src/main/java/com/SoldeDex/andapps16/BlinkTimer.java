/*
 * Repeats a task on the main thread: each tick runs the task, then posts itself again. start()
 * removes any pending tick first, so repeated calls never run two chains at once, and the first
 * run comes a full period after start().
 */
package com.SoldeDex.andapps16;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second, from start() until stop().
 */
public class BlinkTimer {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        stop();
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
