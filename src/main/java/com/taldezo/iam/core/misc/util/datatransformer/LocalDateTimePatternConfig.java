/*
 * Parses date-and-time strings that carry no offset into java.util.Date, treating them as
 * wall-clock time in the JVM default zone. The plugin framework checks the pattern through
 * validateConfiguration, afterConfigActivation compiles it into the dateTimeFormatter field, and
 * parseDateString uses that field for each input. A parse error is returned as a failure Result,
 * so a caller can move on to another parser.
 */
package com.taldezo.iam.core.misc.util.datatransformer;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Configuration for a local date/time pattern
 */
@Plugin(
    description = "Configuration for a Local Date/Time Pattern. In contrast to the Zoned Date/Time Pattern, the plugin  allows to parse date " +
        "time strings without a time offset, assuming it represents a date time for the local time zone. Therefore, when converting the parsed value " +
        "to a Date, the system's default time zone is used.",
    displayName = LocalDateTimePatternConfig.LOCAL_DATE_TIME_PATTERN_PLUGIN_DISPLAY_NAME)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LocalDateTimePatternConfig implements DateParserConfig
{
    public static final String LOCAL_DATE_TIME_PATTERN_PLUGIN_DISPLAY_NAME = "Local Date/Time Pattern";

    /**
     * Required pattern in DateTimeFormatter syntax; it is also quoted in failure messages.
     */
    @StringProperty(description = "Format of the date/time. These symbols have the following meaning: y (year-of-era), " +
        "M (month-of-year), d (day-of-month), H (hour-of-day), m " +
        "(minute-of-hour), s (second-of-minute), S (fraction-of-second).",
        optional = false,
        exampleValues = "yyyy-MM-dd HH:mm:ss")
    private String dateTimePattern;

    static final String DATE_TIME_PATTERN = "dateTimePattern";

    /**
     * Compiled form of dateTimePattern, assigned by afterConfigActivation and read by every
     * parseDateString call.
     */
    private DateTimeFormatter dateTimeFormatter;

    @Override
    public Result<Date, String> parseDateString(String dateString)
    {
        try
        {
            // The text must fully match and resolve to both a date and a time; otherwise
            // DateTimeParseException is thrown and handled below.
            LocalDateTime localDateTime = LocalDateTime.parse(dateString, dateTimeFormatter);
            // atZone resolves the local time in the default zone; for a time inside a
            // daylight-saving gap it shifts the result forward by the gap, and for an overlap it
            // picks the earlier offset.
            Date date = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
            return Result.result(date);
        }
        catch (DateTimeParseException e)
        {
            // Only DateTimeParseException becomes a failure Result; the pattern and the parser's
            // reason go into the message.
            return Result.failure("Failed to parse input using local date/time pattern %s. Exception: %s."
                .formatted(dateTimePattern, e.getMessage()));
        }
    }

    @AfterConfigActivation
    void afterConfigActivation()
    {
        // parseCaseInsensitive lets text fields such as month names or AM/PM markers match in any
        // case.
        dateTimeFormatter =
            new DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .appendPattern(dateTimePattern)
                .toFormatter();
    }

    /**
     * Compiles the effective pattern exactly as afterConfigActivation does, so an accepted pattern
     * also compiles at activation; unlike the date-only variant, no check for time fields is made,
     * and valEnv is not read.
     */
    @ConfigurationValidator
    @SuppressWarnings({"SpringJavaAutowiredMembersInspection", "unused", "RedundantSuppression"})
    public static void validateConfiguration(PluginConfiguration config,
                                             ConfigurationEnvironment env,
                                             ConfigurationContext context,
                                             Environment valEnv) throws PropertyConfigurationException
    {
        // validate the pattern
        String dateTimePattern = StringPropertyValueReader.effectiveStringConfigValue(config, DATE_TIME_PATTERN, env, context);
        try
        {
            // add date time formatter again - same as in afterConfigActivation - to check its validity
            new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(dateTimePattern).toFormatter();
        }
        catch (final IllegalArgumentException e)
        {
            // appendPattern signals a malformed pattern with IllegalArgumentException, which is
            // reported against the dateTimePattern property.
            throw new PropertyConstraintViolationException(DATE_TIME_PATTERN, config, env, context,
                "There is an error in the configured pattern: " + e.getMessage(), e);
        }
    }
}
