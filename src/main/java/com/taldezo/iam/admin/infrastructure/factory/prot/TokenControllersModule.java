/*
 * Guice private module exposing a request-scoped lookup of token controllers by id, backed by the
 * controllers listed in the user-specific settings. The lookup builds its id-to-controller map
 * lazily on the first ofId call and reuses that map for the rest of the request.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Module to drive dependency injection of token controllers.
 */
public class TokenControllersModule extends PrivateModule {

	@RequestScoped
	@Provides
	@Exposed
	TokenController.TokenControllers provideTokenControllers(UserSpecificSettings settings) {
		return new AdminappTokenControllers(settings);
	}

	@Override
	protected void configure() {}

	private final static class AdminappTokenControllers implements TokenController.TokenControllers {

		private final UserSpecificSettings settings;
		private Map<String, TokenController> controllers;

		AdminappTokenControllers(UserSpecificSettings settings) {
			this.settings = settings;
		}

		@Override
		public <T extends TokenController> Optional<T> ofId(String id) {
			if (this.controllers == null) {
				this.controllers = createControllers();
			}
			// An unknown id gives an empty Optional; the cast to T is unchecked, so the caller's
			// type argument must match the stored controller's actual type.
			return Optional.ofNullable((T) this.controllers.get(id));
		}

		private Map<String, TokenController> createControllers() {
			List<TokenController> tokenControllers = settings.getTokenControllers();
			// Collectors.toMap throws IllegalStateException if two controllers report the same id.
			return tokenControllers.stream()
					.collect(Collectors.toMap(TokenController::getTokenControllerId, Function.identity()));
		}

	}

}
