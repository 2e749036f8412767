/*
 * Holds one named string property of a plugin configuration, together with the data needed to
 * write it back: whether it is scrambled, the scrambled text read from the file, and an external
 * storage ID. Only the value and the remembered scrambled text can change. Setting a value always
 * drops the scrambled text, so that text is written back only while the value is still the one
 * that was read. The property refers to no plugin configurations, so it reports none, has nothing
 * to disconnect, and dispatches to the visitor's simple-property overload.
 */
package com.taldezo.iam.plugin.framework.misc.config.properties;

import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import lombok.Builder;

/**
 * This class represents a simple (string) property.
 * <p>
 * A sensitive value may be stored scrambled in the configuration file; the value held here is then
 * the plain one, and the scrambled form read from the file is kept to be written back unchanged as
 * long as the value is not changed. A sensitive value may also be a reference to an external
 * storage instead of (or beside) a value.
 * <p>
 * The field may have both a variable and a value set at the same time. The behavior depends on the application and
 * is not specified here.
 */
public final class SimplePropertyConfiguration extends PropertyConfigurationBase implements VisitableProperty {

    private String value;

    private final boolean scrambled;

    /**
     * The scrambled form of the value as read from the configuration; null once the value changes.
     */
    private String originalScrambledValue;

    private final String externalStorageId;


    public SimplePropertyConfiguration(String name, @Nullable String value) {
        // Creates a property with no variable, not scrambled, and without external storage.
        this(name, value, Optional.empty());
    }


    public SimplePropertyConfiguration(String name, @Nullable String value, Optional<ConfigurationVariable> variable) {
        // The property is not scrambled and has no external storage; the remembered scrambled text
        // starts as null.
        this(name, value, variable, false, null, null);
    }


    @Builder
    private SimplePropertyConfiguration(String name,
                                        @Nullable String value,
                                        Optional<ConfigurationVariable> variable,
                                        boolean scrambled,
                                        @Nullable String originalScrambledValue,
                                        @Nullable String externalStorageId) {
        // A builder call without a variable gets an empty Optional.
        super(name, variable == null ? Optional.empty() : variable);
        this.value = value;
        this.scrambled = scrambled;
        this.originalScrambledValue = originalScrambledValue;
        this.externalStorageId = externalStorageId;
    }


    @Override
    public String getValue() {
        return value;
    }


    /**
     * Sets a new plain value; a scrambled form read from the configuration no longer applies.
     */
    public void setValue(@Nullable String value) {
        this.value = value;
        this.originalScrambledValue = null;
    }


    /**
     * Whether the value is written scrambled to the configuration.
     */
    public boolean isScrambled() {
        // This is fixed at construction; setValue does not change it.
        return scrambled;
    }


    public Optional<String> getOriginalScrambledValue() {
        return Optional.ofNullable(originalScrambledValue);
    }


    /**
     * The ID under which the value is kept in the secure external storage, if any.
     */
    public Optional<String> getExternalStorageId() {
        return Optional.ofNullable(externalStorageId);
    }


    @Override
    public Collection<PluginConfiguration> getDirectlyReferenced() {
        // Holds only a string, so there are never plugin configurations to report or disconnect.
        return Collections.emptyList();
    }


    @Override
    public SimplePropertyConfiguration withNewName(String newName) {
        // Every field is copied, including the remembered scrambled text, so a renamed property
        // still carries the scrambled form read from the file.
        return new SimplePropertyConfiguration(newName, value, getVariable(), scrambled, originalScrambledValue, externalStorageId);
    }


    @Override
    public void disconnectDirectlyReferenced() {
        // Nothing to do
    }


    @Override
    public void accept(PropertyConfigurationVisitor visitor) {
        // Double dispatch: this calls the visit overload for SimplePropertyConfiguration.
        visitor.visit(this);
    }
}
