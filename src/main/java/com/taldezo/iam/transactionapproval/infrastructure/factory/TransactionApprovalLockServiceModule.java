/*
 * Supplies a user lock service for transaction approval from a Guice private module. The service
 * interface is bound to its standard implementation and exposed, while the persistence adapter for
 * Lockable users stays private.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.model.user.LockableImpl;
import com.taldezo.iam.common.domain.service.adapt.PersistentUserAdapter;
import com.taldezo.iam.common.domain.service.user.UserLockService;
import com.taldezo.iam.common.domain.service.user.UserLockServiceImpl;
import com.taldezo.iam.common.infrastructure.adapt.PersistentUserAdapterImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Module for instantiating {@link UserLockService} with {@link Lockable} domain
 * objects for use in Transaction Approval.
 */
public final class TransactionApprovalLockServiceModule extends PrivateModule {

    @SuppressWarnings("UnusedMethod")
    @Provides
    PersistentUserAdapter<Lockable> provideAdapter() {
        // This adapter is not exposed, so only bindings inside this module, such as the lock
        // service implementation, can see it; LockableImpl fixes the concrete type the adapter
        // handles.
        return PersistentUserAdapterImpl.create(LockableImpl.class);
    }

    @Override
    protected void configure() {
        bind(UserLockService.class).to(UserLockServiceImpl.class);
        expose(UserLockService.class);
    }
}
