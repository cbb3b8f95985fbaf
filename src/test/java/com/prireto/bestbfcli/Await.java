package com.prireto.bestbfcli;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Waits (5 s of real time unless told) for what a background thread does, running the main
 * looper (and its clock) meanwhile.
 */
public final class Await {

    private Await() {
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        until(condition, 5000);
    }

    /**
     * The deadline is checked only after a false result, so a condition that is already true
     * returns at once, even with millis 0. The deadline uses wall-clock time, not the looper's
     * clock.
     */
    public static void until(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + millis + " ms");
            }
            // Each round advances the main looper by 10 ms, so work posted to it can run while the
            // condition is pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
