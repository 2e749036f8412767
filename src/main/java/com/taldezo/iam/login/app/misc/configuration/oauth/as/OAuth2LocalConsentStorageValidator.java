/*
 * Rejects an authorization server configuration in which local consent storage is switched on for
 * a code grant while no consent storage repository is set. The public entry point resolves the
 * effective repository and the plain and OpenID Connect authorization code grant settings once. It
 * then hands each grant to the private check in turn. Either grant can cause the failure on its
 * own, and the first one found stops validation with an exception.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as;

import com.taldezo.iam.oauth2.application.configuration.OAuth2LocalConsentConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;

import static com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader.effectivePluginPropertyValue;

public final class OAuth2LocalConsentStorageValidator {

    /**
     * Private constructor, because the class only offers static validation.
     */
    private OAuth2LocalConsentStorageValidator() {
    }

    public static void validateConsentStorageIsConfiguredIfEnabled(PluginConfiguration asConfig,
                                                                   ConfigurationEnvironment env,
                                                                   ConfigurationContext context)
          throws ConfigurationException {

        // A null result here means no repository is configured, which is the condition the later
        // check fails on.
        PluginConfiguration consentStorage = effectivePluginPropertyValue(asConfig, "consentStorageRepository", env, context);

        PluginConfiguration grantsConfig = effectivePluginPropertyValue(asConfig, "oauth2Grants", env, context);
        PluginConfiguration authorizationCodeGrantConfig = effectivePluginPropertyValue(grantsConfig, "authorizationCodeGrant", env,
                                                                                        context);
        PluginConfiguration oidcAuthorizationCodeGrantConfig = effectivePluginPropertyValue(grantsConfig,
                                                                                            "oidcAuthorizationCodeGrant", env, context);

        // Both calls report against the same property with the same message, so the order only
        // decides which check throws first.
        validate(asConfig, env, context, consentStorage, authorizationCodeGrantConfig, "consent");
        validate(asConfig, env, context, consentStorage, oidcAuthorizationCodeGrantConfig, "consent");
    }


    private static void validate(PluginConfiguration asConfig, ConfigurationEnvironment env, ConfigurationContext context,
                                 PluginConfiguration consentStorage,
                                 PluginConfiguration codeGrantConfig, String consentField) throws ConfigurationException {
        // A grant that is absent passes without checks. So does a grant whose consent is
        // configured as a kind other than local consent.
        if (codeGrantConfig != null) {
            PluginConfiguration consentConfig = effectivePluginPropertyValue(codeGrantConfig, consentField, env, context);
            if (consentConfig != null && consentConfig.isOfPluginClass(OAuth2LocalConsentConfig.class)) {
                Boolean isStorageEnabled = BooleanPropertyValueReader.effectiveBooleanPropertyValue(consentConfig,
                                                                                                    "enableConsentStorage",
                                                                                                    env, context);
                // The violation is tied to the repository property of the AS configuration rather
                // than to the grant, so the user is pointed at the field that must be filled in.
                if (isStorageEnabled && consentStorage == null) {
                    throw new PropertyConstraintViolationException("consentStorageRepository", asConfig, env, context,
                                                                   "If Consent Storage is enabled, Consent Storage Repository "
                                                                   + "must be configured.");
                }
            }

        }
    }
}
