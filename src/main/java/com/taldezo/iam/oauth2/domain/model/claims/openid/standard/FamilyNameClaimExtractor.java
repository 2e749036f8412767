/*
 * Produces the OpenID Connect family_name claim from a configured field of the user's context
 * data. extract first applies the optional scope condition, then reads the field through
 * extractNotBlankString and wraps whatever string comes back in a FamilyNameClaim with no further
 * checks. claimName reports the same constant the claim is built with, so callers can learn the
 * name without extracting.
 */
package com.taldezo.iam.oauth2.domain.model.claims.openid.standard;

import static com.taldezo.iam.oauth2.domain.model.claims.openid.standard.FamilyNameClaim.FAMILY_NAME_CLAIM_NAME;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Extracts the OpenID Connect {@link FamilyNameClaim} from given context data field. If the context data field value is
 * blank then no claim will be created.
 */
public final class FamilyNameClaimExtractor implements UserClaimExtractor<FamilyNameClaim> {

    private final ContextDataClaimValueExtractor contextDataClaimValueExtractor;
    /**
     * Empty means the claim is not restricted by scopes.
     */
    private final Optional<ClaimCondition> condition;

    @Builder
    public FamilyNameClaimExtractor(@NonNull String contextDataField,
                                    @NonNull Optional<ClaimCondition> condition) {
        this.contextDataClaimValueExtractor = new ContextDataClaimValueExtractor(contextDataField,
                                                                                 FAMILY_NAME_CLAIM_NAME);
        this.condition = condition;
    }

    @Override
    public Optional<FamilyNameClaim> extract(PersistentUser persistentUser, OAuth2TokenClaimData tokenClaimData) {
        // Returns before touching user data when a configured condition is not met by the token's
        // scopes.
        if (condition.isPresent() && !condition.get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        }

        // FamilyNameClaim's constructor accepts any string, so rejecting blank values is left
        // entirely to extractNotBlankString.
        return contextDataClaimValueExtractor
                .extractNotBlankString(persistentUser)
                .map(FamilyNameClaim::new);
    }

    public Optional<String> claimName() {
        return Optional.of(FAMILY_NAME_CLAIM_NAME);
    }
}
