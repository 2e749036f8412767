/*
 * Checks that a plugin configuration names exactly one remote-username resource, so the username
 * is neither missing nor ambiguous. The builder supplies the property names to inspect together
 * with the configuration, environment and context to read them in. Counting reads the
 * resource-request list, then each request's nested list of contained resources. The ID-token
 * resource list can optionally be added to the count. Each check throws a
 * `PropertyConstraintViolationException` reported against the resource-request property when the
 * total is not 1.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.oauth2.application.configuration.client.OAuth2RemoteUsernameResource;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;

import jakarta.annotation.Nullable;

import lombok.Builder;

import java.util.List;
import java.util.Optional;

public final class OAuth2ResourcesConfigValidator {

    private final String containedResourcesField;
    private final String resourceRequestsField;
    private final PluginConfiguration config;
    private final ConfigurationEnvironment env;
    private final ConfigurationContext context;
    /**
     * Empty when the builder was not given an ID-token field name. In that case only
     * `checkExactlyOneUsernameResourceRequest` can be used, because the combined check calls
     * `orElseThrow` and fails with `NoSuchElementException`.
     */
    private final Optional<String> idTokenResourcesField;

    @Builder
    private OAuth2ResourcesConfigValidator(
            String containedResourcesField, String resourceRequestsField, PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context, @Nullable String idTokenResourcesField) {
        this.containedResourcesField = containedResourcesField;
        this.resourceRequestsField = resourceRequestsField;
        this.config = config;
        this.env = env;
        this.context = context;
        this.idTokenResourcesField = Optional.ofNullable(idTokenResourcesField);
    }

    /**
     * A count of 0 means the username is unknown, and 2 or more means it is ambiguous. For
     * example, two requests that each contain one username resource give 2 and fail.
     */
    public void checkExactlyOneUsernameResourceRequest() throws ConfigurationException {
        if (countResourceRequestNameResources() != 1) {
            throw new PropertyConstraintViolationException(
                    resourceRequestsField,
                    config, env, context,
                    "There must be exactly one remote username resource configured"
                            + " in the \"Resource Requests\" list,"
                            + " otherwise the username is ambiguous or unknown.");
        }
    }

    /**
     * Sums both sources, so 1 in the requests plus 0 in the ID-token list passes, while 1 plus 1
     * fails. The error is always attributed to the resource-request field, even when the extra
     * resource sits in the ID-token list.
     */
    public void checkExactlyOneUsernameResourceRequestOrIdTokenResource() throws ConfigurationException {
        var counter = countResourceRequestNameResources() + countIdTokenUsernameResources();
        if (counter != 1) {
            throw new PropertyConstraintViolationException(
                    resourceRequestsField, config, env, context,
                    "There must be exactly one remote username resource configured"
                            + " in the \"Resource Requests\" "
                            + " and the \"ID Token Resources\" lists,"
                            + " otherwise the username is ambiguous or unknown.");
        }
    }

    /**
     * Username resources are counted only one level down. Each request's own contained-resources
     * list is read from that request's configuration, not from the top-level config.
     */
    private int countResourceRequestNameResources() throws ConfigurationException {
        var counter = 0;
        var resourceRequests = PluginListPropertyValueReader.effectivePluginListPropertyValue(
                config, resourceRequestsField, env, context);
        for (var resourceRequest : resourceRequests) {
            var containedResources = PluginListPropertyValueReader.effectivePluginListPropertyValue(
                    resourceRequest, containedResourcesField, env, context);
            counter += countUsernameResources(containedResources);
        }
        return counter;
    }

    /**
     * A null list counts as 0, and null entries are skipped. An entry counts only when its
     * configuration is of the `OAuth2RemoteUsernameResource` plugin class.
     */
    private static int countUsernameResources(List<PluginConfiguration> resources)
            throws ConfigurationException {
        if (resources == null) {
            return 0;
        }
        var counter = 0;
        for (var pluginConfiguration : resources) {
            if (pluginConfiguration != null && pluginConfiguration.isOfPluginClass(OAuth2RemoteUsernameResource.class)) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Reads the ID-token list from the top-level config by the stored field name. It then applies
     * the same per-entry class test used for the contained resources.
     */
    private int countIdTokenUsernameResources() throws ConfigurationException {
        var idTokenResources = config.getPluginListPropertyConfigurationValue(
                idTokenResourcesField.orElseThrow(), env, context);
        return countUsernameResources(idTokenResources);
    }
}
