/*
 * Configures one permitted request attribute as a plugin: its name, an optional regex the value
 * must match, and a maximum value length. Lombok generates the getters, the builder and both
 * constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;
import java.util.regex.Pattern;

/** Defines a request attribute name with a value validation pattern. */
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(displayName = "Request Attribute",
    description = "Defines a request attribute name with a value validation pattern.")
public class HttpParameterSpec {

  @StringProperty(description = "The name of the attribute (case-insensitive).", optional = false)
  private String attributeName;

  /**
   * Stays null when an instance is built without it, for example via the no-arg constructor or a
   * builder call that omits it. The default value is declared only on the plugin annotation.
   */
  @RegexProperty(
      description = "Pattern defining valid values. "
          + "Values not matching the pattern are rejected by the server. "
          + "Use .* if any value is considered to be valid and should be accepted.",
      optional = true,
      defaultValue = "[a-zA-Z0-9.,:_ -]*")
  private Pattern valueValidatorPattern;

  /**
   * A primitive, so an instance built without it in code holds 0 rather than the declared default
   * of 30.
   */
  @IntegerProperty(
      description = "Restricts the value's maximum length.",
      exampleValues = { 0, 5, 50 },
      minValue = 0,
      defaultValue = 30,
      optional = true)
  private int maxValueLength;

  /**
   * Replaces the Lombok getter for this field and wraps a possibly null pattern in an Optional, so
   * callers must handle the unset case.
   */
  public Optional<Pattern> getValueValidatorPattern() {
    return Optional.ofNullable(valueValidatorPattern);
  }
}
