/*
 * Assembles the request-scoped services for the application access flow. It binds the flow session
 * repository, the completion services and the user-session connector to their
 * authentication-specific implementations. The provider methods build the target application
 * repository from the optional TargetApplicationsConfig. They also derive the current application
 * and flow IDs from the multi-flow session. Most bindings are request scoped, so each HTTP request
 * gets its own instances.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationsConfig;
import com.taldezo.iam.authentication.application.service.ApplicationAccessService;
import com.taldezo.iam.authentication.application.service.InternalApplicationAccessService;
import com.taldezo.iam.authentication.application.service.flow.session.AuthenticationFlowSessionRepository;
import com.taldezo.iam.authentication.application.service.session.ApplicationAccessCompletedServiceImpl;
import com.taldezo.iam.authentication.application.service.targetapp.TargetApplicationRepository;
import com.taldezo.iam.authentication.domain.model.event.AuthenticationFlowEventFactory;
import com.taldezo.iam.authentication.domain.model.session.CurrentApplicationId;
import com.taldezo.iam.authentication.domain.model.targetapp.TargetApplication;
import com.taldezo.iam.authentication.domain.service.ApplicationAccessCompletedService;
import com.taldezo.iam.authentication.domain.service.ApplicationAccessSessionService;
import com.taldezo.iam.authentication.domain.service.flow.AuthenticationFlowSessionUserSessionConnector;
import com.taldezo.iam.authentication.infrastructure.event.AuthenticationFlowEventFactoryImpl;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.model.user.DefaultPersistedUserInformationAccessHandler;
import com.taldezo.iam.common.domain.model.user.PersistedUserInformationAccessHandler;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.application.configuration.FlowConfigRepository;
import com.taldezo.iam.flow.application.service.session.FlowContinuationChecker;
import com.taldezo.iam.flow.domain.model.session.FlowSessionRepository;
import com.taldezo.iam.flow.domain.model.session.MultiFlowSession;
import com.taldezo.iam.flow.domain.service.FlowCompletionService;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.flow.infrastructure.FlowContinuationCheckerImpl;
import com.taldezo.iam.flow.shared.domain.service.FlowSessionUserSessionConnector;
import com.taldezo.iam.flow.types.api.domain.model.session.KnownMultiFlowType;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Collections;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Module to configure the application access flow.
 */
public final class ApplicationAccessInfrastructureModule extends PrivateModule {
	@Override
	protected void configure() {
		// Request scoped and not exposed, so only bindings inside this module share the
		// per-request instance.
		bind(InternalApplicationAccessService.class).in(RequestScoped.class);

		bind(ApplicationAccessService.class).in(RequestScoped.class);
		expose(ApplicationAccessService.class);
		bind(FlowContinuationChecker.class).to(FlowContinuationCheckerImpl.class);
		// The generic flow session repository is served by the authentication-specific one and
		// exposed to the flow layer.
		bind(FlowSessionRepository.class).to(AuthenticationFlowSessionRepository.class).in(RequestScoped.class);
		expose(FlowSessionRepository.class);
		bind(FlowSessionUserSessionConnector.class).to(AuthenticationFlowSessionUserSessionConnector.class)
				.in(RequestScoped.class);
		expose(FlowSessionUserSessionConnector.class);
		bind(AuthenticationFlowEventFactory.class).to(AuthenticationFlowEventFactoryImpl.class).in(RequestScoped.class);
		// Flow completion is handled by the application access session service, one instance per
		// request.
		bind(FlowCompletionService.class).to(ApplicationAccessSessionService.class).in(RequestScoped.class);
		expose(FlowCompletionService.class);
		bind(ApplicationAccessCompletedService.class).to(ApplicationAccessCompletedServiceImpl.class)
				.in(RequestScoped.class);
		expose(ApplicationAccessCompletedService.class);
		bind(PersistedUserInformationAccessHandler.class).to(DefaultPersistedUserInformationAccessHandler.class);
		expose(PersistedUserInformationAccessHandler.class);
	}

	/**
	 * With no config present, the repository gets an empty application list and no default
	 * application. Otherwise, the regular applications come first, followed by the one-shot
	 * applications. Each config is converted to its logic object through the plugin converter and
	 * cast to TargetApplication. A config that does not convert to a TargetApplication causes a
	 * ClassCastException here.
	 */
	@Provides
	@Exposed
	@RequestScoped
	TargetApplicationRepository provideTargetApplicationService(
			MultiFlowManager multiFlowManager,
			Optional<TargetApplicationsConfig> authenticationFlowsConfig,
			PluginConfigToLogic pluginCommonConfigConverter) {
		if (authenticationFlowsConfig.isEmpty()) {
			return new TargetApplicationRepository(Collections.emptyList(), Optional.empty(), multiFlowManager);
		}
		return new TargetApplicationRepository(
				Stream.concat(authenticationFlowsConfig.get().getApplications().stream(),
								authenticationFlowsConfig.get().getOneShotApplications().stream())
						.map(pluginCommonConfigConverter::getLogic)
						.map(TargetApplication.class::cast)
						.toList(),
				Optional.of((TargetApplication)pluginCommonConfigConverter.getLogic(authenticationFlowsConfig.get().getDefaultApplication())),
				multiFlowManager);
	}

	/**
	 * Returns the target application repository as the FlowConfigRepository. Because both are
	 * request scoped, a single request sees the same instance under both types.
	 */
	@Provides
	@Exposed
	@RequestScoped
	FlowConfigRepository provideFlowConfigRepository(TargetApplicationRepository authenticationFlowsService) {
		return authenticationFlowsService;
	}

	/**
	 * Not exposed. It throws ServiceConfigurationException when the config is absent, so any
	 * injection of the default TargetApplication below fails in that case.
	 */
	@Provides
	TargetApplicationsConfig provideAuthenticationFlowsConfig(
			Optional<TargetApplicationsConfig> authenticationFlowsConfig) {
		return ServiceConfigurationException.checkPresent(authenticationFlowsConfig,
				"An authentication flows configuration must be present");
	}

	@Provides
	TargetApplication provideTargetApplication(TargetApplicationsConfig authenticationFlowsConfig,
			PluginConfigToLogic pluginCommonConfigConverter) {
		// Unscoped, so the default application config is converted again on each injection.
		return (TargetApplication)pluginCommonConfigConverter.getLogic(authenticationFlowsConfig.getDefaultApplication());
	}

	@Exposed
	@Provides
	Optional<CurrentApplicationId> provideCurrentApplicationId(Optional<MultiFlowSession> multiFlowSession) {
		// Yields a value only when a multi-flow session exists and its type is
		// AUTHENTICATION_AND_AUTHORIZATION. In every other case it is empty, including other
		// multi-flow types.
		return multiFlowSession
				.filter(session -> session.getType() == KnownMultiFlowType.AUTHENTICATION_AND_AUTHORIZATION)
				.map(MultiFlowSession::getCurrentFlowId)
				.map(id -> new CurrentApplicationId(id.getFlowId()));
	}

	@Provides
	FlowId provideFlowId(Optional<CurrentApplicationId> currentApplicationId) {
		// Wraps the current application's ID as a FlowId. It throws FailureException("no current
		// flow ID") when there is no current application.
		return currentApplicationId
				.map(appId -> new FlowId(appId.id()))
				.orElseThrow(() -> new FailureException("no current flow ID"));
	}
}
