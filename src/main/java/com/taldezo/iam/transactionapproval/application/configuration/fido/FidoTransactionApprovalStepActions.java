/*
 * Gives the transaction-approval FIDO step its next actions: one shared instance answers both
 * FidoStepActions queries with the same action constant.
 */
package com.taldezo.iam.transactionapproval.application.configuration.fido;

import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.application.configuration.fido.FidoApprovalStepActions;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;

public final class FidoTransactionApprovalStepActions implements FidoCheckingStep.FidoStepActions {

    public enum Action implements StepAction {
        FIDO_APPROVAL_ASSERTION_RESPONSE_REQUIRED;
    }

    /**
     * The sole instance, since the private constructor prevents creating others.
     */
    public static final FidoTransactionApprovalStepActions FIDO_TRX_APPROVAL_STEP_ACTIONS = new FidoTransactionApprovalStepActions();

    private FidoTransactionApprovalStepActions() {
    }

    @Override
    public StepAction challengeRetrievalRequired() {
        // Uses FidoApprovalStepActions.Action, not the nested Action enum, and returns the same
        // value as assertionResponseRequired.
        return FidoApprovalStepActions.Action.FIDO_APPROVAL_ASSERTION_RESPONSE_REQUIRED;
    }

    @Override
    public StepAction assertionResponseRequired() {
        return FidoApprovalStepActions.Action.FIDO_APPROVAL_ASSERTION_RESPONSE_REQUIRED;
    }
}
