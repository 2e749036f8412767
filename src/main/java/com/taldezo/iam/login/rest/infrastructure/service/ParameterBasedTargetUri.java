/*
 * Extends the external target so that the redirect URI comes from a validated request parameter
 * when one exists, and otherwise from the default redirect target. The URI is resolved lazily
 * through the provider handed to the parent, so it is recomputed on each use. The logout type, by
 * contrast, is decided once in the constructor.
 */
package com.taldezo.iam.login.rest.infrastructure.service;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.taldezo.iam.flow.ui.infrastructure.service.OnLogout;
import com.taldezo.iam.flow.ui.infrastructure.service.RedirectTarget;
import com.taldezo.iam.login.rest.application.configuration.ParameterBasedTargetUriConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.Optional;

/**
 * Target URI taken from a validated request parameter, falling back to the default redirect target if no such
 * parameter is present.
 */
@LogicForConfig(ParameterBasedTargetUriConfig.class)
public final class ParameterBasedTargetUri extends ExternalTargetUri {

	/**
	 * Fixed at construction and not recomputed, even if the parameter provider later returns a
	 * different result.
	 */
	private final OnLogout.OnLogoutType onLogoutType;

	@Inject
	public ParameterBasedTargetUri(Provider<Optional<ValidTargetUriFromParameter>> uriFromParameter,
			Provider<RedirectTarget> defaultTarget, Provider<TransformationProcessor<URI>> processor) {
		super(() -> resolveUri(uriFromParameter, defaultTarget), processor);
		this.onLogoutType = determineType(uriFromParameter, defaultTarget);
	}

	@Override
	public OnLogout.OnLogoutType getType() {
		return onLogoutType;
	}

	private static OnLogout.OnLogoutType determineType(Provider<Optional<ValidTargetUriFromParameter>> uriFromParameter,
			Provider<RedirectTarget> defaultTarget) {
		// A present parameter always yields REDIRECT. For example, a request carrying a valid
		// target gives REDIRECT even when the default target reports another type.
		if (uriFromParameter.get().isPresent()) {
			return OnLogout.OnLogoutType.REDIRECT;
		}
		return defaultTarget.get().getType();
	}

	private static URI resolveUri(Provider<Optional<ValidTargetUriFromParameter>> uriFromParameter,
			Provider<RedirectTarget> defaultTarget) {
		// With no parameter, the default target's string is parsed with URI.create, which throws
		// IllegalArgumentException if that string is not a valid URI.
		return uriFromParameter.get()
				.map(ValidTargetUriFromParameter::uri)
				.orElseGet(() -> URI.create(defaultTarget.get().getTarget()));
	}
}
