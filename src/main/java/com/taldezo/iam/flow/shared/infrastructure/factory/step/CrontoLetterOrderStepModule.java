/*
 * Exposes the CrontoHandler held by a CrontoLetterOrderStepConfig to the parent injector; the
 * @Provides method is the module's one binding, so configure is left empty.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.step;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoLetterOrderStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(CrontoLetterOrderStepConfig.class)
public final class CrontoLetterOrderStepModule extends PrivateModule {

	@Exposed
	@Provides
	CrontoHandler provideCrontoHandler(CrontoLetterOrderStepConfig config) {
		return config.getCrontoHandler();
	}

	@Override
	protected void configure() { }

}
