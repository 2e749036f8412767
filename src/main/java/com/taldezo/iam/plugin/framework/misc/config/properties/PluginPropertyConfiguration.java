package com.taldezo.iam.plugin.framework.misc.config.properties;

import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;

/**
 * This class represents a plugin property.
 * <p>
 * The field may have both a variable and a value set at the same time. The behavior depends on the application and
 * is not specified here.
 *
 * @see PluginConfiguration
 */
public final class PluginPropertyConfiguration extends PropertyConfigurationBase implements VisitableProperty {

    private PluginConfiguration value;


    public PluginPropertyConfiguration(String name, PluginConfiguration value) {
        this(name, value, Optional.empty());
    }


    public PluginPropertyConfiguration(@NonNull String name, PluginConfiguration value, @NonNull Optional<ConfigurationVariable> variable) {
        super(name, variable);
        this.value = value;
    }


    public void setValue(PluginConfiguration value) {
        this.value = value;
    }


    @Override
    public PluginConfiguration getValue() {
        return value;
    }


    @Override
    public Collection<PluginConfiguration> getDirectlyReferenced() {
        // List.of rejects null elements, so a missing value gives an empty list.
        return value == null ? List.of() : List.of(value);
    }


    @Override
    public PluginPropertyConfiguration withNewName(String newName) {
        // The renamed property shares this same plugin configuration object rather than a copy.
        return new PluginPropertyConfiguration(newName, value, getVariable());
    }


    @Override
    public void disconnectDirectlyReferenced() {
        // Only the reference is cleared; the plugin configuration object itself is not changed.
        value = null;
    }


    @Override
    public void accept(PropertyConfigurationVisitor visitor) {
        visitor.visit(this);
    }
}
