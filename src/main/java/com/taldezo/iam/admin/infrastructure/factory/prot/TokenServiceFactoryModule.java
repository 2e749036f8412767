/*
 * Guice private module that exposes a request-scoped TokenServiceFactory and privately binds a
 * list of generic token endpoints for use inside the module. The list is derived from the token
 * controllers in the user-specific settings. Only the ones that are GenericTokenControllerConfig
 * instances are kept, and each is wrapped in an adapter that answers from its config on every
 * call.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenAttributeMapping;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenRepository;
import com.taldezo.iam.admin.application.configuration.generic.GenericTokenControllerConfig;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenEndpoint;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.infrastructure.factory.TokenServiceFactory;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;

/**
 * Provides the generic token endpoints and exposes the {@link TokenServiceFactory}.
 */
public final class TokenServiceFactoryModule extends PrivateModule {

	@Provides
	List<GenericTokenEndpoint> provide(UserSpecificSettings userSpecificSettings, CurrentAdministrator administrator){

		// Controllers of other types are dropped without notice; if none are generic, the list is
		// empty.
		return userSpecificSettings.getTokenControllers().stream()
				.filter(GenericTokenControllerConfig.class::isInstance)
				.map(GenericTokenControllerConfig.class::cast)
				.<GenericTokenEndpoint>map(ctrl -> new GenericTokenEndpoint() {

					@Override
					public AuthenticationMethod.TokenType getTokenType() {
						// The token type is made from the controller id, so the repository lookup
						// below is keyed by that same id.
						return AuthenticationMethod.TokenType.tokenType(ctrl.getTokenControllerId());
					}

					@Override
					public GenericTokenRepository getTokenRepository() {
						// Each call asks the configured repository for a repository tied to this
						// token type and the current administrator; nothing is cached between
						// calls.
						return ctrl.getTokenEndpoint().getTokenRepository().getRepository(getTokenType().getId(),administrator);
					}

					@Override
					public GenericTokenAttributeMapping getAttributeMapping() {
						return ctrl.getTokenEndpoint().getTokenRepository().getAttributeMapping();
					}

					@Override
					public GenericTokenControllerConfig.TokenEventType getTokenEventType() {
						return ctrl.getTokenEventType();
					}
				})
				.toList();
	}

	@Override
	protected void configure() {
		bind(TokenServiceFactory.class).in(RequestScoped.class);
		expose(TokenServiceFactory.class);
	}
}
