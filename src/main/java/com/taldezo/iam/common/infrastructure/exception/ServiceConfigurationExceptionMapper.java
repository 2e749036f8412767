/*
 * Answers a ServiceConfigurationException with 501 Not Implemented and no error code. Before that,
 * it logs the normalized request path and the exception message at info level.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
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

@Provider
public final class ServiceConfigurationExceptionMapper implements ExceptionMapper<ServiceConfigurationException> {
    private static final ELogger LOG = ELoggerFactory.getLogger(ServiceConfigurationExceptionMapper.class);
    /**
     * This is fetched through a provider on each call, so the path logged is the one of the
     * request being answered.
     */
    private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;

    @Inject
    public ServiceConfigurationExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        this.uriInfo = uriInfo;
    }

    @Override
    public Response toResponse(ServiceConfigurationException exception) {
        // "users/42" is logged as "/users/42", and a path with a leading slash is unchanged; the
        // result goes through LogUtil.logSafeQuote before use.
        String requestPath = LogUtil.logSafeQuote(Strings.CS.prependIfMissing(uriInfo.get().getPath(), "/"));
        LOG.info(LogTypes.REST_EXCEPTION_HANDLER,
                "Service not configured during call to " + requestPath + ": " + exception.getMessage());

        return ErrorResponse.notImplemented().build().toResponse();
    }
}
