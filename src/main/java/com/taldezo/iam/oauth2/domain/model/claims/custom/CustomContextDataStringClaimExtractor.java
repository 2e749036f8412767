/*
 * Emits a string claim copied from the user's context data, when the optional scope condition
 * holds or is absent. After the scope check, extractString asks the context-data extractor for the
 * user's string value, and a present value becomes the claim under the configured name. The name,
 * condition and extractor are all resolved through providers on each call.
 */
package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.claims.StringClaim;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomContextDataStringClaimConfig;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(CustomContextDataStringClaimConfig.class)
public final class CustomContextDataStringClaimExtractor implements UserClaimExtractor<StringClaim> {

    private final Provider<String> claimName;
    private final Provider<Optional<ClaimCondition>> condition;
    private final Provider<ContextDataClaimValueExtractor> contextDataClaimValueExtractor;

    @Inject
    public CustomContextDataStringClaimExtractor(final Provider<String> claimName,
                                                 final Provider<Optional<ClaimCondition>> condition,
                                                 final Provider<ContextDataClaimValueExtractor> contextDataClaimValueExtractor) {
        this.claimName = claimName;
        this.condition = condition;
        this.contextDataClaimValueExtractor = contextDataClaimValueExtractor;
    }

    @Override
    public Optional<StringClaim> extract(final PersistentUser persistentUser,
                                         final OAuth2TokenClaimData tokenClaimData) {
        // A configured condition that the token's scopes fail ends the call with empty, before
        // context data is touched.
        if (condition.get().isPresent() && !condition.get().get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        } else {
            // The string is used as-is, with no formatting. An empty extraction propagates as an
            // absent claim, so a user without the value simply gets no claim.
            return contextDataClaimValueExtractor.get().extractString(persistentUser)
                    .map(value -> new StringClaim(claimName.get(), value));
        }
    }

    /**
     * Optional.of throws on a null name, so this accessor never returns an empty Optional.
     */
    public Optional<String> claimName() {
        return Optional.of(this.claimName.get());
    }
}
