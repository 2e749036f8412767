/*
 * For the protected admin servlet, exposes a PrincipalInfo taken from the JAX-RS security
 * context's principal when present. Otherwise it uses the request's tentative identity, and if
 * there is none, an unknown identity. Unlike the authentication servlet's module, it does not
 * consult an admin session. The module also exposes an AcceptAllUsernameValidationService.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.common.application.authentication.IamSecurityContext;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.PrincipalInfoImpl;
import com.taldezo.iam.common.domain.model.user.TentativePrincipalInfo;
import com.taldezo.iam.common.domain.service.username.AcceptAllUsernameValidationService;
import com.taldezo.iam.common.domain.service.username.UsernameValidationService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.ws.rs.core.SecurityContext;

/**
 * Creates the {@link PrincipalInfo}.
 */
public final class AdminProtPrincipalInfoModule extends PrivateModule {

    // methods

    @Override
    protected void configure() {
    }

    @Provides
    @Exposed
    PrincipalInfo providePrincipalInfoImpl(final SecurityContext securityContext,
            final TentativePrincipalInfo tentativePrincipalInfo) {
        // In JAX-RS, a null user principal means the request carries no authenticated user. In
        // that case the tentative identity is tried next.
        if (securityContext.getUserPrincipal() != null) {
            return IamSecurityContext.extractPrincipalInfoFromSecurityContext(securityContext);
        } else {
            return tentativePrincipalInfo.getTentativeIdentity()
                .map(PrincipalInfoImpl::forTentativeIdentity)
                .orElse(PrincipalInfoImpl.forUnknownIdentity());
        }
    }

    /**
     * The provider is unscoped, so each injection gets a new validation service instance.
     */
    @Provides
    @Exposed
    UsernameValidationService provideUsernameValidationService() {
        return new AcceptAllUsernameValidationService();
    }
}
