/*
 * Immutable response payload describing one registered mTAN phone number with its optional label,
 * masked number and default flag; Lombok @Value generates final fields, getters and a
 * three-argument constructor.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
@JsonTypeName(AuthMtanTokenData.MTAN_TOKEN_TYPE)
public class AuthMtanTokenData {
  public static final String MTAN_TOKEN_TYPE = "authentication.mtan.token";

  @Schema(description = "Optional label of the phone number.")
  private String label;
  @NotNull
  @Schema(description = "The phone number with masked digits.")
  private String number;
  @Schema(description = "Indicates, whether this is the default number.")
  private boolean defaultNumber;

}
