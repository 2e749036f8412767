/*
 * Three validation levels, each with a label returned by toString and the Environment to validate
 * against; NONE has no environment, so getValidationEnvironment returns null for it.
 */
package com.taldezo.iam.plugin.configeditor.util;

import com.taldezo.iam.plugin.api.config.Environment;

import org.apache.commons.lang3.Validate;

public enum ValidationType {
    NONE("OFF", null),
    DEFAULT("Standard", Environment.GENERAL),
    STRICT("Strict", Environment.CURRENT_VM);

    private final String displayName;
    private final Environment environment;

    ValidationType(String displayName, Environment environment) {
        // An empty label fails enum initialization.
        Validate.notEmpty(displayName, "displayName empty");
        this.displayName = displayName;
        this.environment = environment;
    }

    public Environment getValidationEnvironment() {
        return this.environment;
    }

    @Override
    public String toString() {
        return this.displayName;
    }
}
