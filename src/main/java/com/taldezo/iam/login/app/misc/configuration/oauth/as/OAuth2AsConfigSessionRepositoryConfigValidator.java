/*
 * Decides whether the AS configuration must name a session repository. If one is set, the method
 * returns at once. Otherwise it reads the authorization code grant, the OIDC authorization code
 * grant, the session management endpoint and three token-deletion settings. It requires the
 * repository when any of the three plugins is configured or any deletion setting is active.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;

public final class OAuth2AsConfigSessionRepositoryConfigValidator {

    private OAuth2AsConfigSessionRepositoryConfigValidator() {
    }

    public static void validateSessionRepositoryMandatory(PluginConfiguration config, ConfigurationEnvironment env,
                                                          ConfigurationContext context) throws ConfigurationException {
        PluginConfiguration sessionRepository = PluginPropertyValueReader.effectivePluginPropertyValue(config,
                "sessionRepository", env, context);
        // A configured repository satisfies every rule, so none of the other properties are read.
        if (sessionRepository != null) {
            return;
        }
        PluginConfiguration grantsConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, "oauth2Grants",
                env, context);
        PluginConfiguration authorizationCodeGrantConfig = PluginPropertyValueReader
                .effectivePluginPropertyValue(grantsConfig, "authorizationCodeGrant", env, context);
        PluginConfiguration oidcAuthorizationCodeGrantConfig = PluginPropertyValueReader
                .effectivePluginPropertyValue(grantsConfig, "oidcAuthorizationCodeGrant", env, context);
        PluginConfiguration sessionManagementEndpointConfig = PluginPropertyValueReader
                .effectivePluginPropertyValue(config, "sessionManagementEndpoint", env, context);
        // All three flags are evaluated up front, even when one of the plugin checks alone would
        // throw.
        boolean deleteTokensOnLogout = deleteSessionOrAllTokensOnLogout(config, env, context);
        boolean deleteTokensOnPasswordChange = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
                "deleteTokensOnPasswordChange", env, context);
        boolean deleteTokensOnUserLocked = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
                "deleteTokensOnUserLocked", env, context);

        // Every nested branch throws the same exception. The only path that passes has all three
        // plugins null and all three flags false. Example: no grants and no endpoint, logout NONE,
        // and deleteTokensOnPasswordChange true still throws.
        if (authorizationCodeGrantConfig == null) {
            if (oidcAuthorizationCodeGrantConfig == null) {
                if (sessionManagementEndpointConfig == null) {
                    if (!(!deleteTokensOnLogout && !deleteTokensOnPasswordChange && !deleteTokensOnUserLocked)) {
                        throw new MandatoryPropertyMissingException("sessionRepository", config, env, context);
                    }
                } else {
                    throw new MandatoryPropertyMissingException("sessionRepository", config, env, context);
                }
            } else {
                throw new MandatoryPropertyMissingException("sessionRepository", config, env, context);
            }
        } else {
            throw new MandatoryPropertyMissingException("sessionRepository", config, env, context);
        }
    }

    /**
     * Compares the effective enum string with NONE's constant name, so "SESSION" or "ALL" yield
     * true and "NONE" yields false.
     */
    private static boolean deleteSessionOrAllTokensOnLogout(PluginConfiguration config, ConfigurationEnvironment env,
                                                            ConfigurationContext context) throws PropertyTypeMismatchException {
        return !(EnumPropertyValueReader.effectiveEnumPropertyValue(config, "deleteTokensOnLogout", env, context)
                .equals(OAuth2ASOnLogoutTokenDeletionStrategy.NONE.name()));
    }

}
