package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

import static lombok.AccessLevel.PRIVATE;

/**
 * Configuration for an OpenID Connect parameter sent as part of the OAuth 2.0 authorization request from a OpenID Connect Client to the
 * OpenID Provider / Authorization Server.
 */
@Plugin(
        displayName = "OIDC Authorization Request Parameter",
        description = "Defines a custom authorization request parameter for OpenID Connect Clients.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = false)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenIdConnectAuthorizationRequestParameterConfig {

    /**
     * Anchored and requires at least one character from letters, digits, '_', '.', '~' and '-'.
     * These are the URI unreserved characters, so empty names and names with '=', '&' or spaces
     * are rejected.
     */
    private static final String PARAMETER_NAME_PATTERN = "^[a-zA-Z0-9_.~-]+$";

    @StringProperty(
            description = "The parameter name to use. If the value is in conflict with one of the standard parameters configured on "
                        + "the OIDC client itself, the standard parameter takes precedence.",
            exampleValues = {"display", "login_hint"},
            validationRegex = PARAMETER_NAME_PATTERN,
            optional = false)
    String parameterName;

    /**
     * Must stay equal to the field name above; renaming one without the other makes them disagree.
     */
    public static final String PARAMETER_NAME_PROPERTY_NAME = "parameterName";

    /**
     * At least one value. Each value adds one repetition of the parameter, so two values give
     * param=v1&param=v2.
     */
    @PluginListProperty(
            description = "The parameter values. If multiple values are specified, the parameter is repeated multiple times "
                    + "(e.g. <code>param=value1&amp;param=value2</code>).",
            optional = false,
            minElements = 1)
    List<StringValueProviderConfig> parameterValues;

}
