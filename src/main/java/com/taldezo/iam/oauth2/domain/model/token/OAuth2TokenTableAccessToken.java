/*
 * Access token backed by a generic TokenBean row, with its parts stored in numbered generic data
 * elements: the secret hash in element 2, the linked refresh token reference in element 5 and the
 * token binding in element 10. Each factory wraps a bean and initializes type, key, session,
 * scopes and expiry, then writes the hash and any binding. The overload taking a refresh token
 * first builds the plain token through the other factory and then records the link.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.core.misc.persistency.token.TokenBean;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Domain model wrapper class which takes an entity and offers domain specific operations.
 */
public class OAuth2TokenTableAccessToken extends AbstractTokenTableOAuth2Token implements OAuth2TokenWithHash, OAuth2AccessToken {

    protected static final String ACCESS_TOKEN_SUBTYPE = "access_token";

    public OAuth2TokenTableAccessToken(final TokenBean delegate) {
        super(delegate);
    }

    public static OAuth2TokenTableAccessToken createOAuth2AccessToken(final TokenBean delegate,
                                                                      final RawOAuth2TokenWithHash rawAccessToken,
                                                                      final SessionInfo sessionInfo,
                                                                      final AccessTokenInfo accessTokenInfo,
                                                                      final int expiresIn) {
        final OAuth2TokenTableAccessToken token = new OAuth2TokenTableAccessToken(delegate);

        // Scopes come from accessTokenInfo, and expiresIn is passed through unchanged to the base
        // initializer.
        token.initialize(OAuth2TokenType.ACCESS_TOKEN, rawAccessToken.getTokenKey(), sessionInfo, accessTokenInfo.scopes(), expiresIn);

        token.setHashedTokenSecret(rawAccessToken.getHash());
        // When no binding is present, this factory does not write element 10.
        accessTokenInfo.tokenBinding().ifPresent(token::setTokenBinding);
        return token;
    }

    public static OAuth2TokenTableAccessToken createOAuth2AccessToken(final TokenBean delegate,
                                                                      final RawOAuth2TokenWithHash rawAccessToken,
                                                                      final SessionInfo sessionInfo,
                                                                      final AccessTokenInfo accessTokenInfo,
                                                                      final int expiresIn,
                                                                      final RawOAuth2TokenWithHash refreshToken) {
        final OAuth2TokenTableAccessToken token = createOAuth2AccessToken(delegate, rawAccessToken, sessionInfo, accessTokenInfo, expiresIn);
        // Stored as "key~hash" through LinkedTokenReference, so getRefreshTokenReference can
        // recover both key and hash.
        token.setRefreshTokenReference(refreshToken);
        return token;
    }

    @Override
    public String getHashedTokenSecret() {
        // genericDataElement2: token secret hash
        return getGenericDataElement2();
    }

    private void setHashedTokenSecret(final String tokenSecretHash) {
        setGenericDataElement2(tokenSecretHash);
    }

    public Optional<LinkedTokenReference> getRefreshTokenReference() {
        // genericDataElement5: linked refresh token
        final String refreshTokenString = getGenericDataElement5();
        // A blank or null element yields empty here rather than letting fromDbValue throw
        // ViolationException.
        if (StringUtils.isBlank(refreshTokenString)) {
            return Optional.empty();
        }
        // A stored value without '~' still parses, as a reference with a hash and no key.
        return Optional.of(LinkedTokenReference.fromDbValue(refreshTokenString));
    }

    private void setRefreshTokenReference(final RawOAuth2TokenWithHash refreshToken) {
        // genericDataElement5: linked refresh token
        setGenericDataElement5(LinkedTokenReference.fromRawToken(refreshToken).toDbValue());
    }

    /**
     * A null or blank element counts as no binding; a non-blank value not in "method:proof" form
     * makes fromString throw IllegalArgumentException.
     */
    @Override
    public Optional<OAuth2TokenBinding> getTokenBinding() {
        // genericDataElement10: access tokens token binding, if any
        return Optional.ofNullable(getGenericDataElement10())
                .filter(StringUtils::isNotBlank)
                .map(OAuth2TokenBinding::fromString);
    }

    /**
     * Serialized as "method:proof", the form getTokenBinding parses back; tokenBinding rejects ':'
     * inside either part, so the string splits unambiguously.
     */
    public void setTokenBinding(final OAuth2TokenBinding tokenBinding) {
        // genericDataElement10: access tokens token binding, if any
        setGenericDataElement10(tokenBinding.asString());
    }
}
