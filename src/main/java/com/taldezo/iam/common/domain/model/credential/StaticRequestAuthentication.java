/*
 * Authenticates every request as the configured username without reading the request at all. The
 * result has no factor usages and an authentee with no roles and empty context data.
 */
package com.taldezo.iam.common.domain.model.credential;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.credential.RequestAuthentication;
import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.configuration.credential.StaticRequestAuthenticationConfig;
import com.taldezo.iam.common.domain.model.authentication.AuthenteeImpl;
import com.taldezo.iam.common.domain.model.authentication.AuthenticationResultImpl;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Optional;

/**
 * A {@link RequestAuthentication} that returns preconfigured user information. No checks are performed.
 */
@LogicForConfig(StaticRequestAuthenticationConfig.class)
public final class StaticRequestAuthentication implements RequestAuthentication {

	private final Provider<StaticRequestAuthenticationSettings> settings;

	@Inject
	public StaticRequestAuthentication(Provider<StaticRequestAuthenticationSettings> settings) {
		this.settings = settings;
	}

	@Override
	public Optional<AuthenticationResult> extractCredentialAndAuthenticate(Request request) {
		// The user ID is built directly from the configured username value, with no transformation
		// or validation step as in Basic Auth.
		UserIdentity userIdentity = new UserIdentity(UserId.userId(settings.get().providedUsername().getValue()), settings.get().providedUsername());
		// Both boolean arguments are false here, unlike the true, true passed on a Basic Auth
		// success, and the factor list is empty.
		return Optional.of(new AuthenticationResultImpl(Collections.emptyList(), userIdentity, false, false,
				Optional.of(new AuthenteeImpl(userIdentity, Collections.emptySet(), ContextDataImpl.emptyContextData()))));
	}
}
