/*
 * Exposes a UsernameTransformationManager built from the username transformers in
 * LoginappRestConfigSpec.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.taldezo.iam.login.rest.application.configuration.LoginappRestConfigSpec;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public class LoginUsernameTransformersModule extends PrivateModule {

	@Override
	protected void configure() {
	}

	/**
	 * RequestScoped gives one manager per HTTP request, shared by all injections within that
	 * request; Guice fails if it is injected outside a request scope.
	 */
	@RequestScoped
	@Provides
	@Exposed
	UsernameTransformationManager provideUsernameTransformationManager(
			LoginappRestConfigSpec config) {
		return new UsernameTransformationManager(config.getUsernameTransformers());
	}
}
