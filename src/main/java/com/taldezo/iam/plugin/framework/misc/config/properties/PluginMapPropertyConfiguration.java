package com.taldezo.iam.plugin.framework.misc.config.properties;

import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * This class represents a plugin map property.
 * <p>
 * The field may have both a variable and a value set at the same time. The behavior depends on the application and
 * is not specified here.
 *
 * @see PluginConfiguration
 */
public final class PluginMapPropertyConfiguration extends PropertyConfigurationBase implements VisitableProperty {

    /**
     * Null until a value is set; insertion order is kept for every map created here.
     */
    private Map<String, PluginConfiguration> value;


    public PluginMapPropertyConfiguration(String name) {
        // Leaves the value null, unlike an empty map.
        super(name, Optional.empty());
    }


    public PluginMapPropertyConfiguration(String name, Map<String, PluginConfiguration> value) {
        this(name, value, Optional.empty());
    }


    public PluginMapPropertyConfiguration(String name, Map<String, PluginConfiguration> value, Optional<ConfigurationVariable> variable) {
        super(name, variable);
        if (value != null) {
            this.value = new LinkedHashMap<>(value);    // keep/preserve map order
        }
    }


    @Override
    public Map<String, PluginConfiguration> getValue() {
        return value;
    }


    /**
     * Adds a key + PluginConfiguration to the map of this field.
     * THREAD-SAFE: This method can be used in parallel with other putPluginConfiguration calls.
     *
     * @param key non-null key
     * @param config non-null configuration
     * @return self
     */
    public PluginMapPropertyConfiguration putPluginConfiguration(String key, PluginConfiguration config) {
        Objects.requireNonNull(key, "key null");
        Objects.requireNonNull(config, "config null");
        // Locks on this instance so that concurrent first calls create only one map and every put
        // is kept.
        synchronized (this) {
            if (value == null) {
                value = new LinkedHashMap<>();
            }
            // A key that is already present gets its value replaced but keeps its first position
            // in the order.
            value.put(key, config);
        }
        return this;
    }


    @Override
    public Collection<PluginConfiguration> getDirectlyReferenced() {
        // Nulls are filtered out because a map passed to the constructor may contain null values.
        return value == null ? Collections.emptyList() : value.values().stream().filter(configuration -> configuration != null).toList();
    }


    @Override
    public PluginMapPropertyConfiguration withNewName(String newName) {
        // The constructor copies the map, so the renamed property has its own map that holds the
        // same plugin configurations.
        return new PluginMapPropertyConfiguration(newName, value, getVariable());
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
