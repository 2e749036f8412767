/*
 * Adds the name of a flow result's next step to an error response as the "nextStep" meta entry.
 * Results without a next step leave the builder unchanged.
 */
package com.taldezo.iam.flow.infrastructure.mapper;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.infrastructure.transfer.response.FlowResponseTransformer;

import jakarta.inject.Inject;

public final class DefaultFlowResponseTransformer implements FlowResponseTransformer {

    @Inject
    public DefaultFlowResponseTransformer() {
    }

    @Override
    public void transformErrorResponse(FlowResult result, ErrorResponse.ErrorResponseBuilder builder) {
        result.nextStep().ifPresent(nextStep -> builder.meta("nextStep", nextStep.name()));
    }
}
