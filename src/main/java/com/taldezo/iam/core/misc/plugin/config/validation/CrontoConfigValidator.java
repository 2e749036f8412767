package com.taldezo.iam.core.misc.plugin.config.validation;

import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineHandler;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoHandler;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

/**
 * Cross-property checks for Cronto configurations, with static helpers only.
 */
public final class CrontoConfigValidator {

    private CrontoConfigValidator() {
        // Do not instantiate this class.
    }

    private static boolean isCrontoEngineHandler(PluginConfiguration crontoHandlerConfig) {
        // Matches only when the configured plugin class name equals this exact class name.
        // Subclasses and other handlers do not match.
        return CrontoEngineHandler.class.getCanonicalName().equals(crontoHandlerConfig.getPluginClassName());
    }

    private static boolean isVascoCrontoHandler(PluginConfiguration crontoHandlerConfig) {
        return VascoCrontoHandler.class.getCanonicalName().equals(crontoHandlerConfig.getPluginClassName());
    }

    /**
     * Validates that push is enabled in the Cronto Push Handler Configuration if Cronto Login ID on Push is enabled
     * in this configuration.
     *
     * @param crontoConfig                      {@link PluginConfiguration} of the Cronto Push / Login ID feature.
     * @param pushLoginIdEnabledPropertyName    Name of the boolean property which determines whether or not Cronto
     *                                          Login ID on Push is enabled.
     * @param crontoHandlerPropertyName         Name of the Cronto Push Handler property.
     * @param environment                       {@link ConfigurationEnvironment} to use for validation.
     * @param context                           {@link ConfigurationContext} to use for validation.
     *
     * @throws PropertyConstraintViolationException if Login ID on Push is enabled but Cronto Push is
     *                                              disabled in the Cronto Push Handler configuration.
     *
     * @throws PropertyTypeMismatchException if a read property value does not have the expected type.
     */

    public static void validatePushIsEnabledWhenPushLoginIdIsEnabled(PluginConfiguration crontoConfig,
                                                                     String pushLoginIdEnabledPropertyName,
                                                                     String crontoHandlerPropertyName,
                                                                     ConfigurationEnvironment environment,
                                                                     ConfigurationContext context)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {

        boolean pushLoginIdEnabled = BooleanPropertyValueReader.effectiveBooleanPropertyValue(crontoConfig,
                pushLoginIdEnabledPropertyName, environment, context);

        PluginConfiguration crontoHandlerConfig = PluginPropertyValueReader.effectivePluginPropertyValue(
                crontoConfig, crontoHandlerPropertyName, environment, context);

        // Both values are read before this check, so a type mismatch in either property throws
        // even when the check is then skipped.
        if (!pushLoginIdEnabled || crontoHandlerConfig == null) {
            return;
        }

        boolean pushEnabled;
        // Both supported handler types expose the same "enablePushNotifications" property.
        if (isCrontoEngineHandler(crontoHandlerConfig)) {
            pushEnabled = BooleanPropertyValueReader.effectiveBooleanPropertyValue(crontoHandlerConfig,
                    "enablePushNotifications", environment, context);
        } else if (isVascoCrontoHandler(crontoHandlerConfig)) {
            pushEnabled = BooleanPropertyValueReader.effectiveBooleanPropertyValue(crontoHandlerConfig,
                    "enablePushNotifications", environment, context);
        } else {
            // Other handler classes have no known push flag, so the combination is accepted
            // unchecked.
            return;
        }

        if (!pushEnabled) {
            // The violation is reported against the Login ID property of crontoConfig, not against
            // the handler configuration.
            throw new PropertyConstraintViolationException(pushLoginIdEnabledPropertyName, crontoConfig, environment,
                    context, "Show Login ID on Push is enabled but push is disabled in the " +
                    "configured Cronto Handler.");
        }
    }
}
