/*
 * Guice private module that exposes the JooqConfig taken from DeviceUsageRepositoryConfig.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.device.DeviceUsageRepositoryConfig;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(DeviceUsageRepositoryConfig.class)
public final class DeviceUsageRepositoryModule extends PrivateModule {

	@Exposed
	@Provides
	JooqConfig provideJooqConfig(final DeviceUsageRepositoryConfig deviceUsageRepositoryConfig) {
		// The config builds the value; this module adds nothing beyond exposing it.
		return deviceUsageRepositoryConfig.jooqConfig();
	}

	protected void configure() {
	}
}
