/*
 * Reads one configured claim from the actor token and returns it as a string claim value; the
 * subject token data is ignored. An absent claim, or any non-string value such as a number or a
 * list, gives an empty Optional with an info log. A request whose actor token is missing, or whose
 * getClaimSet yields nothing, makes claimsFromActorToken throw NoSuchElementException.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.claims.StringClaimValue;
import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeRawToken;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2StringFromActorTokenConfig;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Optional;

@LogicForConfig(OAuth2StringFromActorTokenConfig.class)
public final class OAuth2StringFromActorTokenValueExtractor
    implements OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue> {

    private final Provider<IntegrationLoggerFactory> loggerFactory;
    private final Provider<OAuth2StringFromActorTokenConfig> config;

    @Inject
    public OAuth2StringFromActorTokenValueExtractor(
        Provider<IntegrationLoggerFactory> loggerFactory,
        Provider<OAuth2StringFromActorTokenConfig> config
    ) {
        this.loggerFactory = loggerFactory;
        this.config = config;
    }

    @Override
    public Optional<StringClaimValue> extract(
        OAuth2TokenExchangeGrantRequest grantRequest,
        OAuth2TokenExchangeValidatedTokenData subjectTokenData
    ) {
        // The actor token is parsed first, so a missing token throws before the configuration is
        // consulted.
        Map<String, Object> claims = claimsFromActorToken(grantRequest);
        // The claim name is read from configuration through the provider on each call.
        String actorTokenDataName = config.get().getActorTokenDataName();
        Object value = claims.get(actorTokenDataName);

        if (value == null) {
            getLogger().info("Claim \"%s\" was not found in actor token.".formatted(actorTokenDataName));
            return Optional.empty();
        }

        // No coercion is done: a numeric claim 42 is rejected rather than turned into "42".
        if (value instanceof String stringValue) {
            return Optional.of(StringClaimValue.stringClaimValue(stringValue));
        }

        getLogger().info("Claim \"%s\" is not a string.".formatted(actorTokenDataName));
        return Optional.empty();
    }

    /**
     * Same lookup as in the string-array extractor: raw value, then SignedOrUnsignedJwtClaims,
     * then the claims map, throwing when any step is empty.
     */
    private static Map<String, Object> claimsFromActorToken(OAuth2TokenExchangeGrantRequest grantRequest) {
        return grantRequest
            .getActorToken()
            .map(OAuth2TokenExchangeRawToken::getValue)
            .map(SignedOrUnsignedJwtClaims::signedOrUnsignedJwtClaims)
            .flatMap(SignedOrUnsignedJwtClaims::getClaimSet)
            .map(JwtClaimsSet::claims)
            .orElseThrow();
    }

    /**
     * The logger is created per call and named after the runtime class.
     */
    private ELogger getLogger() {
        return loggerFactory.get().create(getClass());
    }
}
