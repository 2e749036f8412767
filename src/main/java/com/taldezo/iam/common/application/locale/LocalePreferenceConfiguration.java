/*
 * Holds the configured default language and list of valid languages as strings, and turns them
 * into a LocalePreferences built from Locale objects.
 */
package com.taldezo.iam.common.application.locale;

import com.taldezo.iam.common.domain.model.locale.LocalePreferences;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang3.LocaleUtils;

@Data
@Builder
@AllArgsConstructor
public final class LocalePreferenceConfiguration {

    private final String defaultLanguage;
    private final List<String> validLanguages;

    /**
     * Parses the strings again on each call with LocaleUtils.toLocale, so "de_CH" becomes Locale
     * de-CH. A malformed string throws IllegalArgumentException, and a null validLanguages list
     * throws NullPointerException.
     */
    public LocalePreferences getPreferences() {
        var defaultLocale = LocaleUtils.toLocale(getDefaultLanguage());

        List<Locale> allowedLocales = getValidLanguages().stream()
            .map(LocaleUtils::toLocale)
            .collect(Collectors.toList());

        return new LocalePreferences(defaultLocale, allowedLocales);
    }
}
