/*
 * Wires the secret questions provisioning step. It exposes the general secret-question settings,
 * taken as they stand from the step config, together with an answer validator bound to
 * SecretQuestionAnswerValidatorImpl. The validator can inject those settings because the provider
 * and the binding share this private module.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.secretquestions.SecretQuestionsProvisioningStepConfig;
import com.taldezo.iam.authentication.domain.service.secretquestions.SecretQuestionAnswerValidator;
import com.taldezo.iam.authentication.domain.service.secretquestions.SecretQuestionAnswerValidatorImpl;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.secretquestion.GeneralSecretQuestionsSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(SecretQuestionsProvisioningStepConfig.class)
public class SecretQuestionsProvisioningStepModule extends PrivateModule {

	@Exposed
	@Provides
	GeneralSecretQuestionsSettings provideSecretQuestionsSettings(SecretQuestionsProvisioningStepConfig stepConfig) {
		// The settings object is handed over without any defaults or checks, so a null from the
		// config is passed through.
		return stepConfig.getSecretQuestionsSettings();
	}

	@Override
	protected void configure() {
		// Exposed through the interface only; SecretQuestionAnswerValidatorImpl itself stays
		// private to this module.
		bind(SecretQuestionAnswerValidator.class).to(SecretQuestionAnswerValidatorImpl.class);
		expose(SecretQuestionAnswerValidator.class);
	}
}
