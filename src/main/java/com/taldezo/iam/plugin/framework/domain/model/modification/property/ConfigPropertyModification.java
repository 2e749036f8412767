package com.taldezo.iam.plugin.framework.domain.model.modification.property;

import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;

/**
 * Operation to modify the property of a configuration.
 *
 * @see ConfigInsertSimpleListElementModification
 * @see ConfigSetSimplePropertyModification
 */
public interface ConfigPropertyModification extends ConfigModification {

    /**
     * @return The plugin whose property should be modified.
     */
    String plugin();

    /**
     * @return The pluginType of the plugin that should be modified.
     */
    String pluginType();

    /**
     * @return The property that should be modified.
     */
    String property();
}
