/*
 * Configures a resource provider whose content is one fixed string value. The identifier and the
 * optional condition are passed to the abstract single-resource base class, so the identifier is
 * subject to the uniqueness check in OAuth2ResourceConfig.
 */
package com.taldezo.iam.oauth2.application.configuration.resource;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A no-arguments constructor exists alongside the builder constructor.
 */
@NoArgsConstructor
@Getter
@Plugin(
        description = "Static OAuth 2.0 resource provider returning a fixed string value.",
        displayName = "OAuth 2.0 Static Resource")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2StaticResourceProviderConfig extends AbstractOAuth2SingleResourceProviderConfig {

    /**
     * Required. The value is returned unchanged as the content of this resource.
     */
    @StringProperty(
            description = "Static value of this resource.",
            optional = false)
    private String staticValue;

    @Builder
    public OAuth2StaticResourceProviderConfig(String identifier, String staticValue, ClaimConditionConfig condition) {
        // Must run first, as Java requires, and stores the identifier and condition in the base
        // class.
        super(identifier, condition);
        this.staticValue = staticValue;
    }
}
