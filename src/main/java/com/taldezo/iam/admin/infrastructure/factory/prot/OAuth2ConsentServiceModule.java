/*
 * Builds the OAuth2 consent service from the token controller registered under the id OAUTH2. It
 * chains controller, then optional consent repository config, then optional jOOQ config, then
 * optional repository. Because each step is an Optional, a controller without a consent repository
 * yields an empty repository rather than a failure. The controller lookup itself is mandatory.
 * Only OAuth2ConsentService, implemented by DefaultOAuth2ConsentService, is exposed, so the
 * Optional bindings stay private to this module.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.oauth2.OAuth2TokenController;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.oauth2.application.configuration.consentstorage.OAuth2ConsentRepositoryConfig;
import com.taldezo.iam.oauth2.application.service.DefaultOAuth2ConsentService;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentRepository;
import com.taldezo.iam.oauth2.domain.service.OAuth2ConsentService;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2ConsentRepositoryImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

import java.util.Optional;

public class OAuth2ConsentServiceModule extends PrivateModule {

    /**
     * The Optional returned by ofId is passed to checkPresent along with the missing-controller
     * message. The result is returned as the controller.
     */
    @Provides
    OAuth2TokenController provideTokenController(Provider<TokenController.TokenControllers> tokenControllers) {
        Optional<OAuth2TokenController> tokenController =
                tokenControllers.get().ofId("OAUTH2");

        return ServiceConfigurationException.checkPresent(tokenController,
                "OAuth 2.0 Token controller must be configured.");
    }

    @Provides
    Optional<OAuth2ConsentRepositoryConfig> provideConsentRepositoryConfig(OAuth2TokenController tokenController) {
        return tokenController.consentRepository();
    }

    @Provides
    Optional<JooqConfig> provideJooqConfig(Optional<OAuth2ConsentRepositoryConfig> consentRepositoryConfig) {
        return consentRepositoryConfig.map(OAuth2ConsentRepositoryConfig::jooqConfig);
    }

    /**
     * For example, if the controller has no consent repository config, every step stays empty and
     * this returns empty. With config, a new OAuth2ConsentRepositoryImpl is constructed on each
     * provision, since the provider is unscoped.
     */
    @Provides
    Optional<OAuth2ConsentRepository> provideConsentRepository(Optional<JooqConfig> jooqConfig) {
        return jooqConfig.map(OAuth2ConsentRepositoryImpl::new);
    }

    @Override
    protected void configure() {
        bind(OAuth2ConsentService.class).to(DefaultOAuth2ConsentService.class);
        expose(OAuth2ConsentService.class);
    }
}
