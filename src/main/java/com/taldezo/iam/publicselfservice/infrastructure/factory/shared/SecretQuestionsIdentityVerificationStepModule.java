/*
 * Guice private module that turns a secret-questions identity verification step config into
 * injectable objects. It flattens the nested secret-questions settings, plus the attempt limit and
 * authentication method id, into one immutable step settings object. The simulation service is
 * then built from those settings. The repository is built directly from the nested config
 * settings, and the per-step session is pulled out of the current flow session. Every provider is
 * exposed, and configure adds no bindings of its own.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionsRepository;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.publicselfservice.application.configuration.steps.SecretQuestionsIdentityVerificationStepConfig;
import com.taldezo.iam.publicselfservice.domain.model.flow.session.SecretQuestionsIdentityVerificationStepSession;
import com.taldezo.iam.publicselfservice.domain.model.step.SecretQuestionsIdentityVerificationStepSettings;
import com.taldezo.iam.publicselfservice.domain.service.SecretQuestionSimulationService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(SecretQuestionsIdentityVerificationStepConfig.class)
public final class SecretQuestionsIdentityVerificationStepModule extends PrivateModule {

  @Exposed
  @Provides
  SecretQuestionsIdentityVerificationStepSettings
      provideSecretQuestionsIdentityVerificationStepSettings(
          SecretQuestionsIdentityVerificationStepConfig config) {

    // Most values come from config.getSecretQuestionsSettings(), while maxFailedAttempts and
    // authMethodId come from the top-level config. The config's required number of provisioned
    // answers becomes the step's numberOfRequiredQuestions, and the hash function plugin becomes
    // passwordHash.
    return SecretQuestionsIdentityVerificationStepSettings.builder()
        .checkUsingLatin1Encoding(
            config.getSecretQuestionsSettings().isCheckUsingLatin1Encoding())
        .questionResourceKeys(config.getSecretQuestionsSettings().getQuestionResourceKeys())
        .numberOfRequiredQuestions(
            config.getSecretQuestionsSettings().getRequiredNumberOfProvisionedAnswers())
        .maxFailedAttempts(config.getMaxFailedAttempts())
        .authMethodId(config.getAuthenticationMethodId())
        .passwordHash(config.getSecretQuestionsSettings().getHashFunctionPlugin())
        .build();
  }

  @Exposed
  @Provides
  SecretQuestionSimulationService providePublicSelfServiceSecretQuestionSimulationService(
      SecretQuestionsIdentityVerificationStepSettings settings) {
    // Receives the settings built above through injection, so it sees exactly the values the step
    // uses.
    return new SecretQuestionSimulationService(settings);
  }

  @Exposed
  @Provides
  SecretQuestionsRepository provideSecretQuestionsRepository(
      SecretQuestionsIdentityVerificationStepConfig config) {
    // Built from the raw nested settings rather than from the flattened step settings object.
    return new SecretQuestionsRepository(config.getSecretQuestionsSettings());
  }

  @Exposed
  @Provides
  SecretQuestionsIdentityVerificationStepSession
      provideSecretQuestionsIdentityVerificationStepSession(FlowSession flowSession) {
    // Looks up the step's own session type inside the flow session through the shared helper, so
    // each injection reads the state stored for this step.
    return StepSessionModuleHelper.retrieveStepSession(
        flowSession, SecretQuestionsIdentityVerificationStepSession.class);
  }

  @Override
  protected void configure() {}
}
