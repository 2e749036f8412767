/*
 * Resolves a localized string from a locale-keyed map and falls back to the default Optional when
 * no key matches or the matched entry maps to null.
 */
package com.taldezo.iam.oauth2.domain.model.client.locales;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
@SuppressWarnings({"NullAway", "OptionalUsedAsFieldOrParameterType"})
public final class MapBasedLocalizedAttribute implements LocalizedAttribute {

    @NonNull
    private final Optional<String> defaultValue;
    @NonNull
    private final Map<Locale, String> map;

    @Override
    public Optional<String> getValue(Locale locale, StringPropertyTranslator stringPropertyTranslator) {
        // Locale.lookup truncates the requested tag until a map key matches: a request for de-CH
        // against keys {de, en} yields de; a null locale throws here.
        Locale bestMatch = Locale.lookup(Locale.LanguageRange.parse(locale.toLanguageTag()), this.map.keySet());
        if (bestMatch == null) {
            return defaultValue;
        }
        return Optional.ofNullable(this.map.get(bestMatch)).or(() -> this.defaultValue);
    }

}
