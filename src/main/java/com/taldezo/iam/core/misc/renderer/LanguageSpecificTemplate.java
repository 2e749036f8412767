/*
 * Holds one configuration entry pairing a two-letter language code with a template document file,
 * both declared mandatory. Lombok provides the builder and both constructors and makes the fields
 * private, while the two getters are written out.
 */
package com.taldezo.iam.core.misc.renderer;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.io.File;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Plugin(description = "Language specific template.")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LanguageSpecificTemplate {

    /**
     * Minimum and maximum length of 2 restrict the code to exactly two characters.
     */
    @StringProperty(description = "The two-letter ISO language code.", optional = false,
            minLength = 2, maxLength = 2, suggestedValues = { "de", "fr", "it", "en" })
    private String language;

    /**
     * The example value shows the path given relative to a directory, with a Word document file
     * name.
     */
    @FileProperty(description = "The file name of the template definition for the specified language.",
            optional = false, exampleValues = "directory/french-language-template.doc", assureExistence = true)
    private File template;

    public String getLanguage() {
        return language;
    }

    public File getTemplate() {
        return template;
    }

}
