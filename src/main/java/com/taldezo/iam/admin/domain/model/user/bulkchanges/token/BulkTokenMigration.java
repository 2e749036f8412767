/*
 * Holds one bulk token migration request: target authentication method ids, an optional due date
 * and the user ids it applies to.
 */
package com.taldezo.iam.admin.domain.model.user.bulkchanges.token;

import lombok.Builder;
import lombok.Value;

import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

/**
 * Holds the data for a bulk token migration of users.
 */
@Value
@Builder
public class BulkTokenMigration {

    private Set<String> migrateTo;
    private Optional<Date> migrateUntil;
    private Set<String> userIds;

    public BulkTokenMigration() {
        this(Collections.emptySet(), Optional.empty(), Collections.emptySet());
    }

    public BulkTokenMigration(Set<String> migrateTo, Optional<Date> migrateUntil, Set<String> userIds) {
        // Null arguments become empty values, so a null migrateTo behaves like an empty one, which
        // the task logs as removing the next method.
        this.migrateTo = migrateTo != null ? migrateTo : Collections.emptySet();
        this.migrateUntil = migrateUntil != null ? migrateUntil : Optional.empty();
        this.userIds = userIds != null ? userIds : Collections.emptySet();
    }

}
