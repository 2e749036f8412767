/*
 * Carries the two required settings of a regex-based string transformer: a compiled pattern that
 * decides whether a string is transformed, and the replacement expression applied when it matches.
 * Both are exposed through Lombok getters and filled by the builder or by the plugin framework.
 */
package com.taldezo.iam.common.application.configuration.transform;

import com.taldezo.iam.common.api.application.configuration.transform.StringTransformerConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

/**
 * Defines the RegexStringTransformer, which transforms the input string according to a regular expression pattern. The
 * string is transformed if it matches the pattern, otherwise the original string is returned.
 */
@Plugin(
        displayName = "Regex String Transformer",
        description = "Applies a regular expression transformation to the input string."
)
@Getter
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class RegexStringTransformerConfig implements StringTransformerConfig {

    /**
     * Held as a compiled Pattern rather than a string, so the regex is parsed once when
     * configured; through the builder or the no-args constructor it stays null unless set, even
     * though the property is declared required.
     */
    @RegexProperty(
            displayName = "Transform strings matching",
            description =
                "The regular expression. The input string is transformed if it matches this pattern.",
            exampleValues = {".*-admin", "(.*)@mail.com"},
            optional = false
    )
    private Pattern pattern;

    /**
     * The examples use group references such as $1, which refer to capturing groups in the
     * pattern; the literal "replacementString" example has no groups and replaces the matched text
     * with fixed text.
     */
    @StringProperty(
            displayName = "Replace with",
            description =
                "The replacement expression. " +
                    "If the string matches the pattern, it will be replaced by this replacement expression. " +
                    "If the string does not match the pattern, the original string will be returned.",
            exampleValues = {"$1", "replacementString", "admin-$2"},
            optional = false
    )
    private String replacement;
}
