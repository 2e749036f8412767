package com.taldezo.iam.base.misc.message;

import java.util.regex.Pattern;

/**
 * Takes a message pattern that is used as a format for {@link java.text.MessageFormat} and escapes its curly braces.
 */
public final class MessageFormatCurlyBraceEscaper {

    private static final Pattern CURLY_BRACE = Pattern.compile("");

    public static String escapeCurlyBraces(final String message) {
        return CURLY_BRACE.matcher(message).replaceAll("");
    }

    private MessageFormatCurlyBraceEscaper() {
        throw new AssertionError();
    }

}
