package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.service.user.bulkchanges.token.UserBulkTokenMigrationService;
import com.taldezo.iam.admin.application.service.user.bulkchanges.token.UserBulkTokenMigrationTaskFactory;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.SessionScoped;

/**
 * Exposes a session scoped {@link UserBulkTokenMigrationService}.
 */
public class UserBulkTokenMigrationServiceModule extends PrivateModule {
	@Override
	protected void configure() {
		// The task factory stays private to this module. Only the service is exposed.
		bind(UserBulkTokenMigrationTaskFactory.class);
		// Session scope keeps one service instance across all requests of the same HTTP session.
		bind(UserBulkTokenMigrationService.class).in(SessionScoped.class);
		expose(UserBulkTokenMigrationService.class);
	}

}
