/*
 * Builds the admin app's security settings once per request from the REST config spec, taking the
 * CORS settings and the CSRF flag from it.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.admin.application.configuration.AdminappRestConfigSpec;
import com.taldezo.iam.common.infrastructure.filter.security.SecuritySettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.time.Duration;

/**
 * Object mapper module that creates and exposes the {@link SecuritySettings} of the adminapp.
 */
public final class AdminappSecuritySettingsModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Exposed
	SecuritySettings provideSecritySettings(AdminappRestConfigSpec config) {
		// The third argument is fixed at Duration.ZERO rather than read from configuration.
		return new SecuritySettings(config.getCorsSettings(),
									config.isCsrfProtected(),
									Duration.ZERO);
	}

	@Override
	protected void configure() {
		// NOP
	}
}
