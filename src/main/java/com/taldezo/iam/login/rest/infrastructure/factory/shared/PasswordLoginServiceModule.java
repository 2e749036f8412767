/*
 * Exposes a request-scoped PasswordLoginService and privately supplies a PasswordPolicy and a
 * PasswordService for injections inside this module. When no policy is configured, the policy
 * falls back to NullPasswordPolicy. The password service has no fallback and must be present.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.impl.authen.NullPasswordPolicy;
import com.taldezo.iam.login.application.service.password.PasswordLoginService;
import com.taldezo.iam.login.rest.application.configuration.LoginappRestConfigSpec;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Service only needed for password login usage.
 */
public class PasswordLoginServiceModule extends PrivateModule {

	@Override
	protected void configure() {
		// An untargeted binding, so Guice constructs PasswordLoginService itself, one instance per
		// request.
		bind(PasswordLoginService.class).in(RequestScoped.class);
		expose(PasswordLoginService.class);
	}

	@Provides
	PasswordPolicy passwordPolicy(LoginappRestConfigSpec config) {
		// An absent policy in the config is replaced by the shared null policy instead of leaving
		// it unbound.
		return config.getPasswordPolicy().orElse(NullPasswordPolicy.NULL_PASSWORD_POLICY);
	}

	@Provides
	PasswordService passwordService(Provider<Optional<PasswordService>> passwordService) {
		// Going through a Provider defers reading the optional until a PasswordService is
		// injected, rather than when the module is set up.
		return ServiceConfigurationException.checkPresent(passwordService.get(), "A password service is required");
	}
}
