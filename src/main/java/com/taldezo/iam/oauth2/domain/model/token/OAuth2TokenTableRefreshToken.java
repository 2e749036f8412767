/*
 * Wraps a TokenBean row as a refresh token, using generic columns for the hashed secret (element
 * 2), the reference to its linked access token (element 5, as its DB string form) and the grace
 * period end (element 11, as epoch milliseconds in decimal). The factory sets the common fields
 * through initialize, then stores the hash and the access token reference. The grace period can be
 * written only once; a second write throws. isGracePeriodExpired compares the stored end with the
 * current time.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;

import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link TokenBean}-based implementation of {@link OAuth2RefreshToken}.
 */
public class OAuth2TokenTableRefreshToken extends AbstractTokenTableOAuth2Token implements OAuth2RefreshToken {

    protected static final String REFRESH_TOKEN_SUBTYPE = "refresh_token";

    public static OAuth2TokenTableRefreshToken asTokenTableBasedOAuth2RefreshToken(OAuth2Token token) {
        // Narrows a generic token to this class and fails with ViolationException instead of
        // ClassCastException when the runtime type differs; a null token reaches getClass in the
        // message and throws NullPointerException.
        if (token instanceof OAuth2TokenTableRefreshToken t) {
            return t;
        }
        throw new ViolationException(
                "Cannot cast " + token.getClass().getSimpleName() + " to " +
                        OAuth2TokenTableRefreshToken.class.getSimpleName());
    }

    public OAuth2TokenTableRefreshToken(TokenBean delegate) {
        super(delegate);
    }

    public static OAuth2TokenTableRefreshToken createOAuth2RefreshToken(
            TokenBean delegate,
            RawOAuth2TokenWithHash rawRefreshToken,
            SessionInfo session,
            RefreshTokenInfo refreshTokenInfo,
            int expiresIn) {
        var token = new OAuth2TokenTableRefreshToken(delegate);
        token.initialize(OAuth2Token.OAuth2TokenType.REFRESH_TOKEN,
                rawRefreshToken.getTokenKey(),
                session,
                refreshTokenInfo.scopes(),
                expiresIn);
        token.setHashedTokenSecret(rawRefreshToken.getHash());
        // The reference is converted with toDbValue when stored and parsed back with
        // LinkedTokenReference.fromDbValue on read, so those two must stay inverse.
        token.setAccessTokenReference(refreshTokenInfo.accessTokenReference());
        return token;
    }

    @Override
    public String getHashedTokenSecret() {
        return getGenericDataElement2();
    }

    private void setHashedTokenSecret(String tokenSecretHash) {
        setGenericDataElement2(tokenSecretHash);
    }

    @Override
    public boolean hasAccessTokenReference() {
        // Blank means null, empty or whitespace only, which is the same test
        // getAccessTokenReference uses, so hasAccessTokenReference is true exactly when that
        // getter returns a value.
        return StringUtils.isNotBlank(getGenericDataElement5());
    }

    @Override
    public Optional<LinkedTokenReference> getAccessTokenReference() {
        String refreshTokenString = getGenericDataElement5();
        if (StringUtils.isBlank(refreshTokenString)) {
            return Optional.empty();
        }
        return Optional.of(LinkedTokenReference.fromDbValue(refreshTokenString));
    }

    private void setAccessTokenReference(LinkedTokenReference accessToken) {
        setGenericDataElement5(accessToken.toDbValue());
    }

    public void setGracePeriodEnd(Date gracePeriodEnd) {
        // Write-once: any non-blank value already in element 11 makes this throw, so the first
        // caller fixes the end. For example, a Date whose getTime is 1700 is stored as the string
        // "1700".
        if (StringUtils.isNotBlank(getDelegate().getGenericDataElement11())) {
            throw new IllegalStateException("Cannot set grace period. Grace period is already set!");
        }
        getDelegate().setGenericDataElement11(Long.toString(gracePeriodEnd.getTime()));
    }

    @Override
    public Optional<Date> getGracePeriodEnd() {
        if (StringUtils.isBlank(getDelegate().getGenericDataElement11())) {
            return Optional.empty();
        }
        // Parses the decimal millisecond string written by setGracePeriodEnd; a non-numeric
        // non-blank value would throw NumberFormatException here.
        return Optional.of(new Date(Long.parseLong(getDelegate().getGenericDataElement11())));
    }

    @Override
    public boolean isGracePeriodExpired() {
        Optional<Date> gracePeriodEnd = getGracePeriodEnd();
        if (gracePeriodEnd.isEmpty()) {
            return false;
        }
        // Uses strict before, so a grace period ending at exactly the current millisecond does not
        // count as expired yet; a token with no grace period is never reported as expired.
        return gracePeriodEnd.get().before(new Date());
    }
}
