/*
 * Advances a test in 11 ms steps, each a real sleep followed by the same span on the main looper's
 * clock. run steps for a fixed time, while until steps until a condition holds and fails the test
 * once the timeout passes.
 */
package com.calnedor.puzzleforchildren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets the game loop thread run in real time while the main looper's clock follows it.
 */
final class Ticks {
    private Ticks() {
    }

    static void run(long millis) {
        // Counts in 11 ms steps and rounds up, so run(500) takes 46 steps, about 506 ms.
        for (long t = 0; t < millis; t += 11) {
            step();
        }
    }

    static void until(BooleanSupplier done, long timeoutMillis) {
        // The condition is checked before every step, and the timeout triggers once t passes it.
        // For example, 60_000 allows 5455 steps before the AssertionError.
        for (long t = 0; !done.getAsBoolean(); t += 11) {
            if (t > timeoutMillis) {
                throw new AssertionError("not reached within " + timeoutMillis + " ms");
            }
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(11);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11));
    }
}
