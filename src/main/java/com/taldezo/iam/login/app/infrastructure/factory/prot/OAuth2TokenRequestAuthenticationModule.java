/*
 * Guice private module, tied by @ModuleForConfig to the token request authentication config, that
 * turns that config into the objects token request authentication needs. It looks up the
 * authorization server configuration named by the config's ID and exposes that server's login
 * token service. It also exposes a settings object carrying the add-scopes-as-roles flag. The
 * looked-up server config stays private to this module.
 */
package com.taldezo.iam.login.app.infrastructure.factory.prot;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.login.app.application.configuration.oauth.OAuth2TokenRequestAuthenticationConfig;
import com.taldezo.iam.login.app.domain.OAuth2TokenRequestAuthentication;
import com.taldezo.iam.login.app.misc.configuration.OAuth2AuthorizationServersConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2LoginTokenService;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(OAuth2TokenRequestAuthenticationConfig.class)
public final class OAuth2TokenRequestAuthenticationModule extends PrivateModule {
    /**
     * The login token service comes from the server config produced by provideOAuth2ASConfig
     * below, so a missing server makes this provider fail as well.
     */
    @Provides
    @Exposed
    OAuth2LoginTokenService provideAsCentricOAuth2LoginTokenService(OAuth2ASConfig asConfig) {
        return asConfig.loginTokenService();
    }

    @Provides
    @Exposed
    OAuth2TokenRequestAuthentication.OAuth2TokenRequestAuthenticationSettings provideOAuth2TokenRequestAuthenticationSettings(OAuth2TokenRequestAuthenticationConfig config) {
        return new OAuth2TokenRequestAuthentication.OAuth2TokenRequestAuthenticationSettings(config.isAddScopesAsRoles());
    }

    /**
     * Not exposed, so only the providers in this module can inject the server config.
     */
    @Provides
    OAuth2ASConfig provideOAuth2ASConfig(OAuth2TokenRequestAuthenticationConfig config, ConfigurationContext context) {
        AuthorizationServerId asId = config.getAuthorizationServerId();
        // checkPresent unwraps the lookup result. When no server is configured under the ID, it
        // fails with a configuration error whose message quotes that ID.
        return ServiceConfigurationException
                .checkPresent(OAuth2AuthorizationServersConfig.getASConfigById(asId, context),
                        "No AS with ID " + LogUtil.quote(asId) + " configured");
    }

    @Override
    protected void configure() {
        // Empty
    }
}
