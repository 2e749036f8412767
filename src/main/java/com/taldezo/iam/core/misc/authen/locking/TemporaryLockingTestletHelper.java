/*
 * Renders the delays for successive failed logins as an HTML-style list for display by a testlet.
 * getProjectedDelays samples a caller-supplied function for one to ten failures and stops early at
 * very long delays, and getProjectedDelaysMessage writes each result as words.
 */
package com.taldezo.iam.core.misc.authen.locking;

import java.time.Duration;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.time.DurationFormatUtils;

public final class TemporaryLockingTestletHelper {

    /**
     * The function maps a failure count, starting at 1, to its delay.
     */
    public static String getProjectedDelaysMessage(Function<Integer, Duration> failedLoginsToDelay) {

        final List<Duration> projectedDelays = getProjectedDelays(failedLoginsToDelay);

        StringBuilder result = new StringBuilder();
        result.append("Resulting temporary lock durations:<br/>");
        // Index i holds the delay for i + 1 failures, because sampling starts at one failure.
        for (int i = 0; i < projectedDelays.size(); i++) {
            // Zero units at the front and end are left out, so 3000 ms is written as 3 seconds.
            String duration = DurationFormatUtils.formatDurationWords(
                    projectedDelays.get(i).toMillis(), true, true);
            result.append("After ").
                    append(i + 1).
                            append(" failed logins: ").
                            append(duration).
                            append("<br/>");
        }
        // The trailing ellipsis shows that delays go on beyond the listed counts.
        result.append("...");
        return result.toString();
    }

    private static List<Duration> getProjectedDelays(Function<Integer, Duration> failedLoginsToDelay) {

        // Samples counts 1 to 10. takeWhile stops at the first delay of Integer.MAX_VALUE
        // milliseconds or more and drops every later count, even smaller ones, so if the third
        // delay reaches that bound only two lines are shown.
        return IntStream.range(1, 11).
                boxed().
                map(failedLoginsToDelay).
                takeWhile(it -> it.toMillis() < Integer.MAX_VALUE).
                collect(Collectors.toList());
    }

    /**
     * Throwing here blocks instantiation, even through reflection.
     */
    private TemporaryLockingTestletHelper() {
        throw new AssertionError();
    }
}
