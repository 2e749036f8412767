/*
 * Guice private module for the condition that checks whether Cronto activation is possible. It
 * exposes the configured Cronto handler and the optional strong-authentication tag name, both read
 * straight from CrontoActivationPossibleConditionConfig.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoActivationPossibleConditionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(CrontoActivationPossibleConditionConfig.class)
public class CrontoActivationPossibleConditionModule extends PrivateModule {

	@Exposed
	@Provides
	CrontoHandler provideCrontoHandler(final CrontoActivationPossibleConditionConfig config) {
		return config.getCrontoHandler();
	}

	@Exposed
	@Provides
	Optional<TagName> provideTagName(final CrontoActivationPossibleConditionConfig config) {
		return config.getStrongAuthTagName();
	}

	protected void configure() {
	}
}
