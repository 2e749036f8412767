package com.taldezo.iam.plugin.framework.domain.service.validation;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Static checks on a duration property's effective string value. Failures are raised as
 * PropertyConstraintViolationException on the named field.
 */
public final class DurationValidator {

    private DurationValidator() {
        // utility class
    }

    public static void validateDurationFieldIfSet(
            PluginConfiguration config,
            String fieldName,
            ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyConfigurationException {
        String duration = StringPropertyValueReader.effectiveStringConfigValue(config, fieldName, env, context);
        // Only an empty or null value is skipped. A value of only spaces passes this test and is
        // then reported as invalid syntax.
        if (StringUtils.isNotEmpty(duration)) {
            try {
                new DurationParser(duration);
            } catch (IllegalArgumentException e) {
                throw new PropertyConstraintViolationException(fieldName, config, env, context,
                        "Invalid duration syntax: " + LogUtil.quote(duration));
            }
        }
    }

    /**
     * Validates that a configured duration has at least a certain value. The check is skipped if the configured value is empty.
     *
     * @param config      the {@link PluginConfiguration} containing the property
     * @param fieldName   the property name in {@code config} containing a duration as a human-readable String.
     * @param minDuration the duration field must be larger or equal to that value
     * @param env         the current environment
     * @param context     the current {@link ConfigurationContext}
     */
    public static void validateDurationMinValueIfSet(
            PluginConfiguration config,
            String fieldName,
            Duration minDuration,
            ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyConfigurationException {
        String duration = StringPropertyValueReader.effectiveStringConfigValue(config, fieldName, env, context);
        if (StringUtils.isNotEmpty(duration)) {
            try {
                DurationParser durationParser = new DurationParser(duration);
                // A value equal to minDuration passes. With a minimum of one minute, "60s" is
                // accepted and "59s" is rejected.
                if (durationParser.getDuration().compareTo(minDuration) < 0) {
                    // The minimum is written in words with leading and trailing zero units
                    // dropped, so 90 seconds reads as "1 minute 30 seconds".
                    throw new PropertyConstraintViolationException(fieldName, config, env, context,
                            "The configured duration must be larger or equal to %s".formatted(
                                    DurationFormatUtils.formatDurationWords(minDuration.toMillis(), true, true)));
                }
            } catch (IllegalArgumentException e) {
                throw new PropertyConstraintViolationException(fieldName, config, env, context,
                        "Invalid duration syntax: " + LogUtil.quote(duration));
            }
        }
    }

    /**
     * Validates that a duration field X must be larger or equal to a duration field Y. The check is skipped if either one of
     * the configured values in X or Y is empty.
     *
     * @param config     the {@link PluginConfiguration} containing the properties
     * @param fieldName1 the property name in {@code config} containing a duration as a human-readable String, that must be
     *                   larger or equal to {@code fieldName2}.
     * @param displayName1 the (UI) display name in {@code config} of {@code fieldName1}
     * @param fieldName2 the property name in {@code config} containing a duration as a human-readable String, that is the
     *                   lower threshold for {@code fieldName1}.
     * @param displayName2 the (UI) display name in {@code config} of {@code fieldName2}
     * @param env        the current environment
     * @param context    the current {@link ConfigurationContext}
     */
    public static void validateDurationField1IsLargerOrEqualField2IfBothSet(
            PluginConfiguration config,
            String fieldName1,
            String displayName1,
            String fieldName2,
            String displayName2,
            ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyConfigurationException {
        String duration1 = StringPropertyValueReader.effectiveStringConfigValue(config, fieldName1, env, context);
        String duration2 = StringPropertyValueReader.effectiveStringConfigValue(config, fieldName2, env, context);

        // Skipped unless both values are non-empty.
        if (StringUtils.isNotEmpty(duration1) && StringUtils.isNotEmpty(duration2)) {
            // These run first so that a syntax error surfaces as a constraint violation on its own
            // field. The parsers below then only receive values that already parse.
            validateDurationFieldIfSet(config, fieldName1, env, context);
            validateDurationFieldIfSet(config, fieldName2, env, context);

            DurationParser durationParser1 = new DurationParser(duration1);
            DurationParser durationParser2 = new DurationParser(duration2);

            // Equal durations pass.
            if (durationParser1.getDuration().compareTo(durationParser2.getDuration()) < 0) {
                throw new PropertyConstraintViolationException(fieldName1, config, env, context,
                        "The configured duration of '%s' must be larger or equal to '%s'".formatted(displayName1, displayName2));
            }
        }
    }

    public static void validateDurationBetween(
            TimeUnit timeUnit,
            long minValueInclusive,
            long maxValueExclusive,
            PluginConfiguration config,
            String fieldName,
            ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyConfigurationException {
        String duration = StringPropertyValueReader.effectiveStringConfigValue(config, fieldName, env, context);

        if (StringUtils.isNotEmpty(duration)) {
            try {
                // The value is converted to timeUnit with truncation, so "1m59s" in MINUTES counts
                // as 1.
                long durationValue = new DurationParser(duration).getDurationIn(timeUnit);

                // The allowed range is minValueInclusive up to but excluding maxValueExclusive.
                // With MINUTES, 0 and 60, "59m" passes but "1h" is too long.
                if (durationValue < minValueInclusive) {
                    throw new PropertyConstraintViolationException(fieldName, config, env, context,
                            "Duration too short: " + LogUtil.quote(duration));
                }

                if (durationValue >= maxValueExclusive) {
                    throw new PropertyConstraintViolationException(fieldName, config, env, context,
                            "Duration too long: " + LogUtil.quote(duration));
                }
            } catch (IllegalArgumentException e) {
                throw new PropertyConstraintViolationException(fieldName, config, env, context,
                        "Invalid duration syntax: " + LogUtil.quote(duration));
            }
        }
    }
}
