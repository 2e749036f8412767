/*
 * Configures a validator that accepts a string only if it matches a configured regular expression,
 * usable as either a string or a username validator. The compiled pattern is required, and its
 * case sensitivity is taken from a separate boolean property. Unlike the sibling configs, @Getter
 * sits on the pattern field alone, so no getter is generated for the flag.
 */
package com.taldezo.iam.common.application.configuration.validation;

import com.taldezo.iam.common.api.application.configuration.validation.StringValidatorConfig;
import com.taldezo.iam.common.api.application.configuration.validation.UsernameValidatorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(description = "<p>Validate a string value using a regular expression.</p>\n" +
                      "<p>If the validation fails, the corresponding error type is <code>WRONG_FORMAT</code>.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class RegexStringValidatorConfig implements StringValidatorConfig, UsernameValidatorConfig {

    /**
     * The caseSensitivityProperty string must match the name of the boolean field below exactly.
     * The value is held as a compiled Pattern and not as raw text.
     */
    @Getter
    @RegexProperty(description = "<p>Pattern for validating a string value.</p>" +
                                 "<p>The provided regex is used in Java for server-side validation and potentially in Javascript" +
                                 " for client-side validation. The capabilities of these regex interpreters differ." +
                                 " Therefore make sure to only use patterns that are equivalent in both types of interpreters.</p>",
            optional = false,
            caseSensitivity = RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY, caseSensitivityProperty = "validationPatternCaseSensitive",
            exampleValues = {"[A-Za-z0-9_\\-.]+@[A-Za-z0-9\\-.]+\\.[A-Za-z]+"})
    private Pattern validationPattern;

    /**
     * The Java default of a primitive boolean is false, the opposite of the annotation's "true".
     * An instance built without setting this field therefore holds false.
     */
    @BooleanProperty(description = "If the above validation pattern is case-sensitive.",
            optional = true,
            defaultValue = "true")
    private boolean validationPatternCaseSensitive;

}
