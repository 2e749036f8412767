package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2ResourceSelector;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Map;
import java.util.Optional;

/**
 * Plugin selecting a specific attribute or object in a response.
 */
@Plugin(displayName = "OAuth 2.0 Simple Resource Selector",
        description = "Plugin to select a specific resource out of a response given its key. "
                + "If the attribute contains multiple values, the first is used.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Builder
@AllArgsConstructor
@NoArgsConstructor(force = true)
public final class OAuth2SimpleResourceSelector implements OAuth2ResourceSelector {

    @StringProperty(
            description = "Key associated with the object to be selected.",
            optional = false,
            suggestedValues = {"sub", "iss", "aud", "iat", "exp", "username"})
    private String key;


    /**
     * Selects a resource identified by a key. The resulting value is deserialized from a simple map structure (e.g.
     * obtained by parsing a JWT) to the specified class.
     */
    @Override
    public <T> Optional<T> retrieveResource(Map<String, Object> resourceMap, Class<T> type) {
        // Only an exact top-level key is looked up; nested maps are not searched. A missing key
        // and a key mapped to null both give a null raw value here.
        Object rawValue = resourceMap.get(key);
        // The helper receives the key and the whole map along with the raw value, and is called
        // even when that value is null.
        return ResourceSelectorHelper.determineResultingValue(rawValue, key, type, resourceMap);
    }
}
