/*
 * Signals that a mandatory property was never configured at all, and carries the plugin
 * configuration, environment and context for the parent exception.
 */
package com.taldezo.iam.plugin.framework.misc.exception;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;

import static com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader.propertyDisplayName;

/**
 * This exception is to be thrown for a property that has not been configured (not the property violates some rules).
 */
public final class MandatoryPropertyMissingException extends PropertyConfigurationException {

    public MandatoryPropertyMissingException(String propertyName,
                                             PluginConfiguration pluginConfiguration,
                                             ConfigurationEnvironment env,
                                             ConfigurationContext configContext) {

        // The message shows the property's display name, looked up through the plugin
        // configuration, while the raw property name is still passed to the parent as its own
        // argument.
        super(pluginConfiguration,
                env,
                configContext,
                "Mandatory property \"" + propertyDisplayName(pluginConfiguration, propertyName) + "\" not configured.",
                propertyName);
    }
}
