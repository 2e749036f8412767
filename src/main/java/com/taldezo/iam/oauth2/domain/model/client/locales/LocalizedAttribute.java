package com.taldezo.iam.oauth2.domain.model.client.locales;

import java.util.Locale;
import java.util.Optional;

public interface LocalizedAttribute {

    /**
     * Empty means no value exists for the locale; an implementation may ignore the translator.
     */
    Optional<String> getValue(Locale locale, StringPropertyTranslator stringPropertyTranslator);

    /**
     * Translates customizable properties by their identifier.
     */
    @FunctionalInterface
    interface StringPropertyTranslator {

        /**
         * @param id An ID that identifies the customizable property for which a translation should be provided.
         * @return The translation.
         */
        String getTranslation(String id);

    }

}
