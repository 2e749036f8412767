/*
 * Answers a RequestParseException with 400 Bad Request and the INVALID_REQUEST_FORMAT error code,
 * the same answer the Jackson mapper gives for unreadable JSON.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
public class RequestParseExceptionMapper implements ExceptionMapper<RequestParseException> {
    private static final ELogger LOG = ELoggerFactory.getLogger(RequestParseExceptionMapper.class);

    @Override
    public Response toResponse(RequestParseException exception) {
        // This mapper has no URI info, so only the message is logged, with no log type and no
        // request path.
        LOG.info(exception.getMessage());

        ErrorResponse errorResponse = ErrorResponse.badRequest().errorCode(IamRestErrorCode.INVALID_REQUEST_FORMAT)
                .build();
        return errorResponse.toResponse();
    }
}
