/*
 * Rejects a configuration whose regex property is set while its paired replacement property is
 * blank, and reports the problem against the replacement property.
 */
package com.taldezo.iam.plugin.framework.application.configuration.validator;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.api.valuereader.RegexPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import org.apache.commons.lang3.StringUtils;

public final class RegexValidator {

    /**
     * Both values are resolved for the same environment and context, and a blank regex passes
     * whatever the replacement holds.
     */
    public static void validateRegexWithReplacement(PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            String propertyNameRegex,
            String propertyNameReplacement) throws ConfigurationException {
        String regex = RegexPropertyValueReader.effectiveRegexConfigValue(config, propertyNameRegex, env, context);
        if (StringUtils.isNotBlank(regex)) {
            // The replacement is read only when a regex is configured.
            String replacement = StringPropertyValueReader.effectiveStringConfigValue(config, propertyNameReplacement, env,
                    context);
            // Whitespace-only values count as blank, so a replacement of "  " fails just like an
            // empty one.
            if (StringUtils.isBlank(replacement)) {
                // The message names the regex property by its display name rather than its raw
                // property name.
                throw new PropertyConstraintViolationException(propertyNameReplacement, config, env, context,
                        "Cannot be empty if property \""
                                + PropertyDisplayNameReader.propertyDisplayName(config, propertyNameRegex)
                                + "\" is enabled.");
            }
        }
    }

    private RegexValidator() {
        // Throwing here also stops reflective instantiation of this static-only class.
        throw new AssertionError();
    }

}
