/*
 * Handles Jakarta Bean Validation failures that reach the REST layer. It logs the request path
 * with a summary of what failed at info level, then answers with a 302 redirect to the configured
 * error page. The summary comes from getDetails, which lists constraint messages when the
 * exception carries them and otherwise falls back to the cause text.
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
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.ValidationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Catches {@link ValidationException}s and redirects to a customizable
 * global static error page.
 */
@Provider
public class ValidationExceptionMapper implements ExceptionMapper<ValidationException> {
    private static final ELogger LOG = ELoggerFactory.getLogger(ValidationExceptionMapper.class);

    private final jakarta.inject.Provider<Saml2ErrorUri> errorUri;
    private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;

    @Inject
    public ValidationExceptionMapper(jakarta.inject.Provider<Saml2ErrorUri> errorUri,
                                     jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        this.errorUri = errorUri;
        this.uriInfo = uriInfo;
    }

    @Override
    public Response toResponse(ValidationException exception) {
        // The log layout matches the client-error mapper: path, then optional detail, then the
        // redirect note.
        LOG.info(EDefaultLogType.GENERIC_LOG_TYPE, "Invalid request received to "
                + LogUtil.logSafeQuote(uriInfo.get().getAbsolutePath())
                + getDetails(exception)
                + ". Redirecting to error page.");
        return Response
                .status(Response.Status.FOUND)
                .header("Location", errorUri.get().getUri())
                .build();
    }

    /**
     * For constraint violations, the messages are joined in the set's iteration order. For
     * example, "must not be null" and "size must be between 1 and 10" give ": must not be null;
     * size must be between 1 and 10". An empty set still yields ": " alone.
     */
    private String getDetails(ValidationException exception) {
        if (exception instanceof ConstraintViolationException cve) {
            return ": " + cve.getConstraintViolations()
                    .stream()
                    .map(ConstraintViolation::getMessage)
                    .collect(Collectors.joining("; "));
        } else {
            // as exception.getMessage() can be 'null' the 'final cause' is taken into account
            return Optional.ofNullable(ExceptionUtils.extractCause(exception))
                    .map(message -> ": " + message)
                    .orElse("");
        }
    }
}
