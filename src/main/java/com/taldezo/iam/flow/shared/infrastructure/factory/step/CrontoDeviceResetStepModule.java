/*
 * Exposes two values read from a CrontoDeviceResetStepConfig: its CrontoHandler as is, and device
 * reset settings holding only the config's remove-account flag.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.step;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoDeviceResetStepConfig;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoDeviceResetStep;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(CrontoDeviceResetStepConfig.class)
public final class CrontoDeviceResetStepModule extends PrivateModule {

	@Exposed
	@Provides
	CrontoHandler provideCrontoHandler(CrontoDeviceResetStepConfig config) {
		return config.getCrontoHandler();
	}

	@Exposed
	@Provides
	CrontoDeviceResetStep.CrontoDeviceResetSettings provideCrontoLetterOrderSettings(CrontoDeviceResetStepConfig config) {
		return new CrontoDeviceResetStep.CrontoDeviceResetSettings(config.isRemoveAccount());
	}

	@Override
	protected void configure() { }

}
