/*
 * Configures an OAuth 2.0 resource provider plugin that returns one string context data item,
 * chosen through a required property, alongside the identifier and condition held by the abstract
 * single-resource base class. The builder-backed constructor passes identifier and condition up to
 * the base and stores the item itself. The no-argument constructor leaves contextDataItem null
 * until it is set some other way.
 */
package com.taldezo.iam.oauth2.application.configuration.resource;

import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * OAuth2 Resource returning a configured string context data field.
 */
@Plugin(displayName = "OAuth 2.0 String Context Data Resource",
        description = "OAuth 2.0 resource provider returning a string context data field."
)
@NoArgsConstructor
@Getter
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2StringContextDataResourceProviderConfig extends AbstractOAuth2SingleResourceProviderConfig {

    /**
     * The annotation marks the item as required (optional = false), but neither constructor checks
     * it for null, so a builder call that omits it yields a null item.
     */
    @PluginProperty(
            optional = false,
            description = "The string context data element to be returned by this resource."
    )
    private StringContextDataItemNameConfig contextDataItem;

    /**
     * Lombok derives the builder from this constructor, so its setter methods are exactly
     * identifier, contextDataItem and condition.
     */
    @Builder
    public OAuth2StringContextDataResourceProviderConfig(String identifier,
                                                         StringContextDataItemNameConfig contextDataItem,
                                                         ClaimConditionConfig condition) {
        super(identifier, condition);
        this.contextDataItem = contextDataItem;
    }

}
