/*
 * Response transfer object for a Cronto activation code, holding its validity window, usage
 * counters, allowed platforms, printing details and an optional nested confidential part. Lombok
 * makes the fields private and generates accessors, equals, hashCode and toString, and the type
 * constant gives Jackson its logical type name.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@JsonTypeName(CrontoActivationCodeData.CRONTO_ACTIVATION_CODE_TYPE)
public class CrontoActivationCodeData {

  /**
   * Public so the same identifier can serve as the Jackson type name and be referenced by other
   * code.
   */
  public static final String CRONTO_ACTIVATION_CODE_TYPE = "user.token.cronto.activation-code";

  @Schema(description = "Beginning of the code's validity period.")
  Date validFrom;

  @Schema(description = "End of the code's validity period.")
  Date validTo;

  /**
   * This is a primitive, so it defaults to 0 when unset rather than being null.
   */
  @NotNull
  @Schema(description = "Number of activations that are allowed for this code.")
  int allowedNumberOfActivations;

  @Schema(description = "Timestamp of the first time this code was used.")
  Date firstUsage;

  @Schema(description = "Timestamp of the most recent time this code was used.")
  Date lastUsage;

  @NotNull
  @Schema(description = "Number of times this code has been used.")
  int numberOfUsages;

  /**
   * Lombok's equals and toString handle arrays by content, through Arrays.deepEquals and
   * Arrays.deepToString.
   */
  @NotNull
  @Schema(description = "List of platform types that are allowed to be activated with this code.")
  String[] allowedPlatforms;

  @NotNull
  @Schema(description = "Timestamp of when this code was generated.")
  Date generationDate;

  @NotNull
  @Schema(description = "List of printing options for this code.")
  String[] printingOptions;

  @Schema(description = "Date this code was last printed (optional).")
  Date lastPrintingDate;

  /**
   * Stays null when the secret is withheld, which is why the cryptogram sits in its own object
   * that can be left out as a whole.
   */
  @Nullable
  @Schema(description =
      "Confidential activation code required for activating a cronto device. "
      + "Only returned in case the caller has the right to view Cronto activation secrets.")
  CrontoConfidentialActivationData confidential;

}
