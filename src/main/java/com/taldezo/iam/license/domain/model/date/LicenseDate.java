/*
 * Wraps a LocalDate as a license day. It compares that day with java.util.Date instants by turning
 * both into calendar days in the system default time zone, so the time of day never matters.
 * Equality, hash and text follow the wrapped day.
 */
package com.taldezo.iam.license.domain.model.date;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

/**
 * A calendar day of a license (issue day, first or last valid day). Comparisons with a point in
 * time are made by day, in the system default time zone.
 */
public final class LicenseDate {

    private final LocalDate day;

    public LicenseDate(LocalDate day) {
        this.day = Objects.requireNonNull(day);
    }

    public static LicenseDate today() {
        return new LicenseDate(LocalDate.now());
    }

    /**
     * The start of the day.
     */
    public Date getDate() {
        // Converting through the default zone means the same day gives a different instant if the
        // zone setting changes.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Whether this day lies after the day of the given time.
     */
    public boolean isAfter(Date date) {
        // For a day D and any time on D, both this and isBefore give false; only a different
        // calendar day decides.
        return day.isAfter(dayOf(date));
    }

    /**
     * Whether this day lies before the day of the given time.
     */
    public boolean isBefore(Date date) {
        return day.isBefore(dayOf(date));
    }

    private static LocalDate dayOf(Date date) {
        return LocalDate.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LicenseDate other && day.equals(other.day);
    }

    @Override
    public int hashCode() {
        return day.hashCode();
    }

    /**
     * ISO format, for example "2025-12-31".
     */
    @Override
    public String toString() {
        return day.toString();
    }
}
