/*
 * Exposes one entry point that takes the current flow, or starts a new one, and has it execute the
 * access action of its AccessFlowStep, returning the resulting FlowResult.
 */
package com.taldezo.iam.flow.shared.application.service;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.step.access.AccessFlowStep;

import jakarta.inject.Inject;

public final class AccessCall {

    private final FlowProvider flowProvider;

    @Inject
    public AccessCall(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    @SuppressWarnings("unused")
    public FlowResult access() {
        return flowProvider.getCurrentOrStartNew().execute(AccessFlowStep::access, AccessFlowStep.class);
    }

}
