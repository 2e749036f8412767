/*
 * Reports that a configured value could not be applied to a plugin property, for example after a
 * conversion failure, as distinct from a missing mandatory property. Every constructor passes the
 * plugin configuration, environment, context and property name through to the parent exception.
 * They differ only in how the message and the cause are supplied.
 */
package com.taldezo.iam.plugin.framework.misc.exception;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;

/**
 * This exception is to be thrown if a configuration value cannot be applied to a property.
 * <p>
 * It is not to be thrown for a mandatory property that has not been configured at all, but for a property for which a
 * conversion issue has occurred.
 */
public final class PropertyConfigurationApplicationException extends PropertyConfigurationException {

    public PropertyConfigurationApplicationException(String propertyName,
                                                     PluginConfiguration pluginConfiguration,
                                                     ConfigurationEnvironment env,
                                                     ConfigurationContext configContext,
                                                     Throwable causeThrowable) {

        // The cause may be null, and then the message is just "Cannot apply configuration value to
        // property.". Otherwise the cause's message goes in parentheses, so a cause saying "bad
        // number" gives "Cannot apply configuration value to property (bad number).".
        super(pluginConfiguration,
                env,
                configContext,
                "Cannot apply configuration value to property" + (causeThrowable == null ? "" : " (" + causeThrowable.getMessage() + ")") + ".",
                causeThrowable,
                propertyName);
    }

    /**
     * Uses the caller's message word for word and records no cause.
     */
    public PropertyConfigurationApplicationException(String propertyName,
                                                     PluginConfiguration pluginConfiguration,
                                                     ConfigurationEnvironment env,
                                                     ConfigurationContext configContext,
                                                     String message) {
        super(pluginConfiguration,
                env,
                configContext,
                message,
                propertyName);
    }

    /**
     * Keeps both the caller's message and the cause, and does not add the cause's message to the
     * text.
     */
    public PropertyConfigurationApplicationException(String propertyName,
                                                     PluginConfiguration pluginConfiguration,
                                                     ConfigurationEnvironment env,
                                                     ConfigurationContext configContext,
                                                     String message,
                                                     Throwable causeThrowable) {
        super(pluginConfiguration, env, configContext, message, causeThrowable, propertyName);
    }

    /**
     * Uses a fixed generic message and no cause, for callers with no further detail to report.
     */
    public PropertyConfigurationApplicationException(String propertyName,
                                                     PluginConfiguration pluginConfiguration,
                                                     ConfigurationEnvironment env,
                                                     ConfigurationContext configContext) {
        super(pluginConfiguration,
                env,
                configContext,
                "Cannot apply configuration value to property.",
                propertyName);
    }
}
