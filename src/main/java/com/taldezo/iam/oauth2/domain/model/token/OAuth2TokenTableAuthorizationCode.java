/*
 * Wraps a TokenBean row as an OAuth2 authorization code and keeps the code-specific values in the
 * bean's generic data columns: the hashed secret in element 2, the redirect URI in element 4 and
 * the serialized PKCE challenge in element 10. The static factory first sets the common token
 * fields through the base class's initialize and then fills these columns. The getters read the
 * columns back and turn a null column into an empty Optional.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.oauth2.domain.model.session.PkceCodeChallenge;

import java.util.Optional;

/**
 * Implementation of an {@link OAuth2Token Authorization Code}.
 */
public class OAuth2TokenTableAuthorizationCode extends AbstractTokenTableOAuth2Token implements OAuth2AuthorizationCode {

    protected static final String AUTHORIZATION_CODE_SUBTYPE = "authorization_code";

    public OAuth2TokenTableAuthorizationCode(TokenBean delegate) {
        super(delegate);
    }

    public static OAuth2TokenTableAuthorizationCode createOAuth2AuthorizationCode(
            TokenBean delegate,
            RawOAuth2TokenWithHash rawAuthzToken,
            AuthorizationCodeInfo authCodeInfo,
            SessionInfo sessionInfo,
            int expiresIn) {
        // The raw token supplies both the key passed to initialize and the hash stored as the
        // secret, so only the hash of the code's secret is written to the bean.
        var token = new OAuth2TokenTableAuthorizationCode(delegate);
        token.initialize(OAuth2Token.OAuth2TokenType.AUTHORIZATION_CODE,
                rawAuthzToken.getTokenKey(),
                sessionInfo,
                authCodeInfo.scopes(),
                expiresIn);
        token.setHashedTokenSecret(rawAuthzToken.getHash());
        // When the client sent no redirect URI, element 4 is not written, so getRedirectUri yields
        // empty unless the bean already held a value.
        authCodeInfo.redirectUriFromClient().ifPresent(token::setRedirectUri);
        token.setPkceChallenge(authCodeInfo.pkceCodeChallenge());

        return token;
    }

    private void setRedirectUri(String redirectUri) {
        setGenericDataElement4(redirectUri);
    }

    @Override
    public Optional<String> getRedirectUri() {
        return Optional.ofNullable(getGenericDataElement4());
    }

    private void setPkceChallenge(Optional<PkceCodeChallenge> challenge) {
        // An empty challenge writes null, which getPkceChallenge reads back as empty; a present
        // one round-trips through serialize and fromString, so those two must stay inverse.
        setGenericDataElement10(challenge.map(PkceCodeChallenge::serialize).orElse(null));
    }

    @Override
    public Optional<PkceCodeChallenge> getPkceChallenge() {
        return Optional.ofNullable(getGenericDataElement10()).map(PkceCodeChallenge::fromString);
    }

    @Override
    public String getHashedTokenSecret() {
        return getGenericDataElement2();
    }

    private void setHashedTokenSecret(String tokenSecretHash) {
        setGenericDataElement2(tokenSecretHash);
    }
}
