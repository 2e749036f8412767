/*
 * Holds the settings of a single-claim validator (claim name, whether it must be present, an
 * optional regex) and turns them into validation logic through getLogic. Nothing is checked here;
 * each call to getLogic copies the current field values into a fresh ClaimValidatorImpl.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.common.api.application.configuration.claims.ClaimsValidatorConfig;
import com.taldezo.iam.common.api.domain.model.claims.ClaimsValidator;
import com.taldezo.iam.oauth2.domain.model.claims.ClaimValidatorImpl;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Configuration for the {@link ClaimValidatorImpl}.
 */
@Plugin(displayName = "Claim Validator", description = "Validates one (single-valued) claim against different rules defined by the config.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class ClaimValidatorSettings implements ClaimsValidatorConfig {

    @StringProperty(description = "Claim to validate.", optional = false, suggestedValues = {
            "acr",
            "iss"
    })
    private String claim;

    /**
     * The annotation's default of true is a property default only; a Java boolean left unset by
     * the builder or the no-arg constructor is false.
     */
    @BooleanProperty(description = "If enabled, the claim must be present. Otherwise validation fails.", defaultValue = "true", optional = true)
    private boolean mandatory;

    /**
     * Null when no pattern is configured and passed on as null.
     */
    @RegexProperty(description = "If defined, the claim must match the pattern. Otherwise validation fails. If left empty, a present claim is always valid.",
            optional = true)
    private Pattern validationPattern;



    @Override
    public ClaimsValidator getLogic() {
        // Pattern is immutable, so the returned validator shares it without risk of later change.
        return ClaimValidatorImpl.builder()
                .claim(claim)
                .mandatory(mandatory)
                .validationPattern(validationPattern)
                .build();
    }
}
