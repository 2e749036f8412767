/*
 * Configures a resource endpoint: the list of resources it serves and how the access token is
 * taken from each request. The static validator walks the effective list of resources and rejects
 * the configuration when two resources share a resource name. Each name is read through the
 * property-name constant declared on OAuth2ResourceConfig.
 */
package com.taldezo.iam.oauth2.application.configuration.resource;

import com.taldezo.iam.oauth2.application.configuration.OAuth2AccessTokenAuthenticationConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2BearerAccessTokenConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lombok generates a builder, both constructors and getters, with no setters.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Plugin(description = "<p>OAuth 2.0 / OpenID Connect resource endpoint configuration.</p>\n"
        + "<p>Authentication against those endpoints must be done using an Access Token\n"
        + "provided in a Bearer Token header; for example: <code>Authorization: Bearer pQ8x4f8PXcp9aS84</code></p>\n"
        + "<p>The endpoint will be available under\n"
        + "<tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/resources/<i>&lt;resource-name&gt;</i></tt></p>",
        displayName = "OAuth 2.0 Resource Endpoint")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2ResourceEndpointConfig {

    /**
     * At least one resource is required.
     */
    @PluginListProperty(
            description = "A list of available resources.",
            optional = false,
            minElements = 1)
    private List<OAuth2ResourceConfig> resources;

    /**
     * Equal to the field name and used to read the effective resource list in the validator.
     */
    private static final String RESOURCES_PROPERTY = "resources";

    /**
     * When this is not set, the default is the bearer access token plugin.
     */
    @PluginProperty(
            description = "Configures how the Access Token is extracted from the request.",
            defaultValue = OAuth2BearerAccessTokenConfig.class,
            optional = true)
    private OAuth2AccessTokenAuthenticationConfig accessTokenAuthenticationConfig;

    //Intended to be used with @ConfigurationValidator annotation.
    @ConfigurationValidator
    public static void validateUniqueIds(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {

        // Resource names seen so far. They must be unique because each one forms a path segment of
        // the endpoint URL.
        Set<String> paths = new HashSet<>();

        // Works on effective plugin configurations rather than on built objects, so it runs before
        // any resource instance exists.
        List<PluginConfiguration> resourceMappings = PluginListPropertyValueReader.effectivePluginListPropertyValue(config, RESOURCES_PROPERTY, env, context);
        for (PluginConfiguration res : resourceMappings) {
            // Uses the shared constant so the property name cannot drift from
            // OAuth2ResourceConfig.
            String path = StringPropertyValueReader.effectiveStringConfigValue(res, OAuth2ResourceConfig.RESOURCE_NAME_PROPERTY, env, context);

            // Resources with no name are skipped. For example, names "profile", "email", "profile"
            // fail at the third, because add returns false for a name already in the set.
            if (path != null && !paths.add(path)) {
                // The error points at the name property of the second resource that uses the name.
                throw new PropertyConstraintViolationException(OAuth2ResourceConfig.RESOURCE_NAME_PROPERTY, res, env, context, "Resource path is not unique.");
            }
        }
    }
}
