/*
 * Supplies a fixed array of strings taken from configuration as the claim value, ignoring the
 * grant request and the subject token.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.claims.ClaimArray;
import com.taldezo.iam.common.domain.model.claims.StringClaimValue;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtStaticStringArrayClaimValueConfig;

import jakarta.inject.Inject;

import java.util.Optional;

@SuppressWarnings({"checkstyle:DesignForExtension"})
@LogicForConfig(OAuth2TokenExchangeJwtStaticStringArrayClaimValueConfig.class)
public final class OAuth2TokenExchangeJwtStaticStringArrayClaimValueExtractor implements OAuth2TokenExchangeJwtClaimValueExtractor<ClaimArray> {

    // Injected directly, not through a provider, so the values are those of the config object held
    // since construction.
    private final OAuth2TokenExchangeJwtStaticStringArrayClaimValueConfig config;

    @Inject
    public OAuth2TokenExchangeJwtStaticStringArrayClaimValueExtractor(OAuth2TokenExchangeJwtStaticStringArrayClaimValueConfig config) {
        this.config = config;
    }

    @Override
    public Optional<ClaimArray> extract(OAuth2TokenExchangeGrantRequest grantRequest, OAuth2TokenExchangeValidatedTokenData subjectTokenData) {
        // Keeps the configured order, e.g. values ["a", "b"] give an array of two string values
        // "a" then "b". An empty list gives an empty array that is still present, so the claim is
        // emitted with no elements.
        return Optional.of(ClaimArray.claimArray(config.getValues().stream().map(StringClaimValue::stringClaimValue).toList()));
    }
}
