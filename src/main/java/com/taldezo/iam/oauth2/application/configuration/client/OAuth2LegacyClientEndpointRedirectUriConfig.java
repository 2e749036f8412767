/*
 * Configuration plugin that holds one mandatory string, the external base URL, and exposes it
 * through Lombok-generated getter, builder and constructors. A static method marked as a
 * configuration validator passes the field's name and display name, not its value, to the shared
 * URI property validator. It asks that validator to check that the configured value is absolute.
 * The class adds no methods to the empty redirect URI interface it implements, so choosing this
 * type in the configuration is itself the setting.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import static com.taldezo.iam.core.misc.plugin.config.validation.UriPropertyValidator.uriPropertyValidator;

@Plugin(displayName = "OAuth 2.0 Legacy Client Endpoint Redirect URI",
        description = "Includes the redirect URI for the legacy client endpoint (<i>/oauth2-client</i>) in OAuth 2.0 " +
        "authorization requests. The URI must not contain a fragment.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OAuth2LegacyClientEndpointRedirectUriConfig implements OAuth2RedirectUriConfig {

    /**
     * Kept equal to the name of the field below, because the validator receives this string to
     * find the property rather than the value itself.
     */
    static final String EXTERNAL_IAM_URL_FIELD = "externalIamURL";
    static final String EXTERNAL_IAM_URL_DISPLAY_NAME = "External Base URL";

    @StringProperty(optional = false, displayName = EXTERNAL_IAM_URL_DISPLAY_NAME,
            description = "External facing absolute https URL of this Loginapp. This URL is used to calculate the" +
                          " legacy client endpoint URL of Airlock IAM: <i>&lt;External Base URL&gt;/oauth2-client</i>",
            exampleValues = "https://external-airlock-iam.example.ch/auth/")
    private String externalIamURL;

    @ConfigurationValidator
    static void validateUrl(final PluginConfiguration config,
                            final ConfigurationEnvironment env,
                            final ConfigurationContext context,
                            final Environment validationEnvironment) throws ConfigurationException {
        uriPropertyValidator(EXTERNAL_IAM_URL_FIELD, EXTERNAL_IAM_URL_DISPLAY_NAME, config, env, context)
                .validateIsAbsolute();
    }
}
