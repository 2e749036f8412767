/*
 * Exposes a UserPrincipalService for the protected admin context that keeps no principal.
 * Initialization always throws UnsupportedOperationException, while save and reload do nothing. A
 * new instance is returned on each injection.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Creates the {@link UserPrincipalService}.
 */
public final class AdminProtectedUserPrincipalServiceModule extends PrivateModule {

    // methods

    @Override
    protected void configure() {
    }

    @Exposed
    @Provides
    UserPrincipalService provideUserPrincipalService() {
        return new NopUserPrincipalService();
    }

    // nested classes

    private static final class NopUserPrincipalService implements UserPrincipalService {

        @Override
        public UserPrincipal initializePrincipal(final UserIdentity userIdentity) {
            // Every call fails, so code reached through this binding can never obtain a
            // UserPrincipal from it.
            throw new UnsupportedOperationException();
        }

        @Override
        public void savePrincipal() {
        }

        @Override
        public void reloadPrincipal() {
        }

    }

}
