/*
 * Supplies the authentication-specific values that the FIDO checking step base module works with:
 * the action and error sets, an approval-data value and the step settings. Each provider returns a
 * constant or a freshly built value and is exposed to the enclosing injector. This class binds
 * nothing else; any remaining wiring belongs to FidoStepModuleForConfigBase.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.fido.FidoAuthenticationStepActions;
import com.taldezo.iam.authentication.application.configuration.fido.FidoAuthenticationStepConfig;
import com.taldezo.iam.authentication.application.configuration.fido.FidoAuthenticationStepErrors;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.factor.domain.model.fido.FidoApprovalData;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStepImpl;
import com.taldezo.iam.flow.shared.infrastructure.factory.step.FidoStepModuleForConfigBase;
import com.google.inject.Exposed;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Guice module for the FIDO authentication.
 */
@ModuleForConfig(FidoAuthenticationStepConfig.class)
public final class FidoAuthenticationStepModule extends FidoStepModuleForConfigBase {

    /**
     * These action and error constants are the same ones the passwordless FIDO module exposes, so
     * both FIDO authentication steps report identical actions and errors.
     */
    @Provides
    @Exposed
    FidoCheckingStep.FidoStepActions provideFidoStepActions() {
        return FidoAuthenticationStepActions.FIDO_AUTHENTICATION_STEP_ACTIONS;
    }

    @Provides
    @Exposed
    FidoCheckingStep.FidoStepErrors provideFidoStepErrors() {
        return FidoAuthenticationStepErrors.FIDO_AUTHENTICATION_STEP_ERRORS;
    }

    /**
     * Bean for extracting additional assertion data.
     *
     * @return the default that is always empty
     */
    @Provides
    @Exposed
    Optional<FidoApprovalData> provideFidoApprovalData() {
        return Optional.empty();
    }

    /**
     * FIDO settings.
     *
     * @return fido checking step settings
     */
    @Provides
    @Exposed
    FidoCheckingStepImpl.FidoTransactionApprovalStepSettings provideFidoCheckingStepSettings() {
        // Only verificationLogging is set, to false; every other setting keeps the builder's
        // defaults.
        return FidoCheckingStepImpl.FidoTransactionApprovalStepSettings.builder()
                .verificationLogging(false)
                .build();
    }
}
