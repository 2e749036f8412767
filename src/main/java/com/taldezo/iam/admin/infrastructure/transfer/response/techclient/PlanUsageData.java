/*
 * Response payload for a plan usage, tagged with the Jackson type name plan-usage, holding a
 * required name and an optional rate limit.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.techclient;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@JsonTypeName("plan-usage")
public final class PlanUsageData {

  @NotNull
  @Schema(description = "Name of the Plan-Usage.")
  private String name;

  /**
   * Boxed Integer, so a missing rate limit stays null.
   */
  @Schema(description = "Rate limit of the Plan-Usage (requests / second).")
  private Integer rateLimit;

}
