/*
 * Exposes UserLockService backed by UserLockServiceImpl. The PersistentUserAdapter<Lockable>
 * provider is not exposed, so it can satisfy injections inside this module but is not visible
 * outside.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.model.user.LockableImpl;
import com.taldezo.iam.common.domain.service.adapt.PersistentUserAdapter;
import com.taldezo.iam.common.domain.service.user.UserLockService;
import com.taldezo.iam.common.domain.service.user.UserLockServiceImpl;
import com.taldezo.iam.common.infrastructure.adapt.PersistentUserAdapterImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Guice Module for {@link UserLockService}.
 */
public class LoginUserLockServiceModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(UserLockService.class).to(UserLockServiceImpl.class);
		expose(UserLockService.class);
	}

	@Provides
	PersistentUserAdapter<Lockable> provideAdapter() {
		// Creates the adapter for LockableImpl; unscoped, so each injection gets a new adapter.
		return PersistentUserAdapterImpl.create(LockableImpl.class);
	}
}
