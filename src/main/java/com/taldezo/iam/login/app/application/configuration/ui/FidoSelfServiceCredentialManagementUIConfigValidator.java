/*
 * Checks the FIDO credential management UI settings by running the inherited flow check on five
 * flow properties: register, change display name, delete, disable and enable. They run in that
 * order, and the first ConfigurationException stops the rest.
 */
package com.taldezo.iam.login.app.application.configuration.ui;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

public final class FidoSelfServiceCredentialManagementUIConfigValidator extends ManagementUiConfigValidatorBase {

	public FidoSelfServiceCredentialManagementUIConfigValidator(PluginConfiguration baseConfig, PluginConfiguration protectedSelfServicesConfig,
			ConfigurationEnvironment env, ConfigurationContext context) {
		super(baseConfig, protectedSelfServicesConfig, env, context);
	}

	/**
	 * The call order decides which broken flow reference is reported when more than one is
	 * invalid.
	 */
	@Override
	public void validate() throws ConfigurationException {
		validateFlow("flowToRegisterCredential");

		validateFlow("flowToChangeDisplayName");

		validateFlow("flowToDeleteCredential");

		validateFlow("flowToDisableCredential");

		validateFlow("flowToEnableCredential");
	}
}
