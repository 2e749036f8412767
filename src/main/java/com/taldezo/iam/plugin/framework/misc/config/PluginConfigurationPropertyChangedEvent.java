/*
 * Event for one property of a plugin configuration changing, recording the environment and context
 * in which it changed plus the old and new property values;
 * PluginConfigurationOwner.handlePluginPropertyConfigurationChanged accepts it.
 */
package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class PluginConfigurationPropertyChangedEvent extends PluginConfigurationChangedEvent {

    private final ConfigurationEnvironment environment;

    private final ConfigurationContext context;

    private final PropertyConfiguration oldValue;

    private final PropertyConfiguration newValue;

    public PluginConfigurationPropertyChangedEvent(MutablePluginConfiguration pluginConfiguration,
                                                   ConfigurationEnvironment env, ConfigurationContext context,
                                                   PropertyConfiguration oldValue, PropertyConfiguration newValue) {
        super(pluginConfiguration);
        // Environment and context are required: Guava's checkNotNull throws NullPointerException
        // on null, after the base constructor has already rejected a null configuration.
        this.environment = Preconditions.checkNotNull(env);
        this.context = Preconditions.checkNotNull(context);
        // Neither value is null-checked, so handlers must allow for a null old or new value.
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * The annotation only silences a FindBugs warning on this getter and changes no behaviour.
     */
    @SuppressFBWarnings(justification = "generated code")
    public ConfigurationEnvironment getEnvironment() {
        return environment;
    }

    @SuppressFBWarnings(justification = "generated code")
    public ConfigurationContext getContext() {
        return context;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PropertyConfiguration getOldValue() {
        return oldValue;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PropertyConfiguration getNewValue() {
        return newValue;
    }

}
