/*
 * Plugin configuration that supplies user role lookup logic for a remote OAuth 2.0 resource. The
 * constructor hands the resource selector to the abstract base class. Each call to resource()
 * wraps that selector in role-specific logic.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2RemoteResource;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2RemoteUserRoleResourceLogic;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2ResourceSelector;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Plugin retrieving user roles from a remote OAuth 2.0 resource endpoint.
 */
@Plugin(displayName = "OAuth 2.0 Remote User Role Resource",
        description = "Extracts user roles from a remote OAuth 2.0 resource endpoint.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@NoArgsConstructor(force = true)
public final class OAuth2RemoteUserRoleResource extends AbstractOAuth2RemoteResourceConfig {


    /**
     * Plugin constructor.
     *
     * @param resourceSelector the resource selector to use for obtaining data
     */
    @Builder
    public OAuth2RemoteUserRoleResource(OAuth2ResourceSelector resourceSelector) {
        // The base class keeps the selector, and resource() later reads it back through
        // getResourceSelector.
        super(resourceSelector);
    }


    @Override
    public OAuth2RemoteResource resource() {
        // A new logic object is built on every call and none is cached, so each call uses the
        // selector the base holds at that moment.
        return new OAuth2RemoteUserRoleResourceLogic(getResourceSelector());
    }
}
