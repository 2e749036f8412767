/*
 * Collects the request-level infrastructure bindings of the authentication application: the UI
 * configuration for the current application, response delay, the step UI repository, metadata and
 * the current user. The UI config is resolved per request by looking up the current application ID
 * in the configured AuthenticationUiConfigs. This lookup is offered twice: once as a required
 * value checked by ViolationException.checkPresent, and once as an Optional with no check.
 * configure() binds shared interfaces such as FlowUiConfig and User to authentication
 * implementations, most of them in request scope.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfig;
import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfigs;
import com.taldezo.iam.authentication.domain.model.session.CurrentApplicationId;
import com.taldezo.iam.authentication.infrastructure.mapper.AuthenticationUiMetadataProvider;
import com.taldezo.iam.authentication.infrastructure.service.ui.AuthenticationUiRepository;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayCondition;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.shared.domain.service.MetadataProvider;
import com.taldezo.iam.flow.shared.infrastructure.service.FailureResponseDelayCondition;
import com.taldezo.iam.flow.ui.application.configuration.FlowUiConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.DefaultStepUiConfigRepository;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiSettingsCreatorFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public class AuthenticationInfrastructureModule extends PrivateModule {

	/**
	 * Provides no access controller.
	 *
	 * @return an empty optional
	 */
	@Provides
	@Exposed
	Optional<AccessController> provideAccessController() {
		return Optional.empty();
	}

	@Provides
	@RequestScoped
	@Exposed
	AuthenticationUiConfig provideAuthenticationUiConfig(
		Optional<AuthenticationUiConfigs> uiConfigs,
		Optional<CurrentApplicationId> currentApplicationId
	) {
		// Two separate checks give distinct messages: one when the request has no current
		// application ID, and one when the configs are absent or have no entry for that ID.
		ApplicationId applicationId = ViolationException.checkPresent(
			currentApplicationId.map(CurrentApplicationId::applicationId),
			"No current application ID available"
		);

		return ViolationException.checkPresent(
			uiConfigs.flatMap(c -> c.byApplicationId(applicationId)),
			String.format("No UI config found for application with ID '%s'", applicationId.getApplicationId())
		);
	}

	@Provides
	@RequestScoped
	@Exposed
	Optional<AuthenticationUiConfig> provideOptionalAuthenticationUiConfig(
		Optional<AuthenticationUiConfigs> uiConfigs,
		Optional<CurrentApplicationId> currentApplicationId
	) {
		// Returns empty when the application ID or the configs are missing, or when no config
		// matches; no presence check is made here, unlike the provider above.
		return currentApplicationId.flatMap(c -> uiConfigs.flatMap(v -> v.byApplicationId(c.applicationId())));
	}

	@Override
	protected void configure() {
		bind(ResponseDelayCondition.class)
			.to(FailureResponseDelayCondition.class)
			.in(RequestScoped.class);
		expose(ResponseDelayCondition.class);

		bind(DefaultStepUiConfigRepository.class)
			.to(AuthenticationUiRepository.class)
			.in(RequestScoped.class);
		expose(DefaultStepUiConfigRepository.class);
		// Bound here, not just in time in the root injector, so that the creators it makes see the
		// bindings of this application, such as GlobalUiAttributes.
		bind(StepUiSettingsCreatorFactory.class);

		// FlowUiConfig resolves to the required AuthenticationUiConfig provided above, so
		// injecting it needs a current application ID and a matching UI config.
		bind(FlowUiConfig.class)
			.to(AuthenticationUiConfig.class)
			.in(RequestScoped.class);
		expose(FlowUiConfig.class);

		bind(MetadataProvider.class).to(AuthenticationUiMetadataProvider.class);
		expose(MetadataProvider.class);

		// The current user is the UserPrincipal, with one instance per request.
		bind(User.class).to(UserPrincipal.class).in(RequestScoped.class);
		expose(User.class);
	}
}
