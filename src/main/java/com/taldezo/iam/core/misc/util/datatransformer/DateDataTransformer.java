/*
 * Parses selected String entries into java.time.LocalDate values using a configured date-only
 * pattern. validateConfiguration rejects patterns that fail to compile or that contain time
 * fields. transform copies the map and passes each matching String entry to transformEntry, which
 * takes its formatter from a cache keyed by the pattern string. Unlike the date-time variant, no
 * zone is applied and the stored value is a LocalDate. Any value that cannot be parsed is logged
 * and rethrown, which ends the call without a result.
 */
package com.taldezo.iam.core.misc.util.datatransformer;

import com.taldezo.iam.core.application.configuration.SingletonCache;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

@Plugin(
    description = "Parses date strings (without time information) according to the specified pattern and converts"
        + " them to regular context data date objects."
        + "<p>Values which have been transformed by this transformer are guaranteed to be"
        + " of type <code>java.time.LocalDate</code>.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DateDataTransformer implements DataTransformer {

  private static final ELogger LOG = ELoggerFactory.getLogger(DateDataTransformer.class);

  /**
   * Keys whose String values are parsed; "*" selects all keys.
   */
  @StringListProperty(
      description = "Selects the properties to apply the replacement to.<br/>"
          + "Use the asterisk character (\"*\") to replace all properties.",
      optional = false,
      exampleElements = {
          "birthdate", "*"})
  private List<String> properties;

  /**
   * Read through the formatter cache on every parse, so it must be set before transform meets a
   * matching entry.
   */
  @StringProperty(
      description = "The format pattern of the date string representations.",
      optional = false,
      exampleValues = "yyyy-MM-dd")
  private String pattern;
  public static final String PATTERN = "pattern";

  /**
   * Supplied with DateTimeFormatter::ofPattern and queried with the pattern string for each parsed
   * entry.
   */
  private final SingletonCache<String, DateTimeFormatter> dateTimeFormatter
      = new SingletonCache<>(DateTimeFormatter::ofPattern);

  @ConfigurationValidator
  public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
      ConfigurationContext context, Environment valEnv) throws ConfigurationException {
    String datePattern = StringPropertyValueReader.effectiveStringConfigValue(config, PATTERN, env, context);
    // An unresolved pattern skips both checks below.
    if (Objects.nonNull(datePattern)) {
      try {
        // Compiling the pattern is only a syntax test; an invalid one raises
        // IllegalArgumentException, which is reported as a constraint violation.
        DateTimeFormatter.ofPattern(datePattern);
      } catch (IllegalArgumentException e) {
        throw new PropertyConstraintViolationException(PATTERN, config, env, context, "Pattern is not valid.");
      }

      // This is a case-sensitive substring test: "dd.MM.yyyy" passes because MM means month, while
      // "yyyy-MM-dd hh:mm" is rejected for "hh".
      if (Stream.of("hh", "mm", "ss").anyMatch(datePattern::contains)) {
        throw new PropertyConstraintViolationException(PATTERN, config, env, context, "Pattern must not contain time fields.");
      }
    }
  }

  @Override
  public Map<String, Object> transform(Map<String, Object> original, Map<String, Object> contextDataContainer) {
    Map<String, Object> result = new HashMap<>(original);
    // Only String entries are parsed, so values already converted, such as LocalDate objects, are
    // left alone on a second run.
    result.entrySet().stream()
        .filter(e -> e.getValue() instanceof String
            && DataTransformer.shouldTransformAttribute(e.getKey(), properties))
        .forEach(this::transformEntry);

    return result;
  }

  /**
   * Mutates the entry, which writes through to the copy owned by transform.
   */
  @SuppressWarnings("squid:S1166")
  private void transformEntry(Map.Entry<String, Object> entry) {
    try {
      // With pattern "yyyy-MM-dd", a value of that shape becomes a LocalDate, while the same value
      // followed by a time part throws DateTimeParseException because the text is not fully
      // consumed.
      entry.setValue(LocalDate.parse((String) entry.getValue(), this.dateTimeFormatter.get(pattern)));
    } catch (DateTimeParseException exception) {
      // the value itself is only logged on debug level
      LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "Cannot parse date/time string");
      // The raw input is kept out of the warning and logged only at debug level.
      LOG.debug(String.format("Cannot parse date/time string '%s'", entry.getValue()));
      // Propagates out of the stream and aborts transform for the whole map.
      throw exception;
    }
  }
}
