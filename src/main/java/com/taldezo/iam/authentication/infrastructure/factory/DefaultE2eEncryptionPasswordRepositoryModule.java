/*
 * Supplies the end-to-end encryption session held in the current flow's encryption step session,
 * failing when that step session carries none.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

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

import java.util.function.Supplier;

@ModuleForConfig(DefaultE2eEncryptionPasswordRepositoryConfig.class)
public final class DefaultE2eEncryptionPasswordRepositoryModule extends PrivateModule {

    @Provides
    @Exposed
    E2eEncryptionSession provideE2eEncryptionSession(final FlowSession flowSession) {
        // The helper looks the step session up in the flow session by its class.
        final E2eEncryptionStepSession stepSession =
                StepSessionModuleHelper.retrieveStepSession(flowSession, E2eEncryptionStepSession.class);
        // An absent encryption session is an error here, not an empty result. The supplier builds
        // the FailureException only when the Optional is empty, and each injection repeats the
        // lookup because the provider is unscoped.
        return stepSession.getE2eEncryptionSession().orElseThrow(
                new Supplier<FailureException>() {
                    @Override
                    public FailureException get() {
                        return new FailureException(
                                "DefaultE2eEncryptionPasswordRepository requires a current step session with an "
                                        + "end-to-end encryption session.");
                    }
                });
    }

    @Override
    protected void configure() {
        // no internal logics that are exposed
    }
}
