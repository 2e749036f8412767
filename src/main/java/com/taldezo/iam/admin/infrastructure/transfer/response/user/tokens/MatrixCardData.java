package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.Date;

import lombok.Data;

/**
 * The two counts are set separately, and nothing keeps unused within total. For example, 38 unused
 * of 50 means 12 tokens have been consumed.
 */
@Data
@JsonTypeName(MatrixCardData.TYPE)
public class MatrixCardData {

  /**
   * The type id written to JSON. MatrixCardOrderData uses this string with ".order" appended.
   */
  public static final String TYPE = "user.token.matrix";

  /** The date the matrix card was generated at. */
  @Schema(description = "The date the matrix card was generated at.")
  private Date generatedAt;

  /** The date the matrix card expires (optional). */
  @Nullable
  @Schema(description = "The date the matrix card expires (optional).")
  private Date validUntil;

  /** The number of unused tokens on the card. */
  @Schema(description = "The number of unused tokens on the card.")
  private int numberOfUnusedTokens;

  /** The total number of tokens of the card. */
  @Schema(description = "The total number of tokens of the card.")
  private int totalNumberOfTokens;
}
