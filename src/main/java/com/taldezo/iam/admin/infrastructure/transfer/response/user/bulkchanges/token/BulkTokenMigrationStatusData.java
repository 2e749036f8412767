/*
 * Result summary of a bulk token migration that splits user IDs into succeeded and failed sets
 * next to the requested total, typed for Jackson by a shared constant.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.bulkchanges.token;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

@JsonTypeName(BulkTokenMigrationStatusData.TYPE)
@Data
@NoArgsConstructor
public class BulkTokenMigrationStatusData {
    public static final String TYPE = "bulk-change.user.token.migration";

    @ArraySchema(arraySchema = @Schema(description = "The user IDs for which the migration was successfully applied."))
    private Set<String> successfulUserIds;

    @ArraySchema(arraySchema = @Schema(description = "The user IDs for which the migration failed."))
    private Set<String> failedUserIds;

    @Schema(description = "The total number of users to migrate.")
    private int total;
}
