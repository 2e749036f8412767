/*
 * Wires the login app's session handling around FlowBasedIamSession: the mapifiers for tags,
 * attributes, step results, user, flow and multi-flow sessions, a serializer, the repository,
 * ticket restore, and the session services. Many bindings are request scoped, so within one HTTP
 * request those keys resolve to one instance. The ticket settings and default state timeout are
 * computed per request from the login app configuration. IamSessionService is reachable under a
 * concrete generic key, a wildcard key and an Optional wrapper, and all three are exposed for use
 * outside this private module.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.model.jwt.JwtKeys;
import com.taldezo.iam.common.domain.model.state.StateTimeout;
import com.taldezo.iam.common.domain.service.SessionService;
import com.taldezo.iam.common.domain.service.jwt.DecryptingJwtTicketDecoderImpl;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.common.domain.service.session.CorrelationIdService;
import com.taldezo.iam.common.domain.service.session.IamSessionRepository;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.taldezo.iam.common.domain.service.session.SessionTicketRestore;
import com.taldezo.iam.common.domain.service.session.SessionTicketSettings;
import com.taldezo.iam.common.infrastructure.mapification.MapifierImpl;
import com.taldezo.iam.common.infrastructure.session.CorrelationIdServiceImpl;
import com.taldezo.iam.common.infrastructure.session.IamSessionServiceImpl;
import com.taldezo.iam.common.infrastructure.session.SessionServiceImpl;
import com.taldezo.iam.flow.shared.application.configuration.context.policy.SessionContextRetentionPolicy;
import com.taldezo.iam.flow.shared.domain.model.session.FlowAttributeRepositoryMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionTagsMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowSessionMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.StepResultMapifier;
import com.taldezo.iam.flow.shared.domain.service.session.ReadOnlyIamSessionDataFactory;
import com.taldezo.iam.flow.shared.domain.service.session.ReadOnlyIamSessionDataFactoryImpl;
import com.taldezo.iam.flow.shared.domain.service.session.ReadOnlyUserSessionDataFactory;
import com.taldezo.iam.flow.shared.domain.service.tag.TagMapifier;
import com.taldezo.iam.flow.shared.infrastructure.factory.tag.TagMapifierImpl;
import com.taldezo.iam.flow.shared.infrastructure.service.UserSessionMapifier;
import com.taldezo.iam.flow.shared.infrastructure.service.recovery.SessionTicketRestoreImpl;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowAttributeRepositoryMapifierImpl;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowBasedIamSessionRepository;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowBasedIamSessionSerializer;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowBasedIamSessionSerializerImpl;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowSessionMapifierImpl;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowSessionTagsMapifierImpl;
import com.taldezo.iam.flow.shared.infrastructure.session.UserSessionMapifierImpl;
import com.taldezo.iam.login.app.infrastructure.request.GatewayDetector;
import com.taldezo.iam.login.app.infrastructure.session.LoginappReadOnlyUserSessionDataFactory;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.infrastructure.session.MultiFlowSessionMapifierImpl;
import com.taldezo.iam.login.infrastructure.session.StepResultMapifierImpl;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.security.util.crypto.Aes128GcmCipher;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

/**
 * Guice module that provides, among others, the following classes in a request scope:<br>
 * {@link FlowBasedIamSessionRepository},
 * {@link Mapifier},
 * {@link Optional} of {@link IamSessionService},
 * {@link IamSessionRepository} of {@link FlowBasedIamSession},
 * {@link IamSessionService} of {@link FlowBasedIamSession},
 */
public final class LoginappIamSessionServiceModule extends PrivateModule {

	/**
	 * Wraps the request's IamSessionService<FlowBasedIamSession> with Optional.of, so the Optional
	 * bound here is never empty.
	 */
	@Provides
	@Exposed
	@RequestScoped
	Optional<IamSessionService<?>> provideOptionalIamSessionService(
			IamSessionService<FlowBasedIamSession> iamSessionService) {
		return Optional.of(iamSessionService);
	}

	@Provides
	@RequestScoped
	SessionTicketSettings provideSessionTicketSettings(HttpServletRequest request) {
		// JWT keys are read from the default configuration context, not from the injected
		// Loginapp.
		JwtKeys jwtKeys = Loginapp.get(ConfigurationContext.defaultContext()).getSecuritySettings().getJwtKeys();
		// Gateway presence is detected from the current request; the same JWT keys supply the
		// AES-GCM encryption key and the decoder, which is built with an issuer set as not
		// mandatory.
		return new SessionTicketSettings(
			GatewayDetector.isGatewayPresent(request),
			new Aes128GcmCipher(jwtKeys.encryptionKey()),
			DecryptingJwtTicketDecoderImpl.builder(jwtKeys).issuerIsMandatory(false).build());
	}

	@Provides
	@RequestScoped
	StateTimeout provideDefaultStateTimeout(Provider<Loginapp> loginapProvider) {
		// If the default context's retention policy is a SessionContextRetentionPolicy, timeouts
		// come from the default context's Loginapp; otherwise they come from the injected
		// Loginapp, which LoginappModule resolves from the request's ConfigurationContext.
		Loginapp loginapp = Loginapp.get(ConfigurationContext.defaultContext())
			.getContextRetentionPolicy() instanceof SessionContextRetentionPolicy
			? Loginapp.get(ConfigurationContext.defaultContext())
			: loginapProvider.get();

		// Idle timeout comes first and total lifetime second.
		return StateTimeout.timeout(loginapp.getSessionIdleTimeout(), loginapp.getSessionLifetime());
	}

	@Override
	protected void configure() {
		// TagMapifier and Mapifier are request scoped and exposed, so outside code shares the
		// request's instances.
		bind(TagMapifier.class).to(TagMapifierImpl.class).in(RequestScoped.class);
		expose(TagMapifier.class);

		// Util
		bind(Mapifier.class).to(MapifierImpl.class).in(RequestScoped.class);
		expose(Mapifier.class);

		// Mapifier
		bind(FlowSessionTagsMapifier.class).to(FlowSessionTagsMapifierImpl.class);
		bind(FlowAttributeRepositoryMapifier.class).to(FlowAttributeRepositoryMapifierImpl.class);
		bind(StepResultMapifier.class).to(StepResultMapifierImpl.class);
		// Of the mapifiers in this group, only StepResultMapifier and UserSessionMapifier are
		// exposed; the others serve only bindings inside this module.
		expose(StepResultMapifier.class);

		bind(UserSessionMapifier.class).to(UserSessionMapifierImpl.class);
		expose(UserSessionMapifier.class);
		bind(FlowSessionMapifier.class).to(FlowSessionMapifierImpl.class);
		bind(MultiFlowSessionMapifier.class).to(MultiFlowSessionMapifierImpl.class);

		// Session
		bind(FlowBasedIamSessionSerializer.class).to(FlowBasedIamSessionSerializerImpl.class);
		// CorrelationIdService is request scoped but not exposed.
		bind(CorrelationIdService.class).to(CorrelationIdServiceImpl.class).in(RequestScoped.class);
		// The repository class is bound to itself in request scope; the generic
		// IamSessionRepository key below links to it, so both keys give the same instance within a
		// request.
		bind(FlowBasedIamSessionRepository.class).in(RequestScoped.class);
		expose(FlowBasedIamSessionRepository.class);
		// An anonymous TypeLiteral subclass keeps the generic argument, which a plain class
		// literal cannot express.
		bind(new TypeLiteral<SessionTicketRestore<FlowBasedIamSession>>() {
		}).to(SessionTicketRestoreImpl.class).in(RequestScoped.class);

		// Session services
		bind(ReadOnlyIamSessionDataFactory.class).to(ReadOnlyIamSessionDataFactoryImpl.class);
		bind(ReadOnlyUserSessionDataFactory.class).to(LoginappReadOnlyUserSessionDataFactory.class);
		bind(new TypeLiteral<IamSessionRepository<FlowBasedIamSession>>() {
		}).to(FlowBasedIamSessionRepository.class).in(RequestScoped.class);
		bind(new TypeLiteral<IamSessionService<FlowBasedIamSession>>() {
		}).to(new TypeLiteral<IamSessionServiceImpl<FlowBasedIamSession>>() {
		}).in(RequestScoped.class);
		expose(new TypeLiteral<IamSessionService<FlowBasedIamSession>>() {
		});
		// The wildcard key lets consumers that don't depend on the session type still receive
		// IamSessionServiceImpl<FlowBasedIamSession>.
		bind(new TypeLiteral<IamSessionService<?>>() {
		}).to(new TypeLiteral<IamSessionServiceImpl<FlowBasedIamSession>>() {
		}).in(RequestScoped.class);
		expose(new TypeLiteral<IamSessionService<?>>() {
		});
		// No scope is given for SessionService in this module.
		bind(SessionService.class).to(SessionServiceImpl.class);
		expose(SessionService.class);
	}

}
