/*
 * Adapts the shared FIDO step base module to approval in public self-service. It adds
 * approval-specific action and error constants, supplies no transaction approval data, and builds
 * step settings with verification logging turned off. All four values are exposed so that the
 * shared FIDO checking step can inject them.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.factor.domain.model.fido.FidoApprovalData;
import com.taldezo.iam.flow.shared.application.configuration.fido.FidoApprovalStepActions;
import com.taldezo.iam.flow.shared.application.configuration.fido.FidoApprovalStepErrors;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStepImpl;
import com.taldezo.iam.flow.shared.infrastructure.factory.step.FidoStepModuleForConfigBase;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceFidoApprovalStepConfig;
import com.google.inject.Exposed;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(PublicSelfServiceFidoApprovalStepConfig.class)
public final class PublicSelfServiceFidoApprovalStepModule extends FidoStepModuleForConfigBase {

    @Provides
    @Exposed
    FidoCheckingStep.FidoStepActions provideFidoStepActions() {
        return FidoApprovalStepActions.FIDO_APPROVAL_STEP_ACTIONS;
    }

    @Provides
    @Exposed
    FidoCheckingStep.FidoStepErrors provideFidoStepErrors() {
        return FidoApprovalStepErrors.FIDO_APPROVAL_STEP_ERRORS;
    }
    
    @Provides
    @Exposed
    Optional<FidoApprovalData> provideFidoApprovalData() {
        // Public self-service approval has no transaction data to show, so the FIDO step always
        // receives an empty Optional.
        return Optional.empty();
    }

    @Provides
    @Exposed
    FidoCheckingStepImpl.FidoTransactionApprovalStepSettings provideFidoCheckingStepSettings() {
        // Only verification logging is set, to false; every other setting keeps the builder's
        // default.
        return FidoCheckingStepImpl.FidoTransactionApprovalStepSettings.builder()
                .verificationLogging(false)
                .build();
    }

    @Override
    protected void configure() {
        // The base module's bindings must still be installed; dropping this call would lose them.
        super.configure();
    }
}
