/*
 * Reads one configured claim from the actor token and, when it is a list of strings, returns it as
 * a claim array of string values; the subject token data is not used. A missing claim, a value
 * that is not a list, or a list with a non-string element gives an empty Optional plus an info
 * log. A request without a readable actor token throws NoSuchElementException.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.claims.ClaimArray;
import com.taldezo.iam.common.domain.model.claims.StringClaimValue;
import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeRawToken;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2StringArrayFromActorTokenConfig;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@LogicForConfig(OAuth2StringArrayFromActorTokenConfig.class)
public class OAuth2StringArrayFromActorTokenValueExtractor
    implements OAuth2TokenExchangeJwtClaimValueExtractor<ClaimArray> {

    private final Provider<IntegrationLoggerFactory> loggerFactory;
    private final Provider<OAuth2StringArrayFromActorTokenConfig> config;

    @Inject
    public OAuth2StringArrayFromActorTokenValueExtractor(
        Provider<IntegrationLoggerFactory> loggerFactory,
        Provider<OAuth2StringArrayFromActorTokenConfig> config
    ) {
        this.loggerFactory = loggerFactory;
        this.config = config;
    }

    /**
     * Returns the full claims map of the actor token. orElseThrow fails when the request has no
     * actor token or getClaimSet yields nothing.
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

    @Override
    public Optional<ClaimArray> extract(
        OAuth2TokenExchangeGrantRequest grantRequest,
        OAuth2TokenExchangeValidatedTokenData subjectTokenData
    ) {
        // The claim name comes from configuration and is read again on each call.
        String claimName = config.get().getActorTokenClaimName();
        // Map.get returns null both when the claim is absent and when it maps to null, and
        // extractStringArray reports both as "not found".
        Object value = claimsFromActorToken(grantRequest).get(claimName);

        Optional<List<String>> stringValues = extractStringArray(value, claimName);
        if (stringValues.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(toClaimArray(stringValues.get()));
    }

    private Optional<List<String>> extractStringArray(Object value, String claimName) {
        if (value == null) {
            getLogger().info("Claim \"%s\" was not found in actor token.".formatted(claimName));
            return Optional.empty();
        }
        // Any List counts as an array. For example, ["a","b"] gives two values, [] passes because
        // allMatch is true on an empty stream and yields an empty array, and ["a", 1] is rejected.
        if (value instanceof List<?> list) {
            if (!list.stream().allMatch(String.class::isInstance)) {
                getLogger().info("Claim \"%s\" contains non-string elements.".formatted(claimName));
                return Optional.empty();
            }
            // Once every element is known to be a String the casts cannot fail. toList gives an
            // unmodifiable list that keeps the token's order.
            List<String> result = list.stream().map((String.class::cast)).toList();
            return Optional.of(result);
        }

        // Scalars end here as well: a single string "a" is rejected rather than wrapped into a
        // one-element array.
        getLogger().info("Claim \"%s\" is not a string-array.".formatted(claimName));
        return Optional.empty();
    }

    /**
     * Each string becomes its own StringClaimValue, in the same order.
     */
    private ClaimArray toClaimArray(List<String> values) {
        return ClaimArray.claimArray(values.stream().map(StringClaimValue::stringClaimValue).toList());
    }

    private ELogger getLogger() {
        return loggerFactory.get().create(getClass());
    }
}
