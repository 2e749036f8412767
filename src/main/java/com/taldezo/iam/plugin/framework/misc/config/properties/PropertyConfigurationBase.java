/*
 * Holds the name and the optional configuration variable that all property kinds share. Equality
 * and hashing use object identity, and hasValue relies on the subclass getValue.
 */
package com.taldezo.iam.plugin.framework.misc.config.properties;

import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;

import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;

/**
 * Base class for all known properties providing common logic for the different property implementations.
 */
public abstract class PropertyConfigurationBase implements PropertyConfiguration {

    @Getter
    private final String                           name;
    @Getter
    private Optional<ConfigurationVariable> variable;


    public PropertyConfigurationBase(@NonNull String name, @NonNull Optional<ConfigurationVariable> variable) {
        this.name = name;
        this.variable = variable;
    }


    public PropertyConfiguration setVariable(ConfigurationVariable newVariable) {
        // Optional.of rejects null, so use unsetVariable to clear the variable.
        variable = Optional.of(newVariable);
        return this;
    }


    @Override
    public PropertyConfiguration unsetVariable() {
        variable = Optional.empty();
        return this;
    }


    public boolean hasVariable() {
        return variable.isPresent();
    }


    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }


    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }


    @Override
    public boolean hasValue() {
        return getValue() != null;
    }
}
