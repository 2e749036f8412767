/*
 * Plugin configuration for the RFC 7662 token introspection endpoint, holding the
 * basic-authentication settings that decide how callers authenticate against it; Lombok generates
 * the getters, a builder and both constructors.
 */
package com.taldezo.iam.oauth2.application.configuration.introspection;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = "OAuth 2.0 Token Introspection Endpoint",
        description = "<p><a target=\"_blank\" href=\"https://tools.ietf.org/html/rfc7662\">RFC 7662</a> Token " +
                "Introspection endpoint allows authenticated clients to fetch information about Access and " +
                "Refresh Tokens.</p>" +
                "<p>The endpoint will be available under " +
                "<tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/introspect" +
                "</tt></p>")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OAuth2TokenIntrospectionConfig {

    /**
     * Marked non-optional for the plugin framework; the generated getter hands these settings,
     * with their charset and username/password combinations, to whatever checks introspection
     * callers.
     */
    @PluginProperty(optional = false, description = "Defines how callers authenticate against this endpoint.")
    private BasicAuthTokenIntrospectionAuthenticationConfig authenticationSettings;
}
