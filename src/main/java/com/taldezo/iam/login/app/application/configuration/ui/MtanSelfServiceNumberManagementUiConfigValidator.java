/*
 * Validates the three flow references of the Mtan self-service number management UI, for deleting,
 * editing and registering a number, against the configured protected self-service flows.
 */
package com.taldezo.iam.login.app.application.configuration.ui;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

public final class MtanSelfServiceNumberManagementUiConfigValidator extends ManagementUiConfigValidatorBase {
    public MtanSelfServiceNumberManagementUiConfigValidator(PluginConfiguration baseConfig,
                                                            PluginConfiguration protectedSelfServicesConfig,
                                                            ConfigurationEnvironment env, ConfigurationContext context) {
        super(baseConfig, protectedSelfServicesConfig, env, context);
    }

    @Override
    @SuppressWarnings("squid:S1192")
    public void validate() throws ConfigurationException { // NOSONAR (duplication)
        // Checks run in this order and the first missing flow throws, so later properties go
        // unchecked; an unset property is skipped.
        validateFlow("flowToDeleteNumber");
        validateFlow("flowToEditNumber");
        validateFlow("flowToRegisterNumber");
    }
}
