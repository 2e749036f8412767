/*
 * Checks that static OAuth clients have secrets long enough for the MAC signer of OIDC ID tokens.
 * validate walks the configuration from the grants to the OIDC authorization code grant, and from
 * the static clients container to its list. It then checks the plain ID token and, if configured,
 * the hybrid-flow ID token. For each token, the per-token method resolves the signer and checks
 * every client. The innermost method leaves the length rule to the signer class and reports any
 * failure against that client's clientSecret property. validate is package-private, so only
 * callers in this package can reach it.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as;

import com.taldezo.iam.oauth2.application.configuration.openid.signature.OpenIDConnectIDTokenMACSignatureSigner;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.processor.PasswordPropertyProcessor;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A static-only helper; the private constructor prevents instances.
 */
public final class OAuth2ASConfigClientSecretLengthValidator {

    private OAuth2ASConfigClientSecretLengthValidator() {
    }

    static void validate(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
            Environment valEnv) throws ConfigurationException {
        PluginConfiguration oAuthGrantsConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config,
                "oauth2Grants", env, context);

        // client secret length validation for id tokens is only relevant if the OIDC authorization code grant is configured
        PluginConfiguration oidcAuthCodeFlowConfig = PluginPropertyValueReader
                .effectivePluginPropertyValue(oAuthGrantsConfig, "oidcAuthorizationCodeGrant", env, context);
        if (oidcAuthCodeFlowConfig == null) {
            return;
        }

        // staticClients is read twice: first as a plugin on the AS config, then as a list property
        // of the same name inside that plugin.
        PluginConfiguration staticClientsConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config,
                "staticClients", env, context);
        if (staticClientsConfig == null) {
            return;
        }

        List<PluginConfiguration> staticClientListConfig = PluginListPropertyValueReader
                .effectivePluginListPropertyValue(staticClientsConfig, "staticClients", env, context);

        // With no clients there is no secret to check, so the signer is never resolved.
        if (staticClientListConfig.isEmpty()) {
            return;
        }

        // validate client secret length for "normal" id token
        PluginConfiguration idTokenConfig = PluginPropertyValueReader.effectivePluginPropertyValue(oidcAuthCodeFlowConfig,
                "idToken", env, context);
        validateClientSecretLengthForIdTokenConfig(env, context, valEnv, idTokenConfig, staticClientListConfig);

        // validate client secret length for hybrid flow id token
        PluginConfiguration hybridFlowIdTokenConfig = PluginPropertyValueReader
                .effectivePluginPropertyValue(oidcAuthCodeFlowConfig, "hybridFlowIdToken", env, context);
        // The hybrid-flow token is optional; its secrets are checked only when it is configured.
        if (hybridFlowIdTokenConfig == null) {
            return;
        }
        validateClientSecretLengthForIdTokenConfig(env, context, valEnv, hybridFlowIdTokenConfig, staticClientListConfig);
    }

    private static void validateClientSecretLengthForIdTokenConfig(ConfigurationEnvironment env, ConfigurationContext context,
            Environment valEnv, PluginConfiguration idTokenConfig, List<PluginConfiguration> staticClientListConfig)
            throws ConfigurationException {

        PluginConfiguration tokenSignerConfig = PluginPropertyValueReader.effectivePluginPropertyValue(idTokenConfig, "signer",
                env, context);

        // A client is skipped only when both conditions hold: the environment is not CURRENT_VM
        // and the secret is stored externally. Locally stored secrets are checked in every
        // environment.
        for (PluginConfiguration staticClientConfig : staticClientListConfig) {
            // externally stored client secrets are only validated in the current VM
            if ((valEnv != Environment.CURRENT_VM
                    && PasswordPropertyProcessor.isExternallyStored(staticClientConfig, "clientSecret", env, context))) {
                continue;
            }

            validateClientSecretLengthSatisfiesOidcTokenSigner(staticClientConfig, tokenSignerConfig, env, context);
        }
    }

    private static void validateClientSecretLengthSatisfiesOidcTokenSigner(PluginConfiguration staticClientConfig,
            PluginConfiguration tokenSignerConfig, ConfigurationEnvironment env, ConfigurationContext context)
            throws ConfigurationException {

        // trimToEmpty turns a null secret into "" and removes surrounding whitespace, so "  abc  "
        // is measured as "abc".
        String clientSecret = StringUtils.trimToEmpty(
                PasswordPropertyValueReader.effectivePasswordConfigValue(staticClientConfig, "clientSecret", env, context));

        // Only the MAC signer class has its key length checked against the client secret; any
        // other signer class returns here.
        if (!tokenSignerConfig.isOfPluginClass(OpenIDConnectIDTokenMACSignatureSigner.class)) {
            return;
        }
        try {
            // The signer's exception message is reused, but the error is attached to this client's
            // clientSecret so it points at the offending client.
            OpenIDConnectIDTokenMACSignatureSigner.validateKeyLength(tokenSignerConfig, env, context, clientSecret);
        } catch (OpenIDConnectIDTokenMACSignatureSigner.KeyLengthValidationException e) {
            throw new PropertyConstraintViolationException("clientSecret", staticClientConfig, env, context, e.getMessage());
        }
    }

}
