/*
 * Reads the plugin configuration file named by the IAM system properties, parsed with the reader
 * for the currently active config format, and returns it as a MedusaConfigurationElement.
 */
package com.taldezo.iam.admin.infrastructure.service.analytics;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.misc.PluginFramework;
import com.taldezo.iam.system.property.IamSystemProperties;

import jakarta.inject.Inject;

public class ConfigProvider {

    @Inject
    public ConfigProvider() {
        // empty
    }

    public MedusaConfigurationElement retrieveConfig() {
        try {
            // The file is read anew on each call, and initialization errors are rethrown wrapped
            // in FailureException.
            return PluginFramework.getConfigReader(IamSystemProperties.activeConfigFormat()).readFromFile(IamSystemProperties.getPluginConfig().toFile());
        } catch (InitializeException e) {
            throw new FailureException(e);
        }
    }
}
