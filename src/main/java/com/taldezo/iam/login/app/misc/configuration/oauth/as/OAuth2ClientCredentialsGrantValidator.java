/*
 * Rejects an AS configuration that enables the client credentials grant while the token endpoint
 * is set to the no-client-authentication plugin. It resolves the token endpoint and the grants
 * container first. The client authentication setting is read only when the client credentials
 * grant is configured.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as;

import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2NoClientAuthenticationConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

public final class OAuth2ClientCredentialsGrantValidator {

    private OAuth2ClientCredentialsGrantValidator() {
    }

    public static void validateClientAuthenticationConfigured(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) throws ConfigurationException {

        PluginConfiguration endpointConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, "tokenEndpoint",
                env, context);

        PluginConfiguration oauth2SettingsConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, "oauth2Grants",
                env, context);

        PluginConfiguration clientCredentialsGrantConfig = PluginPropertyValueReader.effectivePluginPropertyValue(
                oauth2SettingsConfig, "clientCredentialsGrant", env, context);

        // Without a client credentials grant, any client authentication setting, including none,
        // is accepted.
        if (clientCredentialsGrantConfig != null) {
            PluginConfiguration clientAuthenticationConfig = PluginPropertyValueReader.effectivePluginPropertyValue(endpointConfig,
                    "clientAuthentication", env, context);
            // The violation is attached to the endpoint's clientAuthentication property. The
            // message concatenates the Class object, so its text includes "class " followed by the
            // fully qualified name.
            if (clientAuthenticationConfig.isOfPluginClass(OAuth2NoClientAuthenticationConfig.class)) {
                throw new PropertyConstraintViolationException("clientAuthentication", endpointConfig, env, context,
                        "Client Credentials Grant requires client authentication: Client authentication \""
                                + OAuth2NoClientAuthenticationConfig.class + "\" for client credentials grant not allowed.");
            }
        }
    }

}
