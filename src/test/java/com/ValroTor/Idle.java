/*
 * A polling helper the tests share to wait for work that finishes on other threads and posts back
 * to the main looper.
 */
package com.ValroTor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper in small steps, and lets background threads work between them, until a
 * condition holds, for about ten seconds at most.
 */
public final class Idle {

    private Idle() {
    }

    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds; each advances the paused looper by 50 ms and sleeps 20 ms of real
        // time, about ten seconds of real time in all.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Returns the last check instead of throwing, so each caller decides whether a timeout
        // fails the test.
        return condition.getAsBoolean();
    }
}
