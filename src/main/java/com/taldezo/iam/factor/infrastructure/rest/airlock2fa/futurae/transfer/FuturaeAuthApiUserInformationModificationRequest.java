/*
 * Partial-update body for a user's information. Every field is nullable, and null fields are
 * dropped from the JSON, so only the fields that were set get sent.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FuturaeAuthApiUserInformationModificationRequest {

  @Nullable
  @JsonProperty("username")
  private String username;

  @Nullable
  @JsonProperty("display_name")
  private String displayName;

  /**
   * Serialized under the key status, even though the Java field is named userStatus.
   */
  @Nullable
  @JsonProperty("status")
  private String userStatus;

  /**
   * An empty array is still written as [], because only null values are skipped.
   */
  @Nullable
  @JsonProperty("allowed_factors")
  private String[] allowedFactors;
}
