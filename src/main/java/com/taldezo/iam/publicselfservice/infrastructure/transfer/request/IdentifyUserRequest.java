/*
 * Request body that names the user to identify by username alone.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public final class IdentifyUserRequest {
  /**
   * NotBlank rejects whitespace-only names that Size would accept, because Size counts blank
   * characters toward the 1 to 500 length.
   */
  @NotNull @NotBlank @Size(min = 1, max = 500)
  @Schema(minLength = 1, maxLength = 500)
  private String username;
}
