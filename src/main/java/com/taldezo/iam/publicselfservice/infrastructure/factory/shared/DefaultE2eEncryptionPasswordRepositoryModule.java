/*
 * Supplies the end-to-end encryption session by taking the encryption step session from the flow
 * session and unwrapping its optional encryption session. Nothing else is bound, so configure is
 * empty.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.application.configuration.password.repository.DefaultE2eEncryptionPasswordRepositoryConfig;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.api.domain.model.e2ee.E2eEncryptionStepSession;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(DefaultE2eEncryptionPasswordRepositoryConfig.class)
public final class DefaultE2eEncryptionPasswordRepositoryModule extends PrivateModule {

  @Provides
  @Exposed
  E2eEncryptionSession provideE2eEncryptionSession(FlowSession flowSession) {
    E2eEncryptionStepSession e2eEncryptionStepSession = StepSessionModuleHelper.retrieveStepSession(flowSession, E2eEncryptionStepSession.class);
    // If the step session carries no encryption session, a FailureException is thrown instead of
    // providing an empty value, so injection fails at that point.
    return e2eEncryptionStepSession.getE2eEncryptionSession()
        .orElseThrow(() -> new FailureException("DefaultE2eEncryptionPasswordRepository requires a current step session with an end-to-end encryption session."));
  }

  @Override
  protected void configure() {}
}
