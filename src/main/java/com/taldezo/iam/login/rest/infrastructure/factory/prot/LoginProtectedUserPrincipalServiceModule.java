package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.login.rest.infrastructure.factory.NopUserPrincipalService;
import com.google.inject.PrivateModule;

/**
 * Provides the {@link UserPrincipalService} used during the authentication flows. It will be NOP implementation,
 * since no user should be found at this step of the flow.
 */
public final class LoginProtectedUserPrincipalServiceModule extends PrivateModule  {
    @Override
    protected void configure() {
        // Always the same single NOP instance, so every injection of UserPrincipalService in the
        // flow shares it.
        bind(UserPrincipalService.class).toInstance(new NopUserPrincipalService());
        expose(UserPrincipalService.class);
    }
}
