/*
 * Holds one configuration entry pairing a two-letter language code with a text string, both
 * declared mandatory. Lombok supplies the builder and both constructors and makes the fields
 * private.
 */
package com.taldezo.iam.core.misc.renderer;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Plugin(description = "Language specific text.")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LanguageSpecificText {

    @StringProperty(description = "The two-letter ISO language code.", optional = false,
            minLength = 2, maxLength = 2, suggestedValues = { "de", "fr", "it", "en" })
    private String language;

    /**
     * Unlike the language code, the text carries no length limits.
     */
    @StringProperty(description = "The text string for the specified language.", optional = false)
    private String text;

    public String getLanguage() {
        return language;
    }

    public String getText() {
        return text;
    }

}
