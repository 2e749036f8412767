/*
 * Configures a subscription to the user-created event, from either app, with an optional filter on
 * a single context-data item: a regex for the value and the key that names it. The plugin
 * framework fills both fields from their annotated properties. The static validator checks the
 * stored configuration, not an instance, and requires the pair to be either both present or both
 * absent.
 */
package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.RegexPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(
        description = "<p>Event that is published when a user is created through the Adminapp or Loginapp.</p>" +
                "<p>Use the \"Matching Pattern\" and the \"Context Data Key\" properties to only handle events for users with specific context-data values.</p>",
        displayName = "User Created"
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class UserCreatedSubscribedEventConfig implements LoginappUserSubscribedEventConfig, AdminappUserSubscribedEventConfig {
    /**
     * No default value is declared, so this stays unset unless it is configured; the validator
     * below only accepts it together with a context data key.
     */
    @RegexProperty(
            description = "<p>A pattern for matching the user context data value.</p>" +
                    "<p>To assert an empty or absent context data item, use the pattern '^$'.</p>",
            optional = true,
            exampleValues = {".*", "write_.*", "^$"}
    )
    private Pattern matchingPattern;

    /**
     * Must match the field name above, because the validator uses it both to look up the effective
     * value and to attach any error to this property.
     */
    static final String MATCHING_PATTERN_FIELD = "matchingPattern";

    @StringProperty(
            description = "<p>The key to identify the value in the context data.</p>" +
                    "<p>Note: per default, the username is not contained in context data.</p>",
            optional = true,
            exampleValues = {"surname", "email"}
    )
    private String contextDataKey;

    /**
     * Serves the key property in the same way: it is the lookup name for the effective value and
     * the field name reported in the error.
     */
    static final String CONTEXT_DATA_KEY_FIELD = "contextDataKey";

    @ConfigurationValidator
    static void checkPropertyCombination(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws PropertyConfigurationException {
        // Reads the pattern as configured text for the given environment and context, so blankness
        // can be tested as a string rather than on a compiled Pattern.
        String matchingPattern = RegexPropertyValueReader.effectiveRegexConfigValue(config, MATCHING_PATTERN_FIELD, env, context);
        String contextDataKey = StringPropertyValueReader.effectiveStringConfigValue(config, CONTEXT_DATA_KEY_FIELD, env, context);

        // XOR fails only when exactly one side is blank. Example: pattern "write_.*" with a blank
        // key throws, and both set or both blank pass. A value made only of whitespace counts as
        // blank.
        if (StringUtils.isBlank(matchingPattern) ^ StringUtils.isBlank(contextDataKey)) {
            throw new PropertyConfigurationException(config, env, context, "\"Matching Pattern\" and \"Context Data Key\" have to both be either set or unset.", MATCHING_PATTERN_FIELD, CONTEXT_DATA_KEY_FIELD);
        }
    }
}
