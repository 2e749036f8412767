/*
 * Immutable, builder-made value recording whether a configuration is present and whether it is
 * active.
 */
package com.taldezo.iam.common.application.configuration.meta;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ConfigurationMetaData {

  boolean isPresent;
  boolean isActive;

  /**
   * True only when both flags are set.
   */
  public boolean isPresentAndActive() {
    return isPresent && isActive;
  }
}
