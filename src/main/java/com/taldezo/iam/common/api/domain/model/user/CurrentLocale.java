/*
 * Holds a replaceable Locale for the current user. Readers can get the whole locale, its language,
 * or its optional country. update swaps the locale only when the new one is non-null and has a
 * non-blank language, and logs each accepted change.
 */
package com.taldezo.iam.common.api.domain.model.user;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.Locale;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public final class CurrentLocale {

    private static final ELogger LOG = ELoggerFactory.getLogger(CurrentLocale.class);

    private Locale locale;

    public Locale get() {
        return locale;
    }

    public String getLanguage() {
        return locale.getLanguage();
    }

    public Optional<String> getCountry() {
        // An empty country code, as in a language-only locale such as "en", becomes
        // Optional.empty().
        return locale.getCountry().isEmpty() ? Optional.empty() : Optional.of(locale.getCountry());
    }

    public void update(Locale newLocale) {
        if (newLocale == null) {
            return;
        }
        if (StringUtils.isBlank(newLocale.getLanguage())) {
            return;
        }

        LOG.info("Updating current locale to \"%s\"".formatted(newLocale));
        locale = newLocale;
    }

}
