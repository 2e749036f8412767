/*
 * Rejects plugin configurations that need a login history repository. Two kinds are rejected: any
 * plugin whose class is LoginHistoryProcessorConfig, and any DefaultAuthenticationProcessorsConfig
 * whose effective writeLoginHistory flag is true. The package-level entry point builds a
 * RecursivePluginValidator from the configuration, both environments and the context, then hands
 * it the private per-plugin check. That check returns an empty Optional for an acceptable plugin,
 * or a PropertyConfigurationException tied to the plugin's parent and property name. Plugins are
 * matched by exact class name, and the two matching predicates are package-visible so other code
 * can reuse them.
 */
package com.taldezo.iam.authentication.application.configuration.targetapp;

import com.taldezo.iam.authentication.application.configuration.processor.DefaultAuthenticationProcessorsConfig;
import com.taldezo.iam.authentication.application.configuration.processor.LoginHistoryProcessorConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.config.validation.RecursivePluginValidator;

import java.util.Arrays;
import java.util.Optional;

public final class ValidateNoLoginHistoryPlugins {

    /**
     * Classes whose fully qualified names mark a plugin as a login history processor; adding a
     * class here extends the check.
     */
    private static final Class<?>[] LOGIN_HISTORY_FLOW_PROCESSOR_CONFIGS = {LoginHistoryProcessorConfig.class};
    private static final Class<?>[] DEFAULT_AUTHENTICATION_PROCESSOR_CONFIGS = {DefaultAuthenticationProcessorsConfig.class};

    private ValidateNoLoginHistoryPlugins() {
    }

    /**
     * Builds the validator from the four configuration inputs and runs the per-plugin check below
     * through it.
     */
    static void validateNoLoginHistoryPlugins(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv)
            throws ConfigurationException {
        new RecursivePluginValidator(pc, env, context, valEnv).validate(
                ValidateNoLoginHistoryPlugins::validateNoLoginHistoryPlugins);
    }

    private static Optional<PropertyConfigurationException> validateNoLoginHistoryPlugins(RecursivePluginValidator.ValidatorArguments arguments) {
        // A login history processor is rejected no matter how it is set, while a default processor
        // is rejected only with its flag on. Because of the short-circuit, the flag is read only
        // for default processor configs.
        if (pluginIsALoginHistoryFlowProcessorConfig(arguments)) {
            return createPropertyConfigurationException(arguments);
        }
        if (pluginIsADefaultAuthenticationProcessor(arguments)
                && writeLoginHistoryEnabled(arguments)) {
            return createPropertyConfigurationException(arguments);
        }
        return Optional.empty();
    }

    /**
     * Both rejection cases share this message, and the single property name points at the place
     * where the offending plugin is configured.
     */
    private static Optional<PropertyConfigurationException> createPropertyConfigurationException(RecursivePluginValidator.ValidatorArguments arguments) {
        return Optional.of(
                new PropertyConfigurationException(
                        arguments.parent(), arguments.env(), arguments.context(),
                        "A Login History Repository is required by one or more authentication flows because they either use a\n" +
                                "Default Authentication Processor with the \"Write Login History\" flag enabled or a\n" +
                                "\"Custom Flow Processors\" plugin containing a \"Login History Processor\".",
                        new String[]{arguments.propertyName()}));
    }

    /**
     * Compares the configured class name with Class.getName, so only the exact fully qualified
     * name matches, not a subclass or another class with the same simple name.
     */
    static boolean pluginIsALoginHistoryFlowProcessorConfig(RecursivePluginValidator.ValidatorArguments arguments) {
        return Arrays.stream(LOGIN_HISTORY_FLOW_PROCESSOR_CONFIGS)
                .map(Class::getName)
                .anyMatch(c -> c.equals(arguments.pluginConfig().getPluginClassName()));
    }

    static boolean pluginIsADefaultAuthenticationProcessor(RecursivePluginValidator.ValidatorArguments arguments) {
        return Arrays.stream(DEFAULT_AUTHENTICATION_PROCESSOR_CONFIGS)
                .map(Class::getName)
                .anyMatch(c -> c.equals(arguments.pluginConfig().getPluginClassName()));
    }

    private static boolean writeLoginHistoryEnabled(RecursivePluginValidator.ValidatorArguments arguments) {
        try {
            // Reads the effective boolean value of writeLoginHistory, resolved against the
            // plugin's environment and context.
            return BooleanPropertyValueReader.effectiveBooleanPropertyValue(arguments.pluginConfig(), "writeLoginHistory",
                    arguments.env(), arguments.context());
        } catch (ConfigurationException e) {
            // A ConfigurationException is wrapped in an unchecked IllegalStateException, so it
            // leaves the per-plugin check as a runtime failure instead of a returned validation
            // error.
            throw new IllegalStateException(e); // We do not expect any exception here.
        }
    }

}
