package com.taldezo.iam.transactionapproval.domain.model.parameter;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import java.util.Map;
import java.util.Optional;

/**
 * A flow step that checks if all necessary parameters are present in the message and validates their values.
 */
public interface TransactionApprovalParameterStep extends FlowStep {

    /**
     * Returns a retryable failure when a parameter is unknown or invalid; otherwise stores the
     * parameters in the flow session.
     */
    StepResult validateAndConsume(Map<String, String> messageParameters, Optional<String> authTokenId);

}
