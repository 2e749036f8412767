package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Data;

/**
 * The fields are named date and by, so those are the JSON property names. Both stay null until
 * set.
 */
@Data
@JsonTypeName(MatrixCardOrderData.TYPE)
public class MatrixCardOrderData {

  /**
   * The type id written to JSON: the matrix card id with ".order" appended.
   */
  public static final String TYPE = "user.token.matrix.order";

  /** Date and time when the matrix card was ordered. */
  @Schema(description = "Date and time when the matrix card was ordered.")
  private Date date;

  /** User who ordered the matrix card. */
  @Schema(description = "User who ordered the matrix card.")
  private String by;
}
