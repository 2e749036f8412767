/*
 * Decides which PrincipalInfo the protected endpoints see for the current request.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.common.application.authentication.IamSecurityContext;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.PrincipalInfoImpl;
import com.taldezo.iam.common.domain.model.user.TentativePrincipalInfo;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.ws.rs.core.SecurityContext;

public final class LoginProtectedPrincipalInfoModule extends PrivateModule {

	@Provides
	@Exposed
	PrincipalInfo providePrincipalInfo(SecurityContext securityContext, TentativePrincipalInfo tentativePrincipalInfo) {
		// An authenticated principal on the security context takes precedence, and its info is
		// extracted from that context.
		if (securityContext.getUserPrincipal() != null) {
			return IamSecurityContext.extractPrincipalInfoFromSecurityContext(securityContext);
		} else {
			// Otherwise falls back to the tentative identity when one is known, or else to the
			// unknown identity. Because orElse takes a value, the unknown-identity object is built
			// in either case.
			return tentativePrincipalInfo.getTentativeIdentity()
					.map(PrincipalInfoImpl::forTentativeIdentity)
					.orElse(PrincipalInfoImpl.forUnknownIdentity());
		}
	}

	@Override
	protected void configure() {
	}
}
