/*
 * Holds the settings used when Airlock 2FA activation letters are created: how long a letter's
 * activation code stays usable and, optionally, how letters are rendered to files. Callers read
 * the validity as a Duration and the rendering options as an Optional, so they never see the raw
 * day count or a null section.
 */
package com.taldezo.iam.admin.application.configuration.airlock2fa;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.Optional;

/**
 * Settings for creating Airlock 2FA device activation letters.
 */
@Plugin(displayName = "Airlock 2FA Create Activation Letters",
        description = "Settings for creating Airlock 2FA device activation letters.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Airlock2FACreateActivationLettersConfig {

  /**
   * The declared default applies to plugin configuration only; a builder-made instance gets 0.
   */
  @IntegerProperty(
      displayName = "Enrollment Validity [days]",
      description = "How long the activation code in a letter can be used to activate a device.",
      optional = true,
      defaultValue = 30,
      minValue = 1,
      maxValue = 90)
  private int enrollmentValidityDays;

  /**
   * Optional. Without it, letters are created in Futurae but not rendered here.
   */
  @PluginProperty(
      description = "Settings for rendering the letters into files. If not configured, letters are not rendered.",
      optional = true)
  private Airlock2FALetterPrintingOptionsConfig letterPrintingOptions;

  /**
   * Converts the day count into a Duration; for example, 30 gives PT720H. A builder-made instance
   * that keeps 0 yields Duration.ZERO.
   */
  public Duration getEnrollmentValidity() {
    return Duration.ofDays(enrollmentValidityDays);
  }

  /**
   * Wraps the nullable field so callers must handle the unconfigured case.
   */
  public Optional<Airlock2FALetterPrintingOptionsConfig> getLetterPrintingOptions() {
    return Optional.ofNullable(letterPrintingOptions);
  }
}
