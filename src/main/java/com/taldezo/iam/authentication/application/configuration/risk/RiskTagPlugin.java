package com.taldezo.iam.authentication.application.configuration.risk;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
    description =
        "A Risk Tag that is produced by a Risk Extractor and consumed by the Access Policy.")
/** A risk tag is used by a risk extractor to indicate a certain risk/level of risk. */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RiskTagPlugin {

  /**
   * Must equal the name of the field below. Validators read the tag name from the configuration by
   * this string.
   */
  public static final String NAME_FIELD = "name";

  @StringProperty(
      description = "The name of the risk tag. This can be any identifier.",
      optional = false,
      exampleValues = {"typical browser", "internal network", "europe"})
  private String name;
}
