/*
 * Checks the Cronto device management UI settings by running the inherited flow check on eight
 * flow properties. These cover activation, the activation letter, delete, rename, enable and
 * disable device, and enable and disable push. The checks run in the listed order, and the first
 * exception ends validation.
 */
package com.taldezo.iam.login.app.application.configuration.ui;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

public final class CrontoSelfServiceDeviceManagementUIConfigValidator extends ManagementUiConfigValidatorBase {

	public CrontoSelfServiceDeviceManagementUIConfigValidator(PluginConfiguration baseConfig, PluginConfiguration protectedSelfServicesConfig,
			ConfigurationEnvironment env, ConfigurationContext context) {
		super(baseConfig, protectedSelfServicesConfig, env, context);
	}

	/**
	 * Reordering these calls changes which invalid flow is reported first when several are wrong.
	 */
	@Override
	public void validate() throws ConfigurationException {
		validateFlow("flowToActivateDevice");

		validateFlow("flowToOrderActivationLetter");

		validateFlow("flowToDeleteDevice");

		validateFlow("flowToRenameDevice");

		validateFlow("flowToEnableDevice");

		validateFlow("flowToDisableDevice");

		validateFlow("flowToEnablePush");

		validateFlow("flowToDisablePush");
	}
}
