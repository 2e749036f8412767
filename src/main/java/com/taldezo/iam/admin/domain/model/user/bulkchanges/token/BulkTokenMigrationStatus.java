package com.taldezo.iam.admin.domain.model.user.bulkchanges.token;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;

import lombok.Builder;
import lombok.Value;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps track of the bulk migration users and the migration status of each of them
 */
@Value
public class BulkTokenMigrationStatus implements Entity<BulkTokenMigrationStatus> {

    Set<String> successfulUserIds;
    int total;
    Set<String> failedUserIds;
    Identity<BulkTokenMigrationStatus> identity;

    /**
     * Construct a new migration status
     *
     * @param identity          the identifier
     * @param successfulUserIds the users migrated successfully
     * @param total             the total number of users to migrate
     * @param failedUserIds     the users for which the migration failed
     */
    @Builder
    public BulkTokenMigrationStatus(Identity<BulkTokenMigrationStatus> identity,
                                    Set<String> successfulUserIds,
                                    int total,
                                    Set<String> failedUserIds) {
        this.identity = identity;
        // Wraps the given set as a read-only view without copying it, so later changes to the
        // caller's set still show here. A null set throws, including from a builder that never set
        // it.
        this.successfulUserIds = Collections.unmodifiableSet(successfulUserIds);
        this.total = total;
        this.failedUserIds = Collections.unmodifiableSet(failedUserIds);
    }

    /**
     * Construct initial migration status
     *
     * @param identity the identifier
     * @param total    the total number of users to migrate
     */
    public BulkTokenMigrationStatus(Identity<BulkTokenMigrationStatus> identity, int total) {
        this(identity, Collections.emptySet(), total, Collections.emptySet());
    }

    /**
     * @return if the migration is finished
     */
    public boolean isFinished() {
        // Finished once every user is counted. For example, total 3 with 2 successful and 1 failed
        // is finished. A total of 0 is finished at once. An id in both sets counts twice.
        return successfulUserIds.size() + failedUserIds.size() == total;
    }

    /**
     * @return if the migration process has any errors
     */
    public boolean hasErrors() {
        return !failedUserIds.isEmpty();
    }

    /**
     * Adds a user id to the list of successfully migrated users.
     *
     * @param userId the user id to add to successful list
     * @return a clone of this object with added user
     */
    public BulkTokenMigrationStatus addSuccessfulUserId(String userId) {
        // The set is copied, so this instance stays unchanged. Callers must keep the returned
        // object or the addition is lost.
        Set<String> processed = new HashSet<>(successfulUserIds);
        processed.add(userId);
        return new BulkTokenMigrationStatus(identity, Collections.unmodifiableSet(processed), total, failedUserIds);
    }

    /**
     * Adds a user id to the list of users that failed
     *
     * @param userId the user id to add to failed list
     * @return a clone of this object with the user added to failed users
     */
    public BulkTokenMigrationStatus addFailedUserId(String userId) {
        // Same copy rule as for successful users: the result must replace the caller's reference.
        Set<String> failed = new HashSet<>(failedUserIds);
        failed.add(userId);
        return new BulkTokenMigrationStatus(identity, successfulUserIds, total, failed);
    }

    @Override
    public Identity<BulkTokenMigrationStatus> getId() {
        return identity;
    }

}
