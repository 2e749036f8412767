/*
 * Turns the request's audience parameters into a claim value, and the subject token data is not
 * used. No audience gives an empty Optional, one gives a single string value, and two or more give
 * a claim array in request order.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;
import com.taldezo.iam.common.domain.model.claims.ClaimArray;
import com.taldezo.iam.common.domain.model.claims.StringClaimValue;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTargetAudience;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtAudienceRequestParameterClaimValueConfig;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@LogicForConfig(OAuth2TokenExchangeJwtAudienceRequestParameterClaimValueConfig.class)
public final class OAuth2TokenExchangeAudienceRequestParameterClaimValueExtractor
    implements OAuth2TokenExchangeJwtClaimValueExtractor<ClaimValue> {

    @Inject
    public OAuth2TokenExchangeAudienceRequestParameterClaimValueExtractor() {}

    @Override
    public Optional<ClaimValue> extract(
        OAuth2TokenExchangeGrantRequest grantRequest,
        OAuth2TokenExchangeValidatedTokenData subjectTokenData
    ) {
        // Request order and duplicates are kept, so the same audience given twice appears twice in
        // the array.
        List<StringClaimValue> claimValues = grantRequest
            .getAudience()
            .stream()
            .map(OAuth2TokenExchangeTargetAudience::audience)
            .map(StringClaimValue::stringClaimValue)
            .collect(Collectors.toList());
        if (claimValues.isEmpty()) {
            return Optional.empty();
        }
        // A single audience stays a plain string, not a one-element array. For example, audience
        // "a" yields "a", while "a" and "b" yield ["a","b"].
        if (claimValues.size() == 1) {
            return Optional.of(claimValues.getFirst());
        }
        return Optional.of(ClaimArray.claimArray(claimValues));
    }
}
