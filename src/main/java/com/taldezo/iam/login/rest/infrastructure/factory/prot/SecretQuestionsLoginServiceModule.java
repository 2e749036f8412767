/*
 * Wires the secret-question login service. The secret question settings come from the login REST
 * configuration, and the question service, repository, hash service and answer validator are bound
 * request-scoped, so one HTTP request shares one instance of each. SecretQuestionsLoginService is
 * the only binding that leaves this private module, and the others are injectable only inside it.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.authentication.domain.service.secretquestions.SecretQuestionAnswerValidator;
import com.taldezo.iam.authentication.domain.service.secretquestions.SecretQuestionAnswerValidatorImpl;
import com.taldezo.iam.authentication.domain.service.secretquestions.SecretQuestionHashService;
import com.taldezo.iam.authentication.domain.service.secretquestions.SecretQuestionsLoginService;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.application.configuration.secretquestion.GeneralSecretQuestionsSettings;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionsRepository;
import com.taldezo.iam.common.domain.service.secretquestions.SecretQuestionsService;
import com.taldezo.iam.login.rest.application.configuration.LoginappRestConfigSpec;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public class SecretQuestionsLoginServiceModule extends PrivateModule {

    @Provides
    GeneralSecretQuestionsSettings provide(LoginappRestConfigSpec config) {
        // This provider is unscoped, so the config is read again on each injection. checkPresent
        // receives the message for the case where no secret question settings are configured.
        return ServiceConfigurationException.checkPresent(config.getSecretQuestionsSettings(),
                "Secret Questions Settings not configured.");
    }

    @Override
    protected void configure() {
        bind(SecretQuestionsService.class).in(RequestScoped.class);
        bind(SecretQuestionsRepository.class).in(RequestScoped.class);
        bind(SecretQuestionsLoginService.class).in(RequestScoped.class);
        bind(SecretQuestionHashService.class).in(RequestScoped.class);
        // Unlike the concrete classes above, which Guice builds directly, this interface is bound
        // to its implementation.
        bind(SecretQuestionAnswerValidator.class).to(SecretQuestionAnswerValidatorImpl.class).in(RequestScoped.class);

        expose(SecretQuestionsLoginService.class);
    }
}
