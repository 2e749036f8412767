/*
 * Configuration for an extractor that takes its value from a named query parameter of the input
 * URI and can restrict accepted URIs to configured patterns. The class only carries data: Lombok
 * generates getters, a builder and both constructors, and the plugin framework fills the annotated
 * fields.
 */
package com.taldezo.iam.login.application.configuration.location.extract;

import com.taldezo.iam.login.api.application.configuration.location.extract.URIValueExtractorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.regex.Pattern;

@Plugin(
    description = "Extracts a query parameter of the input URI.",
    displayName = "Query Parameter URI Value Extraction"
)
@Getter
@Builder
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class QueryParameterURIValueExtractorConfig implements URIValueExtractorConfig {

  /**
   * Required name of the query parameter whose value is extracted.
   */
  @StringProperty(
      description = "The name of the query parameter that contains the URI to extract.",
      optional = false,
      exampleValues = {
          "lang",
          "Location"
      }
  )
  private String parameterName;

  /**
   * Optional, but a configured list needs at least one element, so an empty list does not count as
   * leaving it unset. Each pattern is compiled case-insensitively, so /APPL1/Index.HTML matches
   * /appl1/.*\.html.
   */
  @RegexListProperty(
      description =
          "<p>A list of regular expressions defining the allowed URI patterns.</p>"
              + "<p>A URI is accepted if at least one of the configured regular expressions matches.</p> "
              + "<p>If no patterns are defined, no restrictions apply.</p>",
      displayName = "Allowed URI Patterns",
      optional = true,
      minElements = 1,
      exampleElements = {
          "/appl1/.*\\.html",
          "https?://domain\\.com/.*",
          "/(?!/).*"
      },
      caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE
  )
  private List<Pattern> allowedUriPatterns;
}
