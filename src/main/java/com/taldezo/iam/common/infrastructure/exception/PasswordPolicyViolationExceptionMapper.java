/*
 * Answers a PasswordPolicyViolationException with 400 Bad Request and the PASSWORD_POLICY_VIOLATED
 * error code. Before that, it logs the normalized request path and the exception message at info
 * level.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.service.password.PasswordPolicyViolationException;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.apache.commons.lang3.Strings;

@Provider
public final class PasswordPolicyViolationExceptionMapper implements ExceptionMapper<PasswordPolicyViolationException> {
    private static final ELogger LOG = ELoggerFactory.getLogger(PasswordPolicyViolationExceptionMapper.class);
    /**
     * This is resolved through a provider on each call, so that the path logged is the one of the
     * request currently being answered.
     */
    private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;

    @Inject
    public PasswordPolicyViolationExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        this.uriInfo = uriInfo;
    }

    @Override
    public Response toResponse(PasswordPolicyViolationException exception) {
        // A path like "users/42" is logged as "/users/42", while one already starting with a slash
        // is unchanged; LogUtil.logSafeQuote is applied before it enters the message.
        String requestPath = LogUtil.logSafeQuote(Strings.CS.prependIfMissing(uriInfo.get().getPath(), "/"));
        LOG.info(LogTypes.REST_EXCEPTION_HANDLER,
                "Password policy violation during call to " + requestPath + ": " + exception.getMessage());

        return ErrorResponse.badRequest().errorCode(IamRestErrorCode.PASSWORD_POLICY_VIOLATED).build().toResponse();
    }
}
