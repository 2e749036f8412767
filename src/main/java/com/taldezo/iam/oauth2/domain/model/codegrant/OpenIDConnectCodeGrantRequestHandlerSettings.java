/*
 * Pairs the plain OAuth 2.0 code grant handler settings with the OpenID Connect extras, so OpenID
 * Connect handling reaches both through one object.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.oauth2.domain.model.Issuer;

/**
 * Settings read while handling an OpenID Connect code grant request: the OAuth 2.0 settings and
 * the issuer of the ID token claims.
 */
public interface OpenIDConnectCodeGrantRequestHandlerSettings {

    OAuth2CodeGrantRequestHandlerSettings oauthSettings();

    boolean isIntegrationLogEnabled();

    Issuer claimIssuer();
}
