/*
 * Builds the OAuth2 user token service. It turns each configured authorization server that has a
 * session repository into a settings object that carries its own session repository. It then
 * exposes only the service interface. Because the module is private, the settings list and the
 * implementation binding are not visible outside it, and only OAuth2UserTokenService is exposed.
 * The provider is unscoped, so each injection of the list builds new settings and repositories.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.service.oauth.OAuth2UserTokenService;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AsConfigsSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSessionRepository;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenServiceSettings;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2UserTokenServiceImpl;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2ExtendedSessionRepositoryImpl;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositorySettings;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class OAuth2UserTokenServiceModule extends PrivateModule {

    /**
     * Can be injected only within this private module. Authorization servers without a session
     * repository config are dropped. For example, two servers where only one has a repository
     * config give a one-element list. An absent Optional<OAuth2AsConfigsSpec> gives an empty list.
     */
    @Provides
    List<OAuth2TokenServiceSettings> provideTokenServiceSettings(Optional<OAuth2AsConfigsSpec> asConfigs) {
        return asConfigs.map(OAuth2AsConfigsSpec::getOAuth2AuthorizationServerConfigSpecs).stream().flatMap(Collection::stream).filter(spec -> spec.getSessionRepositoryConfig().isPresent())
                .map(OAuth2UserTokenServiceModule::asCentricTokenServiceSettings).collect(Collectors.toList());
    }

    /**
     * Copies the server's identifier and its token deletion rules for logout, password change and
     * user lock into the settings, next to a session repository created for that server.
     */
    private static OAuth2TokenServiceSettings asCentricTokenServiceSettings(OAuth2AuthorizationServerConfigSpec config) {
        return new OAuth2TokenServiceSettings(sessionRepository(config),
                config.getOAuth2ASIdentifier(),
                config.getTokenDeletionStrategyOnLogout(),
                config.isDeleteTokensOnPasswordChange(),
                config.isDeleteTokensOnUserLocked());
    }

    private static OAuth2ExtendedSessionRepository sessionRepository(OAuth2AuthorizationServerConfigSpec config) {
        // The filter in provideTokenServiceSettings lets only configs with a repository reach
        // here, so this throw only guards direct callers.
        JooqConfig jooqConfig = config.getSessionRepositoryConfig().orElseThrow(() -> new FailureException("OAuth2 session repository is missing.")).jooqConfig();
        OAuth2SessionRepositorySettings settings = new OAuth2SessionRepositorySettings(jooqConfig, config.isPersistClaimsInDatabase());
        // The supplier always returns the same settings instance. The identifier is read from the
        // config on each call through the method reference.
        return new OAuth2ExtendedSessionRepositoryImpl(() -> settings, config::getOAuth2ASIdentifier);
    }

    @Override
    protected void configure() {
        // Bound here and exposed on the next line, so other modules can inject the interface but
        // not the implementation or its settings.
        bind(OAuth2UserTokenService.class).to(OAuth2UserTokenServiceImpl.class);
        expose(OAuth2UserTokenService.class);
    }

}
