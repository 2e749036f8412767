/*
 * Wires the request-scoped lock services for managed users: UserLockServiceImpl, exposed as
 * UserLockService, and AdminUserLockService. The providers below supply the adapter, the locking
 * settings and an unqualified UserStore only inside this private module. The store is the exposed
 * MANAGED_USERS_STORE, so locking works on the store chosen for the caller's roles.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.users.LockingSettings;
import com.taldezo.iam.admin.application.service.user.AdminUserLockService;
import com.taldezo.iam.admin.domain.model.user.AdminLockable;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.service.adapt.PersistentUserAdapter;
import com.taldezo.iam.common.domain.service.user.UserLockService;
import com.taldezo.iam.common.domain.service.user.UserLockServiceImpl;
import com.taldezo.iam.common.infrastructure.adapt.PersistentUserAdapterImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;

public final class AdminUserLockServiceModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(UserLockService.class).to(UserLockServiceImpl.class).in(RequestScoped.class);
        expose(UserLockService.class);

        bind(AdminUserLockService.class).in(RequestScoped.class);
        expose(AdminUserLockService.class);
    }

    @Provides
    PersistentUserAdapter<Lockable> provideAdapter() {
        // Stored users are adapted to Lockable through AdminLockable.
        return PersistentUserAdapterImpl.create(AdminLockable.class);
    }

    @Provides
    LockingSettings provideLockingSettings(UserSpecificSettings userSpecificSettings) {
        return userSpecificSettings.getLockingSettings();
    }

    @Provides
    UserStore provideUserStore(@Named("MANAGED_USERS_STORE") UserStore userStore) {
        return userStore;
    }

}
