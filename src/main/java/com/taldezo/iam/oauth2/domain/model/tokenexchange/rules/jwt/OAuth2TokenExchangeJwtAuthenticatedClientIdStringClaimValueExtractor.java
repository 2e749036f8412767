/*
 * Supplies the authenticated client id of the grant request as a plain string claim value and
 * ignores the subject token entirely.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.claims.StringClaimValue;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtAuthenticatedClientIdStringClaimValueConfig;

import jakarta.inject.Inject;

import java.util.Optional;

@SuppressWarnings("checkstyle:DesignForExtension")
@LogicForConfig(OAuth2TokenExchangeJwtAuthenticatedClientIdStringClaimValueConfig.class)
public final class OAuth2TokenExchangeJwtAuthenticatedClientIdStringClaimValueExtractor implements OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue> {

    @Inject
    public OAuth2TokenExchangeJwtAuthenticatedClientIdStringClaimValueExtractor() {
        // nothing to do
    }

    @Override
    public Optional<StringClaimValue> extract(OAuth2TokenExchangeGrantRequest grantRequest, OAuth2TokenExchangeValidatedTokenData subjectTokenData) {
        // Always present, so a claim configured with this extractor is always emitted when its
        // condition allows. The claim name comes from the surrounding claim configuration, not
        // from here.
        return Optional.of(StringClaimValue.stringClaimValue(grantRequest.getClientId().id()));
    }
}
