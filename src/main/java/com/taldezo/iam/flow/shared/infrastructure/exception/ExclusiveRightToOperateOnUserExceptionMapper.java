/*
 * JAX-RS mapper for ExclusiveRightToOperateOnUserException: it logs the affected user id at info
 * level and answers 403 Forbidden with the UNEXPECTED_CALL error code.
 */
package com.taldezo.iam.flow.shared.infrastructure.exception;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.domain.model.flow.ExclusiveRightToOperateOnUserException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
public final class ExclusiveRightToOperateOnUserExceptionMapper
        implements ExceptionMapper<ExclusiveRightToOperateOnUserException> {

    private static final ELogger LOG = ELoggerFactory.getLogger(ExclusiveRightToOperateOnUserExceptionMapper.class);

    @Override
    public Response toResponse(ExclusiveRightToOperateOnUserException exception) {
        // The user id is passed through LogUtil.logSafeQuote before it is put into the log line.
        LOG.info(String.format("Cannot start flow because right to operate on user %s exclusively could not be acquired.",
                LogUtil.logSafeQuote(exception.getUserId())));
        // The response body carries only the error code; neither the user id nor the exception
        // message is returned to the client.
        return ErrorResponse.forbidden()
                .errorCode(IamRestErrorCode.UNEXPECTED_CALL)
                .build()
                .toResponse();
    }
}
