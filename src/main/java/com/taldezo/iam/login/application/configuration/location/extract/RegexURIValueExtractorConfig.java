/*
 * Configuration for extracting a value from a URI with a single regular expression whose one
 * capturing group yields the value. Besides the Lombok-generated accessors and constructors, a
 * static validator rejects any expression that does not have exactly one capturing group.
 */
package com.taldezo.iam.login.application.configuration.location.extract;

import com.taldezo.iam.login.api.application.configuration.location.extract.URIValueExtractorConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.RegexPropertyValueReader;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(
    description = "Extracts a string from an URI using a regular expression."
        + " Do not use this extractor for query parameters as they might be url encoded.",
    displayName = "Regex-based URI Value Extraction"
)
@Getter
@Builder
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class RegexURIValueExtractorConfig implements URIValueExtractorConfig {

  /**
   * matchAgainstWholeInput is false, so the pattern may match just part of the URI; anchoring, as
   * with ^ in the first example, has to be written into the expression itself.
   */
  @RegexProperty(
      description =
          "<p>The regular expression matched against the URI to extract a target string. It must contain exactly one capturing group.</p>"
              + "<p>Note that if the expression matches multiple times, the first match is always returned. Care should therefore be"
              + " taken while defining this pattern to avoid multiple matches.</p>",
      optional = false,
      exampleValues = {
          "^https?://[^/]+/([a-z]{2})/",
          "/lang/(de|fr|it|en)/"
      },
      matchAgainstWholeInput = false
  )
  private Pattern pattern;

  /**
   * Property name used both to read the raw regex from the configuration and to report the
   * violation against it; it has to equal the field name.
   */
  private static final String PATTERN_FIELD = "pattern";

  /**
   * Static and given the raw configuration instead of an instance, so it reads the property value
   * itself rather than using the compiled field.
   */
  @ConfigurationValidator
  public static void checkPatternCapturingGroupCount(PluginConfiguration config,
                                                     ConfigurationEnvironment env,
                                                     ConfigurationContext context,
                                                     Environment validationEnvironment) throws ConfigurationException {

    // Resolves the effective regex string for the given environment and context.
    String pattern = RegexPropertyValueReader.effectiveRegexConfigValue(config, PATTERN_FIELD, env, context);

    // Matching against the empty string only serves to obtain a Matcher, since groupCount depends
    // on the pattern alone. For example, /lang/(de|fr|it|en)/ has one group and passes, (a)(b) has
    // two and fails, and (?:a) has none because non-capturing groups are not counted.
    if (Pattern.compile(pattern).matcher("").groupCount() != 1) {
      // Ties the error to the pattern property so it is reported against that field.
      throw new PropertyConstraintViolationException(
          PATTERN_FIELD,
          config,
          env,
          context,
          "Regular expression must contain exactly one capturing group"
      );
    }

  }
}
