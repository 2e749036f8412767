/*
 * Produces at most one custom claim for an exchanged JWT. An optional scope condition is checked
 * first, then the configured value extractor supplies the value, and the claim is named from its
 * configuration. If the condition is present and not met by the granted scopes, or the extractor
 * returns empty, the result is an empty list. Otherwise the list holds exactly one claim. All
 * three collaborators are looked up through providers at call time.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeJwtClaimExtractionException;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeJwtClaimsExtractor;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtCustomClaimConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

@SuppressWarnings("checkstyle:DesignForExtension")
@LogicForConfig(OAuth2TokenExchangeJwtCustomClaimConfig.class)
public class OAuth2TokenExchangeJwtCustomClaimsExtractor implements OAuth2TokenExchangeJwtClaimsExtractor<ClaimValue> {

    /**
     * Read only for the claim name, and only when a produced claim's name() is called.
     */
    private final Provider<OAuth2TokenExchangeJwtCustomClaimConfig> config;
    private final Provider<OAuth2TokenExchangeJwtClaimValueExtractor<ClaimValue>> extractor;
    /**
     * An empty Optional means the claim is emitted regardless of the granted scopes.
     */
    private final Provider<Optional<ClaimCondition>> condition;

    @Inject
    public OAuth2TokenExchangeJwtCustomClaimsExtractor(
        Provider<OAuth2TokenExchangeJwtCustomClaimConfig> config,
        Provider<OAuth2TokenExchangeJwtClaimValueExtractor<ClaimValue>> extractor,
        Provider<Optional<ClaimCondition>> condition
    ) {
        this.config = config;
        this.extractor = extractor;
        this.condition = condition;
    }

    @Override
    public List<Claim<ClaimValue>> extract(
        OAuth2TokenExchangeGrantRequest grantRequest,
        OAuth2TokenExchangeValidatedTokenData subjectTokenData,
        Collection<OAuth2Scope> grantedScopes
    ) throws OAuth2TokenExchangeJwtClaimExtractionException {

        Optional<ClaimCondition> claimCondition = condition.get();
        // Set.copyOf collapses duplicate scopes before the check and throws NullPointerException
        // if the collection holds a null scope.
        if (claimCondition.isPresent() && !claimCondition.get().isSatisfied(Set.copyOf(grantedScopes))) {
            return List.of();
        }

        // Extraction exceptions propagate to the caller unchanged. An empty extractor result turns
        // into an empty list, not a claim with a null value.
        return extractor.get().extract(grantRequest, subjectTokenData)
            .map(this::getClaim).stream().toList();
    }

    private Claim<ClaimValue> getClaim(ClaimValue claimValue) {
        return new Claim<>() {
            @Override
            public String name() {
                // The name is looked up from the config provider on every call rather than fixed
                // when the claim is built.
                return config.get().getClaimName();
            }

            @Override
            public ClaimValue value() {
                return claimValue;
            }
        };
    }
}
