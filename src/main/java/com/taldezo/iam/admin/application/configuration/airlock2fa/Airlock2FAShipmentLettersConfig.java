/*
 * Reuses the letter printing options unchanged for the shipment letters of hardware tokens. It
 * adds no fields, so only the plugin display name and description differ from its parent.
 */
package com.taldezo.iam.admin.application.configuration.airlock2fa;

import com.taldezo.iam.core.misc.util.report.ReportRenderer;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.NoArgsConstructor;

import java.io.File;

/**
 * Settings for the shipment letters that go out with Airlock 2FA hardware tokens.
 */
@Plugin(displayName = "Airlock 2FA Shipment Letters",
        description = "Settings for rendering the letters that are shipped with Airlock 2FA hardware tokens.")
@NoArgsConstructor
public class Airlock2FAShipmentLettersConfig extends Airlock2FALetterPrintingOptionsConfig {

  /**
   * Passes all four options to the parent's all-arguments constructor in the parent's field order.
   */
  public Airlock2FAShipmentLettersConfig(ReportRenderer renderer, File outputDirectory, File workingDirectory,
                                         String languageContextDataName) {
    super(renderer, outputDirectory, workingDirectory, languageContextDataName);
  }
}
