/*
 * Bundles the OAuth 2.0 code grant parser settings with both handler settings, the OpenID Connect
 * one and the plain OAuth 2.0 one.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

/**
 * Settings read while parsing an OpenID Connect code grant request.
 */
public interface OpenIDConnectCodeGrantRequestParserSettings {

    OAuth2CodeGrantRequestParserSettings oauthSettings();

    OpenIDConnectCodeGrantRequestHandlerSettings oidcRequestHandlerSettings();

    OAuth2CodeGrantRequestHandlerSettings oauthRequestHandlerSettings();
}
