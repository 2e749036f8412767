/*
 * Adapts the error response for a failed authentication flow: it exposes the next step as meta
 * data and turns a NOT_AUTHORIZED error into HTTP 401 with a WWW-Authenticate header.
 */
package com.taldezo.iam.authentication.infrastructure.mapper;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.domain.model.result.NotAuthorizedData;
import com.taldezo.iam.flow.infrastructure.transfer.response.FlowResponseTransformer;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

public final class AuthenticationFlowResponseTransformer implements FlowResponseTransformer {

    @Inject
    public AuthenticationFlowResponseTransformer() {
    }

    public void transformErrorResponse(FlowResult result, ErrorResponse.ErrorResponseBuilder builder) {
        result.nextStep().ifPresent(nextStep -> builder.meta("nextAuthStep", nextStep.name()));

        // The header value comes from NotAuthorizedData when the result's data is of that type;
        // otherwise the literal "None" is used, so a 401 never lacks the header.
        String wwwAuthenticate = result.data().filter(NotAuthorizedData.class::isInstance)
                .map(NotAuthorizedData.class::cast)
                .map(NotAuthorizedData::wwwAuthenticate)
                .orElse("None");

        // Any other error, or none at all, leaves status and headers as the builder had them.
        result.error().filter(e -> e.equals(GenericStepError.NOT_AUTHORIZED))
                .ifPresent(e -> builder
                        .status(Response.Status.UNAUTHORIZED)
                        .header(HttpHeaders.WWW_AUTHENTICATE, wwwAuthenticate));
    }
}
