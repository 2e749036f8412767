package com.taldezo.iam.admin.application.service.user.bulkchanges.token;

import com.taldezo.iam.admin.domain.model.user.bulkchanges.token.BulkTokenMigration;
import com.taldezo.iam.admin.domain.model.user.bulkchanges.token.BulkTokenMigrationStatus;
import com.taldezo.iam.admin.domain.model.user.bulkchanges.token.UserBulkTokenMigrationTask;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import lombok.Builder;

/**
 * Service for coordinating the migration from one token to another.
 */
public final class UserBulkTokenMigrationService {

    /**
     * Both collaborators are obtained through get() on each call rather than once at construction.
     */
    private final Provider<UserBulkTokenMigrationValidator> validator;
    private final Provider<UserBulkTokenMigrationTaskFactory> taskFactory;
    /**
     * Every started task is kept here under its status identity; this class adds entries and never
     * removes them.
     */
    private final Map<Identity<BulkTokenMigrationStatus>, UserBulkTokenMigrationTask> tasks = new HashMap<>();

    @Inject
    @Builder
    public UserBulkTokenMigrationService (
            Provider<UserBulkTokenMigrationValidator> validator,
            Provider<UserBulkTokenMigrationTaskFactory> taskFactory) {
        this.validator = validator;
        this.taskFactory = taskFactory;
    }

    /**
     * startTokenMigration does not call this; it runs whatever migration it is given.
     */
    public ValidationResult validate(BulkTokenMigration migration) {
        return validator.get().validate(migration);
    }

    /**
     * Starts the token migration described by the given migration in the background.
     *
     * @param migration Parameters for the migration.
     * @return The initial status of the token migration task.
     */
    public BulkTokenMigrationStatus startTokenMigration(BulkTokenMigration migration) {
        UserBulkTokenMigrationTask task = taskFactory.get().getTask(migration);
        // Registered before execution starts, so getTokenMigrationStatus finds the task as soon as
        // its identity is handed out.
        tasks.put(task.getStatus().getIdentity(), task);

        // Each migration gets its own single-thread executor, so migrations run concurrently with
        // each other and with the caller.
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(task);

        // Returned right after submission; the task keeps running after this method returns.
        return task.getStatus();
    }

    /**
     * Returns the current status of a migration task.
     *
     * @param id The unique identity of the migration task
     * @return The current status or nothing if no migration task is found for the given {@code id}.
     */
    public Optional<BulkTokenMigrationStatus> getTokenMigrationStatus(Identity<BulkTokenMigrationStatus> id) {
        // An identity that was never started here yields empty.
        UserBulkTokenMigrationTask task = tasks.get(id);

        if (task == null) {
            return Optional.empty();
        } else {
            return Optional.of(task.getStatus());
        }
    }

}
