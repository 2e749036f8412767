/*
 * JAX-RS mapper for FlowNotAllowedException: it logs a fixed info message and answers 403
 * Forbidden with the FLOW_START_NOT_ALLOWED error code.
 */
package com.taldezo.iam.flow.shared.infrastructure.exception;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.domain.service.FlowNotAllowedException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
public final class FlowNotAllowedExceptionMapper
        implements ExceptionMapper<FlowNotAllowedException> {

    private static final ELogger LOG = ELoggerFactory.getLogger(FlowNotAllowedExceptionMapper.class);

    @Override
    public Response toResponse(FlowNotAllowedException exception) {
        LOG.info("Not allowed to start flow because the user session already contains data.");
        // No detail from the exception reaches either the log or the response.
        return ErrorResponse.forbidden()
                .errorCode(IamRestErrorCode.FLOW_START_NOT_ALLOWED)
                .build()
                .toResponse();
    }
}
