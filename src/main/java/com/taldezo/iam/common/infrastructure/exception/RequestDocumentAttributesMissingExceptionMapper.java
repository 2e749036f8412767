/*
 * Reports a RequestDocumentAttributesMissingException as a 400 validation failure with a single
 * REQUIRED error on the "attributes" field. The response is built through the
 * ValidationToErrorMapper, not through the base mapper's own response.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.GenericRestErrorCode;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.validation.ConstraintViolationType;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.common.infrastructure.mapper.PrefixFieldMapper;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.util.List;

@Provider
public class RequestDocumentAttributesMissingExceptionMapper
        extends BaseExceptionMapper<RequestDocumentAttributesMissingException> {
    private final ValidationToErrorMapper errorMapper;

    @Inject
    public RequestDocumentAttributesMissingExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo,
            ValidationToErrorMapper errorMapper) {
        // The status and VALIDATION_FAILED code handed to the base mapper match the ones set again
        // in toResponse, and toResponse does not call the base implementation.
        super(Response.Status.BAD_REQUEST, GenericRestErrorCode.VALIDATION_FAILED, uriInfo);

        this.errorMapper = errorMapper;
    }

    @Override
    public Response toResponse(RequestDocumentAttributesMissingException exception) {
        // The PrefixFieldMapper with prefix "data" makes the single "attributes" error point at a
        // field under the request document's "data" member, not at a top-level field.
        return errorMapper.withFieldToSourcePointerMapper(PrefixFieldMapper.builder().prefix("data").build())
                .useErrorCode(GenericRestErrorCode.VALIDATION_FAILED).withStatus(Response.Status.BAD_REQUEST)
                .mapToResponse(List.of(ValidatorError.validatorError("attributes", ConstraintViolationType.REQUIRED)));
    }
}
