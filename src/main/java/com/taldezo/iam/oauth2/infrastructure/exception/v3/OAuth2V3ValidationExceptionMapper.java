/*
 * Maps every validation failure on the OAuth 2.0 v3 requests to a bodiless 404, so invalid input
 * gets the same answer as an unknown resource. Before responding, it writes one info log line with
 * the log-safe quoted absolute path plus details. Constraint violations are listed by their
 * messages, and other validation exceptions contribute their extracted cause text.
 */
package com.taldezo.iam.oauth2.infrastructure.exception.v3;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.util.ExceptionUtils;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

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
 * Exception mapper which produces {@code 404 (not found)} response for any {@link ValidationException}, logging the details if available.
 */
@Provider
public final class OAuth2V3ValidationExceptionMapper implements ExceptionMapper<ValidationException> {

   private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2V3ValidationExceptionMapper.class);

   private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;

   @Inject
   public OAuth2V3ValidationExceptionMapper(final jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
      this.uriInfo = uriInfo;
   }

   @Override
   public Response toResponse(final ValidationException exception) {
      LOG.info(EDefaultLogType.GENERIC_LOG_TYPE, "Validation error while handling OAuth 2.0 request " + LogUtil.logSafeQuote(
               uriInfo.get().getAbsolutePath()) + getDetails(exception));
      // The status is 404 rather than 400, and the response has no body.
      return Response.status(Response.Status.NOT_FOUND).build();
   }

   private String getDetails(final ValidationException exception) {
      // The violation messages are joined with "; ". For example, "must not be null" and "invalid"
      // give ": must not be null; invalid", in whatever order the set iterates. An empty violation
      // set still yields a bare ": ".
      if (exception instanceof ConstraintViolationException cve) {
         return ": " + cve.getConstraintViolations()
                  .stream()
                  .map(ConstraintViolation::getMessage)
                  .collect(Collectors.joining("; "));
      } else {
         // The suffix is empty when no cause text can be extracted.
         return Optional.ofNullable(ExceptionUtils.extractCause(exception)).map(message -> ": " + message).orElse("");
      }
   }
}
