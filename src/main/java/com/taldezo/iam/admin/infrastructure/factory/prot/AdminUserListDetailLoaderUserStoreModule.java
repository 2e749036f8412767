/*
 * Exposes, once per request, the optional user store named USER_LIST_DETAIL_LOADER, read from the
 * current request's AdminUserStoreConfig.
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

import java.util.Optional;

public class AdminUserListDetailLoaderUserStoreModule extends PrivateModule {

    @RequestScoped
    @Provides
    @Named("USER_LIST_DETAIL_LOADER")
    @Exposed
    Optional<UserStore> provide(Provider<AdminUserStoreConfig> userStoreConfig) {
        AdminUserStoreConfig config = userStoreConfig.get();
        // The Optional is passed through unchanged, so when the config holds no loader the
        // injected value is empty and consumers must handle that case.
        return config.getUserListDetailLoader();
    }

    @Override
    protected void configure() {
    }

}
