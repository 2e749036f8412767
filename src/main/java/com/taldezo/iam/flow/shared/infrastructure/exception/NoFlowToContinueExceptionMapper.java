/*
 * JAX-RS mapper for NoFlowToContinueException: it logs a fixed info message and answers 403
 * Forbidden with the NO_FLOW_TO_CONTINUE error code.
 */
package com.taldezo.iam.flow.shared.infrastructure.exception;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.domain.model.session.NoFlowToContinueException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
public class NoFlowToContinueExceptionMapper implements ExceptionMapper<NoFlowToContinueException> {

    private static final ELogger LOG = ELoggerFactory.getLogger(NoFlowToContinueExceptionMapper.class);

    @Override
    public Response toResponse(NoFlowToContinueException exception) {
        LOG.info("Expected flow to continue, but no current flow active. Probably session timeout.");
        // Unlike the other flow mappers it has a dedicated error code, so clients can tell a
        // missing flow apart from an unexpected call.
        return ErrorResponse.forbidden()
                .errorCode(IamRestErrorCode.NO_FLOW_TO_CONTINUE)
                .build()
                .toResponse();
    }

}
