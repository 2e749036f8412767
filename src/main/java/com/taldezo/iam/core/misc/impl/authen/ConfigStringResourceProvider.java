/*
 * Looks up the translated text for a resource key and locale in a configured resources file
 * through Config and trims it. One variant also fills placeholders in the text from a variables
 * map. Without a file, every lookup returns empty.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.format.ExtendedMessageFormatReplacer;
import com.taldezo.iam.core.misc.format.FormatterException;
import com.taldezo.iam.core.misc.util.config.Config;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class ConfigStringResourceProvider implements StringResourceProvider {
    private final String stringResourcesFile;

    public ConfigStringResourceProvider(final String stringResourcesFile) {
        // can be null
        this.stringResourcesFile = stringResourcesFile;
    }

    @Override
    public Optional<String> translateResourceKey(final Locale language, final String resourceKey) {
        // A null file is allowed and makes every lookup return Optional.empty.
        if (stringResourcesFile == null) {
            return Optional.empty();
        }
        return Config.getRawTranslation(stringResourcesFile, language, resourceKey)
            .map(String::trim);
    }

    @Override
    public Optional<String> translateResourceKey(final Locale language, final String resourceKey,
                                                 final Map<String, Object> variables) {
        // Trims the raw text, fills its placeholders, then trims again, because substituted values
        // can add leading or trailing spaces.
        return translateResourceKey(language, resourceKey)
            .map(template -> replacePlaceholders(template, variables, language))
            .map(String::trim);
    }

    private String replacePlaceholders(final String template, final Map<String, Object> variables, final Locale language) {
        try {
            return ExtendedMessageFormatReplacer.replacePlaceholders(template, variables, language, false);
        } catch (FormatterException e) {
            // Formatting errors become an unchecked FailureException, so callers get an exception
            // rather than an empty Optional.
            throw new FailureException("Failed to format template: " + e.getMessage(), e);
        }
    }
}
