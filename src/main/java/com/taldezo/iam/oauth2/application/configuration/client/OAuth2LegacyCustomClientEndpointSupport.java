/*
 * Configuration plugin holding one mandatory redirect URL string and exposing it as a URI through
 * the legacy client endpoint interface. A static configuration validator hands the field name
 * constant and display name to the shared URI property validator and asks it to check that the
 * value is absolute. That check is what lets the interface describe this implementation's URI as
 * absolute.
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
import lombok.NoArgsConstructor;

import java.net.URI;

import static com.taldezo.iam.core.misc.plugin.config.validation.UriPropertyValidator.uriPropertyValidator;

@Plugin(displayName = "OAuth 2.0 Legacy Custom Client Endpoint Redirect",
        description = "Redirects to the configured URL.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OAuth2LegacyCustomClientEndpointSupport implements OAuth2LegacyClientEndpointSupport {

    /**
     * Matches the name of the field below, because the validator receives this string to locate
     * the property.
     */
    private static final String REDIRECT_URI_FIELD = "redirectUri";
    private static final String REDIRECT_URI_DISPLAY_NAME = "Redirect URI";

    @StringProperty(optional = false, displayName = REDIRECT_URI_DISPLAY_NAME,
            description = "Absolute https URL pointing to the custom OAuth 2.0 client endpoint.",
            exampleValues = "https://iam.example.ch/custom/oauth2/client")
    private String redirectUri;

    @ConfigurationValidator
    static void validateUrl(final PluginConfiguration config,
                            final ConfigurationEnvironment env,
                            final ConfigurationContext context,
                            final Environment validationEnvironment) throws ConfigurationException {
        uriPropertyValidator(REDIRECT_URI_FIELD, REDIRECT_URI_DISPLAY_NAME, config, env, context)
                .validateIsAbsolute();
    }

    /**
     * Parses the stored string again on each call; URI.create throws IllegalArgumentException for
     * a string that is not a valid URI and NullPointerException for null.
     */
    @Override
    public URI redirectUri() {
        return URI.create(redirectUri);
    }

}
