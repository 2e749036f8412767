/*
 * Validates the user representation UI section by running the base-class flow check on its two
 * flow references, one to start representation and one to stop it.
 */
package com.taldezo.iam.login.app.application.configuration.ui;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

public final class UserRepresentationUiConfigValidator extends ManagementUiConfigValidatorBase {
    public UserRepresentationUiConfigValidator(
            PluginConfiguration baseConfig,
            PluginConfiguration protectedSelfServicesConfig,
            ConfigurationEnvironment env,
            ConfigurationContext context
    ) {
        super(baseConfig, protectedSelfServicesConfig, env, context);
    }

    @Override
    public void validate() throws ConfigurationException {
        // Start is checked before stop; if the start check throws, the stop flow is not checked.
        validateFlow("flowToStartRepresentation");
        validateFlow("flowToStopRepresentation");
    }
}
