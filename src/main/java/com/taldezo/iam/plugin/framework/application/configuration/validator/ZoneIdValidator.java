package com.taldezo.iam.plugin.framework.application.configuration.validator;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.time.DateTimeException;
import java.time.ZoneId;

import org.apache.commons.lang3.StringUtils;

/**
 * Plugin property validator to check if the specified {@link ZoneId} values are valid.
 * <p>
 * See {@link ZoneId} for more details.
 */
public final class ZoneIdValidator {

    private ZoneIdValidator() {
    }

    /**
     * Retrieves the configured value and checks its format by parsing it using {@link ZoneId#of(String)}.
     *
     * @param config   the plugin configuration holding the property value to be checked.
     * @param propName the property name of the field that contains a {@link ZoneId} value that is
     *                 to be checked.
     * @param env      The configuration's environment, which is used to determine the correct
     *                 property value.
     * @param context  The configuration's context, which is used to determine the correct property
     *                 value.
     * @throws ConfigurationException if the configured value is not a valid {@link ZoneId}.
     */
    public static void validateZoneId(PluginConfiguration config,
            String propName,
            ConfigurationEnvironment env,
            ConfigurationContext context) throws ConfigurationException {

        String timezoneConfig = StringPropertyValueReader.effectiveStringConfigValue(config, propName, env, context);
        // An unset value, an empty value and a whitespace-only value all pass. A value with
        // surrounding spaces is not trimmed, so it fails the parse below.
        if (StringUtils.isBlank(timezoneConfig)) {
            return; // no timezone configured is valid
        }

        try {
            // Parsed only to provoke an error; the result is discarded. Both a malformed ID and an
            // unknown region raise a DateTimeException subtype, so one catch covers both.
            ZoneId.of(timezoneConfig);
        } catch (DateTimeException e) {
            throw new PropertyConstraintViolationException(propName, config, env, context,
                    "The configured timezone '" + timezoneConfig + "' is unsupported.", e);
        }
    }

}
