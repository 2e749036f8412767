/*
 * Guice private module that exposes both the trail log response service and a user trail log
 * repository. With a repository config present, the repository is backed by that config's jOOQ
 * settings; without one, a null repository implementation is returned so injection still succeeds.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.infrastructure.service.UserTrailLogsRestResponseService;
import com.taldezo.iam.common.application.configuration.usertrail.UserTrailLogRepositoryConfig;
import com.taldezo.iam.common.domain.model.usertrail.UserTrailLogRepository;
import com.taldezo.iam.common.infrastructure.usertrail.UserTrailLogNullRepositoryImpl;
import com.taldezo.iam.common.infrastructure.usertrail.UserTrailLogRepositoryImpl;
import com.taldezo.iam.common.infrastructure.usertrail.UserTrailLogSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Protected module
 */
public final class UserTrailLogsRestResponseServiceModule extends PrivateModule {

	@Provides
	@Exposed
	UserTrailLogRepository provideUserTrailLogRepository(Optional<UserTrailLogRepositoryConfig> config) {
		if (config.isPresent()) {
			// A new repository is created on every injection, since this provider has no scope.
			return new UserTrailLogRepositoryImpl(new UserTrailLogSettings(config.get().jooqConfig()));
		}
		return new UserTrailLogNullRepositoryImpl();
	}

	@Override
	protected void configure() {
		bind(UserTrailLogsRestResponseService.class);
		expose(UserTrailLogsRestResponseService.class);
	}
}
