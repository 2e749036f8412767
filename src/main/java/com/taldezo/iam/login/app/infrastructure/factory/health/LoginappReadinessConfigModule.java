/*
 * Guice private module that exposes the login application's readiness health-check settings as an
 * Optional. It reads the login app configuration for the default configuration context only when
 * Config reports active. An inactive config and any exception while loading both become an empty
 * Optional, so consumers must handle absence.
 */
package com.taldezo.iam.login.app.infrastructure.factory.health;

import com.taldezo.iam.common.application.configuration.health.ModuleReadinessConfig;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class LoginappReadinessConfigModule extends PrivateModule {

	/**
	 * Request scoped, so the configuration is read again in each request scope instead of once at
	 * startup.
	 */
	@Exposed
	@Provides
	@RequestScoped
	Optional<ModuleReadinessConfig> provideLoginappModuleReadinessConfig() {
		if (Config.isActive()) {
			try {
				final Loginapp loginapp = Configuration.getInstance().getLoginApp(ConfigurationContext.defaultContext());
				return Optional.of(loginapp.getReadinessHealthCheckEndpoint());
			}
			catch (final Exception e) { // NOSONAR
				// the configuration could not be loaded
				return Optional.empty();
			}
		}
		else {
			return Optional.empty();
		}
	}

	@Override
	protected void configure() {
		// bindings come from the provider methods
	}

}
