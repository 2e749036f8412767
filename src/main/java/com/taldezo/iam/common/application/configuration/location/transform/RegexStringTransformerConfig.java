/*
 * Holds the three settings of a regex-based step in a string transformation chain and turns them
 * into a transformer on demand. The plugin framework reads the pattern, replacement text and stop
 * flag through the property annotations, and getLogic passes them unchanged to the transformer's
 * constructor.
 */
package com.taldezo.iam.common.application.configuration.location.transform;

import com.taldezo.iam.common.api.application.configuration.location.transform.StringTransformerConfig;
import com.taldezo.iam.common.api.domain.model.location.transform.StringTransformer;
import com.taldezo.iam.common.domain.model.location.transform.RegexStringTransformer;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(
        typeShortName = "RegexStringTransformation",
        displayName = "Regex String Transformation",
        description = "Matches the input string using a regular expression and replaces it with the " +
                "specified replacement string.")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RegexStringTransformerConfig implements StringTransformerConfig {

    @RegexProperty(
            description = "The regular expression used for matching the input string.",
            optional = false,
            exampleValues = {"^https?://[^/]+/([a-z]{2})/.*"}
    )
    private Pattern pattern;

    @StringProperty(
            description = "The text returned as transformation result. Can be a constant string, " +
                    "or a string containing a capturing group number like $1.",
            optional = false,
            exampleValues = {"$1"}
    )
    private String replacement;

    /**
     * If the builder leaves this unset, it stays false, which matches the declared default.
     */
    @BooleanProperty(
            description = "If this flag is set, the transformation doesn't continue after this transformer, " +
                    "and the configured replacement text is used as the overall result of the entire " +
                    "transformer chain.",
            optional = true,
            defaultValue = "false"
    )
    private boolean stopAfterSuccessfulTransformation;

    @Override
    public StringTransformer getLogic() {
        // Each call creates a new transformer from the current field values. Pattern and
        // replacement are passed as they are, so nulls are not checked here.
        return new RegexStringTransformer(pattern, replacement, stopAfterSuccessfulTransformation);
    }
}
