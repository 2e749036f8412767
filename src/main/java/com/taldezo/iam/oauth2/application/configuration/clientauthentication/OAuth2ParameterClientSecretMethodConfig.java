/*
 * Names the two request parameters that carry the client ID and the client secret. Both are
 * optional and fall back to the standard OAuth 2.0 names.
 */
package com.taldezo.iam.oauth2.application.configuration.clientauthentication;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The client ID and client secret are sent as request parameters (client_secret_post).
 */
@Plugin(
    displayName = "OAuth 2.0 Parameter Client Secret (AS)",
    description = "The client ID and the client secret are sent as parameters of the request."
)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2ParameterClientSecretMethodConfig implements OAuth2ClientSecretMethodConfig {

    /**
     * Defaults to client_id; override it only for clients that send the ID under another name.
     */
    @StringProperty(
        description = "Name of the parameter that holds the client ID.",
        displayName = "Client ID Parameter Name",
        defaultValue = "client_id",
        optional = true
    )
    @Getter
    private String clientIdName;

    /**
     * Holds the name of the secret parameter, not the ID parameter, and defaults to client_secret.
     * A request with client_id=app1&client_secret=pw therefore yields ID app1 and secret pw.
     */
    @StringProperty(
        description = "Name of the parameter that holds the client secret.",
        displayName = "Client Secret Parameter Name",
        defaultValue = "client_secret",
        optional = true
    )
    @Getter
    private String parameterName;
}
