/*
 * Describes one log viewer coloring rule: a case-insensitive regular expression plus three colors
 * for foreground, background and metadata. Values are set through the Lombok builder or all-args
 * constructor and read through hand-written getters.
 */
package com.taldezo.iam.admin.application.configuration.logviewer;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
    description = "Defines a coloring rule for the log viewer based on a regular expression."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class ColoringRule {

  /**
   * Partial matching: the pattern only has to occur somewhere in the level or message, so "login
   * successful" matches any level or message containing it, while "^ERROR$" matches only one that
   * is exactly ERROR, in any case.
   */
  @RegexProperty(
      optional = false,
      matchAgainstWholeInput = false,
      caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE,
      description =
        "Defines the regular expression pattern matched against the log level and the message. "
          + "The matching is case-insensitive. "
          + "The pattern must "
          + " match part of the level or message. Use \"^\" and \"$\" "
          + "to be sure it matches the whole level or message. ",
      exampleValues = {"^ERROR$", "^WARN$", "login successful"}

  )
  private Pattern regexpPatternString;

  /**
   * Each color property is optional and limited to the same eight named colors; the defaults give
   * black text on white with black metadata.
   */
  @StringProperty(
      optional = true,
      defaultValue = "black",
      allowedValues = {"black", "white", "red", "blue", "green", "yellow", "orange", "purple"},
      description =
        "Foreground color (font) of the log message."
  )
  private String foregroundColor;

  @StringProperty(
      optional = true,
      defaultValue = "white",
      allowedValues = {"black", "white", "red", "blue", "green", "yellow", "orange", "purple"},
      description =
        "Background color of the log message."
  )
  private String backgroundColor;

  @StringProperty(
      optional = true,
      defaultValue = "black",
      allowedValues = {"black", "white", "red", "blue", "green", "yellow", "orange", "purple"},
      description =
        "Metadata color of the log message."
  )
  private String foregroundColorForMetaData;

  /**
   * Exposes the regexpPatternString field under a different name; despite that field name, it
   * holds a compiled Pattern, not a string.
   */
  public Pattern getPattern() {
    return regexpPatternString;
  }

  public String getForegroundColor() {
    return foregroundColor;
  }

  public String getBackgroundColor() {
    return backgroundColor;
  }

  public String getForegroundColorForMetaData() {
    return foregroundColorForMetaData;
  }

}
