/*
 * Boolean input UI element that binds a label to a named property and can be marked read-only;
 * instances come from its Lombok builder.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.ui.generic;

import jakarta.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public final class GenericUiBooleanInputElementData implements GenericUiElementData {

  private static final String TYPE = "boolean-input";

  /**
   * The type tag is a constant, not a field, so the builder cannot change it.
   */
  @Override
  public String getType() {
    return TYPE;
  }

  @NotNull
  private String label;
  @NotNull
  private String property;
  private boolean readOnly;

}
