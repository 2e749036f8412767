/*
 * Describes a named log file filter: a translation key for its display name and a case-insensitive
 * regular expression, both required and read through two getters.
 */
package com.taldezo.iam.admin.application.configuration.logviewer;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Defines a log file filter pattern.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FilterPattern {

  /**
   * Holds a key, not display text; the name shown comes from the string_XX.properties
   * translations.
   */
  @StringProperty(
      optional = false,
      description =
        "Defines the translation key for the pattern name. The translations must be provided in the string_XX.properties. ",
      exampleValues = {"warnings-only", "audit-log", "exception-reasons"}
  )
  private String nameTranslationKey;


  /**
   * Matched partially, so "WARN" matches any input containing warn in any case, and alternation as
   * in the third example matches any one of several markers.
   */
  @RegexProperty(
      optional = false,
      matchAgainstWholeInput = false,
      caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE,
      description =
        "The pattern string (a regular expression). ",
      exampleValues = {"WARN", "Audit Log Message", "Exception-[ ]*:|Timestamp[ ]*:|Message[ ]*:"}
  )
  private Pattern regexpPatternString;

  public String getNameTranslationKey() {
    return nameTranslationKey;
  }

  public Pattern getPattern() {
    return regexpPatternString;
  }

}
