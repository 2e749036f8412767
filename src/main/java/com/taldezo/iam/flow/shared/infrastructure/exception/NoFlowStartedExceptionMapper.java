/*
 * JAX-RS mapper for NoFlowStartedException: it logs a fixed info message and answers 403 Forbidden
 * with the UNEXPECTED_CALL error code.
 */
package com.taldezo.iam.flow.shared.infrastructure.exception;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.domain.model.flow.NoFlowStartedException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
public final class NoFlowStartedExceptionMapper
        implements ExceptionMapper<NoFlowStartedException> {

    private static final ELogger LOG = ELoggerFactory.getLogger(NoFlowStartedExceptionMapper.class);

    @Override
    public Response toResponse(NoFlowStartedException exception) {
        LOG.info("Cannot handle requests to flow endpoints before a flow has been started.");
        // Uses the same error code as the exclusive-right and multi-flow-type mappers, so clients
        // cannot tell these cases apart by code alone.
        return ErrorResponse.forbidden()
                .errorCode(IamRestErrorCode.UNEXPECTED_CALL)
                .build()
                .toResponse();
    }
}
