/*
 * Exposes the administrators section of the admin app configuration as a request-scoped binding,
 * so code can inject AdministratorsConfiguration without going through Adminapp.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.administrators.AdministratorsConfiguration;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public class AdministratorsConfigurationModule extends PrivateModule {

	@Provides
	@Exposed
	@RequestScoped
	AdministratorsConfiguration provideAdministratorsConfiguration(Adminapp adminappConfiguration) {
		return adminappConfiguration.getAdministratorsConfiguration();
	}

	@Override
	protected void configure() {

	}
}
