package com.taldezo.iam.base.misc.concurrent;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public final class ThreadUtils {

    private ThreadUtils() {
        throw new AssertionError();
    }

    /**
     * Sleep for the specified duration. If interrupted, this method restores the interrupt flag and throws a {@link RuntimeException}.
     */
    public static void sleep(final Duration duration) {
        // toMillis drops sub-millisecond parts, so 1500 microseconds sleeps 1 ms; durations too
        // large for a long number of milliseconds throw ArithmeticException.
        sleep(duration.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Sleep for the specified duration. If interrupted, this method restores the interrupt flag and throws a {@link RuntimeException}.
     */
    public static void sleep(final long sleepFor, final TimeUnit timeUnit) {
        try {
            // Zero or negative durations return immediately.
            timeUnit.sleep(sleepFor);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the flag, so it is set again for callers
            // further up.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Sleep for the specified duration. If interrupted, this method restores the interrupt flag and returns early.
     */
    public static void sleepInterruptibly(final Duration duration) {
        sleepInterruptibly(duration.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Sleep for the specified duration. If interrupted, this method restores the interrupt flag and returns early.
     */
    public static void sleepInterruptibly(final long sleepFor, final TimeUnit timeUnit) {
        try {
            timeUnit.sleep(sleepFor);
        } catch (InterruptedException e) {
            // Callers must check the interrupt flag to tell an early return from a full sleep.
            Thread.currentThread().interrupt();
        }
    }
}
