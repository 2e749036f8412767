package com.taldezo.iam.oauth2.application.configuration.resource;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * OAuth2 resource returning the user's persistent roles.
 * <p>
 * Roles obtained by the AuthenticatorPlugin are only part of the user's specific session and thus cannot be returned
 * by this resource.
 */
@Plugin(displayName = "OAuth 2.0 User Roles Resource",
        description = "<p>OAuth 2.0 resource provider returning the user's persistent roles.</p>" +
                "<p>Obtained roles are only part of the user's specific session and thus cannot be returned " +
                "by this resource.</p>"
)
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2UserRolesResourceProviderConfig extends AbstractOAuth2SingleResourceProviderConfig {

    /**
     * This class has no fields of its own. The builder only passes identifier and condition on to
     * the superclass.
     */
    @Builder
    public OAuth2UserRolesResourceProviderConfig(String identifier,
            ClaimConditionConfig condition) {
        // All state lives in the superclass, so this constructor adds no checks and stores
        // nothing.
        super(identifier, condition);
    }
}
