/*
 * Response data on an IAK letter: an ordered flag plus nullable generation and delivery dates,
 * with no Jackson type name.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.Date;

import lombok.Data;

@Data
public class IakLetterData {

  /**
   * A primitive, so it reads false when never set.
   */
  @Schema(description = "True if the IAK letter was ordered, false otherwise.")
  private boolean ordered;

  /** The letter's generation date. */
  @Nullable
  @Schema(description = "The letter's generation date.")
  private Date generationDate;

  /** The letter's delivery date. */
  @Nullable
  @Schema(description = "The letter's delivery date.")
  private Date deliveryDate;
}
