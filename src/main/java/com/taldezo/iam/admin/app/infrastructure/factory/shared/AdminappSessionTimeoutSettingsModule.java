package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.common.domain.model.session.SessionTimeoutSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

/**
 * A {@link PrivateModule} that creates and exposes an {@link SessionTimeoutSettings}, determining how long to keep
 * a session alive.
 */
public class AdminappSessionTimeoutSettingsModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Exposed
	SessionTimeoutSettings getSessionTimeout(Adminapp adminapp) {
		// The lifetime is always wrapped with Optional.of, so the settings always carry a
		// lifetime. A null from getSessionLifetime would throw here.
		return new SessionTimeoutSettings(adminapp.getSessionIdleTimeout(), Optional.of(adminapp.getSessionLifetime()));
	}

	@Override
	protected void configure() {

	}
}
