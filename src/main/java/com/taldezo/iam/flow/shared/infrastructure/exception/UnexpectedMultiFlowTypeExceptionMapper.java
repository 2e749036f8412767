/*
 * JAX-RS mapper for UnexpectedMultiFlowTypeException: it logs the actual and expected multi-flow
 * types and answers 403 Forbidden with the UNEXPECTED_CALL error code.
 */
package com.taldezo.iam.flow.shared.infrastructure.exception;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.domain.service.UnexpectedMultiFlowTypeException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
public final class UnexpectedMultiFlowTypeExceptionMapper
        implements ExceptionMapper<UnexpectedMultiFlowTypeException> {

    private static final ELogger LOG = ELoggerFactory.getLogger(UnexpectedMultiFlowTypeExceptionMapper.class);

    @Override
    public Response toResponse(final UnexpectedMultiFlowTypeException exception) {
        // Both type values are written into the log line as they are, with no quoting helper,
        // while the response omits them.
        LOG.info(String.format("Aborted multi-flow session because its type ('%s') did not match the expected one ('%s').",
            exception.getActualType(),
            exception.getExpectedType()));
        return ErrorResponse.forbidden()
            .errorCode(IamRestErrorCode.UNEXPECTED_CALL)
            .build()
            .toResponse();
    }
}
