/*
 * Publishes the user store for managed users, bound under the name MANAGED_USERS_STORE, by reading
 * it once per HTTP request from that request's AdminUserStoreConfig; the binding is exposed so
 * other modules can inject it.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.AdminUserStoreConfig;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.inject.Provider;

/**
 * Provides a role-specific user store for managed users.
 */
public class AdminRoleSpecificUserStoreModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Named("MANAGED_USERS_STORE")
    @Exposed
    UserStore provide(Provider<AdminUserStoreConfig> userStoreConfig) {
        // The Provider is resolved only when this request-scoped store is first needed, so the
        // config built for the current caller's roles is the one used.
        AdminUserStoreConfig config = userStoreConfig.get();
        return config.getRoleSpecificUserStore();
    }

    @Override
    protected void configure() {
    }

}
