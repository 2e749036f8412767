/*
 * Wires the Cronto self-management services for the protected REST endpoints. The self-service
 * config is pulled out of the login app REST config, and the Cronto handler and the service
 * settings are derived from it. CrontoDeviceManagementServiceImpl and
 * CrontoSelfManagementServiceImpl are bound behind their interfaces. Only the config and the
 * self-management service are exposed, so the handler, the settings and the device management
 * service stay private to this module.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoSelfManagementServiceSettings;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoDeviceManagementService;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoDeviceManagementServiceImpl;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoSelfManagementService;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoSelfManagementServiceImpl;
import com.taldezo.iam.login.rest.application.configuration.CrontoSelfServiceRestConfig;
import com.taldezo.iam.login.rest.application.configuration.LoginappRestConfigSpec;
import com.taldezo.iam.login.rest.application.configuration.UserSelfServiceConfig;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public class CrontoSelfManagementServiceModule extends PrivateModule {

	@Provides
	CrontoSelfServiceRestConfig config(LoginappRestConfigSpec restConfig) {
		// The config is resolved in two levels, each passed to checkPresent with its own message.
		// The outer user self-service settings are checked first, then the Cronto section inside
		// them.
		UserSelfServiceConfig provisioningSettings = ServiceConfigurationException.checkPresent(restConfig.getUserSelfServiceSettings(),
				"User provisioning settings are required");
		return ServiceConfigurationException.checkPresent(provisioningSettings.getCrontoSelfService(),
				"The Cronto self-management configuration is required within user provisioning");
	}

	/**
	 * Unscoped, so every injection asks the config for the handler again.
	 */
	@Provides
	CrontoHandler provideCrontoHandler(CrontoSelfServiceRestConfig selfServiceConfig) {
		return selfServiceConfig.getCrontoHandler();
	}

	/**
	 * Copies only the two boolean switches from the config into an immutable settings object built
	 * by the builder.
	 */
	@Provides
	CrontoSelfManagementServiceSettings provideCrontoSelfManagementServiceSettings(CrontoSelfServiceRestConfig selfServiceConfig) {
		return CrontoSelfManagementServiceSettings.builder()
				.provideDeactivationChallenge(selfServiceConfig.isProvideDeactivationChallenge())
				.userCanDisableAllDevices(selfServiceConfig.isUserCanDisableAllDevices())
				.build();
	}

	@Override
	protected void configure() {
		bind(CrontoDeviceManagementService.class).to(CrontoDeviceManagementServiceImpl.class);
		// Request scope gives one self-management instance per request. The device management
		// binding above has no scope, so Guice creates a new instance for each injection.
		bind(CrontoSelfManagementService.class).to(CrontoSelfManagementServiceImpl.class).in(RequestScoped.class);
		// Exposing the config lets other modules inject it as well as the self-management service.
		expose(CrontoSelfServiceRestConfig.class);
		expose(CrontoSelfManagementService.class);
	}
}
