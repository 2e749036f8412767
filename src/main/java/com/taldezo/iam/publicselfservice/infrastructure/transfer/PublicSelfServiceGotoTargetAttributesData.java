/*
 * Immutable attribute set for a goto target, with one flag that tells whether an interactive goto
 * to that target counts as a failed attempt. The constructor fixes the flag, Lombok adds the
 * getter, equality and toString, and the JSON type name comes from the constant.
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
@JsonTypeName(PublicSelfServiceGotoTargetAttributesData.JSON_API_RESOURCE_TYPE)
public final class PublicSelfServiceGotoTargetAttributesData {
  public static final String JSON_API_RESOURCE_TYPE = "public-self-service.goto-target";

  @Schema(
      description =
          "Whether an interactive goto to this target is treated as a failure (e.g. failed attempt"
              + " counters are increased if applicable).")
  private final boolean treatedAsFailure;

  @SuppressFBWarnings(justification = "generated code")
  public PublicSelfServiceGotoTargetAttributesData(final boolean treatedAsFailure) {
    this.treatedAsFailure = treatedAsFailure;
  }
}
