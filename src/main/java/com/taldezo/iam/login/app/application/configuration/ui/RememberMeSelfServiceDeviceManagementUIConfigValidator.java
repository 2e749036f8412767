/*
 * Validates the remember-me device management UI section by running the base-class flow check on
 * its flowToDeleteDevice property, using the section config and protected self-services config
 * given at construction.
 */
package com.taldezo.iam.login.app.application.configuration.ui;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

public final class RememberMeSelfServiceDeviceManagementUIConfigValidator extends ManagementUiConfigValidatorBase {
    public RememberMeSelfServiceDeviceManagementUIConfigValidator(
            PluginConfiguration baseConfig,
            PluginConfiguration protectedSelfServicesConfig,
            ConfigurationEnvironment env,
            ConfigurationContext context
    ) {
        super(baseConfig, protectedSelfServicesConfig, env, context);
    }

    @Override
    public void validate() throws ConfigurationException {
        // The only property this class checks; no other key of the section is examined here.
        validateFlow("flowToDeleteDevice");
    }
}
