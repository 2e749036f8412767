/*
 * Wires the OAUTH2 authentication method for the admin app. The token controller registered under
 * OAUTH2 supplies the token data provider and the session repository config, and the config is
 * turned into session repository settings. The exposed, request-scoped AuthenticationMethod
 * combines the controller id, a consent-management flag and the request-scoped OAuth2AdminService,
 * which is exposed as well. The global sessions repository binding stays private. The controller
 * binding here is separate from the one in the consent module, because each private module keeps
 * its own bindings apart.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.oauth2.OAuth2TokenController;
import com.taldezo.iam.admin.application.service.user.OAuth2AdminService;
import com.taldezo.iam.admin.domain.model.administrator.permissions.AdminappAction;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.admin.domain.model.token.oauth2.OAuth2AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.oauth2.OAuth2TokenControllerSettings;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionRepositoryConfig;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2GlobalSessionsRepository;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2GlobalSessionsRepositoryImpl;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositorySettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.Optional;

public class OAuth2ServiceModule extends PrivateModule {

    /**
     * The controller returns the data provider directly, not as an Optional, so a possibly null
     * value is passed to checkNotNull together with the message.
     */
    @Provides
    TokenDataProvider provideTokenDataProvider(OAuth2TokenController tokenController) {
        return ServiceConfigurationException.checkNotNull(
                tokenController.tokenDataProvider(),
                "A Token Data Provider in OAuth 2.0 Token Controller must be configured"
        );
    }

    @Provides
    OAuth2TokenController provideTokenController(Provider<TokenController.TokenControllers> tokenControllersProvider) {
        Optional<OAuth2TokenController> tokenController =
                tokenControllersProvider.get().ofId("OAUTH2");

        return ServiceConfigurationException.checkPresent(tokenController, "OAuth 2.0 Token controller must be configured.");
    }


    @Provides
    OAuth2SessionRepositoryConfig provideSessionRepositoryConfig(OAuth2TokenController tokenController) {
        return tokenController.sessionRepository();
    }

    @Provides
    OAuth2SessionRepositorySettings provideOAuth2SessionRepositorySettings(
            OAuth2SessionRepositoryConfig sessionRepositoryConfig) {
        // The jOOQ config from the session repository config becomes the settings, with false as
        // the second argument, as in the admin token service module.
        return new OAuth2SessionRepositorySettings(sessionRepositoryConfig.jooqConfig(), false);
    }

    @Exposed
    @Provides
    @RequestScoped
    @Named("OAUTH2")
    AuthenticationMethod provideAuthMethod(
            OAuth2TokenController controller,
            OAuth2AdminService service,
            AdminappAccessController accessController) {
        // Because this provider is request-scoped, the settings and the permission check are
        // rebuilt once per request.
        return OAuth2AuthenticationMethod.builder()
                .settings(buildOAuthConsentSettings(controller, accessController))
                .service(service)
                .build();
    }

    private static OAuth2TokenControllerSettings buildOAuthConsentSettings(
            OAuth2TokenController controller,
            AdminappAccessController accessController) {
        // Consent management is enabled only if a consent repository is configured and
        // MANAGE_OAUTH_CONSENTS is allowed. The && short-circuits, so without a repository the
        // access controller is not asked at all. For example, a configured repository with the
        // action denied gives false.
        return new OAuth2TokenControllerSettings(
                controller.getConfiguredId(),
                controller.consentRepository().isPresent()
                        && accessController.isActionAllowed(AdminappAction.MANAGE_OAUTH_CONSENTS));
    }

    @Override
    protected void configure() {
        bind(OAuth2AdminService.class).in(RequestScoped.class);
        expose(OAuth2AdminService.class);
        // This binding is not exposed, so only bindings inside this module can receive it.
        bind(OAuth2GlobalSessionsRepository.class).to(OAuth2GlobalSessionsRepositoryImpl.class);
    }
}
