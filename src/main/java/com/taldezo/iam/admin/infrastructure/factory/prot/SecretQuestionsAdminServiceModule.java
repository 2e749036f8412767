/*
 * Wires secret-question administration for each request around the token controller registered
 * under SECRET_QUESTIONS. The controller supplies the user store and the secret-questions
 * settings. The settings are also bound as GeneralSecretQuestionsSettings, which feeds the
 * repository, so one controller lookup drives the store, settings and repository. The admin
 * service and a SECRET_QUESTIONS-named authentication method are exposed, while the underlying
 * SecretQuestionsService stays private.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.secretquestion.SecretQuestionsTokenController;
import com.taldezo.iam.admin.application.service.token.secretquestions.SecretQuestionsAdminService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.admin.domain.model.token.secretquestion.SecretQuestionAuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.application.configuration.secretquestion.GeneralSecretQuestionsSettings;
import com.taldezo.iam.common.application.configuration.secretquestion.SecretQuestionsSettings;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionsRepository;
import com.taldezo.iam.common.domain.service.secretquestions.SecretQuestionsService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;

public class SecretQuestionsAdminServiceModule extends PrivateModule {

    @Provides
    UserStore provideUserStore(SecretQuestionsTokenController tokenController) {
        // The store comes from the controller's own store provider, not from the managed users
        // store used elsewhere.
        return tokenController.getUserStoreProvider().getUserStore();
    }

    @Provides
    SecretQuestionsTokenController provideSecretQuestionsTokenController(TokenController.TokenControllers tokenControllers) {
        // The provider is unscoped, so the lookup and presence check run again for each dependency
        // that needs the controller.
        return ServiceConfigurationException.checkPresent(tokenControllers.ofId("SECRET_QUESTIONS"), "Secret questions token controller not configured.");
    }

    @Provides
    SecretQuestionsSettings provideSecretQuestionsSettings(SecretQuestionsTokenController tokenController) {
        return tokenController.getSecretQuestionsSettings();
    }

    @Provides
    SecretQuestionsRepository provideSecretQuestionsRepository(GeneralSecretQuestionsSettings settings) {
        // Through the linked binding in configure, these settings are the same controller-derived
        // SecretQuestionsSettings.
        return new SecretQuestionsRepository(settings);
    }

    @Exposed
    @Provides
    @RequestScoped
    @Named("SECRET_QUESTIONS")
    AuthenticationMethod provideAuthenticationMethod(SecretQuestionsAdminService service) {
        // The method wraps the request-scoped admin service, so the method and direct users of the
        // service share one instance per request.
        return SecretQuestionAuthenticationMethod.builder().secretQuestionsService(service).build();
    }

    @Override
    protected void configure() {
        // The linked binding means a GeneralSecretQuestionsSettings request resolves through the
        // SecretQuestionsSettings provider above. For that to compile, SecretQuestionsSettings
        // must be a subtype of GeneralSecretQuestionsSettings.
        bind(GeneralSecretQuestionsSettings.class).to(SecretQuestionsSettings.class);
        // SecretQuestionsService is request-scoped but not exposed, so outside this module it is
        // reachable only through the admin service.
        bind(SecretQuestionsService.class).in(RequestScoped.class);
        bind(SecretQuestionsAdminService.class).in(RequestScoped.class);
        expose(SecretQuestionsAdminService.class);
    }
}
