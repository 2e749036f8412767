/*
 * Holds static configuration checks that a configured Cronto handler can send push notifications.
 * The entry point for unknown handler types compares the handler's plugin class name with the two
 * known handler classes and runs the matching check. The Vasco check first runs the same push flag
 * test and then also constrains the push app handler. Callers pass a function that turns a message
 * into the exception to throw, so each failure is reported against the caller's own property.
 */
package com.taldezo.iam.flow.shared.application.configuration.cronto;

import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineHandler;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.CrontoSignSwissVascoPushAppHandler;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoHandler;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import java.util.function.Function;

/**
 * Final with a private constructor, so it is used only through its static methods.
 */
public final class CrontoPushConfigValidation {

    public static void validateCrontoHandlerHasPushEnabled(PluginConfiguration crontoHandlerConfig,
                                                           ConfigurationEnvironment env, ConfigurationContext context,
                                                           Function<String, ConfigurationException> toException)
        throws ConfigurationException {

        // A null configuration, or a class name matching neither known handler, skips both checks
        // and returns normally. Class names are compared as strings, so a subclass of either
        // handler does not match.
        if (crontoHandlerConfig != null && CrontoEngineHandler.class.getName().equals(crontoHandlerConfig.getPluginClassName())) {
            validateCrontoEngineHandlerHasPushEnabled(crontoHandlerConfig, env, context, toException);
        }
        // A separate if rather than else-if; since one class name cannot equal both names, at most
        // one check runs.
        if (crontoHandlerConfig != null && VascoCrontoHandler.class.getName().equals(crontoHandlerConfig.getPluginClassName())) {
            validateVascoCrontoHandlerHasPushEnabled(crontoHandlerConfig, env, context, toException);
        }
    }

    /**
     * Public so step configurations can call it directly, without the class-name dispatch.
     */
    public static void validateCrontoEngineHandlerHasPushEnabled(PluginConfiguration crontoHandlerConfig,
                                                                 ConfigurationEnvironment env, ConfigurationContext context,
                                                                 Function<String, ConfigurationException> toException)
        throws ConfigurationException {

        // Reads the effective boolean value of enablePushNotifications under the given environment
        // and context.
        boolean pushEnabled =
            BooleanPropertyValueReader.effectiveBooleanPropertyValue(crontoHandlerConfig, "enablePushNotifications", env, context);
        if (!pushEnabled) {
            throw toException
                .apply("This step can only be used if push notifications are enabled in the Cronto Handler.");
        }
    }

    /**
     * Checks run in order: the push flag first, then the push app handler, so a disabled flag is
     * reported before any app handler mismatch.
     */
    private static void validateVascoCrontoHandlerHasPushEnabled(PluginConfiguration crontoHandlerConfig,
                                                                 ConfigurationEnvironment env, ConfigurationContext context,
                                                                 Function<String, ConfigurationException> toException)
        throws ConfigurationException {

        boolean pushEnabled =
            BooleanPropertyValueReader.effectiveBooleanPropertyValue(crontoHandlerConfig, "enablePushNotifications", env, context);
        if (!pushEnabled) {
            throw toException
                .apply("This step can only be used if push notifications are enabled in the Cronto Handler.");
        }
        // Resolves the effective plugin configured under pushAppHandler on the Vasco handler; the
        // result may be null when none is set.
        PluginConfiguration pushHandlerConfig =
            PluginPropertyValueReader.effectivePluginPropertyValue(crontoHandlerConfig, "pushAppHandler", env, context);
        // An unset pushAppHandler passes, and only a set handler of another class fails. Example:
        // with push enabled and pushAppHandler null, the check passes; with push enabled and any
        // class other than CrontoSignSwissVascoPushAppHandler, it throws the CrontoSign Swiss
        // message.
        if (pushHandlerConfig != null && !CrontoSignSwissVascoPushAppHandler.class.getName()
            .equals(pushHandlerConfig.getPluginClassName())) {
            throw toException.apply("This step can only be used, if the CrontoSign Swiss app is used for push messages.");
        }
    }

    private CrontoPushConfigValidation() {
    }

}
