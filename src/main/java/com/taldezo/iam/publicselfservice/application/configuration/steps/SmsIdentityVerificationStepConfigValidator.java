/*
 * Checks step configurations at configuration time: if the SMS identity verification step uses a
 * TokenDataMtanHandler, that handler's maxTokenCount must be exactly 1. validate is the single
 * entry point. It walks from the step's mtanSettings down to its nested mtanHandler and reads the
 * effective property values at each level, passing the stored environment and context to every
 * reader call.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.core.misc.impl.authen.mtan.TokenDataMtanHandler;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public class SmsIdentityVerificationStepConfigValidator {

    /**
     * The step configuration under check; context and env are kept only to pass to the value
     * readers.
     */
    private final PluginConfiguration config;
    private final ConfigurationContext context;
    private final ConfigurationEnvironment env;

    public SmsIdentityVerificationStepConfigValidator(
            final PluginConfiguration config,
            final ConfigurationContext context,
            final ConfigurationEnvironment env) {
        this.config = config;
        this.context = context;
        this.env = env;
    }

    /**
     * Ensures that a token data mTAN handler in the mTAN settings allows exactly one token.
     */
    public void validate() throws ConfigurationException {
        // Reads the nested mTAN settings through the constant shared with the config class.
        PluginConfiguration basicSettingsPluginConfiguration = PluginPropertyValueReader.effectivePluginPropertyValue(config,
                SmsIdentityVerificationStepConfig.BASIC_SETTINGS_PROPERTY_NAME, env, context);
        // If there are no mTAN settings, there is nothing to check, so validation passes.
        if (basicSettingsPluginConfiguration == null) {
            return;
        }

        // "mtanHandler" is the name of a property of the mTAN settings plugin, so it must match
        // that property exactly.
        PluginConfiguration mtanHandlerPluginConfiguration = PluginPropertyValueReader.effectivePluginPropertyValue(
                basicSettingsPluginConfiguration,
                "mtanHandler", env, context);

        // Any other handler type, or no handler at all, passes without further checks.
        if (mtanHandlerPluginConfiguration != null
                && mtanHandlerPluginConfiguration.isOfPluginClass(TokenDataMtanHandler.class)) {
            Integer maxTokenCount = IntegerPropertyValueReader.effectiveIntegerConfigValue(mtanHandlerPluginConfiguration,
                    "maxTokenCount", env, context);
            // Only an effective value of exactly 1 passes. A null value, or values such as 0 or 3,
            // fall through to the exception.
            if ((maxTokenCount != null) && (maxTokenCount == 1)) {
                return;
            }

            // The error is tied to the handler's configuration, so it is reported against that
            // nested plugin.
            throw new PropertyConfigurationException(mtanHandlerPluginConfiguration, env, context,
                    "The property Max Token Count must be set to 1 if used in an SMS Identity Verification Step.");
        }

    }

}
