/*
 * Holds a signed JWT parsed from a raw token-exchange token along with its claims. It exposes the
 * issuer, all claims, and a time-window check based on the not-before and expiration claims.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange;

import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeRawToken;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import static java.lang.Boolean.TRUE;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class OAuth2TokenExchangeSignedJwtToken {

    @Getter
    private final JsonWebSignatureToken value;
    private final JwtClaimsSet claimSet;

    public static Optional<OAuth2TokenExchangeSignedJwtToken> parse(OAuth2TokenExchangeRawToken rawToken) {
        // An unparseable value gives an empty Optional. The raw value is parsed again through of()
        // to get the stored token.
        return JsonWebSignatureToken.parse(rawToken.getValue())
                .flatMap(jwt -> Optional.of(jwt.claimsSet()))
                .map(claimSet -> new OAuth2TokenExchangeSignedJwtToken(JsonWebSignatureToken.of(rawToken.getValue()), claimSet));
    }

    public Optional<OAuth2TokenExchangeTokenIssuerId> getIssuerId() {
        return claimSet.issuer().map(OAuth2TokenExchangeTokenIssuerId::tokenIssuerId);
    }

    /**
     * Both bounds are strict, so a missing claim counts as satisfied and an instant equal to
     * either bound is invalid. With nbf 10:00 and exp 11:00, 10:00 is false, 10:30 is true and
     * 11:00 is false.
     */
    public boolean isValidAt(Instant instant) {
        return getNotBeforeTime()
                .map(instant::isAfter)
                .orElse(TRUE)
                && getExpirationTime()
                .map(instant::isBefore)
                .orElse(TRUE);
    }

    public Map<String, Object> getAllClaims() {
        return claimSet.claims();
    }

    private Optional<Instant> getNotBeforeTime() {
        return claimSet.notBeforeTime();
    }

    private Optional<Instant> getExpirationTime() {
        return claimSet.expirationTime();
    }
}
