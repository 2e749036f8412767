/*
 * Parses selected String entries as local date-times with a configured pattern and replaces them
 * with Date objects at that instant in the JVM's default zone. validateConfiguration rejects
 * unparseable patterns when configuration is checked. transform copies the map, selects String
 * entries by key, and hands each one to transformEntry, which gets its formatter from a cache
 * keyed by the pattern string. A parse failure is logged and rethrown, so one bad value aborts the
 * whole call and no result is returned.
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

import java.sql.Date;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Plugin(
    description = "Parses date strings (with time information, without time zone information)"
        + " according to the specified pattern and converts them to regular context data date objects."
        + " The plugin allows to parse date time strings without a time offset, assuming it represents a date time"
        + " for the local time zone."
        + " In case the input data contains zone information, the Multiple Date Pattern Transformer plugin with a"
        + " Zoned Date/Time Pattern can be used."
        + "<p>Values which have been transformed by this transformer are guaranteed to be"
        + " of type <code>java.util.Date</code>.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DateAndTimeDataTransformer implements DataTransformer {

  private static final ELogger LOG = ELoggerFactory.getLogger(DateAndTimeDataTransformer.class);

  /**
   * Keys whose String values are parsed; "*" selects every key, and non-String values are left as
   * they are.
   */
  @StringListProperty(
      description = "Selects the properties to apply the replacement to.<br/>"
          + "Use the asterisk character (\"*\") to replace all properties.",
      optional = false,
      exampleElements = {
          "self_registration_date", "*"})
  private List<String> properties;

  /**
   * The pattern must yield both a date and a time; a date-only pattern such as "yyyy-MM-dd" makes
   * LocalDateTime.parse fail.
   */
  @StringProperty(
      description = "The format pattern of the date/time string representations.",
      optional = false,
      exampleValues = "yyyy-MM-dd HH:mm:ss")
  private String pattern;
  /**
   * Property key used to read the pattern from the plugin configuration and to label constraint
   * violations.
   */
  public static final String PATTERN = "pattern";

  /**
   * Given DateTimeFormatter::ofPattern as its factory and queried with the current pattern string
   * in transformEntry.
   */
  private final SingletonCache<String, DateTimeFormatter> dateTimeFormatter
      = new SingletonCache<>(DateTimeFormatter::ofPattern);

  @ConfigurationValidator
  public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
      ConfigurationContext context, Environment valEnv) throws ConfigurationException {
    // The effective value is resolved from the configuration, environment and context, the same
    // inputs later passed to the violation.
    String datePattern = StringPropertyValueReader.effectiveStringConfigValue(config, PATTERN, env, context);
    // When no value is resolved there is nothing to test, and the pattern is not checked here.
    if (Objects.nonNull(datePattern)) {
      try {
        // The formatter is discarded; building it only tests the syntax, since ofPattern throws
        // IllegalArgumentException for an invalid pattern.
        DateTimeFormatter.ofPattern(datePattern);
      } catch (IllegalArgumentException e) {
        throw new PropertyConstraintViolationException(PATTERN, config, env, context, "Pattern is not valid.");
      }
    }
  }

  @Override
  public Map<String, Object> transform(Map<String, Object> original, Map<String, Object> contextDataContainer) {
    Map<String, Object> result = new HashMap<>(original);
    result.entrySet().stream()
        .filter(e -> e.getValue() instanceof String
            && DataTransformer.shouldTransformAttribute(e.getKey(), properties))
        .forEach(this::transformEntry);

    return result;
  }

  /**
   * Rewrites the entry in place, which writes through to the HashMap copy built in transform.
   */
  @SuppressWarnings("squid:S1166")
  private void transformEntry(Map.Entry<String, Object> entry) {
    try {
      // With "yyyy-MM-dd HH:mm:ss", an input of that exact shape parses, but a value with a
      // trailing zone suffix or a missing seconds part throws DateTimeParseException.
      LocalDateTime dateTime = LocalDateTime.parse((String) entry.getValue(), this.dateTimeFormatter.get(pattern));
      // The zone is the JVM default, so the same string gives different instants on hosts with
      // different zones. Date.from is the static method inherited from java.util.Date, so the
      // stored object is a java.util.Date.
      entry.setValue(Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant()));
    } catch (DateTimeParseException exception) {
      // the value itself is only logged on debug level
      LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "Cannot parse date/time string");
      // The warning above carries no input value; the raw string appears only at debug level.
      LOG.debug(String.format("Cannot parse date/time string '%s'", entry.getValue()));
      // Rethrowing stops the stream, so entries already converted in the copy are discarded along
      // with it.
      throw exception;
    }
  }
}
