package com.taldezo.iam.plugin.configeditor.data;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.vaadin.v7.data.util.PropertysetItem;

import java.util.Collections;
import java.util.List;

/**
 * A class which represents a {@link PropertysetItem} instance in
 * the UI.
 * Used as datasource for the custom field binder.
 */
public class PluginFieldsFormItem extends PropertysetItem {
    /**
     * Construct an item for the given plugin configuration, representing
     * all plugin configuration properties, excluding those in
     * {@link PluginConfigurationFormItem}.
     *
     * @param pc          the plugin configuration to construct elements for
     * @param environment the environment to filter properties for
     * @param context     the context to filter properties for
     */
    public PluginFieldsFormItem(MutablePluginConfiguration pc, ConfigurationEnvironment environment, ConfigurationContext context) {
        addConfigurableProperties(pc, environment, context);
    }

    /**
     * If the plugin class cannot be loaded, the item stays empty instead of failing construction.
     */
    private void addConfigurableProperties(MutablePluginConfiguration pc, ConfigurationEnvironment environment, ConfigurationContext context) {
        List<ConfigurableProperty> configurableProperties;
        try {
            configurableProperties = ConfigurablePropertyFactory.getInstance().createProperties(pc, environment, context);
        } catch (PluginClassLoadingException e) {
            configurableProperties = Collections.emptyList();
        }
        for (ConfigurableProperty configurableProperty : configurableProperties) {
            // Only plugin-type properties without a value get their default before binding. Other
            // unset properties are bound as they are.
            if (configurableProperty.isPluginProperty() && !configurableProperty.hasValue()) {
                configurableProperty.setDefaultValue();
            }
            // The item property id is the config property name, the field name, which callers use
            // to look the field up again.
            addItemProperty(configurableProperty.getConfigPropertyName(), configurableProperty);
        }
    }
}
