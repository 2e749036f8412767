/*
 * Command object that carries a property and its new value, built through Lombok's builder. The
 * value is applied only when execute is called, so creating the command changes nothing.
 */
package com.taldezo.iam.plugin.configeditor.command;

import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;

/**
 * Sets a new value on a configurable property; the dictionary follows through the configuration's
 * property change events.
 *
 * @param <T> the value type
 */
@Builder(builderMethodName = "builder")
public final class ChangePropertyConfigurationCommand<T> {

    @NonNull
    private final ConfigurableProperty property;
    /**
     * May be null; it is passed to setValue unchanged.
     */
    private final T newValue;

    /**
     * The typed factory methods set T for plugin, plugin list and plugin map values, and all of
     * them delegate to the same generated builder.
     */
    public static <T extends MutablePluginConfiguration> ChangePropertyConfigurationCommandBuilder<T> createChangePluginPropertyConfigurationCmdBuilder() {
        return builder();
    }

    public static ChangePropertyConfigurationCommandBuilder<List<MutablePluginConfiguration>> createChangePluginListPropertyConfigurationCmdBuilder() {
        return builder();
    }

    public static ChangePropertyConfigurationCommandBuilder<Map<String, MutablePluginConfiguration>> createChangePluginMapPropertyConfigurationCmdBuilder() {
        return builder();
    }

    public void execute() {
        property.setValue(newValue);
    }
}
