/*
 * Parses date strings made of a date/time part followed by a UTC offset, or a fixed no-offset
 * text, into java.util.Date. validateConfiguration builds the same formatter from the effective
 * property values, so bad patterns are rejected before use. It turns the builder's
 * IllegalArgumentException into a PropertyConfigurationException that names all three properties.
 * afterConfigActivation then builds and stores the formatter, and parseDateString depends on it,
 * so parsing must only happen after activation. Parse errors come back as a failure Result instead
 * of an exception.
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

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;

/**
 * Configuration for a Zoned Date/Time Pattern. In addition to the Local Date/Time Pattern, the plugin  allows to
 * configure a time offset pattern allowing to parse date time strings with a relative offset to UTC,
 * e.g. 2024-03-25 14:45:25+02.
 */
@Plugin(
        description = "Configuration for a Zoned Date/Time Pattern. In addition to the Local Date/Time Pattern, " +
                "the plugin  allows to configure a time offset pattern allowing to parse date time strings with a " +
                "relative offset to UTC, e.g. 2024-03-25 14:45:25+02.",
        displayName = ZonedDateTimePatternConfig.ZONED_DATE_TIME_PATTERN_PLUGIN_DISPLAY_NAME
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ZonedDateTimePatternConfig implements DateParserConfig {

    public static final String ZONED_DATE_TIME_PATTERN_PLUGIN_DISPLAY_NAME = "Zoned Date/Time Pattern";

    @StringProperty(
            description = "Format of the date time part. " +
                    "These symbols have the following meaning: y (year-of-era), M (month-of-year), d (day-of-month), " +
                    "H (hour-of-day), m (minute-of-hour), s (second-of-minute), S (fraction-of-second).",
            optional = false,
            exampleValues = {"yyyyMMddHHmmss.SSS", "yyyy-MM-dd HH:mm:ss"})
    private String dateTimePattern;
    /**
     * Key under which validateConfiguration reads the effective date/time pattern, and which it
     * names in its error.
     */
    static final String DATE_TIME_PATTERN = "dateTimePattern";

    @StringProperty(description = "Format of the time offset part.",
            optional = false,
            exampleValues = {"+HH:MM", "+HHmm", "H:MM:SS"})
    private String timeOffsetPattern;
    static final String TIME_OFFSET_PATTERN = "timeOffsetPattern";

    @StringProperty(description = "This text can be present in the source data instead of the time offset. It indicates there is zero UTC " +
            "offset, e.g. 2024-03-25 14:45:25Z.",
            optional = true,
            defaultValue = "Z")
    private String noOffsetText;
    static final String NO_OFFSET_TEXT = "noOffsetText";

    /**
     * Null until afterConfigActivation runs; ZonedDateTime.parse throws NullPointerException if
     * given a null formatter.
     */
    private DateTimeFormatter dateTimeFormatter;

    @Override
    public Result<Date, String> parseDateString(String dateString) {
        try {
            // The appended offset section supplies the zone, so a local time of 14:45:25 with
            // offset +02 denotes the instant 12:45:25 UTC.
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(dateString, dateTimeFormatter);
            // Date carries no zone, so the parsed offset survives only as the shifted absolute
            // instant.
            Date date = Date.from(zonedDateTime.withZoneSameInstant(ZoneOffset.UTC).toInstant());
            return Result.result(date);
        } catch (DateTimeParseException e) {
            // Only DateTimeParseException becomes a failure Result; the message shows both
            // patterns joined without a separator.
            return Result.failure(
                    "Failed to parse input using zoned date/time pattern %s. Exception: %s.".formatted(dateTimePattern + timeOffsetPattern,
                            e.getMessage()));
        }
    }

    @AfterConfigActivation
    void afterConfigActivation() {
        // Case-insensitive parsing lets letters such as month names or a "z" in place of the
        // noOffsetText "Z" match in any case; this builder chain must stay identical to the one in
        // validateConfiguration or validation would approve patterns this code rejects.
        dateTimeFormatter = new DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .appendPattern(dateTimePattern)
                .appendOffset(timeOffsetPattern, noOffsetText)
                .toFormatter();
    }

    @ConfigurationValidator
    public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
                                             Environment valEnv) throws PropertyConfigurationException {
        // Effective values are resolved through the configuration environment and context, as the
        // activated plugin would see them.
        String dateTimePattern = effectiveStringConfigValue(config, DATE_TIME_PATTERN, env, context);
        String timeOffsetPattern = effectiveStringConfigValue(config, TIME_OFFSET_PATTERN, env, context);
        String noOffsetText = effectiveStringConfigValue(config, NO_OFFSET_TEXT, env, context);

        try {
            // The formatter is built and discarded only to trigger validation: appendPattern
            // rejects unknown pattern letters, and appendOffset accepts only its fixed set of
            // offset patterns such as "+HH:MM", each throwing IllegalArgumentException.
            new DateTimeFormatterBuilder()
                    .parseCaseInsensitive()
                    .appendPattern(dateTimePattern)
                    .appendOffset(timeOffsetPattern, noOffsetText)
                    .toFormatter();
        } catch (IllegalArgumentException e) {
            // The builder's message does not say which property failed, so all three property keys
            // are reported.
            throw new PropertyConfigurationException(config, env, context, "There is an error in the configured patterns: " + e.getMessage(),
                    new String[]{DATE_TIME_PATTERN, TIME_OFFSET_PATTERN, NO_OFFSET_TEXT});
        }
    }
}
