package com.taldezo.iam.core.misc.format;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Performs flexible replacement of strings like ${parametername} (anything between ${  and } (without {, } or , characters) is the "parametername") with the supplied parameters
 * map, using MessageFormat if necessary, but also allowing "add linebreak" functionality, as in ${parametername,addLineBreak}.
 *
 */
@SuppressWarnings("CPD-START")
@SuppressFBWarnings(value="REDOS", justification="Match of PARAMETER_PATTERN is never against untrusted input and REDOS is only theoretical.")
public final class ExtendedMessageFormatReplacer {

  public static final String PARAMETER_GROUP_NAME = "PARAMETER";

  public static final String ADDITIONAL_PARAMETERS_GROUP_NAME = "ADDITIONALPARAMETERS";

  /**
   * PARAMETER is the name (no braces or commas). ADDITIONALPARAMETERS starts with the comma and
   * allows one level of nested {...}. Example: `${name,addString,": "}` gives PARAMETER "name" and
   * ADDITIONALPARAMETERS `,addString,": "`.
   */
  public static final Pattern PARAMETER_PATTERN = Pattern
      .compile("\\$\\{(?<" + PARAMETER_GROUP_NAME + ">[^{},]+)\\s*(?<" + ADDITIONAL_PARAMETERS_GROUP_NAME
          + ">,[^{}]+(?:\\{[^{}]+}[^{}]*)*)?}");

  private ExtendedMessageFormatReplacer() {
    // utility class
  }

  /**
   * Operations to perform replacement of ${parametername} (anything between ${  and } (without {, } or , characters) is the "parametername") with the supplied MatchResult, using
   * MessageFormat if necessary and if additional parameters were supplied.
   */
  public static class MatchResultReplacer {

    private final String parameterName;

    private final Optional<String> additionalParameters;

    private final MatchResult matchResult;

    private final boolean failOnMissingValue;

    /**
     * Create a MessageFormat replacer for parameters suitable for use in form pages.
     * @param matchResult the matched result
     * @param failOnMissingValue do we fail when there is no value for this match
     */
    public MatchResultReplacer(final MatchResult matchResult, final boolean failOnMissingValue) {
      this.failOnMissingValue = failOnMissingValue;
      Objects.requireNonNull(matchResult, "MatchResult is null");
      // PARAMETER_PATTERN has exactly two groups, so group 1 is the name and group 2 the optional
      // format part.
      Validate.isTrue(matchResult.groupCount() == 2, "Invalid match; has " + matchResult.groupCount() + " groups instead of 2: " + matchResult.group());
      parameterName = StringUtils.trim(matchResult.group(1));
      // An absent group 2 is null, and a blank one trims to null; both mean a plain substitution
      // without MessageFormat.
      additionalParameters = Optional.ofNullable(StringUtils.trimToNull(matchResult.group(2)));
      this.matchResult = matchResult;
    }

    /**
     * Replace the given parameter according to the given map of parameters.
     *
     * @param parameters - map of parameters and values
     * @param locale - locale to be used for formatting
     * @return result of replacing the parameter named with the given map and locale, or empty, if there was no value
     * @throws FormatterException on MessageFormat errors (such as malformed templates) or on missing value
     */
    public Optional<Object> getReplacement(final Map<String, Object> parameters, final Locale locale) throws FormatterException {

      Object paramValue = parameters.get(parameterName);

      // A key mapped to null is treated the same as a missing key.
      if (paramValue == null) {
        if (failOnMissingValue) {
          throw new FormatterException("No value found for parameter \"" + parameterName + "\"");
        }
        return Optional.empty();
      }
      // for strings, also do a trim
      if (paramValue instanceof String) {
        // Only strings are trimmed; other types reach the format unchanged.
        paramValue = StringUtils.trimToEmpty((String) paramValue);
      }

      if (additionalParameters.isEmpty()) {
        // Without a format part the raw object is returned, not its string form.
        return Optional.of(paramValue);
      }
      // The format part already begins with its comma: ",addLineBreak" yields "{0,addLineBreak}",
      // applied to the single value.
      final String messageFormatString = "{0" + additionalParameters.get() + "}";
      try {
        final MessageFormat format = ExtendedFormatFactory.getMessageFormat(messageFormatString, locale);
        return Optional.of(format.format(new Object[] { paramValue }));
      } catch (final IllegalArgumentException ex) {
        throw new FormatterException("Error parsing \"" + matchResult.group() + "\" as MessageFormat: " + ex.getMessage(), ex);
      }
    }

    /**
     * Uses {@link #getReplacement(Map, Locale)}, returns the empty string on absent values, and return the result of {@link String#valueOf(Object)} otherwise.
     *
     * @param parameters map of parameters and values
     * @param locale locale to be used for formatting
     * @return  result of replacing the parameter named with the given map and locale, or empty string if there was no value
     * @throws FormatterException on MessageFormat errors (such as malformed templates)
     */
    public String getReplacementAsString(final Map<String, Object> parameters, final Locale locale) throws FormatterException {
        final Optional<Object> rawValue = getReplacement(parameters, locale);
        if (rawValue.isEmpty()) {
            return "";
        }

        // rawValue holds the value of a non-null Optional here; the default only guards the
        // contract.
        return Objects.toString(rawValue.get(), "");
    }
  }

  /**
   * Searches for ${parametername} (anything between ${  and } (without {, } or , characters) is the "parametername") in template, and replaces those with the supplied parameters
   * map, using MessageFormat if necessary, but also allowing "add linebreak" functionality, as in ${parametername,addLineBreak}.
   *
   * @param template template string
   * @param parameters map of parameters and values
   * @param locale locale to be used for formatting
   * @return template with replacements made
   * @throws FormatterException on MessageFormat errors (such as malformed templates)
   */
  public static String replacePlaceholders(final String template, final Map<String, Object> parameters, final Locale locale) throws FormatterException {
      // Missing values become the empty string rather than an error.
      return replacePlaceholders(template, parameters, locale, false);
  }

  /**
   * Searches for ${parametername} (anything between ${  and } (without {, } or , characters) is the "parametername") in template, and replaces those with the supplied parameters
   * map, using MessageFormat if necessary, but also allowing "add linebreak" functionality, as in ${parametername,addLineBreak}.
   *
   * @param template template string
   * @param parameters map of parameters and values
   * @param locale locale to be used for formatting
   * @param failOnMissingValue do we fail when there is no value for found parameter
   * @return template with replacements made
   * @throws FormatterException on MessageFormat errors (such as malformed templates)
   */
  public static String replacePlaceholders(final String template, final Map<String, Object> parameters, final Locale locale, final boolean failOnMissingValue) throws FormatterException {
    final Matcher m = PARAMETER_PATTERN.matcher(template);
    // Initial capacity of twice the template length is only a sizing guess; the builder grows as
    // needed.
    final StringBuilder sb = new StringBuilder(template.length() * 2);
    while (m.find()) {
      final MatchResultReplacer mmf = new MatchResultReplacer(m.toMatchResult(), failOnMissingValue);
      // Values may contain '$' or '\', which appendReplacement would read as group references, so
      // they are quoted first.
      m.appendReplacement(sb, Matcher.quoteReplacement(mmf.getReplacementAsString(parameters, locale)));
    }
    // Copies the text after the last placeholder; text between matches is copied by
    // appendReplacement.
    m.appendTail(sb);
    return sb.toString();
  }

}
