package com.taldezo.iam.plugin.configeditor.data;

import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.vaadin.v7.data.util.BeanItem;

/**
 * A class which represents a {@link MutablePluginConfiguration} instance in
 * the UI.
 */
public class PluginConfigurationFormItem extends BeanItem<MutablePluginConfiguration> {
    public static final String PROPERTY_DISPLAYNAME = "displayName";
    public static final String PROPERTY_UUID = "uuid";
    public static final String PROPERTY_IDENTIFIER = "identifier";
    public static final String PROPERTY_PARENT = "parentConfiguration";
    public static final String PROPERTY_COMMENT = "comment";

    /**
     * Each entry must name a bean property of MutablePluginConfiguration, since BeanItem looks
     * them up by name. The plugin class name is left out. The plugin's own fields come from
     * PluginFieldsFormItem.
     */
    private static final String[] PLUGIN_CONFIGURATION_PROPERTIES = {PROPERTY_DISPLAYNAME,
            PROPERTY_UUID,
            PROPERTY_IDENTIFIER,
            PROPERTY_PARENT,
            PROPERTY_COMMENT
    };

    /**
     * Construct an item for the given plugin configuration, consisting of all
     * properties of the configuration, excluding the plugin class name.
     *
     * @param bean the plugin configuration.
     */
    public PluginConfigurationFormItem(MutablePluginConfiguration bean) {
        super(bean, PLUGIN_CONFIGURATION_PROPERTIES);
    }
}
