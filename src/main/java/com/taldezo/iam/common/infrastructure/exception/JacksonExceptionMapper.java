/*
 * Turns a Jackson JsonProcessingException raised while reading a request into a 400 Bad Request
 * carrying the INVALID_REQUEST_FORMAT error code. Before answering, it logs the request path and
 * the parser message at info level.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.apache.commons.lang3.Strings;

@Provider
public final class JacksonExceptionMapper implements ExceptionMapper<JsonProcessingException> {
    private static final ELogger LOG = ELoggerFactory.getLogger(JacksonExceptionMapper.class);
    /**
     * This is injected as a provider so that each call to toResponse fetches the URI info of the
     * request being answered, not a value captured when the mapper was built.
     */
    private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;

    @Inject
    public JacksonExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        this.uriInfo = uriInfo;
    }

    @Override
    public Response toResponse(JsonProcessingException exception) {
        // A relative path such as "users/42" becomes "/users/42", and a path that already starts
        // with a slash is kept as is; the result is passed through LogUtil.logSafeQuote before it
        // goes into the log line.
        String requestPath = LogUtil.logSafeQuote(Strings.CS.prependIfMissing(uriInfo.get().getPath(), "/"));
        LOG.info(LogTypes.REST_EXCEPTION_HANDLER,
                "Invalid request format during call to " + requestPath + ": " + exception.getMessage());

        return ErrorResponse.badRequest().errorCode(IamRestErrorCode.INVALID_REQUEST_FORMAT).build().toResponse();
    }
}
