/*
 * Binds the authentication audit token service privately and exposes only the Optional<AuditToken>
 * that the service returns.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.login.domain.model.session.AuditToken;
import com.taldezo.iam.login.infrastructure.service.session.AuthenticationAuditTokenService;
import com.taldezo.iam.login.infrastructure.service.session.AuthenticationAuditTokenServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public class AuthenticationAuditTokenModule extends PrivateModule {

	/**
	 * The provider has no scope, so the token is asked for at each injection; the service binding
	 * itself stays hidden from other modules.
	 */
	@Provides
	@Exposed
	Optional<AuditToken> provideAuditToken(AuthenticationAuditTokenService auditTokenService) {
		return auditTokenService.getAuditToken();
	}

	@Override
	protected void configure() {
		bind(AuthenticationAuditTokenService.class).to(AuthenticationAuditTokenServiceImpl.class);
	}

}
