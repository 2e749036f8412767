/*
 * Holds two optional, administrator-configured redirect targets, one for authorization and one for
 * check-session browser requests, and returns each as a URI that is the same for every
 * authorization server. The field name constants tie the property annotations and the
 * configuration validator to the same fields, and the display name constants give both the same
 * labels. validateUris checks both values when the configuration is validated; the accessors parse
 * the stored text again on each call.
 */
package com.taldezo.iam.oauth2.application.configuration.ui;

import static com.taldezo.iam.core.misc.plugin.config.validation.UriPropertyValidator.uriPropertyValidator;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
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

@Builder
@NoArgsConstructor
@AllArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Plugin(displayName = "OAuth 2.0 Custom Application UI", description =
        "Redirects OAuth 2.0 browser requests to the configured endpoints.")
public class OAuth2CustomApplicationUiConfig implements OAuth2ApplicationUiConfig {

    /**
     * Shared by the property annotations and validateUris so that a validation message names the
     * property with the label shown for it.
     */
    private static final String CUSTOM_AUTHORIZATION_ENDPOINT_URI_DISPLAY_NAME =
        "Custom Authorization Endpoint URI";
    private static final String CUSTOM_CHECK_SESSION_ENDPOINT_URI_DISPLAY_NAME =
        "Custom Check Session Endpoint URI";

    /**
     * Custom Authorization Endpoint URI to redirect the requests to. Either a relative path
     * to the IAM base URL to which the request was sent or an absolute URI can be configured.
     */
    @StringProperty(
        displayName = CUSTOM_AUTHORIZATION_ENDPOINT_URI_DISPLAY_NAME,
        description = """
            Custom Authorization Endpoint URI to redirect the requests to. Either a relative path to the IAM base URL \
            to which the request was sent or an absolute URI can be configured.\
            """,
        exampleValues = {
            "ui/custom/oauth2/authorize",
            "https://login.example/auth/ui/custom/oauth2/authorize",
            "https://custom.app.com/oauth2/authorize"
        },
        optional = true,
        mandatoryUnless = CHECK_SESSION_ENDPOINT_URI_FIELD
    )
    private String authorizationEndpointUri;
    /**
     * Must equal the field name exactly, since the checkSessionEndpointUri annotation's
     * mandatoryUnless and validateUris refer to the property by this string; renaming the field
     * means changing this value too.
     */
    private static final String AUTHORIZATION_ENDPOINT_URI_FIELD = "authorizationEndpointUri";

    /**
     * Custom Check Session Endpoint URI to redirect the requests to. Either a relative path
     * to the IAM base URL to which the request was sent or an absolute URI can be configured.
     */
    @StringProperty(
        displayName = CUSTOM_CHECK_SESSION_ENDPOINT_URI_DISPLAY_NAME,
        description = """
           Custom Check Session Endpoint URI to redirect the requests to. Either a relative path to the IAM base URL \
           to which the request was sent or an absolute URI can be configured.\
            """,
        exampleValues = {
            "ui/custom/oauth2/check-session",
            "https://login.example/auth/ui/custom/oauth2/check-session",
            "https://custom.app.com/oauth2/check-session"
        },
        optional = true,
        mandatoryUnless = AUTHORIZATION_ENDPOINT_URI_FIELD
    )
    private String checkSessionEndpointUri;
    /**
     * Same rule as AUTHORIZATION_ENDPOINT_URI_FIELD: it must equal the field name, which the
     * authorizationEndpointUri annotation's mandatoryUnless and validateUris refer to.
     */
    private static final String CHECK_SESSION_ENDPOINT_URI_FIELD = "checkSessionEndpointUri";

    /**
     * Works on the raw plugin configuration rather than on an instance, and checks each of the two
     * properties with its own validator so that an invalid value is reported under its own display
     * name.
     */
    @ConfigurationValidator
    static void validateUris(PluginConfiguration config, ConfigurationEnvironment env,
                             ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {
        uriPropertyValidator(AUTHORIZATION_ENDPOINT_URI_FIELD, CUSTOM_AUTHORIZATION_ENDPOINT_URI_DISPLAY_NAME,
                config, env, context).validateIsUri();

        uriPropertyValidator(CHECK_SESSION_ENDPOINT_URI_FIELD, CUSTOM_CHECK_SESSION_ENDPOINT_URI_DISPLAY_NAME,
            config, env, context).validateIsUri();
    }

    @Override
    public URI authorizationEndpointRedirectUri(AuthorizationServerId asId) {
        // Returns null when the property is not configured; otherwise the text is parsed as is, so
        // a relative value such as ui/custom/oauth2/authorize stays relative and an absolute one
        // stays absolute. asId plays no part, so every authorization server gets the same target.
        return authorizationEndpointUri == null ? null : URI.create(authorizationEndpointUri);
    }

    @Override
    public URI checkSessionEndpointRedirectUri(AuthorizationServerId asId) {
        // Same mapping as authorizationEndpointRedirectUri: null when unset, otherwise the parsed
        // text, identical for every authorization server.
        return checkSessionEndpointUri == null ? null : URI.create(checkSessionEndpointUri);
    }
}
