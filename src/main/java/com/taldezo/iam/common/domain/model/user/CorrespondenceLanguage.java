package com.taldezo.iam.common.domain.model.user;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines correspondence language settings.
 */
@AllArgsConstructor
public final class CorrespondenceLanguage {

    /**
     * This language will be used by default when no language is found in context data.
     */
    private final String defaultLanguage;

    /**
     * Search the provided context data entry for a language name. If the entry is not found or empty use the default
     * language instead.
     */
    private final Optional<String> languageContextKey;

    /**
     * Only non-blank String values count. A missing key, a non-String value or a value such as " "
     * falls back to the default language.
     */
    public String determineLanguage(final Map<String, Object> contextData) {
        return languageContextKey
                .map(contextData::get)
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .filter(StringUtils::isNotBlank)
                .orElse(defaultLanguage);
    }

    public Locale determineLocale(final Map<String, Object> contextData) {
        // Expects a language tag such as "de-CH"; Locale.forLanguageTag ignores ill-formed parts.
        return Locale.forLanguageTag(determineLanguage(contextData));
    }

}
