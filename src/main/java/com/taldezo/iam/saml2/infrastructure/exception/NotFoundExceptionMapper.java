/*
 * Maps a JAX-RS NotFoundException to a 302 redirect to the configured error page, logging the
 * unmatched absolute path at warn level first. No exception text is logged, only the path. The
 * response has no body and relies on its Location header.
 */
package com.taldezo.iam.saml2.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.Saml2ErrorUri;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Catches {@link NotFoundException}s and redirects to a customizable
 * global static error page.
 */
@Provider
public class NotFoundExceptionMapper implements ExceptionMapper<NotFoundException> {
    private static final ELogger LOG = ELoggerFactory.getLogger(NotFoundExceptionMapper.class);

    private final jakarta.inject.Provider<Saml2ErrorUri> errorUri;
    private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;

    @Inject
    public NotFoundExceptionMapper(jakarta.inject.Provider<Saml2ErrorUri> errorUri,
                                   jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        this.errorUri = errorUri;
        this.uriInfo = uriInfo;
    }

    @Override
    public Response toResponse(final NotFoundException exception) {
        // The path comes from the request URI, so it passes through logSafeQuote before being
        // concatenated into the log line.
        LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Redirecting to error page since requested URI was not found: " +
                LogUtil.logSafeQuote(uriInfo.get().getAbsolutePath()));
        // Uses the same status and Location header as the sibling mappers in this package, so
        // these errors all end on one page.
        return Response
                .status(Response.Status.FOUND)
                .header("Location", errorUri.get().getUri())
                .build();
    }
}
