/*
 * Immutable per-option marker for a selection, carrying only whether this option was the last one
 * selected. The constructor stores the nullable flag, Lombok supplies the getter, equality and
 * toString, and the JSON type name comes from the constant.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@JsonTypeName(PublicSelfServiceSelectionOptionData.SELECTION_OPTION_TYPE)
public final class PublicSelfServiceSelectionOptionData {
  public static final String SELECTION_OPTION_TYPE = "public-self-service.selection.option";

  /**
   * NON_DEFAULT on a Boolean property drops both null and false from the JSON, so null or false
   * produces no lastSelected key and only true is written.
   */
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  @Nullable
  @Schema(
      description =
          "Flag indicating whether this selection was last selected. This flag is only sent if true.")
  private final Boolean lastSelected;

  @SuppressFBWarnings(justification = "generated code")
  public PublicSelfServiceSelectionOptionData(@Nullable final Boolean lastSelected) {
    this.lastSelected = lastSelected;
  }
}
