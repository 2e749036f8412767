/*
 * Immutable speed value kept internally in meters per second, built from m/s, from km/h or from a
 * distance over a duration, and compared strictly.
 */
package com.taldezo.iam.authentication.domain.model.risk.extractor.journey;

import java.time.Duration;

public final class Speed {

    private final double metersPerSecond;

    private Speed(double metersPerSecond) {
        this.metersPerSecond = metersPerSecond;
    }

    public static Speed ofMetersPerSecond(double metersPerSecond) {
        return new Speed(metersPerSecond);
    }

    public static Speed ofKilometersPerHour(double kilometersPerHour) {
        // Dividing km/h by 3.6 gives m/s, e.g. 90 km/h becomes 25 m/s.
        double metersPerSecond = kilometersPerHour / 3.6;
        return new Speed(metersPerSecond);
    }

    public static Speed from(Distance distance, Duration duration) {
        // This is double division: a zero duration yields Infinity for a positive distance, which
        // exceeds any finite speed, or NaN for zero distance, which is never greater than
        // anything.
        double metersPerSecond = distance.getMeters() / durationToSecondsAsDouble(duration);
        return new Speed(metersPerSecond);
    }

    private static double durationToSecondsAsDouble(Duration duration) {
        return duration.getSeconds() + duration.getNano() / 1e9;
    }

    public double getMetersPerSecond() {
        return metersPerSecond;
    }

    public double getKilometersPerHour() {
        return metersPerSecond * 3.6;
    }

    public boolean isGreaterThan(Speed other) {
        return metersPerSecond > other.metersPerSecond;
    }
}
