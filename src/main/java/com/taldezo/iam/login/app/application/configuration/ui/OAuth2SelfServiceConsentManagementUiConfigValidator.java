/*
 * Validates the consent management UI's three flow references, for granting, denying and deleting
 * consents by client, against the configured protected self-service flows.
 */
package com.taldezo.iam.login.app.application.configuration.ui;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

public final class OAuth2SelfServiceConsentManagementUiConfigValidator extends ManagementUiConfigValidatorBase {

    public OAuth2SelfServiceConsentManagementUiConfigValidator(PluginConfiguration baseConfig, PluginConfiguration protectedSelfServicesConfig, ConfigurationEnvironment env, ConfigurationContext context) {
        super(baseConfig, protectedSelfServicesConfig, env, context);
    }

    @Override
    @SuppressWarnings("squid:S1192")
    public void validate() throws ConfigurationException { // NOSONAR (duplication)
        // Each property is optional; the first one that names an unconfigured flow stops
        // validation with a constraint violation.
        validateFlow("flowToGrantAConsent");
        validateFlow("flowToDenyAConsent");
        validateFlow("flowToDeleteConsentsByClient");
    }
}
