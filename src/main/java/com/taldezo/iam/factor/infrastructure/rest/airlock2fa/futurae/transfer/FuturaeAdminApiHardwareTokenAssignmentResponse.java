/*
 * Response to a hardware token assignment that reads only device_id and ignores other JSON
 * properties. The no-argument constructor and setters let Jackson fill it.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeAdminApiHardwareTokenAssignmentResponse {

  @NotNull
  @JsonProperty("device_id")
  private String deviceId;

}
