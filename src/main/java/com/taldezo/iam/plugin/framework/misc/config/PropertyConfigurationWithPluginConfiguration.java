/*
 * Immutable holder pairing a property configuration with its owning plugin configuration and
 * configuration context, with Lombok-generated getters and constructor.
 */
package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Provides access to a {@link PropertyConfiguration} and its owning {@link PluginConfiguration}.
 */
@Getter
@RequiredArgsConstructor
public class PropertyConfigurationWithPluginConfiguration {

    /**
     * Each NonNull field makes the generated constructor reject a null argument with
     * NullPointerException.
     */
    @NonNull
    private final PropertyConfiguration propertyConfiguration;

    @NonNull
    private final PluginConfiguration pluginConfiguration;

    @NonNull
    private final ConfigurationContext configurationContext;
}
