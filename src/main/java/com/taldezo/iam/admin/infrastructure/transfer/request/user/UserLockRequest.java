/*
 * Carries the reason for locking a user. The reason must be non-null, but an empty string still
 * passes.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class UserLockRequest {
	@NotNull
	@Schema(description = "A short explanation why the user is being locked.")
	private String reason;
}
