/*
 * Sets the end of a user's validity. The until date must be non-null, and nothing here compares it
 * with a start date.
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
public final class UserValidityUntilRequest {
	@NotNull
	@Schema(description = "The date until the user will be valid.")
	private Date until;
}
