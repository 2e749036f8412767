/*
 * Exposes the optional AccessController from the login app REST config and resolves it once per
 * request.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.login.rest.application.configuration.LoginappRestConfigSpec;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public class LoginProtectedAccessControllerModule extends PrivateModule {

	@RequestScoped
	@Provides
	@Exposed
	Optional<AccessController> provide(LoginappRestConfigSpec config) {
		// Empty when no access controller is configured, so consumers must handle the absent case.
		return config.getAccessController();
	}

	@Override
	protected void configure() {
	}
}
