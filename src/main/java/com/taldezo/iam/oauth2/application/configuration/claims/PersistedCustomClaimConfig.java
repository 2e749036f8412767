/*
 * Base for custom claim configs whose extractor cannot be built from the config alone. Both
 * logic() overloads are final, so subclasses cannot supply their own, and both yield an extractor
 * that throws FailureException when called.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimExtractorSettings;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public abstract class PersistedCustomClaimConfig extends CustomClaimConfig {

    protected PersistedCustomClaimConfig(String claimName, ClaimConditionConfig claimCondition) {
        super(claimName, claimCondition);
    }

    @Override
    public final UserClaimExtractor<? extends Claim<?>> logic() {
        // The error is deferred: creating the extractor succeeds, and it throws only once it is
        // invoked with a user and token claim data.
        return (persistentUser, tokenClaimData) -> {
            throw new FailureException("Logic should be instantiated with injection");
        };
    }

    @Override
    public final UserClaimExtractor<? extends Claim<?>> logic(CustomClaimExtractorSettings settings) {
        // Ignores the settings and returns the same failing extractor, so neither overload yields
        // working logic for these configs.
        return logic();
    }

}
