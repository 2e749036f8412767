/*
 * Rejects every plugin whose class name exactly equals one of the two Remember-Me step configs.
 * The entry point builds a RecursivePluginValidator from the configuration, environments and
 * context and passes it the per-plugin check. That check returns an empty Optional for other
 * plugins. For a match it returns a PropertyConfigurationException naming the plugin's display
 * name, its parent and its property.
 */
package com.taldezo.iam.authentication.application.configuration.targetapp;

import com.taldezo.iam.authentication.application.configuration.rememberme.RememberMeTokenGeneratingStepConfig;
import com.taldezo.iam.authentication.application.configuration.rememberme.RememberMeUserIdentifyingStepConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.framework.misc.config.validation.RecursivePluginValidator;

import java.util.Arrays;
import java.util.Optional;

public final class ValidateNoRememberMePlugins {

    /**
     * Step configs that are disallowed here; their fully qualified names are compared against each
     * plugin's class name.
     */
    private static final Class<?>[] REMEMBER_ME_STEP_CONFIGS = {
            RememberMeTokenGeneratingStepConfig.class,
            RememberMeUserIdentifyingStepConfig.class
    };

    private ValidateNoRememberMePlugins() {
    }

    /**
     * Runs the per-plugin check below over the configuration through RecursivePluginValidator.
     */
    static void validateNoRememberMePlugins(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv)
            throws ConfigurationException {
        new RecursivePluginValidator(pc, env, context, valEnv).validate(
                ValidateNoRememberMePlugins::validateNoRememberMePlugins);
    }

    private static Optional<PropertyConfigurationException> validateNoRememberMePlugins(RecursivePluginValidator.ValidatorArguments arguments) {
        if (pluginIsARememberMeStepConfig(arguments)) {
            // The error quotes the display name rather than the class name, and reports the
            // property under the parent where the plugin sits.
            return Optional.of(
                    new PropertyConfigurationException(
                            arguments.parent(), arguments.env(), arguments.context(),
                            "Plugins of type " + LogUtil.quote(arguments.pluginConfig().getPluginClassDisplayName()) + " require Remember-Me settings.",
                            new String[]{arguments.propertyName()}));
        }
        return Optional.empty();
    }

    /**
     * Exact name match, so a subclass of either step config is not caught.
     */
    static boolean pluginIsARememberMeStepConfig(RecursivePluginValidator.ValidatorArguments arguments) {
        return Arrays.stream(REMEMBER_ME_STEP_CONFIGS)
                .map(Class::getName)
                .anyMatch(c -> c.equals(arguments.pluginConfig().getPluginClassName()));
    }

}
