/*
 * Request body carrying the new password to set.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public final class SetPasswordRequest {

  /**
   * Only null and empty values are rejected, so a whitespace-only password of up to 100,000
   * characters passes.
   */
  @NotNull
  @Size(min = 1, max = 100_000)
  @Schema(minLength = 1, maxLength = 100_000)
  private String newPassword;
}
