/*
 * Immutable description of one phone number offered for mTAN approval: an optional label, the
 * masked number and whether it is the default. The constructor fixes all three values, Lombok
 * generates getters, equals, hashCode and toString, and the JSON type name comes from the
 * constant.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@JsonTypeName(PublicSelfServiceMtanTokenData.MTAN_TOKEN_TYPE)
public final class PublicSelfServiceMtanTokenData {

  public static final String MTAN_TOKEN_TYPE = "public-self-service.approval.mtan.token";

  /**
   * Has no NotNull constraint, unlike number, so a null label is allowed.
   */
  @Schema(description = "Optional label of the phone number.")
  private final String label;

  @NotNull
  @Schema(description = "The phone number with masked digits.")
  private final String number;

  @Schema(description = "Indicates, whether this is the default number.")
  private final boolean defaultNumber;

  @SuppressFBWarnings(justification = "generated code")
  public PublicSelfServiceMtanTokenData(
      final String label, final String number, final boolean defaultNumber) {
    this.label = label;
    this.number = number;
    this.defaultNumber = defaultNumber;
  }
}
