/*
 * Configures a validator that checks a string is an email address. It implements both
 * StringValidatorConfig and UsernameValidatorConfig, so it can serve in either role. Its only
 * setting is the maximum length, which the annotation caps at 254 with a default of 100.
 */
package com.taldezo.iam.common.application.configuration.validation;

import com.taldezo.iam.common.api.application.configuration.validation.StringValidatorConfig;
import com.taldezo.iam.common.api.application.configuration.validation.UsernameValidatorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The display name comes from a constant so that it can also be referred to from elsewhere under
 * the same class.
 */
@Plugin(displayName = EmailAddressValidatorConfig.EMAIL_ADDRESS_VALIDATOR_DISPLAY_NAME,
        description = "<p>Validator to ensure that the provided string value is an email address.</p>\n" +
                      "<ul>\n" +
                      "<li>If no string is specified, the corresponding error type is <code>REQUIRED</code>.</li>\n" +
                      "<li>If the string is not a valid email address, the corresponding error type is <code>WRONG_FORMAT</code>.</li>\n" +
                      "<li>If the string exceeds the maximum length, the corresponding error type is <code>MAX_LENGTH</code>.</li>\n" +
                      "</ul>")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class EmailAddressValidatorConfig implements StringValidatorConfig, UsernameValidatorConfig {

    public static final String EMAIL_ADDRESS_VALIDATOR_DISPLAY_NAME = "Email Address Validator";
    /**
     * Built only from literal concatenation, so it is a compile-time constant and can be used as
     * an annotation value.
     */
    public static final String EMAIL_VALIDATOR_MAX_LENGTH_DESCRIPTION = "Maximum length of email addresses. "
                                                                        + "100 characters is the default IAM email database field limit. "
                                                                        + "IETF accepted errata against RFC 3696 allow up to 254 characters.";

    /**
     * The default of 100 exists only in the annotation and not as a field initializer. An instance
     * made with the no-args constructor, or by a builder that leaves this field out, therefore
     * holds 0.
     */
    @IntegerProperty(description = EMAIL_VALIDATOR_MAX_LENGTH_DESCRIPTION,
            maxValue = 254,
            optional = true,
            defaultValue = 100,
            exampleValues = {10, 100})
    private int maximumLength;

}
