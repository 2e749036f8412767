/*
 * Guice private module for the cooldown predicate config. It exposes the Airlock 2FA settings
 * taken from that config and binds nothing else.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.Airlock2FACooldownPredicateConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Bindings for Airlock2FACooldownPredicateModule.
 *
 */
@ModuleForConfig(Airlock2FACooldownPredicateConfig.class)
public class Airlock2FACooldownPredicateModule extends PrivateModule {

	@Exposed
	@Provides
	Airlock2FASettings provideAirlock2FASettings(Airlock2FACooldownPredicateConfig config) {
		// Hands out the config's own settings object unchanged on every injection.
		return config.getAirlock2faSettings();
	}

	@Override
	protected void configure() {
		// Empty
	}
}
