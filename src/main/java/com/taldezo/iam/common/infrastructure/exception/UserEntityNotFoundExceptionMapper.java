/*
 * Answers a UserEntityNotFoundException with 404 Not Found and the USER_NOT_FOUND error code.
 * Before that, it logs the request path together with the id of the user that was not found.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotFoundException;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.apache.commons.lang3.Strings;

@Provider
public final class UserEntityNotFoundExceptionMapper implements ExceptionMapper<UserEntityNotFoundException> {
    private static final ELogger LOG = ELoggerFactory.getLogger(UserEntityNotFoundExceptionMapper.class);
    /**
     * This is resolved through a provider per call, so the path logged is that of the request
     * currently failing.
     */
    private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;

    @Inject
    public UserEntityNotFoundExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        this.uriInfo = uriInfo;
    }

    @Override
    public Response toResponse(UserEntityNotFoundException exception) {
        String requestPath = LogUtil.logSafeQuote(Strings.CS.prependIfMissing(uriInfo.get().getPath(), "/"));
        // The user id comes from the exception and, like the path, goes through
        // LogUtil.logSafeQuote before it enters the log line. The exception message itself is not
        // logged here.
        LOG.info(LogTypes.REST_EXCEPTION_HANDLER,
                "User " + LogUtil.logSafeQuote(exception.getUserId()) + " not found during call to " + requestPath);

        return ErrorResponse.notFound().errorCode(IamRestErrorCode.USER_NOT_FOUND).build().toResponse();
    }
}
