package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessionId;

import java.util.Optional;

/**
 * An OpenID Connect ID Token.
 * This type is used on the basis of the token-table.
 */
public interface OpenIDConnectIDToken extends OAuth2Token {

    /**
     * Returns the nonce parameter which was used in the authorization flow the ID-Token was requested in.
     */
    Optional<String> getNonce();

    /**
     * Returns a space separated list of acr based on the authentication context of the user (whether the user performed step-up before).
     */
    Optional<OpenIdConnectAcrValue> getAcr();

    /**
     * Returns the user agent session id from Logout Session if there is one.
     */
    Optional<OidcUserAgentSessionId> getOidcUserAgentSessionId();
}
