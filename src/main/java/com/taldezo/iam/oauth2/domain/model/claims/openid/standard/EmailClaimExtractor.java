/*
 * Produces the OpenID Connect email claim from a configured context data field of the user,
 * subject to an optional scope condition checked first in extract. The field's value is read as a
 * non-blank string and then handed to EmailClaim.emailClaim, which returns an Optional and so may
 * still decline the value, leaving no claim.
 */
package com.taldezo.iam.oauth2.domain.model.claims.openid.standard;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Extracts the OpenID Connect {@link EmailClaim} from given context data field.
 */
public final class EmailClaimExtractor implements UserClaimExtractor<EmailClaim> {

    private final ContextDataClaimValueExtractor contextDataClaimValueExtractor;
    private final Optional<ClaimCondition> condition;

    @Builder
    public EmailClaimExtractor(@NonNull String contextDataField,
                               @NonNull Optional<ClaimCondition> condition) {
        // The claim name is the literal "email", the same string that claimName reports.
        this.contextDataClaimValueExtractor = new ContextDataClaimValueExtractor(contextDataField, "email");
        this.condition = condition;
    }

    @Override
    public Optional<EmailClaim> extract(PersistentUser persistentUser, OAuth2TokenClaimData tokenClaimData) {
        if (condition.isPresent() && !condition.get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        }

        // flatMap rather than map because emailClaim itself returns an Optional; an absent field
        // value skips it entirely.
        return contextDataClaimValueExtractor
                .extractNotBlankString(persistentUser)
                .flatMap(EmailClaim::emailClaim);
    }

    public Optional<String> claimName() {
        return Optional.of("email");
    }
}
