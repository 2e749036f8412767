/*
 * Catches any exception not taken by a more specific mapper and redirects with 302 to the
 * configured error page. A ViolationException is treated as expected and logged at info with its
 * message only. Anything else is logged at error with its full stack trace.
 */
package com.taldezo.iam.saml2.infrastructure.exception;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.Saml2ErrorUri;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Catches all exceptions thrown by SAML resources and redirects to a global
 * static error page.
 */
@Provider
public final class Saml2ExceptionMapper implements ExceptionMapper<Exception> {
    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2ExceptionMapper.class);

    private final jakarta.inject.Provider<Saml2ErrorUri> errorUri;

    @Inject
    public Saml2ExceptionMapper(jakarta.inject.Provider<Saml2ErrorUri> errorUri) {
        this.errorUri = errorUri;
    }

    @Override
    public Response toResponse(final Exception exception) {
        // instanceof also matches subclasses of ViolationException, so they skip the stack trace
        // too.
        if (exception instanceof ViolationException) {
            logWithoutStackTrace(exception);
        } else {
            logWithStackTrace(exception);
        }

        return Response
                .status(Response.Status.FOUND)
                .header("Location", errorUri.get().getUri())
                .build();
    }

    /**
     * The message is concatenated as it is, so a null message appears as the text null.
     */
    private void logWithoutStackTrace(Exception exception) {
        // don't include stack trace for expected exceptions
        LOG.info(LogTypes.REST_EXCEPTION_HANDLER, "Exception occurred during SAML 2.0: " + exception.getMessage());
    }

    private void logWithStackTrace(Exception exception) {
        LOG.error(LogTypes.REST_EXCEPTION_HANDLER, "Exception occurred during SAML 2.0", exception);
    }
}
