/*
 * Wraps a TokenBean row as an OpenID Connect ID token, keeping the nonce in generic element 2, the
 * ACR value's name in element 4 and the user agent session id in element 10. Unlike the
 * authorization code and refresh token, it is keyed by a plain OAuth2TokenKey and stores no hashed
 * secret. The factory sets the common fields through initialize, then copies over each optional
 * value that is present. The getters map a null column back to an empty Optional.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessionId;

import java.util.Optional;

/**
 * A {@link TokenBean}-based implementation of {@link OpenIDConnectIDToken}.
 */
public class OpenIDConnectTokenTableIDToken extends AbstractTokenTableOAuth2Token implements OpenIDConnectIDToken {

    protected static final String ID_TOKEN_SUBTYPE = "id_token";

    public static OpenIDConnectTokenTableIDToken asTokenTableBasedOpenIDConnectIDToken(OAuth2Token token) {
        // Narrows a generic token to this class and throws ViolationException naming both types on
        // mismatch; a null token fails with NullPointerException when the message calls getClass.
        if (token instanceof OpenIDConnectTokenTableIDToken t) {
            return t;
        }
        throw new ViolationException(
                "Cannot cast " + token.getClass().getSimpleName() + " to " +
                        OpenIDConnectTokenTableIDToken.class.getSimpleName());
    }

    public OpenIDConnectTokenTableIDToken(TokenBean delegate) {
        super(delegate);
    }

    public static OpenIDConnectTokenTableIDToken createOpenIDConnectIDToken(
            TokenBean delegate,
            OAuth2TokenKey idTokenKey,
            IdTokenInfo idTokenInfo,
            SessionInfo session,
            int expiresIn) {

        var token = new OpenIDConnectTokenTableIDToken(delegate);
        token.initialize(OAuth2TokenType.OPENID_CONNECT_ID_TOKEN,
                idTokenKey,
                session,
                idTokenInfo.scopes(),
                expiresIn);
        // Each optional value is written only when present; an absent one leaves its column as the
        // bean already holds it.
        idTokenInfo.nonce().ifPresent(token::setNonce);
        idTokenInfo.acr().ifPresent(token::setAcr);
        idTokenInfo.userAgentSessionId().ifPresent(token::setOidcUserAgentSessionId);
        return token;
    }

    @Override
    public Optional<String> getNonce() {
        return Optional.ofNullable(getGenericDataElement2());
    }

    private void setNonce(String nonce) {
        setGenericDataElement2(nonce);
    }

    @Override
    public Optional<OpenIdConnectAcrValue> getAcr() {
        return Optional.ofNullable(getGenericDataElement4()).map(OpenIdConnectAcrValue::of);
    }

    private void setAcr(OpenIdConnectAcrValue acr) {
        // Stores acr.name(), which getAcr turns back through OpenIdConnectAcrValue.of; the two
        // must stay inverse for a stored ACR to read back as the same value.
        setGenericDataElement4(acr.name());
    }

    @Override
    public Optional<OidcUserAgentSessionId> getOidcUserAgentSessionId() {
        return Optional.ofNullable(getGenericDataElement10()).map(OidcUserAgentSessionId::new);
    }

    private void setOidcUserAgentSessionId(OidcUserAgentSessionId oidcUserAgentSessionId) {
        // Only the raw id string is stored; getOidcUserAgentSessionId rebuilds the value object
        // from it with the OidcUserAgentSessionId constructor.
        setGenericDataElement10(oidcUserAgentSessionId.id());
    }
}
