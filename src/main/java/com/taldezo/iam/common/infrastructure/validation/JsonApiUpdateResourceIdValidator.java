package com.taldezo.iam.common.infrastructure.validation;

import ch.ergon.restal.jsonapi.document.error.ErrorData;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

/**
 * Validator to check the consistency of the id between the json object and the url.
 */
public final class JsonApiUpdateResourceIdValidator {

    private final ValidationToErrorMapper errorMapper;

    @Inject
    public JsonApiUpdateResourceIdValidator(final ValidationToErrorMapper errorMapper) {
        this.errorMapper = errorMapper;
    }

    /**
     * Validates if the ids from the URI is consistent with the object in the body.
     *
     * @param uriId           the id from the URI
     * @param requestDocument body object
     * @return optional with error response if id in the body and the URI aren't equal or the id is missing in the body.
     *         Empty otherwise
     */
    public Optional<Response> validate(final String uriId, final RequestDocument<?> requestDocument) {
        // This check must stay before the equality test, which would otherwise throw on a null
        // body id.
        if (requestDocument.getData().getId() == null) {
            // Missing id is reported as a validation error pointing at "/data/id". The result is a
            // required-field error, not a conflict.
            final Response errorResponse = errorMapper.mapToResponse(List.of(
                    ValidatorError.validatorError(
                            "/data/id",
                            GenericError.REQUIRED))
            );
            return Optional.of(errorResponse);
        }

        // Exact, case-sensitive string comparison. A null uriId also lands here and yields a
        // conflict.
        if (!requestDocument.getData().getId().equals(uriId)) {
            // The error entry carries status 409, matching the conflict response built below.
            final ErrorData errorData = ErrorData.builder()
                    .status(Response.Status.CONFLICT.getStatusCode())
                    .build();
            return Optional.of(
                    ErrorResponse.conflict()
                            .error(errorData)
                            .build()
                            .toResponse()
            );
        }

        // Empty means the ids agree and the update may proceed.
        return Optional.empty();
    }
}
