/*
 * Turns each OAuth2 authorization server entry of the optional users configuration into admin
 * token service settings and exposes them as a list. Each entry gets its own extended session
 * repository over that entry's jOOQ config. It also carries the entry's flags for deleting tokens
 * on password change and on user lock. List order follows the configured server list, and an
 * absent users configuration yields an empty list. configure binds nothing, so the provider is the
 * module's only binding.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.configuration.users.UsersOAuth2AuthorizationServerConfig;
import com.taldezo.iam.admin.application.service.token.oauth.OAuth2AdminTokenServiceSettings;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2ExtendedSessionRepositoryImpl;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositorySettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class OAuth2AdminTokenServiceModule extends PrivateModule {

    @Provides
    @Exposed
    List<OAuth2AdminTokenServiceSettings> provideOAuth2AdminTokenServiceSettings(Optional<UsersConfiguration> usersConfiguration) {
        // If getOauth2AuthorizationServers returns null, Optional.map turns it into empty, so the
        // result is also the empty list. Otherwise toList() returns an unmodifiable list.
        return usersConfiguration.map(UsersConfiguration::getOauth2AuthorizationServers)
                .map(configs -> configs.stream().map(OAuth2AdminTokenServiceModule::adminTokenServiceSettings).toList())
                .orElse(Collections.emptyList());
    }

    @Override
    protected void configure() {
        // nothing to do
    }

    private static OAuth2AdminTokenServiceSettings adminTokenServiceSettings(UsersOAuth2AuthorizationServerConfig config) {
        // The settings object is built once per server entry and captured by the supplier lambda
        // below, so the repository always receives that same instance.
        OAuth2SessionRepositorySettings settings =
                new OAuth2SessionRepositorySettings(config.getSessionRepository().jooqConfig(), false);
        // The server id is computed twice. It is computed once for the settings record, and again
        // inside the repository's supplier, which reads config afresh on each call.
        return new OAuth2AdminTokenServiceSettings(
                AuthorizationServerId.authorizationServerId(config.getAuthorizationServerIdentifier().getIdentifier()),
                new OAuth2ExtendedSessionRepositoryImpl(
                        () -> settings,
                        () -> AuthorizationServerId.authorizationServerId(config.getAuthorizationServerIdentifier().getIdentifier())
                ),
                config.isDeleteTokensOnPasswordChange(),
                config.isDeleteTokensOnUserLocked()
        );
    }

}
