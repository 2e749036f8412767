package com.taldezo.iam.base.misc.date;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Utility class for date transformation
 */
public final class Dates {

    /**
     * "uuuu" is the proleptic year; with ResolverStyle.STRICT a "yyyy" field would need an era to
     * resolve, so the year stays "uuuu" here.
     */
    private static final String DATE_TIME_FORMAT_PATTERN = "uuuu-MM-dd'T'HH:mm:ss.SSSXXX";
    /**
     * Only read by getDatePattern; all formatting goes through DATE_TIME_FORMATTER.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance(DATE_TIME_FORMAT_PATTERN);
    private static final DateTimeFormatter DATE_TIME_FORMATTER =
        DateTimeFormatter.ofPattern(DATE_TIME_FORMAT_PATTERN).withResolverStyle(ResolverStyle.STRICT);
    /**
     * STRICT rejects impossible dates such as "2021-02-30" instead of adjusting them to a valid
     * day.
     */
    private static final DateTimeFormatter LOCAL_DATE_FORMATTER =
        DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);

    private Dates() {
    }

    /**
     * Order matters: the first parser that accepts the string wins. The ISO form takes "+01:00",
     * then "+0100", then "+01"; the last two also accept "Z" and, being case-insensitive,
     * lowercase "t" and "z".
     */
    private static final List<DateTimeFormatter> SUPPORTED_PARSERS = new ArrayList<>();

    static {
        SUPPORTED_PARSERS.add(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        SUPPORTED_PARSERS.add(formatterWithTimeZoneOffset("+HHMM"));
        SUPPORTED_PARSERS.add(formatterWithTimeZoneOffset("+HH"));
    }

    public static String toString(ZonedDateTime zonedDateTime) {
        Objects.requireNonNull(zonedDateTime);

        return zonedDateTime.format(DATE_TIME_FORMATTER);
    }

    @Nullable
    public static String toString(@Nullable Date date) {
        if (date == null) {
            return null;
        }

        return toString(date.toInstant());
    }

    public static String toString(Instant date) {
        // The instant is kept, but the printed offset follows the JVM default zone, so output
        // differs between hosts.
        return toString(ZonedDateTime.ofInstant(date, ZoneId.systemDefault()));
    }

    /**
     * Parse dates represented as string to Date object.
     *
     * @param dateString dates represented as string
     * @return date object or {@code null}
     */
    @Nullable
    public static Date toDate(@Nullable String dateString) {
        if (dateString == null) {
            return null;
        }
        return Date.from(parseInstant(dateString));
    }

    /**
     * Parse standard ISO-8601 date/time string.
     *
     * @param temporalString the String to parse
     * @return an Instant representing the parsed string
     * @throws ViolationException in case of unparseable string
     */
    public static Instant parseInstant(String temporalString) {
        Objects.requireNonNull(temporalString);

        // A space may be used instead of the 'T' separator - both are accepted.
        String normalizedTemporalString = temporalString.replace(' ', 'T');

        // The unchanged string is tried first, and the space-normalized one only when it differs.
        List<String> candidates = normalizedTemporalString.equals(temporalString)
                ? List.of(temporalString)
                : List.of(temporalString, normalizedTemporalString);
        // The candidate list is never empty, so this is set whenever the loop ends without a
        // result.
        DateTimeParseException lastException = null;
        for (String candidate : candidates) {
            for (DateTimeFormatter parser : SUPPORTED_PARSERS) {
                try {
                    // Instant.from needs an offset, so strings without one fail every parser.
                    return Instant.from(parser.parse(candidate));
                } catch (DateTimeParseException e) {
                    lastException = e;
                }
            }
        }
        throw new ViolationException(lastException);
    }

    /**
     * Parse a string representing a date that may have no time information into LocalDate object.
     *
     * @param localDate dates represented as string in the format yyyy-MM-dd
     * @return date object
     */
    public static LocalDate toLocalDate(String localDate) {
        return LocalDate.parse(localDate, LOCAL_DATE_FORMATTER);
    }

    /**
     * Represents Date object as a string using ISO format
     *
     * @param localDate date object
     * @return date as string - using ISO format
     */
    public static String toString(LocalDate localDate) {
        return localDate.format(LOCAL_DATE_FORMATTER);
    }

    public static boolean isParsableTemporalString(String string) {
        // Null maps to false instead of the NullPointerException parseInstant would throw.
        if (string == null) {
            return false;
        }
        try {
            parseInstant(string);
            return true;
        } catch (ViolationException e) {
            return false;
        }
    }

    /**
     * Only parse failures map to false; a null argument is not caught here.
     */
    public static boolean isValidLocalDate(String localDateString) {
        try {
            Dates.toLocalDate(localDateString);
        } catch (DateTimeParseException e) {
            return false;
        }
        return true;
    }

    /**
     * Cast, or convert the object to a {@link Date} object (if possible).
     *
     * @return {@code null} if the object is {@code null}, otherwise the object as a {@link Date},
     * potentially through conversion.
     * @throws ViolationException if the object cannot be cast nor converted to a {@link Date}.
     */
    @Nullable
    public static Date toDate(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date date) {
            return date;
        } else if (value instanceof Instant instant) {
            return Date.from(instant);
        } else if (value instanceof Long longValue) {
            return new Date(longValue);
        } else if (value instanceof String) {
            // The cast selects the String overload; without it this call would resolve to this
            // method again and recurse.
            return toDate((String) value);
        }
        throw new ViolationException(String.format("Cannot cast/convert %s to date.", value));
    }

    /**
     * Convert the {@link Date} to a {@link Instant} object.
     *
     * @return {@code null} if the date is {@code null}, otherwise the {@link Instant}.
     */
    @Nullable
    public static Instant toInstant(@Nullable Date date) {
        if (date == null) {
            return null;
        }
        return date.toInstant();
    }

    /**
     * Returns the pattern used to serialize java {@link Date} (and JDK 8 Java Time DateTime).
     * <p>
     * If you need to parse the date from string, please use {@link #toDate} or {@link #parseInstant} instead of
     * {@link java.text.DateFormat#parse} with a {@link java.text.SimpleDateFormat} pattern.
     * <p>
     * To format a Date to String, you are advised to use {@link #toString} instead.
     *
     * @return used to serialize java {@link Date}
     */
    public static String getDatePattern() {
        // the pattern is defined with "uuuu" but exposed with "yyyy"
        return DATE_FORMAT.getPattern().replace("uuuu", "yyyy");
    }

    private static DateTimeFormatter formatterWithTimeZoneOffset(String timeZonePattern) {
        return new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .appendOffset(timeZonePattern, "Z")
            .toFormatter();
    }
}
