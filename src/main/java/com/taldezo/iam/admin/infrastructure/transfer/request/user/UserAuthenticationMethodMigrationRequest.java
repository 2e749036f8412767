/*
 * Describes moving a user to a set of next authentication methods, with an optional deadline.
 * Lombok @Data supplies the accessors, equals and hashCode, and the annotations carry both the
 * validation rules and the OpenAPI documentation.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Date;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class UserAuthenticationMethodMigrationRequest {
	/**
	 * As a Set, repeated method names collapse into one entry. The set must be non-null and hold 1
	 * to 100 entries, so an empty set fails.
	 */
	@ArraySchema(arraySchema = @Schema(
			description = "The authentication methods to migrate to such as: " + "<ul> " + "<li>AIRLOCK_2FA</li> "
					+ "<li>VASCO</li> " + "<li>CRONTO</li> " + "<li>SECURID</li> " + "<li>MTAN</li> "
					+ "<li>OATH_OTP</li> " + "<li>MATRIX</li> " + "<li>EMAILOTP</li> " + "<li>CERT</li> "
					+ "<li>BINDING_TOKEN</li> " + "<li>...</li> " + "</ul> " + "."), minItems = 1)
	@NotNull
	@Size(min = 1, max = 100)
	private Set<String> nextMethods;
	@Nullable
	@Schema(description = "The date and time until which the migration has to be done - if omitted, there is no deadline for the migration.")
	private Date migrateUntil;
}
