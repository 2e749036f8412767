/*
 * Runs transaction approval parameter validation inside a flow. The flow comes from the provider's
 * getCurrentOrStartNew, and the flow executes the lambda against its step of type
 * TransactionApprovalParameterStep.
 */
package com.taldezo.iam.transactionapproval.application.service;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.transactionapproval.domain.model.parameter.TransactionApprovalParameterStep;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;

/**
 * Handler for Transaction Approval Parameter Steps
 */
public final class TransactionApprovalParameterHandler {
    private final FlowProvider flow;

    @Inject
    public TransactionApprovalParameterHandler(FlowProvider flow) {
        this.flow = flow;
    }

    public FlowResult validateAndConsume(Map<String, String> messageParameters, Optional<String> authTokenId) {
        // The message parameters and optional token id are handed unchanged to the step, and the
        // step's outcome comes back as the FlowResult.
        return flow.getCurrentOrStartNew().execute(step -> step.validateAndConsume(messageParameters, authTokenId), TransactionApprovalParameterStep.class);
    }

}
