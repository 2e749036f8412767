/*
 * Holds the optional per-grant sub-configurations of the authorization server plugin and exposes
 * each one as an Optional, so an unconfigured grant reads as empty rather than null. The two
 * authorization code variants are declared mutually exclusive through notCombinableWith, which
 * names the other field by its property-name constant, while client credentials and token exchange
 * carry no such restriction. Callers that only need settings common to both code variants use the
 * combined getter, which returns whichever of the two is set.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2;

import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientCredentialsGrantConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.OAuth2TokenExchangeGrantConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

import static java.util.Optional.ofNullable;

/**
 * Lombok generates no getters here, so the hand-written Optional accessors below are the only way
 * to read the fields, and the builder fills them through the all-args constructor.
 */
@Plugin(
        displayName = "OAuth 2.0 Grants / OIDC Flows",
        description = "OAuth 2.0 Grants / OpenID Connect Flows.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
@AllArgsConstructor // for builder
public class OAuth2GrantsAndEndpointsConfig {

    /**
     * The annotation refers to a constant declared further down; paired with the reverse reference
     * on the OIDC field, this makes the two code variants exclusive in both directions.
     */
    @PluginProperty(optional = true, notCombinableWith = OIDC_AUTHORIZATION_CODE_GRANT_PROPERTY,
            displayName = "OAuth 2.0 Authorization Code Grant",
            description = "<p>The OAuth 2.0 Authorization Code Grant.</p>\n" +
                    "<p>If configured, clients can authorize using the RFC 6749 Authorization Code Grant.</p>\n" +
                    "<p>Either this or the OpenID Connect Authorization Code Flow can be active at any time, however all other\n" +
                    "grants or endpoints can be active in parallel.</p>")
    private OAuth2AuthorizationCodeGrantConfig authorizationCodeGrant;
    /**
     * Must equal the field name above exactly, because notCombinableWith on the OIDC field
     * identifies this property by that string.
     */
    public static final String AUTHORIZATION_CODE_GRANT_PROPERTY = "authorizationCodeGrant";

    @PluginProperty(optional = true, notCombinableWith = AUTHORIZATION_CODE_GRANT_PROPERTY,
            displayName = "OIDC Authorization Code / Hybrid Flow",
            description = "<p>The OpenID Connect Authorization Code / Hybrid Flow.</p>\n" +
                    "<p>If configured, clients can authorize using the OpenID Connect Authorization Code Flow and optionally the\n" +
                    "OpenID Connect Hybrid Flow.</p>\n" +
                    "<p>Either this or the OAuth 2.0 Authorization Code Grant can be active at any time, however all other grants\n" +
                    "or endpoints can be active in parallel.</p>")
    private OpenIdConnectAuthorizationCodeGrantConfig oidcAuthorizationCodeGrant;
    public static final String OIDC_AUTHORIZATION_CODE_GRANT_PROPERTY = "oidcAuthorizationCodeGrant";

    /**
     * Without notCombinableWith, this grant may be configured together with either authorization
     * code variant, as may the token exchange grant below.
     */
    @PluginProperty(optional = true,
            displayName = "OAuth 2.0 Client Credentials Grant",
            description = "<p>The OAuth 2.0 Client Credentials Grant.</p>" +
                    "<p>If configured, clients can authorize using the <a href=\"https://tools.ietf.org/html/rfc6749#section-1.3.4\" target=\"_blank\">RFC 6749 Client Credentials Grant</a>.</p>")
    private OAuth2ClientCredentialsGrantConfig clientCredentialsGrant;
    public static final String CLIENT_CREDENTIALS_GRANT_PROPERTY = "clientCredentialsGrant";

    @PluginProperty(optional = true,
            displayName = "OAuth 2.0 Token Exchange Grant",
            description = "<p>The OAuth 2.0 Token Exchange Grant.</p>" +
                    "<p>If configured, the token endpoint supports the grant type \"urn:ietf:params:oauth:grant-type:token-exchange\" and exchanges tokens according to the configuration.</p>")
    private OAuth2TokenExchangeGrantConfig tokenExchangeGrant;
    public static final String TOKEN_EXCHANGE_GRANT_PROPERTY = "tokenExchangeGrant";

    public Optional<OAuth2AuthorizationCodeGrantConfig> getOAuth2AuthorizationCodeGrant() {
        return Optional.ofNullable(authorizationCodeGrant);
    }

    public Optional<OpenIdConnectAuthorizationCodeGrantConfig> getOIDCAuthorizationCodeGrant() {
        return Optional.ofNullable(oidcAuthorizationCodeGrant);
    }

    /**
     * Returns the OAuth 2.0 code grant if set, otherwise the OIDC one, otherwise empty; if both
     * were present the OAuth 2.0 one would be returned. The cast gives the first branch the
     * interface type so that Optional.or can supply the OIDC config as the alternative.
     */
    public Optional<OAuth2OidcAuthorizationCodeGrantConfig> getOAuth2OrOidcCommonAuthorizationCodeGrantConfig() {
        return ofNullable(authorizationCodeGrant).map(OAuth2OidcAuthorizationCodeGrantConfig.class::cast)
                .or(() -> ofNullable(oidcAuthorizationCodeGrant));
    }

    public Optional<OAuth2ClientCredentialsGrantConfig> getClientCredentialsGrant() {
        return Optional.ofNullable(clientCredentialsGrant);
    }

    public Optional<OAuth2TokenExchangeGrantConfig> getTokenExchangeGrant() {
        return Optional.ofNullable(tokenExchangeGrant);
    }
}
