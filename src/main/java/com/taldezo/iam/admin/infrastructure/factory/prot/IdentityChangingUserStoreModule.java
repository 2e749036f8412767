/*
 * Exposes, once per request, the optional identity-changing user store taken from the admin user
 * store configuration.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.AdminUserStoreConfig;
import com.taldezo.iam.common.api.domain.model.store.user.IdentityChangingUserStore;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Optional;

public class IdentityChangingUserStoreModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    Optional<IdentityChangingUserStore> provide(Provider<AdminUserStoreConfig> userStoreConfig) {
        // The config is resolved through its Provider only when this request-scoped method runs,
        // and whatever Optional it returns is passed on unchanged.
        return userStoreConfig.get().getIdentityChangingUserStore();
    }

    @Override
    protected void configure() {}
}
