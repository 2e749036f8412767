/*
 * Builds the claim set for an actor claim from the actor token's "sub" and "iss". When the subject
 * token already carries an "act" claim whose value is JSON-serializable, that value is added
 * unchanged as a nested "act" claim. The actor token is read through SignedOrUnsignedJwtClaims.
 * Whenever extract returns, the Optional holds a value; a missing actor token, claim set, subject
 * or issuer throws NoSuchElementException instead.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;
import com.taldezo.iam.common.domain.model.claims.ClaimSet;
import com.taldezo.iam.common.domain.model.claims.StringClaim;
import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeRawToken;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2ActorClaimFromActorTokenConfig;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.service.claims.ClaimSerializationUtils;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

@LogicForConfig(OAuth2ActorClaimFromActorTokenConfig.class)
public final class OAuth2ActorClaimFromActorTokenValueExtractor
    implements OAuth2TokenExchangeJwtClaimValueExtractor<ClaimSet> {

    private final Provider<IntegrationLoggerFactory> loggerFactory;

    @Inject
    public OAuth2ActorClaimFromActorTokenValueExtractor(Provider<IntegrationLoggerFactory> loggerFactory) {
        this.loggerFactory = loggerFactory;
    }

    @Override
    public Optional<ClaimSet> extract(
        OAuth2TokenExchangeGrantRequest grantRequest,
        OAuth2TokenExchangeValidatedTokenData subjectTokenData
    ) {
        // The set must be mutable because the subject token's "act" claim may be added to it next.
        Set<Claim<?>> claims = claimsFromActorToken(grantRequest);
        // A non-serializable "act" value is dropped with an info log instead of failing the
        // exchange.
        Optional.ofNullable(subjectTokenData.data().get("act"))
            .filter(this::isJsonSerializableActorClaimValue)
            .map(OAuth2ActorClaimFromActorTokenValueExtractor::toActorClaim)
            .ifPresent(claims::add);
        return Optional.of(ClaimSet.claimSet(claims));
    }

    private boolean isJsonSerializableActorClaimValue(Object value) {
        if (ClaimSerializationUtils.isJsonSerializableType(value)) {
            return true;
        }
        getLogger().info("Ignoring non-JSON-serializable \"act\" claim value.");
        return false;
    }

    /**
     * Throws NoSuchElementException when the request carries no actor token or getClaimSet yields
     * nothing.
     */
    private static Set<Claim<?>> claimsFromActorToken(OAuth2TokenExchangeGrantRequest grantRequest) {
        return grantRequest
            .getActorToken()
            .map(OAuth2TokenExchangeRawToken::getValue)
            .map(SignedOrUnsignedJwtClaims::signedOrUnsignedJwtClaims)
            .flatMap(SignedOrUnsignedJwtClaims::getClaimSet)
            .map(OAuth2ActorClaimFromActorTokenValueExtractor::issuerAndSubject)
            .orElseThrow();
    }

    private static Set<Claim<?>> issuerAndSubject(JwtClaimsSet jwtClaimsSet) {
        // Set.of is immutable, so it is copied into a HashSet for extract to add to. Either
        // orElseThrow fails when the actor token lacks "sub" or "iss".
        return new HashSet<>(
            Set.of(
                new StringClaim("sub", jwtClaimsSet.subject().orElseThrow()),
                new StringClaim("iss", jwtClaimsSet.issuer().orElseThrow())
            )
        );
    }

    /**
     * A new logger is requested from the factory on every call.
     */
    private ELogger getLogger() {
        return loggerFactory.get().create(OAuth2ActorClaimFromActorTokenValueExtractor.class);
    }

    /**
     * Wraps the raw value in an anonymous Claim named "act" without converting it. Its ClaimValue
     * is a lambda that returns that value.
     */
    private static Claim<ClaimValue> toActorClaim(Object value) {
        return new Claim<>() {
            @Override
            public String name() {
                return "act";
            }

            @Override
            public ClaimValue value() {
                return () -> value;
            }
        };
    }
}
