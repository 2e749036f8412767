/*
 * Resolves the settings of one OAuth 2.0 authorization server from the login app configuration.
 * Each public method first calls extractAsConfig, which reads the current ConfigurationContext and
 * looks up that server's config. It then returns one part of that config: grant settings built by
 * the V3 factory, the token endpoint's client authentication config, or the optional OpenID
 * Connect session management settings. An unknown server fails with ServiceConfigurationException
 * instead of giving an empty result.
 */
package com.taldezo.iam.login.app.infrastructure.oauth2.settings;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings.OAuth2V3GrantSettingsFactory;
import com.taldezo.iam.oauth2.api.application.configuration.clientauthentication.OAuth2ClientAuthenticationConfig;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OpenIdConnectSessionManagementSettings;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2GrantSettings;
import com.taldezo.iam.oauth2.domain.service.settings.OAuth2SettingsExtractor;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class OAuth2SettingsExtractorImpl implements OAuth2SettingsExtractor {

    /**
     * Resolved again on every lookup, so this object holds no configuration of its own between
     * calls.
     */
    private final Provider<ConfigurationContext> context;

    @Inject
    public OAuth2SettingsExtractorImpl(Provider<ConfigurationContext> context) {
        this.context = context;
    }

    @Override
    public OAuth2GrantSettings extractGrantSettings(AuthorizationServerId authorizationServerId) {
        return fetchCodeGrantSettings(extractAsConfig(authorizationServerId));
    }

    @Override
    public OAuth2ClientAuthenticationConfig extractClientAuthenticationConfig(AuthorizationServerId authorizationServerId) {
        return extractAsConfig(authorizationServerId).getTokenEndpoint().getClientAuthentication();
    }

    @Override
    public Optional<OpenIdConnectSessionManagementSettings> extractOpenIdConnectSessionManagementSettings(
            AuthorizationServerId authorizationServerId) {
        return extractAsConfig(authorizationServerId).getOpenIDConnectSessionManagement();
    }

    /**
     * Both the OAuth 2.0 AS settings block and the per-server spec are optional. flatMap merges
     * them, so a missing block and an unknown server id both lead to the same exception.
     */
    private OAuth2ASConfig extractAsConfig(AuthorizationServerId authorizationServerId) {
        Optional<OAuth2ASConfig> asConfig = Loginapp.get(context.get())
                .getOAuth2ASSettings()
                .flatMap(s -> s.findOAuth2AuthorizationServerConfigSpec(authorizationServerId));
        if (asConfig.isEmpty()) {
            throw new ServiceConfigurationException("OAuth 2.0 authorization server not configured.");
        }
        return asConfig.get();
    }

    /**
     * Grant settings are rebuilt from the AS config on each call to extractGrantSettings, not
     * cached.
     */
    private static OAuth2GrantSettings fetchCodeGrantSettings(OAuth2ASConfig asConfig) {
        return OAuth2V3GrantSettingsFactory.grantSettings(asConfig);
    }

}
