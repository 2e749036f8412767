package com.taldezo.iam.core.misc.util;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utilities to deal with ISO 639 identifiers (like "en") and ISO 3166 identifiers (like "en_EN", "en_US", "en_GB")
 */
public final class LanguageUtils {

    private static final ELogger LOG = ELoggerFactory.getLogger(LanguageUtils.class);

    private LanguageUtils() {
    }

    public static Locale getLocale(String language) {

        String languageString = StringUtils.trimToNull(language);
        // Null, empty or whitespace-only input falls back to the JVM default locale with a warning
        // instead of failing.
        if (languageString == null) {
            Locale locale = Locale.getDefault();
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "No language specified, using default language " + locale.toString());
            return locale;
        }

        try {
            // we do _not_ treat "en" as the same as "en_US" or "en_UK".
            return LocaleUtils.toLocale(languageString);
        } catch (IllegalArgumentException e) {
            // if the String contains a underscore, we try to skip the characters behind it and retry.
            if (StringUtils.contains(languageString, '_')) {
                try {
                    // Keeps only the part before the first underscore. For example, "de_xx"
                    // becomes "de", but only when the full string was rejected.
                    String reducedLanguageString = StringUtils.substringBefore(languageString, "_");
                    Locale reducedLocale = LocaleUtils.toLocale(reducedLanguageString);

                    LOG.warn(LogTypes.CONFIGURATION_ERROR, "Language is not a valid locale identifier: '" + languageString + "'; using '" +
                            reducedLanguageString + "' instead.");

                    return reducedLocale;
                } catch (IllegalArgumentException e1) {
                    // ignored; we just proceed and try to use the original String.
                }
            }
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "Language is not a valid locale identifier: '" + languageString +
                    "'; using it nevertheless which can result in strange localization effects.");
            // Last resort: the raw string is used as the language, so non-blank input never makes
            // this method throw.
            return Locale.of(languageString);
        }

    }

}
