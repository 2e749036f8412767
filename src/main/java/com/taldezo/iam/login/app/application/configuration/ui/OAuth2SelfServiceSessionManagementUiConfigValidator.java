/*
 * Validates the single flow reference of the session management UI, the flow for deleting a
 * session, against the configured protected self-service flows.
 */
package com.taldezo.iam.login.app.application.configuration.ui;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

public final class OAuth2SelfServiceSessionManagementUiConfigValidator extends ManagementUiConfigValidatorBase {

    public OAuth2SelfServiceSessionManagementUiConfigValidator(PluginConfiguration baseConfig, PluginConfiguration protectedSelfServicesConfig, ConfigurationEnvironment env, ConfigurationContext context) {
        super(baseConfig, protectedSelfServicesConfig, env, context);
    }

    @Override
    public void validate() throws ConfigurationException {
        // Nothing is thrown when the property is unset, but an ID with no matching flow fails
        // validation.
        validateFlow("flowToDeleteSession");
    }
}
