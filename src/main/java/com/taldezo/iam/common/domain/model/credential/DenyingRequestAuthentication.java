package com.taldezo.iam.common.domain.model.credential;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.credential.RequestAuthentication;
import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.application.configuration.credential.DenyingRequestAuthenticationConfig;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * A {@link RequestAuthentication} logic implementation that always denies requests.
 * <p>
 * Use this {@code RequestAuthentication} if you do not want your API to allow access with some method.
 */
@LogicForConfig(DenyingRequestAuthenticationConfig.class)
public final class DenyingRequestAuthentication implements RequestAuthentication {

	@Inject
	public DenyingRequestAuthentication() {
	}

	/**
	 * Returns empty for every request without reading it, so this method never produces an
	 * authentication result.
	 */
	@Override
	public Optional<AuthenticationResult> extractCredentialAndAuthenticate(Request request) {
		return Optional.empty();
	}

}
