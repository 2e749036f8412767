/*
 * Prepares values for log text: it shortens and filters strings, wraps them in quotes, joins
 * sentences, masks the middle of secrets and formats nanosecond durations. The Object overloads
 * turn their argument into a String with a null default and hand it to the String overloads, so
 * null stays null until quote renders it as "[null]". logSafeQuote chains these steps: toString,
 * abbreviation to 200 characters, replacement of pattern matches with "?", then quoting.
 */
package com.taldezo.iam.base.misc.log;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class LogUtil {

    private static final Pattern CONTROL_CHARS_PATTERN = Pattern.compile("");
    private static final String LOG_STRING_MASKED_CHARS = "...";

    @Nullable
    public static String logSafeString(@Nullable final String str) {
        if (str == null) {
            return null;
        }
        // Abbreviation runs first, so at most 200 characters (including the ellipsis that
        // abbreviate adds) are scanned by the pattern.
        return CONTROL_CHARS_PATTERN.matcher(StringUtils.abbreviate(str, 200)).replaceAll("?");
    }

    @Nullable
    public static String logSafeString(@Nullable final Object object) {
        // Passing null as the default keeps a null object null instead of turning it into the text
        // "null".
        final String str = Objects.toString(object, null);
        return logSafeString(str);
    }

    public static String quote(final String unquoted) {
        if (unquoted == null) {
            return "[null]";
        }
        return "\"" + unquoted + "\"";
    }

    public static String quote(final Object unquoted) {
        final String str = Objects.toString(unquoted, null);
        return quote(str);
    }

    public static String logSafeQuote(final Object object) {
        return quote(logSafeString(object));
    }

    public static String addSentence(final String text, final String sentenceToAdd) {
        // A sentence that already ends in punctuation only gets a space: "Done!" becomes "Done!
        // Retry", while "Done" becomes "Done. Retry".
        if (Strings.CS.endsWithAny(text, ".", "!", "?")) {
            return text + " " + sentenceToAdd;
        } else {
            return text + ". " + sentenceToAdd;
        }
    }

    public static String pluralize(final int num, final String word) {
        return num + " " + word + (num == 1 ? "" : "");
    }

    public static String hideMiddlePart(final String secretString, final int nrOfLeadingChars, final int nrOfTrailingChars) {
        Objects.requireNonNull(secretString, "secretString must not be null");
        // A string no longer than the two visible parts together is returned unchanged. For
        // example, ("abcd", 2, 2) stays "abcd", while ("abcdefgh", 2, 2) gives "ab...gh".
        if (secretString.length() <= nrOfLeadingChars + nrOfTrailingChars) {
            return secretString;
        }
        return StringUtils.left(secretString, nrOfLeadingChars) + LOG_STRING_MASKED_CHARS + StringUtils.right(secretString, nrOfTrailingChars);
    }

    /**
     * Formats nanoseconds as milliseconds.
     *
     * @param nanos the nanoseconds
     * @return the formatted milliseconds
     */
    public static String formatNanos(final long nanos) {
        if (nanos < 100_000) {
            return String.format("", nanos / 1_000_000.0);
        }

        // Durations of 5_000_000 ns and more fall through to integer division, which truncates, so
        // 7_900_000 ns passes the value 7.
        if (nanos < 5_000_000) {
            return String.format("", nanos / 1_000_000.0);
        }

        // otherwise convert to integer ms
        return String.format("", nanos / 1_000_000);
    }

    /**
     * Throwing here also blocks instances created through reflection.
     */
    private LogUtil() {
        throw new AssertionError();
    }

}
