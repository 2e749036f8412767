/*
 * Carries the current flow's type and its next step action, both marked not null. Jackson
 * registers it under the type name "flow.information". The flow type is written as its lowercase
 * hyphenated identifier rather than the enum constant name.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Container for additional information about the current flow.
 */
@NoArgsConstructor
@Data
@JsonTypeName(FlowInformationData.TYPE)
public final class FlowInformationData {

  /**
   * Registered type name.
   */
  public static final String TYPE = "flow.information";

  @NotNull
  @Schema(description = "Type of the current flow.")
  private FlowInformationType flowType;

  @NotNull
  @Schema(description = "The next step action.")
  private String nextStep;
}
