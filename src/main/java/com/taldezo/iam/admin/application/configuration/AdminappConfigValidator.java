/*
 * Holds static checks on the admin application's plugin configuration, each reading effective
 * property values for the given environment and context. One rejects a custom login URL that
 * starts with "ui/". The other looks for a Vasco OTP token controller among the users'
 * authentication tokens. If one is found, it requires a Vasco OTP token manager among the
 * configured token managers. Each failure throws a PropertyConfigurationException naming the
 * offending property.
 */
package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.admin.application.configuration.tokens.vasco.VascoOtpTokenManager;
import com.taldezo.iam.admin.application.configuration.vasco.VascoOtpTokenControllerConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.List;

public final class AdminappConfigValidator {

    /**
     * Only static checks live here, so instances are prevented.
     */
    private AdminappConfigValidator() { }

    public static void checkCustomLoginUrl(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyConfigurationException {
        String customLoginUrl = StringPropertyValueReader.effectiveStringConfigValue(config, "customLoginUrl", env,
                context);
        // An unset custom login URL has nothing to check and passes.
        if (customLoginUrl == null) {
            return;
        }
        // For example "ui/login" is rejected, while "/ui/login" and "login" pass, because only a
        // literal leading "ui/" is matched.
        if (customLoginUrl.startsWith("ui/")) {
            throw new PropertyConfigurationException(config, env, context, "The " + LogUtil.quote("Custom Login URL")
                    + " must not be relative to the Adminapp's UI path (ui/..)", "customLoginUrl");
        }
    }

    public static void checkIfVascoOtpTokenManagerRequired(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyConfigurationException {
        PluginConfiguration usersConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, "users", env,
                context);
        // Without a users configuration there are no token controllers, so no token manager is
        // required.
        if (usersConfig == null) {
            return;
        }
        List<PluginConfiguration> tokenControllersConfig = PluginListPropertyValueReader
                .effectivePluginListPropertyValue(usersConfig, "authenticationTokens", env, context);

        // Plugin classes are compared with equals, so only the exact controller class counts, and
        // a subclass does not.
        boolean hasVascoOtpTokenController = tokenControllersConfig.stream()
                .anyMatch(pc -> VascoOtpTokenControllerConfig.class.equals(getPluginClass(pc)));

        if (!hasVascoOtpTokenController) {
            return;
        }

        PluginConfiguration tokensConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, "tokens", env,
                context);
        boolean hasVascoOtpTokenManager = hasVascoOtpTokenManager(tokensConfig, env, context);

        // The error is attached to the "tokens" property, because that is where the missing
        // manager has to be added.
        if (!hasVascoOtpTokenManager) {
            throw new PropertyConfigurationException(config, env, context, "It is required to configure a "
                    + LogUtil.quote("Vasco OTP Token Manager") + " when a " + LogUtil.quote("Vasco OTP Token Controller")
                    + " is configured", "tokens");
        }
    }

    private static boolean hasVascoOtpTokenManager(PluginConfiguration tokensConfig, ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyTypeMismatchException {
        // A missing tokens configuration counts as having no manager, so the caller throws
        // whenever a Vasco controller exists.
        if (tokensConfig == null) {
            return false;
        }
        List<PluginConfiguration> tokenManagers = PluginListPropertyValueReader
                .effectivePluginListPropertyValue(tokensConfig, "tokenManagers", env, context);
        return tokenManagers.stream().anyMatch(pc -> VascoOtpTokenManager.class.equals(getPluginClass(pc)));
    }

    /**
     * Returns null when the plugin class cannot be initialised, so the equals checks in the
     * callers evaluate to false for that entry.
     */
    private static Class<?> getPluginClass(PluginConfiguration pc) {
        try {
            return pc.getPluginClass();
        } catch (InitializeException e) {
            // a plugin whose class cannot be determined matches no class
            return null;
        }
    }

}
