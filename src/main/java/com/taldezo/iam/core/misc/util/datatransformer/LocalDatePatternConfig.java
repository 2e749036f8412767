/*
 * Parses date-only strings into java.util.Date for the date parser plugins. validateConfiguration
 * checks the effective pattern, afterConfigActivation compiles datePattern into the
 * dateTimeFormatter field, and parseDateString reads that field on each call, so activation must
 * run before any parsing. Parse errors come back as a failure Result instead of an exception,
 * which lets a caller try another pattern.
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

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.stream.Stream;

/**
 * Configuration for a date pattern without time information. In case also time information is expected, use a {@link LocalDateTimePatternConfig} or a
 * {@link ZonedDateTimePatternConfig} instead.
 *
 * @see DateTimeFormatter for detailed information on patterns
 */
@Plugin(
    description = "Configuration for a date pattern without time information. In case also time information is expected, use a Local Date/Time Pattern or " +
        "Zoned Date/Time Pattern instead.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LocalDatePatternConfig implements DateParserConfig
{
    /**
     * Raw pattern in DateTimeFormatter syntax; besides building the formatter, it is quoted in
     * failure messages so a failed parse names the pattern it tried.
     */
    @StringProperty(description = "Format of the date. It must not contain time fields. These symbols have the following meaning: y (year-of-era), M " +
        "(month-of-year), d (day-of-month).",
        optional = true,
        defaultValue = "yyyy-MM-dd")
    private String datePattern;

    static final String DATE_PATTERN = "datePattern";

    /**
     * Compiled form of datePattern, assigned by afterConfigActivation and shared by every
     * parseDateString call.
     */
    private DateTimeFormatter dateTimeFormatter;

    @Override
    public Result<Date, String> parseDateString(String dateString)
    {
        try
        {
            // The formatter must consume the whole input and resolve a full date; otherwise
            // DateTimeParseException is thrown and caught below.
            LocalDate localDate = LocalDate.parse(dateString, dateTimeFormatter);
            // The date is pinned to midnight in the JVM default time zone, so 2024-03-25 becomes
            // 2024-03-25T00:00 local time, and the same text gives different instants on hosts in
            // different zones.
            Date date = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
            return Result.result(date);
        }
        catch (DateTimeParseException e)
        {
            // Only DateTimeParseException becomes a failure Result; the message combines the
            // pattern and the parser's reason.
            return Result.failure("Failed to parse input using local date pattern %s. Exception: %s."
                .formatted(datePattern, e.getMessage()));
        }
    }

    @AfterConfigActivation
    void afterConfigActivation()
    {
        // parseCaseInsensitive lets text fields match in any case, so a MMM pattern accepts both
        // Mar and MAR.
        dateTimeFormatter =
            new DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .appendPattern(datePattern)
                .toFormatter();
    }

    /**
     * Compiles the effective pattern with the same builder calls as afterConfigActivation, so an
     * accepted pattern also compiles at activation; valEnv is not read.
     */
    @ConfigurationValidator
    @SuppressWarnings({"SpringJavaAutowiredMembersInspection", "unused"})
    public static void validateConfiguration(PluginConfiguration config,
                                             ConfigurationEnvironment env,
                                             ConfigurationContext context,
                                             Environment valEnv) throws PropertyConfigurationException
    {
        // validate the pattern
        String localDatePattern = StringPropertyValueReader.effectiveStringConfigValue(config, DATE_PATTERN, env, context);
        try
        {
            // add date time formatter again - same as in afterConfigActivation - to check its validity
            new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(localDatePattern).toFormatter();
        }
        catch (final IllegalArgumentException e)
        {
            // appendPattern throws IllegalArgumentException for a malformed pattern; it is
            // rethrown against the datePattern property with the library's reason.
            throw new PropertyConstraintViolationException(DATE_PATTERN, config, env, context,
                "There is an error in the configured pattern: " + e.getMessage(), e);
        }

        // check that pattern does not have time specific fields
        if (Stream.of("hh", "mm", "ss").anyMatch(localDatePattern::contains))
        {
            // The substring test is case-sensitive, so month MM passes while minute mm is caught;
            // yyyy-MM-dd hh:mm is rejected here.
            throw new PropertyConstraintViolationException(DATE_PATTERN, config, env, context,
                "Pattern must not contain time fields.");
        }
    }
}
