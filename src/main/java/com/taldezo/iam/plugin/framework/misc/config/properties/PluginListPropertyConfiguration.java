package com.taldezo.iam.plugin.framework.misc.config.properties;

import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * This class represents a plugin list property.
 * <p>
 * The field may have both a variable and a value set at the same time. The behavior depends on the application and
 * is not specified here.
 *
 * @see PluginConfiguration
 */
public final class PluginListPropertyConfiguration extends PropertyConfigurationBase implements VisitableProperty {

    /**
     * Null means no list was set, which differs from an empty list; getValue returns this list
     * itself, not a copy.
     */
    private List<PluginConfiguration> value;


    public PluginListPropertyConfiguration(String name, PluginConfiguration... values) {
        super(name, Optional.empty());
        // Only a null array leaves the value null; the else branch never creates a list by itself.
        if (values == null) {
            this.value = null;
        } else {
            for (PluginConfiguration element : values) {
                // Null elements are skipped, so an array with none left leaves the value null, not
                // empty.
                if (element != null) {
                    addValueToList(element);
                }
            }
        }
    }


    public PluginListPropertyConfiguration(String name, List<PluginConfiguration> value) {
        this(name, value, Optional.empty());
    }


    public PluginListPropertyConfiguration(String name, List<PluginConfiguration> value, Optional<ConfigurationVariable> variable) {
        super(name, variable);
        // The list is copied, so later changes to the caller's list do not reach this property.
        this.value = (value == null ? null : new ArrayList<>(value));
    }


    public PluginListPropertyConfiguration(String name) {
        super(name, Optional.empty());
        this.value = null;
    }


    @Override
    public List<PluginConfiguration> getValue() {
        return value;
    }


    /**
     * Adds a PluginConfiguration to the list of this field.
     * THREAD-SAFE: This method can be used in parallel with other addValueToList calls.
     *
     * @param pluginConfiguration the configuration for the current field
     * @return the current object
     */
    public PluginListPropertyConfiguration addValueToList(PluginConfiguration pluginConfiguration) {
        Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
        // Locks on this instance so that concurrent first calls create only one list and every add
        // is kept.
        synchronized (this) {
            if (value == null) {
                value = new ArrayList<>();
            }
            value.add(pluginConfiguration);
        }
        return this;
    }


    @Override
    public Collection<PluginConfiguration> getDirectlyReferenced() {
        // Nulls are filtered out because a list passed to the constructor may contain them.
        return value == null ? Collections.emptyList() : value.stream().filter(configuration -> configuration != null).toList();
    }


    @Override
    public PluginListPropertyConfiguration withNewName(String newName) {
        // The constructor copies the list, so the renamed property has its own list that holds the
        // same plugin configurations.
        return new PluginListPropertyConfiguration(newName, value, getVariable());
    }


    @Override
    public void disconnectDirectlyReferenced() {
        value = null;
    }


    @Override
    public void accept(PropertyConfigurationVisitor visitor) {
        visitor.visit(this);
    }
}
