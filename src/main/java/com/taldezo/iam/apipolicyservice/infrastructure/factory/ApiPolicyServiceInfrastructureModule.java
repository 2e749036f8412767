/*
 * Turns off, for the API Policy Service, features that shared components inject optionally: access
 * control, temporary locking, system availability and outbox events resolve to empty Optionals,
 * logging uses the no-op processor, and any request for locale preferences fails. The service's
 * own app config serves as the REST config, which in turn feeds username transformation and, per
 * request, the correlation id settings.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.factory;

import com.taldezo.iam.apipolicyservice.application.configuration.ApiPolicyServiceAppConfig;
import com.taldezo.iam.common.application.configuration.RestConfigSpec;
import com.taldezo.iam.common.application.configuration.logging.CorrelationIdSettingsConfig;
import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.taldezo.iam.common.application.locale.LocalePreferenceConfiguration;
import com.taldezo.iam.common.application.service.SystemAvailabilityService;
import com.taldezo.iam.common.infrastructure.event.OutboxEventPublisher;
import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.log.processor.LogMessageProcessor;
import com.taldezo.iam.log.processor.NopLogMessageProcessor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public class ApiPolicyServiceInfrastructureModule extends PrivateModule {

	@Exposed
	@Provides
	Optional<AccessController> provideAccessController() {
		return Optional.empty();
	}

	@Exposed
	@Provides
	Optional<TemporaryLockingConfig> provideTemporaryLockingConfig() {
		return Optional.empty();
	}

	@Exposed
	@Provides
	LocalePreferenceConfiguration provideLocalePreferenceConfiguration() {
		// Thrown from the provider, so any injection of this type fails at provision time instead
		// of yielding a default.
		throw new IllegalStateException(
				"Locale Preference Configurations / Language Settings are not supported in the API Policy Service.");
	}

	@Exposed
	@Provides
	RestConfigSpec provideRestConfigSpec(ApiPolicyServiceAppConfig config) {
		return config;
	}

	@Exposed
	@Provides
	UsernameTransformationManager provideUsernameTransformationManager(RestConfigSpec config) {
		// Unscoped, so each injection builds a new manager from the transformers of whatever
		// RestConfigSpec is bound, which here is the app config.
		return new UsernameTransformationManager(config.getUsernameTransformers());
	}

	@Exposed
	@Provides
	@RequestScoped
	Optional<CorrelationIdSettingsConfig> provideCorrelationIdSettingsConfig(
			ApiPolicyServiceAppConfig apiPolicyService) {

		return apiPolicyService.getCorrelationIdSettingsConfig();
	}

	@Override
	protected void configure() {
		// The anonymous TypeLiteral subclass keeps the generic argument; the expose call must
		// repeat the identical type, or the binding stays hidden inside this module.
		bind(new TypeLiteral<Optional<SystemAvailabilityService>>() {
		}).toInstance(Optional.empty());
		expose(new TypeLiteral<Optional<SystemAvailabilityService>>() {
		});

		bind(LogMessageProcessor.class).to(NopLogMessageProcessor.class);
		expose(LogMessageProcessor.class);

		bind(new TypeLiteral<Optional<OutboxEventPublisher>>() {
		}).toInstance(Optional.empty());
		expose(new TypeLiteral<Optional<OutboxEventPublisher>>() {
		});
	}
}
