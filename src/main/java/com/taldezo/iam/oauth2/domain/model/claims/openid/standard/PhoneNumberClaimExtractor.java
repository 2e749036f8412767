/*
 * Builds an OpenID "phone_number" claim for a user when the token's scopes allow it. The
 * constructor wraps the configured context data field in a ContextDataClaimValueExtractor tagged
 * "phone_number". extract first checks the optional scope condition, then reads a non-blank string
 * from the user. It hands that string, with the optional region code, to
 * PhoneNumberClaim.phoneNumberClaim, which can itself return empty.
 */
package com.taldezo.iam.oauth2.domain.model.claims.openid.standard;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

public final class PhoneNumberClaimExtractor implements UserClaimExtractor<PhoneNumberClaim> {

    private final ContextDataClaimValueExtractor contextDataClaimValueExtractor;
    /**
     * May be null; it is passed unchanged to PhoneNumberClaim.phoneNumberClaim with every
     * extracted value.
     */
    @Nullable
    private final String regionCode;
    @NonNull
    private final Optional<ClaimCondition> condition;

    @Builder
    public PhoneNumberClaimExtractor(@NonNull String contextDataField,
                                      @Nullable String regionCode,
                                      @NonNull Optional<ClaimCondition> condition) {
        this.contextDataClaimValueExtractor = new ContextDataClaimValueExtractor(contextDataField, "phone_number");
        this.regionCode = regionCode;
        this.condition = condition;
    }

    @Override
    public Optional<PhoneNumberClaim> extract(PersistentUser persistentUser, OAuth2TokenClaimData tokenClaimData) {
        // With no condition the claim is always attempted. If a condition is present and the
        // token's scopes fail it, the result is empty and the user is never read.
        if (condition.isPresent()) {
            boolean isSatisfied = condition.get().isSatisfied(tokenClaimData.getScopes());
            if (!isSatisfied) {
                return Optional.empty();
            }
        }
        return contextDataClaimValueExtractor.extractNotBlankString(persistentUser)
                                             .flatMap(phoneNumber -> PhoneNumberClaim.phoneNumberClaim(phoneNumber, regionCode));
    }

    public Optional<String> claimName() {
        return Optional.of("phone_number");
    }

}
