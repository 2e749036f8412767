/*
 * Exposes the counting user store from the admin user store configuration under the name
 * COUNTING_USER_STORE. It is resolved once per request.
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
 * Exposes the counting {@link UserStore} of the admin user store configuration.
 */
public class AdminCountingUserStoreModule extends PrivateModule {

    public static final String COUNTING_USER_STORE = "COUNTING_USER_STORE";

    @RequestScoped
    @Provides
    @Named(COUNTING_USER_STORE)
    @Exposed
    UserStore provide(final Provider<AdminUserStoreConfig> userStoreConfig) {
        return userStoreConfig.get().getCountingUserStore();
    }

    @Override
    protected void configure() {
    }
}
