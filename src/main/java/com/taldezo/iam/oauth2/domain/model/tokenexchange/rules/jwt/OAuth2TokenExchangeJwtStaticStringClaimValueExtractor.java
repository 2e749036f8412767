/*
 * Supplies a single configured string as the claim value, independent of the grant request and
 * subject token.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.claims.StringClaimValue;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtStaticStringClaimValueConfig;

import jakarta.inject.Inject;

import java.util.Optional;

@LogicForConfig(OAuth2TokenExchangeJwtStaticStringClaimValueConfig.class)
public final class OAuth2TokenExchangeJwtStaticStringClaimValueExtractor implements OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue> {

    /**
     * Held directly from injection, so the value comes from this config instance rather than being
     * looked up per call.
     */
    private final OAuth2TokenExchangeJwtStaticStringClaimValueConfig config;

    @Inject
    public OAuth2TokenExchangeJwtStaticStringClaimValueExtractor(OAuth2TokenExchangeJwtStaticStringClaimValueConfig config) {
        this.config = config;
    }

    @Override
    public Optional<StringClaimValue> extract(OAuth2TokenExchangeGrantRequest grantRequest, OAuth2TokenExchangeValidatedTokenData subjectTokenData) {
        // Always returns a present value, so the claim is always emitted when its surrounding
        // condition allows.
        return Optional.of(StringClaimValue.stringClaimValue(config.getValue()));
    }
}
