/*
 * Guice private module exposing a SystemService built with the builder's default values, one new
 * instance per request; nothing else is bound here.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.license.application.service.system.SystemService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

/**
 * Dependency injection for {@link SystemService}.
 */
public class SystemServiceModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Exposed
	SystemService provide() {
		return SystemService.builder().build();
	}

	@Override
	protected void configure() {}
}
