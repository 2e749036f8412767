/*
 * Produces the OpenID Connect given_name claim from one configured context data field. extract
 * returns nothing when a configured scope condition fails; otherwise it reads the field as a
 * non-blank string via ContextDataClaimValueExtractor and wraps it in a GivenNameClaim. claimName
 * returns the constant the claim is constructed with.
 */
package com.taldezo.iam.oauth2.domain.model.claims.openid.standard;

import static com.taldezo.iam.oauth2.domain.model.claims.openid.standard.GivenNameClaim.GIVEN_NAME_CLAIM_NAME;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Extracts the OpenID Connect {@link GivenNameClaim} from given context data field. If the context data field value is
 * blank then no claim will be created.
 */
public final class GivenNameClaimExtractor implements UserClaimExtractor<GivenNameClaim> {

    private final ContextDataClaimValueExtractor contextDataClaimValueExtractor;
    /**
     * When empty, every token gets the claim if the field has a value.
     */
    private final Optional<ClaimCondition> condition;

    @Builder
    public GivenNameClaimExtractor(@NonNull String contextDataField, @NonNull Optional<ClaimCondition> condition) {
        this.contextDataClaimValueExtractor = new ContextDataClaimValueExtractor(contextDataField,
                                                                                 GIVEN_NAME_CLAIM_NAME);
        this.condition = condition;
    }

    @Override
    public Optional<GivenNameClaim> extract(PersistentUser persistentUser, OAuth2TokenClaimData tokenClaimData) {
        // The condition sees only the token's scopes, not the user.
        if (condition.isPresent() && !condition.get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        }

        // An absent or blank field value ends as Optional.empty(); GivenNameClaim adds no
        // validation of its own.
        return contextDataClaimValueExtractor
                .extractNotBlankString(persistentUser)
                .map(GivenNameClaim::new);
    }

    public Optional<String> claimName() {
        return Optional.of(GIVEN_NAME_CLAIM_NAME);
    }
}
