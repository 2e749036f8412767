/*
 * Provides one shared LocalizedAttribute that holds no value and answers every lookup with an
 * empty Optional.
 */
package com.taldezo.iam.oauth2.domain.model.client.locales;

import java.util.Locale;
import java.util.Optional;

public final class EmptyLocalizedAttribute implements LocalizedAttribute {

    private static final EmptyLocalizedAttribute INSTANCE = new EmptyLocalizedAttribute();

    private EmptyLocalizedAttribute() {
    }

    public static EmptyLocalizedAttribute emptyLocalizedAttribute() {
        return INSTANCE;
    }

    @Override
    public Optional<String> getValue(Locale locale, StringPropertyTranslator stringPropertyTranslator) {
        // Both arguments are ignored, so a null locale or translator is accepted.
        return Optional.empty();
    }

}
