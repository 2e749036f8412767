/*
 * Emits a string claim that carries the OAuth2 client id from the token data under a configured
 * name, when the optional scope condition holds or is absent. The claim name and the condition are
 * read through providers on each extract call.
 */
package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.claims.StringClaim;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomClientIdClaimConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(CustomClientIdClaimConfig.class)
public final class CustomClientIdClaimExtractor implements UserClaimExtractor<StringClaim> {

    private final Provider<String> claimName;
    private final Provider<Optional<ClaimCondition>> condition;

    @Inject
    public CustomClientIdClaimExtractor(final Provider<String> claimName,
                                        final Provider<Optional<ClaimCondition>> condition) {
        this.claimName = claimName;
        this.condition = condition;
    }

    @Override
    public Optional<StringClaim> extract(final PersistentUser persistentUser,
                                         final OAuth2TokenClaimData tokenClaimData) {
        // When a condition is configured and the token's scopes do not satisfy it, the claim is
        // omitted. Without a condition, the claim is never omitted by this check.
        if (condition.get().isPresent() && !condition.get().get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        } else {
            // Once past the condition, the result is present. The value is the id of the token
            // data's client id, so that client id must be set on the token data.
            return Optional.of(new StringClaim(claimName.get(), tokenClaimData.getClientId().id()));
        }
    }

    /**
     * Optional.of throws on a null name, so this accessor never returns an empty Optional.
     */
    public Optional<String> claimName() {
        return Optional.of(this.claimName.get());
    }
}
