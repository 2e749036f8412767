/*
 * Exposes the end-to-end encryption session held in the current E2eEncryptionStepSession. This
 * lets the password repository configured by DefaultE2eEncryptionPasswordRepositoryConfig inject
 * it.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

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

    /**
     * Throws FailureException when the step session holds no encryption session, so injection
     * fails instead of yielding nothing. The provider is unscoped, so each injection reads the
     * flow session again.
     */
    @Provides
    @Exposed
    E2eEncryptionSession provideE2eEncryptionSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, E2eEncryptionStepSession.class)
                .getE2eEncryptionSession()
                .orElseThrow(
                        () -> new FailureException("DefaultE2eEncryptionPasswordRepository requires a current step session" +
                                " with an end-to-end encryption session."));
    }

    @Override
    protected void configure() {
    }

}
