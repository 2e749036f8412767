package com.taldezo.iam.plugin.framework.application.configuration.validator;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.text.ParsePosition;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Static helpers only; not meant to be instantiated.
 */
public final class FastDateFormatPatternValidator {

    private FastDateFormatPatternValidator() {
    }

    /**
     * Retrieves the configured pattern and tries to apply it to initialize a {@link FastDateFormat} instance.
     *
     * @param config   The plugin's configuration object.
     * @param propName The property name of the field that contains a pattern that is to be validated.
     * @param env      The configuration's environment, which is used to determine the correct property value.
     * @param context  The configuration's context, which is used to determine the correct property value.
     * @throws ConfigurationException if the property config is invalid or not found
     */
    public static void validateFastDateFormatPattern(PluginConfiguration config,
            String propName,
            ConfigurationEnvironment env,
            ConfigurationContext context) throws ConfigurationException {
        String patternConfig = StringPropertyValueReader.effectiveStringConfigValue(config, propName, env, context);
        validatePattern(config, propName, env, context, patternConfig);
    }

    /**
     * Retrieves the configured patterns and tries to apply them to initialize a {@link FastDateFormat} instance.
     *
     * @param config   The plugin's configuration object.
     * @param propName The property name of the field containing patterns that are to be validated.
     * @param env      The configuration's environment, which is used to determine the correct property value.
     * @param context  The configuration's context, which is used to determine the correct property value.
     * @throws ConfigurationException if the property config is invalid or not found
     */
    public static void validateFastDateFormatPatterns(PluginConfiguration config,
            String propName,
            ConfigurationEnvironment env,
            ConfigurationContext context) throws ConfigurationException {
        // Entries are checked in order and the first bad one throws, so later entries are not
        // reported. An empty list passes.
        List<String> patterns = StringListPropertyValueReader.effectiveStringListConfigValue(config, propName, env, context);
        for (String pattern : patterns) {
            validatePattern(config, propName, env, context, pattern);
        }
    }

    /**
     * Retrieves the configured timestamp and tries to parse it using the configured format.
     *
     * @param config      plugin's configuration object
     * @param propName    the property name of the field that contains a timestamp that is to be validated
     * @param env         the configuration's environment, which is used to determine the correct property value
     * @param context     the configuration's context, which is used to determine the correct property value
     * @param fastDateFormat the format to validate the timestamp with
     * @throws ConfigurationException if the property config is invalid or not found
     */
    public static void validateTimeAndDateMatchesFastDateFormat(PluginConfiguration config,
            String propName,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            FastDateFormat fastDateFormat) throws ConfigurationException {

        String dateAndTime = StringPropertyValueReader.effectiveStringConfigValue(config, propName, env, context);

        // With a ParsePosition, parse does not throw on mismatch. It records the result in the
        // position, which is checked below.
        ParsePosition position = new ParsePosition(0);
        fastDateFormat.parse(dateAndTime, position);

        // An error index of 0 or more means parsing failed. An index short of the length means
        // only a prefix matched, so a value with extra trailing text is rejected. Unlike
        // validatePattern, a blank value is not skipped here.
        if (position.getErrorIndex() >= 0 || position.getIndex() < dateAndTime.length()) {
            throw new PropertyConstraintViolationException(propName, config, env, context,
                    "The configured date and time '" + dateAndTime
                            + "' does not match the pattern '" + fastDateFormat.getPattern() + "'.");
        }
    }

    /**
     * Blank or unset patterns are accepted, so an optional format property can be left empty.
     */
    private static void validatePattern(PluginConfiguration config,
            String propName,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            String patternConfig) throws PropertyConstraintViolationException {
        if (StringUtils.isBlank(patternConfig)) {
            return; // no pattern configured is valid
        }

        try {
            // The instance is discarded; the call only serves to raise IllegalArgumentException
            // for a bad pattern.
            FastDateFormat.getInstance(patternConfig);
        } catch (IllegalArgumentException e) {
            throw new PropertyConstraintViolationException(propName, config, env, context,
                    "The configured pattern '" + patternConfig + "' is unsupported.", e);
        }
    }

}
