/*
 * Configures client secret authentication by choosing one OAuth2ClientSecretMethodConfig, which
 * tells where the client ID and the secret are found in a request. This config holds no secret
 * itself and only hands out the chosen method through its getter.
 */
package com.taldezo.iam.oauth2.application.configuration.clientauthentication;

import com.taldezo.iam.oauth2.api.application.configuration.clientauthentication.OAuth2ClientAuthenticationConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Client authentication with a client secret. The configured method extracts the client ID and
 * secret from the request; the secret is verified against the client, which is either configured
 * (static client) or stored in the database.
 */
@Plugin(
    displayName = "OAuth 2.0 Client Secret Authentication",
    description = "Configures a client authentication that is based on a client secret."
        + "<p>The client secret sent in the request is verified with the secret of the client, which is either configured (static client) "
        + "or stored in the database.</p>"
)
@AllArgsConstructor
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
public final class OAuth2ClientSecretAuthenticationConfig implements OAuth2ClientAuthenticationConfig {

    /**
     * Any implementation of the marker interface fits, such as the header or the parameter method
     * config; when none is configured, the basic auth method config is used. Builder callers get
     * no such default, so the field stays null unless they set it.
     */
    @PluginProperty(
        description = "Defines where the client ID and the client secret are taken from in the request.",
        displayName = "Client Secret Method",
        optional = true,
        defaultValue = OAuth2BasicAuthClientSecretMethodConfig.class)
    @Getter
    private OAuth2ClientSecretMethodConfig clientSecretMethod;
}
