/*
 * Carries a bulk request that sets a token migration target for a set of users, or clears it with
 * an empty set, with an optional deadline. Bean Validation and OpenAPI annotations define which
 * input is accepted.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user.bulkchanges.token;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Date;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode()
@Data
public class BulkTokenMigrationRequest  {

	/**
	 * Validation rejects null here, but an empty set passes and means the migration is cleared.
	 */
	@ArraySchema(
			    arraySchema = @Schema(description = "The authentication methods to migrate to. Multiple authentication methods are only possible when allowed in the configuration. When intending to clear the migration, an empty set must be sent.")
			)
	@NotNull
	private Set<String> migrateTo;
	
	@Schema(description = "The (optional) date by which the migration must be done.", nullable = true)
	@Nullable
	private Date migrateUntil;
	
	/**
	 * The schema and validation both require at least one ID. Because this is a set, duplicate IDs
	 * collapse into one entry.
	 */
	@ArraySchema(minItems = 1, 
			arraySchema = @Schema(description = "The user IDs for which to apply the migration.")
			)
	@NotNull
    @Size(min = 1)
	private Set<String> userIds;

	/**
	 * Lombok does not generate getters that are written by hand, so it only adds the setters for
	 * these fields.
	 */
	public Set<String> getMigrateTo() {
		return migrateTo;
	}

	public @Nullable Date getMigrateUntil() {
		return migrateUntil;
	}

	public Set<String> getUserIds() {
		return userIds;
	}
	
}
