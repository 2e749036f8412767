package com.taldezo.iam.core.misc.plugin.config.validation;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.base.Strings;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

/**
 * Helper class to validate character set settings.
 */
public final class CharsetValidator {

    /**
     * Static helpers only.
     */
    private CharsetValidator() {
        // Do not instantiate this class.
    }

    /**
     * Validates that the specified string property is empty or contains code describing a character set valid and
     * available on this platform.
     *
     * @param propertyName  name of the property to validate.
     * @param config        {@link PluginConfiguration} the property to validate belongs to.
     * @param environment   {@link ConfigurationEnvironment} to use for validation.
     * @param context       {@link ConfigurationContext} to use for validation.
     * @throws ConfigurationException if the property is set and its content is not empty and it does not name a valid
     *                                character set or names a character set that is not available on this platform
     */

    public static void validateOptionalCharsetProperty(String propertyName, PluginConfiguration config,
                                                       ConfigurationEnvironment environment,
                                                       ConfigurationContext context) throws ConfigurationException {

        // The effective value may come from the environment or context, not only from the
        // configuration itself.
        String name = StringPropertyValueReader.effectiveStringConfigValue(config, propertyName, environment, context);

        // Null and "" both count as unset. A blank name such as " " is not treated as empty; it
        // goes on to validation and is rejected as an invalid name.
        if (Strings.isNullOrEmpty(name)) {
            // the property is optional and thus is valid
            return;
        }

        validateCharset(propertyName, config, environment, context, name);
    }

    /**
     * Validates that the specified property contains the code of a character set valid and available on this platform.
     *
     * @param propertyName  name of the property to validate.
     * @param config        {@link PluginConfiguration} the property to validate belongs to.
     * @param environment   {@link ConfigurationEnvironment} to use for validation.
     * @param context       {@link ConfigurationContext} to use for validation.
     * @throws ConfigurationException if the property is empty or its content does not name a character set valid and
     *                                available on this platform.
     */

    public static void validateCharsetProperty(String propertyName, PluginConfiguration config,
                                               ConfigurationEnvironment environment, ConfigurationContext context)
            throws ConfigurationException {

        String name = StringPropertyValueReader.effectiveStringConfigValue(config, propertyName, environment, context);

        // The mandatory variant rejects null and "" with its own message before the charset
        // checks.
        if (Strings.isNullOrEmpty(name)) {
            throw new PropertyConstraintViolationException(propertyName, config, environment, context,
                    "The name for the character set must not be empty.");
        }

        validateCharset(propertyName, config, environment, context, name);
    }

    private static void validateCharset(String propertyName, PluginConfiguration config,
                                        ConfigurationEnvironment environment, ConfigurationContext context, String name)
            throws PropertyConstraintViolationException {
        try {
            // Charset.isSupported throws IllegalCharsetNameException for a syntactically illegal
            // name but returns false for a legal name that is unknown. The two cases get separate
            // messages. A null name never reaches this method.
            if (!Charset.isSupported(name)) {
                throw new PropertyConstraintViolationException(propertyName, config, environment, context,
                        "The specified character set is not available on this platform.");
            }
        } catch (IllegalCharsetNameException ex) {
            throw new PropertyConstraintViolationException(propertyName, config, environment, context,
                    "The specified name is not a valid name for a character set.");
        }
    }
}
