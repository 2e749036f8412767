package com.taldezo.iam.core.misc.util.locale;

import java.util.Locale;

/**
 * Utilities for use with locale information.
 */
public final class LocaleUtil {

    /** Forbidden constructor. */
    private LocaleUtil() {
    }

    /**
     * Returns the {@link Locale} which should be used for system strings, currently English.
     *
     * This locale must be used whenever strings are used which are transmitted to entities other than an end user.
     *
     * @return the locale to use for system strings
     */
    public static Locale getForSystemStrings() {
        // Fixed rather than taken from the JVM default, so text sent to other systems reads the
        // same on every host.
        return Locale.ENGLISH;
    }

    /**
     * Returns the {@link Locale} which should be used for user strings, currently the default locale.
     *
     * This locale must be used whenever strings are used which should be shown to an end user only.
     *
     * @return the locale to use for user strings
     * @see Locale#getDefault()
     */
    public static Locale getForUserStrings() {
        // Follows the JVM default, which can differ per host and can change at runtime through
        // Locale.setDefault.
        return Locale.getDefault();
    }

}
