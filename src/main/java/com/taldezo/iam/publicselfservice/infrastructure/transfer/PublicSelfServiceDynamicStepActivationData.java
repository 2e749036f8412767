/*
 * Immutable snapshot of three independent flags for a dynamic step as seen from the current step.
 * The constructor fixes all values, and Lombok generates getters, equals, hashCode and toString
 * over the three fields.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@JsonTypeName(PublicSelfServiceDynamicStepActivationData.JSON_API_RESOURCE_TYPE)
public final class PublicSelfServiceDynamicStepActivationData {
  /**
   * Used as the Jackson type name through the class annotation, so renaming it changes the
   * identifier written for this type.
   */
  public static final String JSON_API_RESOURCE_TYPE = "public-self-service.dynamic-step";

  @Schema(description = "Whether this step is activatable from the current step.")
  private final boolean activatable;

  @Schema(description = "Whether this step is deactivatable from the current step.")
  private final boolean deactivatable;

  @Schema(description = "Whether this step is currently activated.")
  private final boolean activated;

  @SuppressFBWarnings(justification = "generated code")
  public PublicSelfServiceDynamicStepActivationData(
      final boolean activatable, final boolean deactivatable, final boolean activated) {
    this.activatable = activatable;
    this.deactivatable = deactivatable;
    this.activated = activated;
  }
}
