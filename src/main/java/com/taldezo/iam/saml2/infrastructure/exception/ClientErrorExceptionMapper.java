/*
 * Turns a JAX-RS ClientErrorException into a 302 redirect to the configured error page, after
 * logging the quoted request path and any detail the exception yields at info level. JAX-RS picks
 * the mapper whose type is nearest to the thrown exception. NotFoundException, a subclass,
 * therefore goes to its own mapper instead of this one.
 */
package com.taldezo.iam.saml2.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.util.ExceptionUtils;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.Saml2ErrorUri;

import jakarta.inject.Inject;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

/**
 * Catches {@link ClientErrorException}s and redirects to a customizable
 * global static error page.
 */
@Provider
public class ClientErrorExceptionMapper implements ExceptionMapper<ClientErrorException> {
    private static final ELogger LOG = ELoggerFactory.getLogger(ClientErrorExceptionMapper.class);

    private final jakarta.inject.Provider<Saml2ErrorUri> errorUri;
    private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;

    @Inject
    public ClientErrorExceptionMapper(jakarta.inject.Provider<Saml2ErrorUri> errorUri,
                                      jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        this.errorUri = errorUri;
        this.uriInfo = uriInfo;
    }

    @Override
    public Response toResponse(ClientErrorException exception) {
        // Only the path and detail text are recorded here, with no stack trace.
        LOG.info(EDefaultLogType.GENERIC_LOG_TYPE, "Client side problem in request to "
                + LogUtil.logSafeQuote(uriInfo.get().getAbsolutePath())
                + getDetails(exception)
                + ". Redirecting to error page.");
        return Response
                .status(Response.Status.FOUND)
                .header("Location", errorUri.get().getUri())
                .build();
    }

    // as exception.getMessage() can be 'null' the 'final cause' is taken into account
    private String getDetails(ClientErrorException exception) {
        // A null cause yields an empty string, so the log sentence continues straight after the
        // path. A cause text x yields ": x" appended after it.
        return Optional.ofNullable(ExceptionUtils.extractCause(exception))
                .map(message -> ": " + message)
                .orElse("");
    }
}
