package com.taldezo.iam.admin.application.configuration.airlock2fa;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Settings for ordering Airlock 2FA device activation letters.
 */
@Plugin(displayName = "Airlock 2FA Order Activation Letters",
        description = "Settings for ordering Airlock 2FA device activation letters, which a batch job then creates.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Airlock2FAOrderActivationLettersConfig {

  /**
   * The declared default applies to plugin configuration only; a builder-made instance gets false.
   */
  @Getter
  @BooleanProperty(
      description = "If enabled, an activation letter is ordered automatically when Airlock 2FA is"
          + " assigned to a user.",
      optional = true,
      defaultValue = "false")
  private boolean autoOrder;
}
