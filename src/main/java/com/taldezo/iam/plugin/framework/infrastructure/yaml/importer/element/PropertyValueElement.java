/*
 * Common contract of the property value records: each exposes an optional context, env and config
 * variable, and each is Validatable.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element;

import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.Validatable;

import jakarta.annotation.Nullable;

public interface PropertyValueElement extends Validatable {

    @Nullable
    String context();

    @Nullable
    String env();

    @Nullable
    ConfigVariableElement var();

    /**
     * Returns null when no variable is set. Otherwise it builds a ConfigurationVariable from the
     * name and sensitive flag and returns its formatted string.
     */
    default @Nullable String configVariableString() {
        final ConfigVariableElement configVar = var();
        if (configVar == null) {
            return null;
        } else {
            return new ConfigurationVariable(configVar.name(), configVar.sensitive()).format();
        }
    }
}
