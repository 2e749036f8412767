/*
 * Response data transfer object pairing an authenticator AAGUID with an optional model
 * description. Lombok supplies accessors and both constructors.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class FidoAuthenticatorData {

  /**
   * Checked only when bean validation runs; there is no builder, and the no-args constructor
   * leaves it null.
   */
  @NotNull
  @Schema(description = "The AAGUID representing the FIDO authenticators make and model.")
  String aaguid;

  /**
   * Stays null when no description is available for the AAGUID.
   */
  @Nullable
  @Schema(
      description =
          "A human-readable description of the make and model if a mapping for the AAGUID is available.")
  String model;
}
