package com.taldezo.iam.plugin.framework.domain.service.validation;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to parse durations expressed as human-readable strings like {@code 5m2s}. The supported duration units
 * are:
 * <table border="1">
 * <tbody>
 * <tr><th>Unit</th><th>Description</th></tr>
 * <tr><td>ms</td><td>milliseconds</td></tr>
 * <tr><td>s</td><td>seconds</td></tr>
 * <tr><td>m</td><td>minutes</td></tr>
 * <tr><td>h</td><td>hours</td></tr>
 * <tr><td>d</td><td>days</td></tr>
 * </tbody>
 * </table>
 * @see Duration
 */
public class DurationParser {

    /**
     * Every unit is optional, but units must appear in the order d, h, m, s, ms, with optional
     * spaces. For example, "1h 30m" is 5400 seconds, while "30m 1h" is rejected. Backtracking lets
     * "500ms" match as milliseconds rather than minutes.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile(
            "((?<days>\\d+) *d *)?"
                    + "((?<hours>\\d+) *h *)?"
                    + "((?<minutes>\\d+) *m *)?"
                    + "((?<seconds>\\d+) *s *)?"
                    + "((?<milliseconds>\\d+) *ms *)?");

    private final Duration duration;

    /**
     * A null or blank input ends in IllegalArgumentException.
     */
    public DurationParser(String rawDuration) throws IllegalArgumentException {
        String durationString = StringUtils.trimToEmpty(rawDuration);
        if (!isValidDuration(durationString)) {
            throw new IllegalArgumentException("String is not a valid duration: " + durationString);
        }
        Matcher matcher = DURATION_PATTERN.matcher(durationString);
        // The call is still needed because group() throws unless a match has been made.
        matcher.matches(); // thus far the syntax was already checked, so this should be true

        try {
            duration = Duration.ofDays(parseGroupValue(matcher.group("days")))
                    .plusHours(parseGroupValue(matcher.group("hours")))
                    .plusMinutes(parseGroupValue(matcher.group("minutes")))
                    .plusSeconds(parseGroupValue(matcher.group("seconds")))
                    .plusMillis(parseGroupValue(matcher.group("milliseconds")));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unable to parse value: " + e.getMessage());
        }
    }

    /**
     * A unit absent from the input arrives as null and counts as zero. Digits beyond int range
     * throw NumberFormatException, which the constructor reports as IllegalArgumentException.
     */
    private int parseGroupValue(String value) throws NumberFormatException {
        if (StringUtils.isBlank(value)) {
            return 0;
        }
        return Integer.parseInt(value);
    }

    /**
     * @param duration a string expressing a duration, or {@code null}
     * @return {@code true} if the given duration is a string in valid syntax; {@code false} otherwise.
     */
    public static boolean isValidDuration(@Nullable String duration) {
        // This check is needed because the all-optional pattern also matches an empty string.
        if (StringUtils.isBlank(duration)) {
            return false;
        }
        return DURATION_PATTERN.matcher(StringUtils.trimToEmpty(duration)).matches();
    }

    /**
     * Delegation to {@link TimeUnit#convert(Duration)}
     * 
     * @see TimeUnit#convert(Duration)
     */
    public long getDurationIn(TimeUnit timeUnit) {
        // TimeUnit.convert truncates, so "90s" converted to minutes gives 1.
        return timeUnit.convert(duration);
    }

    @SuppressFBWarnings(justification = "generated code")
    public Duration getDuration() {
        return duration;
    }
}
