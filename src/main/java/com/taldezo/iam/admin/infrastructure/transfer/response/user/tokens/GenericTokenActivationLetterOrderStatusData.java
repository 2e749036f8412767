package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.Data;

/**
 * Order status of a generic token's activation letter. Only ordered has a value by default;
 * orderDate and orderedBy stay null until set.
 */
@Data
@JsonTypeName(GenericTokenActivationLetterOrderStatusData.GENERIC_TOKEN_ACTIVATION_LETTER_ORDER_STATUS_TYPE)
public class GenericTokenActivationLetterOrderStatusData {

  /**
   * The type id written to JSON, so renaming it changes what clients receive.
   */
  public static final String GENERIC_TOKEN_ACTIVATION_LETTER_ORDER_STATUS_TYPE =
      "user.token.generic.activation-letter.order";

  /** Indicates, whether currently an activation letter is ordered. */
  @NotNull
  @Schema(description = "Indicates, whether currently an activation letter is ordered.")
  private boolean ordered;

  /** The order date of a new activation letter (if ordered). */
  @Schema(description = "The order date of a new activation letter (if ordered).")
  private Date orderDate;

  /** The user that ordered a new activation letter (if ordered). */
  @Schema(description = "The user that ordered a new activation letter (if ordered).")
  private String orderedBy;
}
