/*
 * Wires the shared infrastructure of the public self-service application into a private Guice
 * module and exposes to the parent injector only what the flows need. The UI config chain runs in
 * three steps: the optional config is looked up from the current flow config and the UI configs by
 * flow ID, the mandatory config is derived from that optional, and the optional UI service is
 * built only when the optional config is present. configure then binds flow, session and UI
 * services, most of them once per request, and publishes empty Optionals for access control,
 * temporary locking and username propagation.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.taldezo.iam.common.application.service.DefaultSessionTerminationService;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayCondition;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.service.GenericFlowSelectionService;
import com.taldezo.iam.flow.infrastructure.mapper.DefaultFlowResponseTransformer;
import com.taldezo.iam.flow.infrastructure.transfer.response.FlowResponseTransformer;
import com.taldezo.iam.flow.shared.domain.service.MetadataProvider;
import com.taldezo.iam.flow.ui.application.configuration.FlowUiConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.DefaultStepUiConfigRepository;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiSettingsCreatorFactory;
import com.taldezo.iam.publicselfservice.application.configuration.flow.PublicSelfServiceFlowConfig;
import com.taldezo.iam.publicselfservice.application.configuration.ui.PublicSelfServiceUiConfig;
import com.taldezo.iam.publicselfservice.application.configuration.ui.PublicSelfServiceUiConfigs;
import com.taldezo.iam.publicselfservice.infrastructure.mapper.PublicSelfServiceUiMetadataProvider;
import com.taldezo.iam.publicselfservice.infrastructure.service.delay.UnverifiedUserResponseDelayCondition;
import com.taldezo.iam.publicselfservice.infrastructure.service.ui.PublicSelfServiceUiRepository;
import com.taldezo.iam.publicselfservice.infrastructure.service.ui.PublicSelfServiceUiService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Optional;

/** Infrastructure module for public self-service. */
public class PublicSelfServiceInfrastructureModule extends PrivateModule {
	/**
	 * Request-scoped, so the lookup and check run at most once per HTTP request; FlowUiConfig is
	 * bound to this type below, so requests for it resolve through here too.
	 */
	@Provides
	@RequestScoped
	@Exposed
	PublicSelfServiceUiConfig providePublicSelfServiceUiConfig(
			Optional<PublicSelfServiceUiConfig> uiConfig, FlowConfig flowConfig) {
		// Passes the optional to ViolationException.checkPresent with a message naming the current
		// flow ID; the message is formatted on every call, even when a config is present.
		return ViolationException.checkPresent(uiConfig,
				String.format("No UI config found for public self-service flow with ID '%s'", flowConfig.getFlowId()));
	}

	@Provides
	@Exposed
	Optional<PublicSelfServiceUiConfig> provideOptionalPublicSelfServicUiConfig(
			Optional<PublicSelfServiceUiConfigs> uiConfigs, Optional<FlowConfig> flowConfig) {
		// Empty unless a flow config exists, is a PublicSelfServiceFlowConfig and the UI configs
		// hold an entry for its flow ID; for example, a flow of another config type yields empty
		// even when a UI config with that ID exists.
		return flowConfig
				.filter(PublicSelfServiceFlowConfig.class::isInstance)
				.flatMap(flow -> uiConfigs.flatMap(c -> c.byFlowId(flow.getFlowId())));
	}

	@Provides
	@Exposed
	Optional<PublicSelfServiceUiService> provideOptionalUiPublicSelfServicService(
			Optional<PublicSelfServiceUiConfig> uiConfig, Provider<PublicSelfServiceUiService> uiService) {
		// The Provider defers construction, so the service and its dependencies are only built
		// when a UI config is present.
		return uiConfig.map(config -> uiService.get());
	}

	@Override
	protected void configure() {
		bind(ResponseDelayCondition.class).to(UnverifiedUserResponseDelayCondition.class).in(RequestScoped.class);
		expose(ResponseDelayCondition.class);
		bind(FlowResponseTransformer.class).to(DefaultFlowResponseTransformer.class);
		expose(FlowResponseTransformer.class);
		bind(SessionTerminationService.class).to(DefaultSessionTerminationService.class).in(RequestScoped.class);
		expose(SessionTerminationService.class);
		bind(GenericFlowSelectionService.class).in(RequestScoped.class);
		expose(GenericFlowSelectionService.class);
		bind(DefaultStepUiConfigRepository.class).to(PublicSelfServiceUiRepository.class).in(RequestScoped.class);
		expose(DefaultStepUiConfigRepository.class);
		// Bound here, not just in time in the root injector, so that the creators it makes see the
		// bindings of this application, such as GlobalUiAttributes.
		bind(StepUiSettingsCreatorFactory.class);
		bind(FlowUiConfig.class).to(PublicSelfServiceUiConfig.class).in(RequestScoped.class);
		expose(FlowUiConfig.class);
		bind(MetadataProvider.class).to(PublicSelfServiceUiMetadataProvider.class);
		expose(MetadataProvider.class);
		// These absent values are bound explicitly and exposed, so components that inject these
		// Optionals resolve them as empty.
		bind(new TypeLiteral<Optional<AccessController>>() {}).toInstance(Optional.empty());
		expose(new TypeLiteral<Optional<AccessController>>() {});
		bind(new TypeLiteral<Optional<TemporaryLockingConfig>>() {}).toInstance(Optional.empty());
		expose(new TypeLiteral<Optional<TemporaryLockingConfig>>() {});
		bind(new TypeLiteral<Optional<UsernameToPropagate>>() {}).toInstance(Optional.empty());
		expose(new TypeLiteral<Optional<UsernameToPropagate>>() {});
		// The current User resolves through the UserPrincipal binding, once per request.
		bind(User.class).to(UserPrincipal.class).in(RequestScoped.class);
		expose(User.class);
	}
}
