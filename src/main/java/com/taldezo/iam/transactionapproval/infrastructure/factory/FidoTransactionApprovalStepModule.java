/*
 * Specializes the shared FIDO step module for transaction approval. It supplies the
 * transaction-approval actions, the approval errors, the verification-logging settings and the
 * data to be approved. The approval data comes from TransactionApprovalMessageAttributes in the
 * flow attributes, so a step that sets those attributes must run earlier in the flow. Base-class
 * bindings are kept by calling super.configure().
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.factor.domain.model.fido.FidoApprovalData;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.application.configuration.fido.FidoApprovalStepErrors;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStepImpl;
import com.taldezo.iam.flow.shared.infrastructure.factory.step.FidoStepModuleForConfigBase;
import com.taldezo.iam.transactionapproval.application.configuration.fido.FidoTransactionApprovalStepActions;
import com.taldezo.iam.transactionapproval.application.configuration.fido.FidoTransactionApprovalStepConfig;
import com.taldezo.iam.transactionapproval.domain.model.flow.TransactionApprovalMessageAttributes;
import com.google.inject.Exposed;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(FidoTransactionApprovalStepConfig.class)
public class FidoTransactionApprovalStepModule extends FidoStepModuleForConfigBase {

    @Provides
    @Exposed
    FidoCheckingStep.FidoStepActions provideFidoStepActions() {
        // Returns a shared constant rather than a new instance.
        return FidoTransactionApprovalStepActions.FIDO_TRX_APPROVAL_STEP_ACTIONS;
    }

    @Provides
    @Exposed
    FidoCheckingStep.FidoStepErrors provideFidoStepErrors() {
        return FidoApprovalStepErrors.FIDO_APPROVAL_STEP_ERRORS;
    }

    /**
     * Never returns an empty Optional: when the attributes are missing, it throws FailureException
     * at injection time instead.
     */
    @Provides
    @Exposed
    Optional<FidoApprovalData> provideFidoApprovalData(FlowAttributeRepository attributes) {
        return Optional.of(new FidoApprovalData(
                attributes.tryGetAttribute(TransactionApprovalMessageAttributes.class)
                        .orElseThrow(
                                () -> new FailureException("No TransactionApprovalMessageAttributes present. " +
                                        "Make sure there is a TransactionApprovalParameterStep configured in the flow."))
                        .getAttributes()));
    }

    /**
     * Only verification logging is set from config; any other builder fields keep their defaults.
     */
    @Provides
    @Exposed
    FidoCheckingStepImpl.FidoTransactionApprovalStepSettings provideFidoCheckingStepSettings(FidoTransactionApprovalStepConfig config) {
        return FidoCheckingStepImpl.FidoTransactionApprovalStepSettings.builder()
                .verificationLogging(config.isVerificationLogging())
                .build();
    }

    @Override
    protected void configure() {
        // Keeps the FIDO base-class bindings; this module adds none of its own.
        super.configure();
    }
}
