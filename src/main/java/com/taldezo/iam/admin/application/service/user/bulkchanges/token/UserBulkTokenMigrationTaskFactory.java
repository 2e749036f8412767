/*
 * Creates one UserBulkTokenMigrationTask per requested migration, handing each the user repository
 * and both loggers injected once into this factory, so callers only supply the migration
 * parameters.
 */
package com.taldezo.iam.admin.application.service.user.bulkchanges.token;

import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.domain.model.user.bulkchanges.token.BulkTokenMigration;
import com.taldezo.iam.admin.domain.model.user.bulkchanges.token.UserBulkTokenMigrationTask;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

/**
 * Factory to create {@link UserBulkTokenMigrationTask}s.
 *
 */
public class UserBulkTokenMigrationTaskFactory {

    /**
     * These three collaborators are shared by every task this factory creates and are fixed at
     * construction.
     */
    private final ManagedUserRepository userRepository;
    private final SigningLogger signingLogger;
    private final HelpdeskLogger helpdeskLogger;

    @Inject
    public UserBulkTokenMigrationTaskFactory(ManagedUserRepository userRepository, SigningLogger signingLogger, HelpdeskLogger helpdeskLogger) {
        this.userRepository = userRepository;
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
    }

    /**
     * Returns a new {@link UserBulkTokenMigrationTask} configured according to {@link BulkTokenMigration}.
     *
     * @param migration Parameters for the migration.
     */
    public UserBulkTokenMigrationTask getTask(BulkTokenMigration migration) {
        // Builds a new task on each call, so two calls with the same migration yield two separate
        // tasks.
        return new UserBulkTokenMigrationTask(migration, userRepository, signingLogger, helpdeskLogger);
    }
}
