/*
 * Abstract base for plugin configuration change events, holding the changed mutable configuration
 * that subclasses and handlers read through the getter.
 */
package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;

import java.util.Objects;

public abstract class PluginConfigurationChangedEvent {

    private final MutablePluginConfiguration pluginConfiguration;

    protected PluginConfigurationChangedEvent(MutablePluginConfiguration pluginConfiguration) {
        // Throws NullPointerException here, so the getter never returns null.
        Objects.requireNonNull(pluginConfiguration, "pluginConfiguration must not be null");
        this.pluginConfiguration = pluginConfiguration;
    }

    public MutablePluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }
}
