/*
 * Supplies a FlowCompletionService whose completion hook does nothing, built through injection
 * with no dependencies.
 */
package com.taldezo.iam.flow.domain.service;

import jakarta.inject.Inject;

public final class EmptyFlowCompletionService implements FlowCompletionService {

    @Inject
    public EmptyFlowCompletionService() {
        super();
    }

    @Override
    public void handleSuccessfulFlowCompletion() {
    }
}
