/*
 * Wires the user management extension components so that only UserManagementExtensionService is
 * visible outside. The loader, its classpath and layout helpers, and the cache stay private to
 * this module.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.infrastructure.service.ume.UserManagementExtensionCache;
import com.taldezo.iam.admin.infrastructure.service.ume.UserManagementExtensionClasspathLoader;
import com.taldezo.iam.admin.infrastructure.service.ume.UserManagementExtensionLayoutLoader;
import com.taldezo.iam.admin.infrastructure.service.ume.UserManagementExtensionLoader;
import com.taldezo.iam.admin.infrastructure.service.ume.UserManagementExtensionLoaderImpl;
import com.taldezo.iam.admin.infrastructure.service.ume.UserManagementExtensionService;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Singleton;

public final class UserManagementExtensionServiceModule extends PrivateModule {

	@Provides
	@Singleton
	UserManagementExtensionCache provideUserManagementExtensionCache() {
		return new UserManagementExtensionCache();
	}

	@Override
	protected void configure() {
		bind(UserManagementExtensionLoader.class).to(UserManagementExtensionLoaderImpl.class);
		// Binding the concrete classes explicitly keeps them inside this private environment,
		// where the loader and cache bindings are visible to them.
		bind(UserManagementExtensionService.class);
		bind(UserManagementExtensionClasspathLoader.class);
		bind(UserManagementExtensionLayoutLoader.class);
		expose(UserManagementExtensionService.class);
	}

}
