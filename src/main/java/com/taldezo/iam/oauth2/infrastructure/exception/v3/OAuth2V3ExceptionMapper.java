/*
 * Acts as a catch-all mapper for OAuth 2.0 v3 endpoint exceptions that no more specific mapper
 * claims, and answers with a bare status and no body. The checks run in order. An unknown URL or
 * an unconfigured authorization server gives 404 and a debug log entry, and anything else gives
 * 500 and an info log entry. Each log line quotes the request's external absolute path through a
 * log-safe helper.
 */
package com.taldezo.iam.oauth2.infrastructure.exception.v3;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.util.ExceptionUtils;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.infrastructure.validation.UnconfiguredAuthorizationServerException;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

/**
 * Exception mapper for exceptions thrown by the OAuth 2.0 v3 endpoints: answers "not found" for unknown URLs and
 * {@link UnconfiguredAuthorizationServerException}, "internal server error" for all other exceptions.
 *
 */
@Provider
public final class OAuth2V3ExceptionMapper implements ExceptionMapper<Exception> {

   private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2V3ExceptionMapper.class);

   /**
    * Resolved only while a log message is being built, to get the path of the failing request.
    */
   private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;

   @Inject
   public OAuth2V3ExceptionMapper(final jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
      this.uriInfo = uriInfo;
   }

   @Override
   public Response toResponse(final Exception exception) {
      if (exception instanceof NotFoundException) {
         LOG.debug("URL not found: " + LogUtil.logSafeQuote(uriInfo.get().getAbsolutePath()));
         return Response.status(Response.Status.NOT_FOUND).build();
      }
      // Gives the same bare 404 as an unknown URL, but the log line also includes the exception
      // message.
      if (exception instanceof UnconfiguredAuthorizationServerException) {
         LOG.debug("Invalid request: " + LogUtil.logSafeQuote(uriInfo.get().getAbsolutePath()) + ": " + exception.getMessage());
         return Response.status(Response.Status.NOT_FOUND).build();
      }
      // all other cases: log as "INFO" and answer 500 (Internal Server Error)
      LOG.info(EDefaultLogType.GENERIC_LOG_TYPE,
               "Exception while handling OAuth 2.0 request " + LogUtil.logSafeQuote(uriInfo.get().getAbsolutePath()) + getDetails(
                        exception));
      // No detail is sent to the client. The cause appears only in the log.
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
   }

   /**
    * Yields ": " followed by the cause text. For example, a cause of "timeout" gives ": timeout".
    * When extractCause returns null, the suffix is empty and the log line ends at the quoted path.
    */
   private String getDetails(final Exception exception) {
      return Optional.ofNullable(ExceptionUtils.extractCause(exception)).map(message -> ": " + message).orElse("");
   }
}
