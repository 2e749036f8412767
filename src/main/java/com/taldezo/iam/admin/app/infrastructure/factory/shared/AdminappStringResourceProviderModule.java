/*
 * Creates a string resource provider per request from the resource file prefix in the admin app's
 * language settings and exposes it as StringResourceProvider.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.core.misc.impl.authen.ConfigStringResourceProvider;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

/**
 * Object mapper module that creates and exposes the {@link StringResourceProvider} adminapp
 */
public final class AdminappStringResourceProviderModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Exposed
	StringResourceProvider provideLoginappStringResourceProvider(Adminapp adminapp) {
		// Only the resources file prefix is passed on, and a new ConfigStringResourceProvider is
		// built for each request.
		return new ConfigStringResourceProvider(adminapp.getLanguageSettings().getResourcesFilePrefix());
	}

		@Override
	protected void configure() {
		//NOP
	}
}
