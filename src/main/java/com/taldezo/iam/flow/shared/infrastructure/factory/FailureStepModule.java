/*
 * Guice private module for the failure step. It exposes a step error built from the configured
 * error code, and an authentication method that matches the configured id. That method is one of
 * the known methods when the id matches, and a custom one otherwise.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.impl.authen.SimpleAuthenticationMethod;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.domain.model.step.DynamicStepError;
import com.taldezo.iam.flow.shared.application.configuration.step.FailureStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.annotation.Nonnull;

import java.util.stream.Stream;

@ModuleForConfig(FailureStepConfig.class)
public final class FailureStepModule extends PrivateModule {

	@Provides
	@Exposed
	StepError provideStepError(final FailureStepConfig config) {
		return DynamicStepError.dynamicStepError(config.getErrorCode());
	}

	@Provides
	@Exposed
	AuthenticationMethod provideAuthMethod(final FailureStepConfig config) {
		// The configured id is compared with each KnownAuthenticationMethods value, and the first
		// match wins. For example, an id that no known method has gives a
		// SimpleAuthenticationMethod with that id. If the id is null, equals never matches, so a
		// custom method with a null id is built.
		return Stream.of(KnownAuthenticationMethods.values())
				.map(AuthenticationMethod.class::cast)
				.filter(knownAuthMethod -> knownAuthMethod.getId().equals(config.getAuthMethod()))
				.findFirst()
				.orElseGet(() -> customAuthenticationMethod(config.getAuthMethod()));
	}

	@Nonnull
	private static SimpleAuthenticationMethod customAuthenticationMethod(final String authMethodId) {
		// The description is a fixed text; only the id varies with the configuration.
		return new SimpleAuthenticationMethod(authMethodId, "auth method configured in failure step");
	}

	protected void configure() {
	}
}
