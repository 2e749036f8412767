/*
 * Response payload that tells a UI how to render a token editor: a required list of generic input
 * elements, flags for buttons and activation-order controls, and a token count limit.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.ui.generic;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class GenericTokenUiData {

  @NotNull
  private List<GenericUiElementData> uiElements;
  /**
   * With the no-args constructor these flags start as false and maxTokenCount as 0.
   */
  private boolean showAddButton;
  private boolean showSaveButton;
  private boolean showDeleteButton;
  private boolean showEnableButton;
  private boolean showDisableButton;
  private boolean showActivationOrder;
  private boolean showOrderActivationButton;
  private boolean showCancelActivationButton;
  private String enabledProperty;
  private int maxTokenCount;
}
