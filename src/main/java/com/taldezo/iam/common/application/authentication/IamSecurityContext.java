/*
 * Adapts an authenticated Authentee to the JAX-RS SecurityContext. The principal's name is the
 * authentee's user id and role checks go to the authentee, while the secure flag and
 * authentication scheme come from the wrapped context. The static helpers read the authentee back
 * out of any SecurityContext.
 */
package com.taldezo.iam.common.application.authentication;

import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.PrincipalInfoImpl;

import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;
import java.util.Optional;

/**
 * Security context based on an {@link Authentee}.
 */
public final class IamSecurityContext implements SecurityContext {

	private final SecurityContext wrappedSecurityContext;

	/**
	 * Private, so only principals created by this class pass the instance check in
	 * extractAuthenteeFromSecurityContext.
	 */
	private record IamPrincipal(Authentee authentee) implements Principal {
		@Override
		public String getName() {
			return authentee.userIdentity().id().getValue();
		}
	}

	private final IamPrincipal principal;

	public IamSecurityContext(Authentee authentee, SecurityContext wrappedSecurityContext) {
		this.wrappedSecurityContext = wrappedSecurityContext;
		this.principal = new IamPrincipal(authentee);
	}

	@Override
	public Principal getUserPrincipal() {
		return this.principal;
	}

	@Override
	public boolean isUserInRole(String role) {
		return principal.authentee().hasRole(Role.parseRole(role));
	}

	@Override
	public boolean isSecure() {
		return wrappedSecurityContext.isSecure();
	}

	@Override
	public String getAuthenticationScheme() {
		return wrappedSecurityContext.getAuthenticationScheme();
	}

	public static PrincipalInfo extractPrincipalInfoFromSecurityContext(SecurityContext securityContext) {
		// A null principal means an unknown identity. A principal of any other type makes the
		// extraction empty, so orElseThrow throws NoSuchElementException instead of returning
		// unknown.
		if (securityContext.getUserPrincipal() == null) {
			return PrincipalInfoImpl.forUnknownIdentity();
		}

		return PrincipalInfoImpl.forAuthenticatedIdentity(
			extractAuthenteeFromSecurityContext(securityContext).orElseThrow().userIdentity());
	}

	public static Optional<Authentee> extractAuthenteeFromSecurityContext(SecurityContext securityContext) {
		// A null context, a missing principal or a foreign principal type all give an empty
		// Optional instead of an exception.
		return Optional.ofNullable(securityContext)
			.map(SecurityContext::getUserPrincipal)
			.filter(IamPrincipal.class::isInstance).map(IamPrincipal.class::cast)
			.map(IamPrincipal::authentee);
	}
}
