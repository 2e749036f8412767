/*
 * Emits a string claim carrying the user's username as produced by an injected transformer.
 * extract skips the claim when a scope condition is configured and the token's scopes do not
 * satisfy it. Otherwise it always returns a claim under the configured name.
 */
package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.claims.StringClaim;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomUsernameClaimConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Provides a user claim with the transformed username.
 */
@LogicForConfig(CustomUsernameClaimConfig.class)
public final class CustomUsernameClaimExtractor implements UserClaimExtractor<StringClaim> {

    private final Provider<String> claimName;
    private final Provider<Optional<ClaimCondition>> condition;
    private final Provider<OAuth2UsernameTransformer> usernameTransformer;

    @Inject
    public CustomUsernameClaimExtractor(Provider<String> claimName,
                                        Provider<Optional<ClaimCondition>> condition,
                                        Provider<OAuth2UsernameTransformer> usernameTransformer) {
        this.claimName = claimName;
        this.condition = condition;
        this.usernameTransformer = usernameTransformer;
    }

    @Override
    public Optional<StringClaim> extract(PersistentUser persistentUser, OAuth2TokenClaimData tokenClaimData) {
        // An absent condition means no scope restriction applies.
        if (condition.get().isPresent() && !condition.get().get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        }

        // The transformer receives the whole persistent user rather than a username string, so the
        // claim value is whatever the transformer derives from it.
        return Optional.of(new StringClaim(claimName.get(),
                usernameTransformer.get().apply(persistentUser)));
    }

    /**
     * Returns the configured name even when extract would omit the claim.
     */
    public Optional<String> claimName() {
        return Optional.of(claimName.get());
    }
}
