/*
 * Guice private module that exposes a PrincipalInfo resolved from three sources in priority order:
 * the authenticated admin session, the JAX-RS security context's user principal, then a tentative
 * identity. If none of these applies, it falls back to an unknown identity. The
 * TentativePrincipalInfo is request scoped and exposed, so all code in one request shares the
 * instance this provider reads. PrincipalInfo itself is unscoped, so each injection evaluates the
 * three sources again.
 */
package com.taldezo.iam.admin.infrastructure.factory.auth;

import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.common.application.authentication.IamSecurityContext;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.PrincipalInfoImpl;
import com.taldezo.iam.common.domain.model.user.TentativePrincipalInfo;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.ws.rs.core.SecurityContext;

/**
 * Creates the {@link PrincipalInfo}.
 */
public final class AdminAuthPrincipalInfoModule extends PrivateModule {

    // methods

    @Override
    protected void configure() {
    }

    @Provides
    @Exposed
    PrincipalInfo providePrincipalInfoImpl(final AdminappSession adminappSession,
            final SecurityContext securityContext, final TentativePrincipalInfo tentativePrincipalInfo) {

        // An authenticated admin session takes precedence even when the security context also
        // carries a principal.
        if (adminappSession.isAuthenticated()) {
            // Checking isAuthenticated first keeps the Optional get from failing.
            return PrincipalInfoImpl.forAuthenticatedIdentity(
                adminappSession.getAuthenticatedAdminIdentity().get());
        } else if (securityContext.getUserPrincipal() != null) {
            return IamSecurityContext.extractPrincipalInfoFromSecurityContext(securityContext);
        } else {
            return tentativePrincipalInfo.getTentativeIdentity()
                .map(PrincipalInfoImpl::forTentativeIdentity)
                .orElse(PrincipalInfoImpl.forUnknownIdentity());
        }

    }

    /**
     * Request scope gives each injection within a request the same TentativePrincipalInfo.
     * Whatever tentative identity that instance holds is what providePrincipalInfoImpl later reads
     * in the same request.
     */
    @Provides
    @RequestScoped
    @Exposed
    // the tentative identity is used by some code before the identity has been authenticated
    TentativePrincipalInfo provideTentativePrincipalInfo() {
        return new TentativePrincipalInfo();
    }

}
