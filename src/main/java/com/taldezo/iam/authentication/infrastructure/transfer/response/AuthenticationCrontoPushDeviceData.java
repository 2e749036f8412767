/*
 * Mutable response payload describing one Cronto push device by label and default flag; @Data with
 * a no-args constructor means it starts empty and is filled through the generated setters before
 * serialization.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonTypeName(AuthenticationCrontoPushDeviceData.CRONTO_PUSH_DEVICE_TYPE)
public final class AuthenticationCrontoPushDeviceData {
  public static final String CRONTO_PUSH_DEVICE_TYPE = "authentication.cronto.push-device";

  @NotNull
  @Schema(description = "Label of the push device.")
  private String label;
  @NotNull
  @Schema(description = "Indicates, whether this is the default device.")
  private boolean defaultDevice;

}
