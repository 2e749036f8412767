/*
 * Builds one claim whose value is a set of claims gathered from a list of nested extractors, gated
 * by an optional scope condition. extract checks the condition against the token's scopes first,
 * and emits nothing when it fails. Otherwise it runs every nested extractor with the same user and
 * token data, and bundles only the claims they actually produce under the configured name. The
 * name, the condition and the extractor list are all read through providers on each call rather
 * than fixed at construction.
 */
package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.claims.ClaimSet;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomClaimSetClaimConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@LogicForConfig(CustomClaimSetClaimConfig.class)
public final class CustomClaimSetClaimExtractor implements UserClaimExtractor<Claim<ClaimSet>> {

    private final Provider<String> claimName;
    /**
     * An empty Optional means no condition is configured, so the set claim is not gated by scopes.
     */
    private final Provider<Optional<ClaimCondition>> condition;
    private final Provider<List<UserClaimExtractor<?>>> userClaimExtractors;

    @Inject
    public CustomClaimSetClaimExtractor(final Provider<String> claimName,
                                        final Provider<Optional<ClaimCondition>> condition,
                                        final Provider<List<UserClaimExtractor<?>>> userClaimExtractors) {
        this.claimName = claimName;
        this.condition = condition;
        this.userClaimExtractors = userClaimExtractors;
    }

    @Override
    public Optional<Claim<ClaimSet>> extract(final PersistentUser persistentUser,
                                             final OAuth2TokenClaimData tokenClaimData) {
        // The gate skips the claim only when a condition is present and the token's scopes fail
        // it. The nested extractors are not run in that case.
        if (condition.get().isPresent() && !condition.get().get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        } else {
            // Nested extractors that return empty are dropped, and the remaining claims keep the
            // order of the provided list. If all are dropped, the outer claim is still returned,
            // holding an empty list.
            final List<Claim<?>> claimsOfSet = userClaimExtractors.get().stream()
                    .map(claimExtractor -> claimExtractor.extract(persistentUser, tokenClaimData))
                    .filter(Optional::isPresent)
                    .map(Optional::get).collect(Collectors.toList());

            return Optional.of(claimSetClaim(claimsOfSet));
        }
    }

    /**
     * Optional.of throws on a null name, so a present result or an exception are the only
     * outcomes.
     */
    public Optional<String> claimName() {
        return Optional.of(this.claimName.get());
    }

    /**
     * The anonymous Claim reads the name provider each time name() is called, and it calls
     * ClaimSet.claimSet with the captured list each time value() is called.
     */
    private Claim<ClaimSet> claimSetClaim(final List<Claim<?>> claims) {
        return new Claim<>() {
            @Override
            public String name() {
                return claimName.get();
            }

            @Override
            public ClaimSet value() {
                return ClaimSet.claimSet(claims);
            }
        };
    }

}
