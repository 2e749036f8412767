/*
 * Enum property that sets when flow binding applies. Its two predicates report whether the mode
 * covers letter activation and on-screen activation, and the property UI shows the label from
 * getDisplayValue.
 */
package com.taldezo.iam.factor.application.configuration.airlock2fa;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public enum Airlock2FAFlowBindingMode implements EnumPropertyTranslator {
  OFF("Never"),
  ONLY_WITH_LETTER("Only with Letter"),
  ALWAYS("Always");

  private final String displayName;

  /**
   * OFF enables neither kind of activation, ONLY_WITH_LETTER enables letters only, and ALWAYS
   * enables both.
   */
  public boolean isEnabledForLetters() {
    return this == ONLY_WITH_LETTER || this == ALWAYS;
  }

  public boolean isEnabledForOnScreenActivation() {
    return this == ALWAYS;
  }

  @Override
  public String getDisplayValue() {
    return displayName;
  }
}
