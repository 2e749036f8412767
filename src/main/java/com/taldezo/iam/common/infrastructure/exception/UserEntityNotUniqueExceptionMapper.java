/*
 * Answers a UserEntityNotUniqueException with 409 Conflict and the USER_NOT_UNIQUE error code.
 * Which log line is written depends on whether the exception carries a user id.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotUniqueException;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.apache.commons.lang3.Strings;

@Provider
public class UserEntityNotUniqueExceptionMapper implements ExceptionMapper<UserEntityNotUniqueException> {
    private static final ELogger LOG = ELoggerFactory.getLogger(UserEntityNotUniqueExceptionMapper.class);
    /**
     * This provider is resolved on each call, so the path logged is the one of the request being
     * answered.
     */
    private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;

    @Inject
    public UserEntityNotUniqueExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        this.uriInfo = uriInfo;
    }

    @Override
    public Response toResponse(UserEntityNotUniqueException exception) {
        String requestPath = LogUtil.logSafeQuote(Strings.CS.prependIfMissing(uriInfo.get().getPath(), "/"));
        // getUserId returns an Optional. When it holds an id, the log names that user, quoted like
        // the path; when it is empty, the log falls back to the exception message.
        if (exception.getUserId().isPresent()) {
            LOG.info(LogTypes.REST_EXCEPTION_HANDLER, "User " + LogUtil.logSafeQuote(exception.getUserId().get())
                    + " already exists during call to " + requestPath);
        } else {
            LOG.info(LogTypes.REST_EXCEPTION_HANDLER,
                    "User not unique during call to " + requestPath + ": " + exception.getMessage());
        }

        // Both log branches end in the same 409 response, and nothing from the exception is passed
        // into it.
        return ErrorResponse.conflict().errorCode(IamRestErrorCode.USER_NOT_UNIQUE).build().toResponse();
    }
}
