/*
 * Declares the OAuth 2.0 resource provider plugin that returns the user name. It adds no
 * properties of its own, so its only settings are the identifier and condition kept by the
 * abstract single-resource base class.
 */
package com.taldezo.iam.oauth2.application.configuration.resource;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * OAuth2 Resource returning the user name.
 */
@Plugin(displayName = "OAuth 2.0 Username Resource",
        description = "<p>OAuth 2.0 resource provider returning the user name.</p>" +
                "<p>If the authorization server has username transformation configured, the username " +
                "returned by this resource will be transformed according to the config.</p>"
)
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2UsernameResourceProviderConfig extends AbstractOAuth2SingleResourceProviderConfig {

    /**
     * The Lombok builder exposes only identifier and condition, and both are handed unchanged to
     * the base constructor.
     */
    @Builder
    public OAuth2UsernameResourceProviderConfig(String identifier, ClaimConditionConfig condition) {
        super(identifier, condition);
    }
}
