/*
 * Response body describing a user. Unknown properties are ignored, and snake_case keys are mapped
 * onto the fields. Username, display name and status are marked not-null, while allowed factors
 * and devices may be absent.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeAuthApiUserInformationResponse {

  @NotNull
  @JsonProperty("username")
  private String username;

  @NotNull
  @JsonProperty("display_name")
  private String displayName;

  @NotNull
  @JsonProperty("status")
  private String userStatus;

  @Nullable
  @JsonProperty("allowed_factors")
  private String[] allowedFactors;

  /**
   * Each entry is deserialized as a FuturaeAuthApiDeviceResponse. If the devices key is missing,
   * this field stays null rather than becoming an empty array.
   */
  @Nullable
  @JsonProperty("devices")
  private FuturaeAuthApiDeviceResponse[] devices;
}
