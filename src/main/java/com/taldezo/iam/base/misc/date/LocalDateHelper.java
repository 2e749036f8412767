/*
 * Converts between java.util.Date and LocalDate or LocalDateTime via the system default time zone,
 * so results depend on the JVM's zone setting. toLocalDate accepts an untyped Object and checks
 * its type first.
 */
package com.taldezo.iam.base.misc.date;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Conversions between {@link Date} and the local java.time types, in the system default time
 * zone.
 */
public final class LocalDateHelper {

    private LocalDateHelper() {
        throw new AssertionError();
    }

    /**
     * @param date a {@link Date} (including its java.sql subclasses)
     * @throws IllegalArgumentException if the argument is not a {@link Date}
     */
    public static LocalDate toLocalDate(Object date) {
        // The time of day is dropped after the zone conversion, so the day is the one in the
        // default zone.
        return toLocalDateTime(asDate(date)).toLocalDate();
    }

    public static LocalDateTime toLocalDateTime(Date date) {
        // getTime() rather than toInstant(): java.sql.Date does not support toInstant().
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    /**
     * The start of the given day.
     */
    public static Date toDate(LocalDate localDate) {
        // Example: a given day becomes that day at 00:00 in the default zone.
        return toDate(localDate.atStartOfDay());
    }

    public static Date toDate(LocalDateTime localDateTime) {
        // A local time that falls in a daylight-saving gap is shifted forward by the gap's length
        // before conversion.
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static Date asDate(Object date) {
        if (date instanceof Date d) {
            return d;
        }
        // A null argument also ends up here, giving "Not a date: null".
        throw new IllegalArgumentException("Not a date: " + date);
    }
}
