/*
 * Configuration for a three-stage interpretation of a URI: URI transformers rewrite it, value
 * extractors pull a string out, and string transformers refine that string, with a default value
 * for vetoes. The class holds only the default and the three plugin lists. The first two lists are
 * each mandatory unless the other is set, so at least one of them must be configured. Lombok's
 * @Singular builder methods add list elements one at a time.
 */
package com.taldezo.iam.login.application.configuration.location.interpret;

import com.taldezo.iam.common.api.application.configuration.location.transform.StringTransformerConfig;
import com.taldezo.iam.login.api.application.configuration.location.extract.URIValueExtractorConfig;
import com.taldezo.iam.login.api.application.configuration.location.interpret.LocationInterpreterURITransformerConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Optional;

@Plugin(description =
    "Highly customizable plugin to transform the given URI and potentially extract a value by applying the following procedure:"
        + "<br><ol>"
        + "<li>The optional \"URI Transformers\" are called in the configured order to transform the URI to a new URI."
        + " The output of a preceding transformer is used as input of a subsequent transformer."
        + " If an URI transformer returns a veto, the default value configured in this plugin is used as the resulting"
        + " value.<br>"
        + "Those plugins are used to perform generic transformations on the URI like regular expression replacements or to use"
        + " a query parameter as the new URI.</li>"
        + "<li>The optional \"Value Extractors\" are now called in the configured order"
        + " to extract a string value"
        + " from the potentially transformed URI. The first extractor able to return a non-empty value stops the chain."
        + " If no extractor returns a non-empty value,"
        + " the whole URI is passed on unchanged.<br>"
        + "Those extractors are used to extract a query parameter or a path segment containing the target value.</li>"
        + "<li>Finally the optional \"String Transformers\" are called in the configured order to transform the final"
        + " string."
        + " The output of the preceding transformer is used as input of the subsequent transformer."
        + " If a string transformer returns a veto, the default value configured in this plugin is used as overall value.<br>"
        + "They can for example be used to normalize values, for example convert the string to lowercase or convert values from"
        + " one format to another (e.g. convert 'GER' to 'de').</li>"
        + "</ol>"
)
@Getter
@Builder
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public final class AdvancedLocationInterpreterConfig implements LocationInterpreterConfig {

  // Optional and kept as a possibly null string; callers see it only through getDefaultValue.
  @StringProperty(description = "The default value to be returned if a transformer produces a veto.", optional = true)
  private String defaultValue;

  // Required unless value extractors are configured, and when given it must contain at least one
  // transformer; each transformer receives the output of the previous one.
  @PluginListProperty(
      description = "The chain of URI transformers that transform the original URI.",
      displayName = "URI Transformers",
      mandatoryUnless = VALUE_EXTRACTORS_FIELD,
      optional = true,
      minElements = 1)
  @Singular
  private List<LocationInterpreterURITransformerConfig> uriTransformers;

  // Field name that the mandatoryUnless rule on valueExtractors refers to; it must match the field
  // name exactly, so renaming uriTransformers requires changing it too.
  private static final String URI_TRANSFORMERS_FIELD = "uriTransformers";

  // Mirrors the rule on uriTransformers: a configuration with neither list is rejected, while one
  // with both lists is allowed.
  @PluginListProperty(
      description = "The extractors that extract string values from the transformed URI."
          + " The result of the first extractor returning a non-empty value is used.",
      optional = true,
      mandatoryUnless = URI_TRANSFORMERS_FIELD,
      minElements = 1)
  @Singular
  private List<URIValueExtractorConfig> valueExtractors;

  // Field name that the mandatoryUnless rule on uriTransformers refers to; keep it in step with
  // the field name.
  private static final String VALUE_EXTRACTORS_FIELD = "valueExtractors";

  // Unlike the other two lists, it has no minimum size and no dependency on another property, so
  // it may be left out entirely.
  @PluginListProperty(
      description = "The chain of string transformers that transform the extracted string value to the final interpretation"
          + " result.",
      optional = true)
  @Singular
  private List<StringTransformerConfig> stringTransformers;

  // Wraps the nullable field so that callers receive Optional.empty() instead of null when no
  // default is set, as the interface requires.
  @Override
  public Optional<String> getDefaultValue() {
    return Optional.ofNullable(defaultValue);
  }

  // Lombok's class-level @Getter generates getUriTransformers; this adds the upper-case spelling,
  // and both return the same list.
  public List<LocationInterpreterURITransformerConfig> getURITransformers() {
    return uriTransformers;
  }

  // Has the exact name Lombok would generate, so Lombok skips its own getter and the behaviour
  // stays the same.
  public List<URIValueExtractorConfig> getValueExtractors() {
    return valueExtractors;
  }
}
