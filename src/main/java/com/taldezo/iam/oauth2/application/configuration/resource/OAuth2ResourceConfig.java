/*
 * Defines one OAuth 2.0 resource: its name, its list of content providers and the scopes required
 * to read it, with plugin annotations describing each property. The static validator reads the
 * effective list of providers and checks that identifiers of single-resource providers do not
 * clash. Several providers may share an identifier only if every one of them has a condition; any
 * unconditional provider must have an identifier no other checked provider uses. The class exposes
 * the name of its resource-name property so that OAuth2ResourceEndpointConfig can check resource
 * names across resources.
 */
package com.taldezo.iam.oauth2.application.configuration.resource;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lombok generates a builder, an all-arguments constructor, a no-arguments constructor and getters
 * only.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Plugin(
        description = "An OAuth 2.0 resource configuration.",
        displayName = "OAuth 2.0 Resource")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2ResourceConfig {

    /**
     * Required, and limited by the regex to letters, digits, dot, underscore and hyphen.
     */
    @StringProperty(
            description =
                    "<p>The name of this resource.</p>\n"
                            + "<p>This value will be part of the URL:\n"
                            + "<tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/resources/<i>&lt;resource-name&gt;</i></tt>"
                            + "</p>",
            optional = false,
            exampleValues = {"username", "surname"},
            validationRegex = "[a-zA-Z0-9._-]+")
    private String resourceName;

    /**
     * Package-private and equal to the field name, so OAuth2ResourceEndpointConfig can read this
     * property from each resource when it checks names.
     */
    static final String RESOURCE_NAME_PROPERTY = "resourceName";

    /**
     * At least one provider is required; several providers with the same claim name are allowed
     * only when the validator's rules are met.
     */
    @PluginListProperty(
            description =
                    "<p>A list of OAuth 2.0 resource content providers.</p>\n"
                            + "<p>Each provider may contribute any number of claims to the final result of this resource.</p>\n"
                            + "<p>Multiple claims with the same name can be configured if each has a claim condition which ensures that only\n"
                            + "one of them will be included at runtime.</p>\n",
            optional = false,
            minElements = 1,
            displayName = "Resource Content Providers")
    private List<OAuth2ResourceProviderConfig> resourceProviders;

    /**
     * Equal to the field name and used to read the effective provider list in the validator.
     */
    private static final String RESOURCE_PROVIDERS_PROPERTY = "resourceProviders";

    /**
     * Optional; an empty list means any valid access token may reach this resource.
     */
    @StringListProperty(
            description =
                    "<p>Scopes required to access this resource.</p>\n"
                            + "<p>If scope values are added to this list, the access token has to cover at least all configured scopes to\n"
                            + "be able to access this resource.</p>\n"
                            + "<p>If this list is left empty, there are no required scopes to access this resource, meaning it is\n"
                            + "accessible to anyone presenting a valid access token, regardless of the presented scopes. Note however, that\n"
                            + "the individual resource providers may have a configured condition requiring that certain scopes be present\n"
                            + "to include the corresponding data element in the response.</p>",
            optional = true,
            exampleElements = {"authenticated", "admin"})
    private List<String> requiredScopes;

    //Intended to be used with @ConfigurationValidator annotation.
    @ConfigurationValidator
    public static void validateUniqueIds(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {

        // Holds identifiers of unconditional providers, and of conditional ones that follow an
        // unconditional provider with the same identifier.
        Set<String> ids = new HashSet<>();
        // Holds identifiers first seen on conditional providers; later conditional providers may
        // repeat them, but unconditional ones may not.
        Set<String> idsWithCondition = new HashSet<>();

        // Reads the effective provider configurations, not the field, so validation sees the
        // values the framework will actually use.
        List<PluginConfiguration> resourceConfigs = PluginListPropertyValueReader.effectivePluginListPropertyValue(config, RESOURCE_PROVIDERS_PROPERTY, env, context);
        for (PluginConfiguration res : resourceConfigs) {

            // Providers that are not of this plugin class are skipped and never checked.
            if (res.isOfPluginClass(AbstractOAuth2SingleResourceProviderConfig.class)) {

                // The property is read by its literal name, so it must match the property name
                // declared on the provider plugin.
                String id = StringPropertyValueReader.effectiveStringConfigValue(res, "identifier", env, context);

                // A conditional provider is accepted without error unless an unconditional
                // provider has already claimed the same identifier.
                if (isConditional(res, env, context) && !ids.contains(id)) {
                    idsWithCondition.add(id);
                    continue;
                }

                // Example: "a" with condition, "a" with condition, then "a" without one: the first
                // two go into idsWithCondition, and the third fails because that set contains "a".
                // Two unconditional "a" fail because add returns false. An unconditional provider
                // with a null identifier is never rejected.
                if (id != null && (!ids.add(id) || idsWithCondition.contains(id))) {
                    // The error is attached to the identifier property of the provider that caused
                    // the clash.
                    throw new PropertyConstraintViolationException("identifier", res, env, context, "Identifier is not unique inside this resource mapping.");
                }
            }
        }
    }

    /**
     * A provider counts as conditional when its effective condition property has any non-null
     * value.
     */
    private static boolean isConditional(PluginConfiguration res, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyTypeMismatchException {
        return PluginPropertyValueReader.effectivePluginPropertyValue(res, "condition", env, context) != null;
    }
}
