package com.taldezo.iam.plugin.framework.misc.config.properties;

import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * This class represents a simple list property.
 * <p>
 * The field may have both a variable and a value set at the same time. The behavior depends on the application and
 * is not specified here.
 *
 * @see SimplePropertyConfiguration
 */
public final class SimpleListPropertyConfiguration extends PropertyConfigurationBase implements VisitableProperty {

    /**
     * Null means no value was set; the list is never shared with callers.
     */
    private List<String> value;


    @VisibleForTesting
    public SimpleListPropertyConfiguration(String name, String... values) {
        this(name, Arrays.asList(values), Optional.empty());
    }


    public SimpleListPropertyConfiguration(String name, List<String> value) {
        this(name, value, Optional.empty());
    }


    public SimpleListPropertyConfiguration(String name, List<String> value, Optional<ConfigurationVariable> variable) {
        super(name, variable);
        this.setValue(value);
    }


    /**
     * Copies the given list, so later changes to the caller's list do not reach this property.
     */
    public void setValue(@Nullable List<String> value) {
        this.value = value == null ? null : new ArrayList<>(value);
    }


    @Override
    public List<String> getValue() {
        // Returns a new copy on each call, so changing the result leaves the property unchanged.
        return value == null ? null : new ArrayList<>(value);
    }


    @Override
    public Collection<PluginConfiguration> getDirectlyReferenced() {
        // Holds only strings, so there are never plugin configurations to report or disconnect.
        return Collections.emptyList();
    }


    @Override
    public SimpleListPropertyConfiguration withNewName(String newName) {
        return new SimpleListPropertyConfiguration(newName, getValue(), getVariable());
    }


    @Override
    public void disconnectDirectlyReferenced() {
        // Nothing to do
    }


    @Override
    public void accept(PropertyConfigurationVisitor visitor) {
        visitor.visit(this);
    }
}
