/*
 * Request body carrying the new username for a user. Lombok generates constructors, accessors and
 * equality.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode()
@ToString()
@Data
public class ChangeUsernameRequest {
	
	/**
	 * Only null is rejected, so an empty string passes validation.
	 */
	@NotNull
	@Schema(description = "The new desired username (identity).")
	private String newUsername;

}
