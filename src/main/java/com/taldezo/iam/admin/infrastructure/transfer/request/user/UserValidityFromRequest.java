/*
 * Sets the start of a user's validity. The from date must be non-null, and the Schema presents it
 * as a string in OpenAPI.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public final class UserValidityFromRequest {
	@NotNull
	@Schema(type = "string", description = "The date from which the user is valid.")
	private Date from;
}
