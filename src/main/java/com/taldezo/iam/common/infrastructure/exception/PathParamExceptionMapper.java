/*
 * Handles Jersey's PathParamException, which Jersey raises when a path parameter cannot be
 * converted. It logs the normalized request path and the exception message, then answers with the
 * status Jersey already attached to the exception, without an error code.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.apache.commons.lang3.Strings;
import org.glassfish.jersey.server.ParamException;

@Provider
public final class PathParamExceptionMapper implements ExceptionMapper<ParamException.PathParamException> {
    private static final ELogger LOG = ELoggerFactory.getLogger(PathParamExceptionMapper.class);
    /**
     * This provider is resolved per call, so the logged path belongs to the request that failed.
     */
    private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;

    @Inject
    public PathParamExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        this.uriInfo = uriInfo;
    }

    @Override
    public Response toResponse(ParamException.PathParamException exception) {
        String requestPath = LogUtil.logSafeQuote(Strings.CS.prependIfMissing(uriInfo.get().getPath(), "/"));
        LOG.info(LogTypes.REST_EXCEPTION_HANDLER, "Answered call to " + requestPath + " with " + exception.getMessage()
                + ". Error during evaluation of PathParam.");

        // The status is copied from the exception's own response, so a 404 set by Jersey stays 404
        // in the ErrorResponse; this mapper never picks a status of its own.
        return ErrorResponse.builder().status(Response.Status.fromStatusCode(exception.getResponse().getStatus()))
                .build().toResponse();
    }
}
