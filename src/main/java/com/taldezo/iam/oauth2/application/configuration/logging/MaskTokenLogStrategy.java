/*
 * Token logging strategy that logs only a configured number of leading and trailing token
 * characters. The plugin framework fills both counts, runs the static validator against the
 * configured values, and after activation builds a masking representation from them.
 * tokenRepresentation() returns that cached object, which stays null until the activation hook has
 * run, including for instances made through the builder.
 */
package com.taldezo.iam.oauth2.application.configuration.logging;

import com.taldezo.iam.oauth2.domain.model.logging.MaskingTokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Mask Token",
        description = "Logs an excerpt of the token. The parameters must be chosen considering the 'Token Random " +
                "Part Length' in the OAuth 2.0 configuration: a larger token length may allow for a larger number " +
                "of characters to be logged.<p><b>Be aware</b> that logging token information is detrimental " +
                "to security.</p>"
)
@NoArgsConstructor
public final class MaskTokenLogStrategy implements OAuth2TokenLoggingStrategy {

    @IntegerProperty(optional = false,
            minValue = 0,
            description = "Number of leading characters to log.",
            exampleValues = {10, 16})
    private int numberOfLeadingCharacters;

    /**
     * Property key for the leading count, spelled the same as the field it reads.
     */
    private static final String LEADING_CHARS_FIELD = "numberOfLeadingCharacters";

    @IntegerProperty(optional = false,
            minValue = 0,
            description = "Number of trailing characters to log.",
            exampleValues = {10, 16})
    private int numberOfTrailingCharacters;

    private static final String TRAILING_CHARS_FIELD = "numberOfTrailingCharacters";

    /**
     * Built once in the activation hook and shared by every later call to tokenRepresentation().
     */
    private OAuth2TokenRepresentation tokenRepresentation;

    /**
     * Sets only the two counts; the representation is left for the activation hook.
     */
    @Builder
    public MaskTokenLogStrategy(int numberOfLeadingCharacters, int numberOfTrailingCharacters) {
        this.numberOfLeadingCharacters = numberOfLeadingCharacters;
        this.numberOfTrailingCharacters = numberOfTrailingCharacters;
    }

    @ConfigurationValidator
    public static void validate(final PluginConfiguration config,
                                final ConfigurationEnvironment env,
                                final ConfigurationContext context,
                                final Environment validationEnvironment) throws ConfigurationException {
        int nrOfLeadingChars = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, LEADING_CHARS_FIELD, env, context);
        int nrOfTrailingChars = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, TRAILING_CHARS_FIELD, env, context);
        // Each count is declared with a minimum of 0, so this rejects the case where both are 0;
        // for example 0 and 8 sum to 8 and pass.
        if (nrOfLeadingChars + nrOfTrailingChars <= 0) {
            // The violation is reported against the leading-characters property even though it
            // concerns both counts.
            throw new PropertyConstraintViolationException(LEADING_CHARS_FIELD, config, env, context,
                    "The sum of 'Number of Leading Characters' and " +
                            "'Number Of Trailing Characters' must be greater than 0");
        }
    }


    /**
     * Builds the representation from the injected counts; it must run before tokenRepresentation()
     * is used, since that returns the field as is.
     */
    @AfterConfigActivation
    void initializeOAuth2LogMessageGenerator() {
        this.tokenRepresentation = MaskingTokenRepresentation.builder()
                .numberOfLeadingCharacters(numberOfLeadingCharacters)
                .numberOfTrailingCharacters(numberOfTrailingCharacters)
                .build();
    }


    @Override
    public OAuth2TokenRepresentation tokenRepresentation() {
        return tokenRepresentation;
    }

}
