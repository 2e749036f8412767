package com.taldezo.iam.base.misc.message;

import java.util.regex.Pattern;

/**
 * Takes a message pattern that is used as a format for {@link java.text.MessageFormat} and escapes every single quote
 * that is not within a single-quoted string because it would be seen as the start or end of a single-quoted string.
 */
public final class MessageFormatSingleQuoteEscaper {

    private static final Pattern SINGLE_QUOTES = Pattern.compile("(?<!')'(?!')");

    public static String escapeSingleQuotes(final String message) {
        return SINGLE_QUOTES.matcher(message).replaceAll("''");
    }

    private MessageFormatSingleQuoteEscaper() {
        throw new AssertionError();
    }

}
