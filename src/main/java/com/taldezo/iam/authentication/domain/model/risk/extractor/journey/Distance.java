/*
 * Value type for distances: the factories wrap a meter or kilometer amount, between() derives one
 * from two coordinates, and callers compare results with isGreaterThan. No input is checked, so
 * negative, infinite or NaN values pass through unchanged.
 */
package com.taldezo.iam.authentication.domain.model.risk.extractor.journey;

import com.taldezo.iam.common.api.domain.model.geolocation.Coordinates;

/**
 * Immutable distance stored in meters. The distance between two coordinates is the great-circle
 * distance on a sphere with the mean earth radius (haversine formula).
 */
public final class Distance {

    private static final double MEAN_EARTH_RADIUS_METERS = 6_371_008.8;

    private final double meters;

    private Distance(double meters) {
        this.meters = meters;
    }

    public static Distance ofMeters(double meters) {
        return new Distance(meters);
    }

    public static Distance ofKilometers(double kilometers) {
        // Example: ofKilometers(1.5) stores 1500.0 meters.
        return new Distance(kilometers * 1000);
    }

    /**
     * Latitudes and longitudes are taken in degrees.
     */
    public static Distance between(Coordinates from, Coordinates to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double deltaLat = lat2 - lat1;
        double deltaLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        // The squared sine of a half angle repeats every full turn, so a longitude difference of
        // 350 degrees yields the same a as one of -10 degrees, and no wrapping is needed.
        double a = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2);
        // min guards against rounding just above 1, which would make asin return NaN.
        double centralAngle = 2 * Math.asin(Math.min(1, Math.sqrt(a)));
        // Example: a quarter turn (central angle of about 1.5708) gives roughly 10,008 km.
        return new Distance(MEAN_EARTH_RADIUS_METERS * centralAngle);
    }

    public double getMeters() {
        return meters;
    }

    public double getKilometers() {
        // Example: 2500 meters gives 2.5.
        return meters / 1000;
    }

    /**
     * The comparison is strict: equal distances, and NaN on either side, return false.
     */
    public boolean isGreaterThan(Distance other) {
        return meters > other.meters;
    }
}
