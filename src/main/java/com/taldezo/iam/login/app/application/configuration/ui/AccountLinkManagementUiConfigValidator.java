/*
 * Checks the account link management UI settings by running the inherited flow check on the link
 * flow property and then the unlink flow property. The first check that throws
 * ConfigurationException stops validation, so the second one never runs.
 */
package com.taldezo.iam.login.app.application.configuration.ui;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

public final class AccountLinkManagementUiConfigValidator extends ManagementUiConfigValidatorBase {

	public AccountLinkManagementUiConfigValidator(PluginConfiguration baseConfig, PluginConfiguration protectedSelfServicesConfig,
			ConfigurationEnvironment env, ConfigurationContext context) {
		super(baseConfig, protectedSelfServicesConfig, env, context);
	}

	@Override
	public void validate() throws ConfigurationException {
		validateFlow("flowToLinkAccount");

		validateFlow("flowToUnlinkAccount");
	}

}
