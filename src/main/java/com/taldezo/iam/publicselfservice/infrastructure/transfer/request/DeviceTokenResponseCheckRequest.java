/*
 * Request body carrying one JWT to be checked, with Lombok generating accessors and both an empty
 * constructor and one that takes the token.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public final class DeviceTokenResponseCheckRequest {
  /**
   * Null and empty strings fail validation, and so does anything longer than 100,000 characters.
   */
  @NotNull @Size(min = 1, max = 100_000)
  @Schema(description = "The JWT to be verified.", minLength = 1, maxLength = 100_000)
  private String jwt;
}
