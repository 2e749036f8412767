/*
 * Enforces two rules on the authorization server's issuer ID. It is mandatory when a metadata
 * endpoint or the OIDC authorization code grant is configured. It must also end with a slash
 * followed by the URL-encoded AS identifier. If either string resolves to null, the suffix check
 * is skipped.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;

public final class OAuth2AsConfigIssuerValidator {

    private OAuth2AsConfigIssuerValidator() {
    }

    public static void validateIssuer(PluginConfiguration asConfig, ConfigurationEnvironment env, ConfigurationContext context)
            throws ConfigurationException {
        PluginConfiguration issuerIdConfig = PluginPropertyValueReader.effectivePluginPropertyValue(asConfig, "issuerId", env,
                context);
        PluginConfiguration metadataEndpointConfig = PluginPropertyValueReader.effectivePluginPropertyValue(asConfig,
                "metadataEndpoint", env, context);
        PluginConfiguration grantsConfig = PluginPropertyValueReader.effectivePluginPropertyValue(asConfig, "oauth2Grants", env,
                context);
        PluginConfiguration oidcConfig = PluginPropertyValueReader.effectivePluginPropertyValue(grantsConfig,
                "oidcAuthorizationCodeGrant", env, context);
        // A missing issuer plugin is accepted only when neither a metadata endpoint nor an OIDC
        // grant is configured; otherwise it is reported as a missing mandatory property.
        if (issuerIdConfig == null) {

            if (!(metadataEndpointConfig != null || oidcConfig != null)) {
                return;
            }
            throw new MandatoryPropertyMissingException("issuerId", asConfig, env, context);
        }
        // A present issuer plugin with a null string, or a null identifier below, leaves nothing
        // to compare, so the method returns without error.
        String issuerId = StringPropertyValueReader.effectiveStringConfigValue(issuerIdConfig, "issuerId", env, context);
        if (issuerId == null) {
            return;
        }
        PluginConfiguration identifierConfig = PluginPropertyValueReader.effectivePluginPropertyValue(asConfig, "identifier",
                env, context);
        String asId = StringPropertyValueReader.effectiveStringConfigValue(identifierConfig, "identifier", env, context);
        if (asId == null) {
            return;
        }
        if (!issuerId.endsWith("/" + UrlUtils.urlEncodePathSegment(asId))) {
            throw new PropertyConstraintViolationException("issuerId", asConfig, env, context,
                    "The issuer ID must end with a slash followed by the AS ID");
        }
    }
}
