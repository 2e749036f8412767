package com.taldezo.iam.flow.infrastructure.transfer.response;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;

/**
 * Customize the rest response of a flow in case of certain errors
 *
 */
public interface FlowResponseTransformer {

    /**
     * Implementations adjust the error response through the builder in place; nothing is returned.
     */
    void transformErrorResponse(FlowResult flowResult, ErrorResponse.ErrorResponseBuilder responseBuilder);
}
