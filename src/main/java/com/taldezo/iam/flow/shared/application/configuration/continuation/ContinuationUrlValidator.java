/*
 * Validates a configured continuation URL property. It reads the effective string value for the
 * given environment and context, and throws a constraint violation naming the field when the value
 * is malformed. An empty value passes, so the property may stay unset. Otherwise the URL must be
 * absolute over http or https and must contain the token placeholder.
 */
package com.taldezo.iam.flow.shared.application.configuration.continuation;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import org.apache.commons.lang3.StringUtils;

/**
 * Validator to check if a continuation URL has the expected format and contains a
 * "${token}" variable.
 */
public final class ContinuationUrlValidator {

    private static final String TOKEN_VARIABLE = "${token}";

    public static void validateContinuationUrl(
            PluginConfiguration config,
            String fieldName,
            ConfigurationEnvironment env,
            ConfigurationContext context
    ) throws PropertyConfigurationException {

        String url = StringPropertyValueReader.effectiveStringConfigValue(config, fieldName, env, context);
        // Null or empty counts as unset and is accepted. StringUtils.isEmpty does not treat a
        // whitespace-only string as empty, so such a value goes on to the checks below.
        if (StringUtils.isEmpty(url)) {
            return;
        }

        if (!url.startsWith("https://")
                && !url.startsWith("http://")) {
            throw new PropertyConstraintViolationException(
                    fieldName, config, env, context,
                    "URL must be absolute (i.e. start with \"https://\" or \"http://\")");
        }

        if (!url.contains(TOKEN_VARIABLE)) {
            throw new PropertyConstraintViolationException(
                    fieldName, config, env, context,
                    "URL must contain the variable ${token}");
        }
    }

    /**
     * The private constructor keeps the class from being instantiated, since it offers only a
     * static method.
     */
    private ContinuationUrlValidator() {
    }
}
