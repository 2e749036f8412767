/*
 * Configures a validator that checks whether a string could be a phone number. It has two
 * settings: a strict-mode flag that limits the accepted characters, and a maximum length that the
 * annotation caps at 256 with a default of 30.
 */
package com.taldezo.iam.common.application.configuration.validation;

import com.taldezo.iam.common.api.application.configuration.validation.StringValidatorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "<p>Validator to ensure that the provided string value potentially is a phone number.</p>\n" +
                      "<ul>\n" +
                      "<li>If no string is specified, the corresponding error type is <code>REQUIRED</code>.</li>\n" +
                      "<li>If the string exceeds the maximum length, the corresponding error type is <code>MAX_LENGTH</code>.</li>\n" +
                      "<li>If the string is not a valid phone number, the corresponding error type is <code>WRONG_FORMAT</code>.</li>\n" +
                      "</ul>")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class PhoneNumberValidatorConfig implements StringValidatorConfig {

    /**
     * The Java default of a primitive boolean is false, which matches the annotation's "false". A
     * builder or no-args instance that omits this field therefore agrees with the declared
     * default.
     */
    @BooleanProperty(description = "If strict mode is enabled, the number must be in a normalized format, i.e. only consist of an optional plus sign, followed by digits."
                                   + " Otherwise, the number may also contain separating characters like spaces, dashes or parentheses.",
            defaultValue = "false",
            optional = true)
    private boolean strictMode;

    /**
     * The default of 30 lives only in the annotation. A builder or no-args instance that skips
     * this field holds 0, not 30.
     */
    @IntegerProperty(description = "Maximum length of the phone number.",
            defaultValue = 30,
            optional = true,
            exampleValues = {12, 20, 30},
            maxValue = 256)
    private int maximumLength;

}
