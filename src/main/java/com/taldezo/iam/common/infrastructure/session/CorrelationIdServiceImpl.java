package com.taldezo.iam.common.infrastructure.session;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.logs.CorrelationIdSettings;
import com.taldezo.iam.common.domain.model.request.CorrelationId;
import com.taldezo.iam.common.domain.model.request.RequestId;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.service.request.HttpRequestInformationService;
import com.taldezo.iam.common.domain.service.session.CorrelationIdService;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>This class implements the task of determining the current request ID, session ID and correlation ID. This is,
 * for each request:
 * <pre>
 *   determineRequestId():
 *      1. Try to retrieve the request ID from the request object; return it if existing.
 *      2. Otherwise, use the request ID from the HTTP request; store and return it.
 *      3. Otherwise, create a "fresh" request ID; store and return it.
 *
 *   determineNewSessionId():
 *      1. Use the session ID from the HTTP request header/cookie if present.
 *      2. Otherwise, create a new session ID.
 * </pre>
 */
public final class CorrelationIdServiceImpl implements CorrelationIdService {

   private static final ELogger LOG = ELoggerFactory.getLogger(CorrelationIdServiceImpl.class);

   // Constants

   private static final String RID_REQUEST_ATTRIBUTE_NAME = "RID";

   // Fields

   private final Provider<HttpServletRequest> request;
   private final Provider<HttpRequestInformationService> requestInformationService;
   private final Provider<Optional<CorrelationIdSettings>> correlationIdSettingsProvider;

   // Constructors

   @Inject
   public CorrelationIdServiceImpl(@NonNull Provider<HttpServletRequest> request,
                                  @NonNull Provider<HttpRequestInformationService> requestInformationService,
                                  @NonNull Provider<Optional<CorrelationIdSettings>> correlationIdSettingsProvider) {
      this.request = request;
      this.requestInformationService = requestInformationService;
      this.correlationIdSettingsProvider = correlationIdSettingsProvider;
   }

   // Public Methods

   @Override
   public SessionId determineNewSessionId() {
      // An ID supplied by the request header or cookie always wins over generating one.
      Optional<SessionId> sessionId = this.requestInformationService.get().getSessionId();
      if (sessionId.isPresent()) {
         SessionId sessionIdFromRequest = sessionId.get();
         LOG.debug("Using session ID \"" + sessionIdFromRequest.id() + "\" from HTTP request header/cookie.");
         return sessionIdFromRequest;
      } else {
         // did not get session ID from request: create a new one
         SessionId newSessionId = SessionId.generateSessionId();
         LOG.debug("Created new session ID: \"" + newSessionId.id() + "\".");
         return newSessionId;
      }
   }

   @Override
   public RequestId determineRequestId() {
      // The "RID" request attribute caches the ID for the rest of this request, so a generated ID
      // stays the same across calls. The cast assumes only RequestId values are stored under this
      // name.
      RequestId currentId = (RequestId) request().getAttribute(RID_REQUEST_ATTRIBUTE_NAME);
      if (currentId != null) {
         return currentId;
      }

      RequestId requestId = this.requestInformationService.get().getRequestId().orElseGet(RequestId::generateRequestId);
      request().setAttribute(RID_REQUEST_ATTRIBUTE_NAME, requestId);
      return requestId;
   }

   @Override
   public CorrelationId determineCorrelationId() {
      Optional<CorrelationIdSettings> settings = this.correlationIdSettingsProvider.get();

      // No settings means correlation IDs are not configured, and the unset value is returned
      // without reading any header.
      if (settings.isEmpty()) {
         return CorrelationId.UNSET_CORRELATION_ID;
      } else {
         return extractCorrelationIdFromHeader(settings.get());
      }
   }

   // Non-Public Methods

   private CorrelationId extractCorrelationIdFromHeader(CorrelationIdSettings settings) {
      String corrId = request().getHeader(settings.headerName());
      // A missing header (null) and an empty value are both treated as absent.
      if (!StringUtils.isEmpty(corrId)) {
         // The whole value must match the pattern (matches, not find). For example, with pattern
         // [a-z]+ the value "abc1" is rejected.
         if (isValidCorrelationId(corrId, settings.validationPattern())) {
            LOG.debug("Extracted correlation ID " + LogUtil.quote(corrId) + " from request header "
                      + LogUtil.quote(settings.headerName()));
            return new CorrelationId(corrId);
         } else {
            // An invalid value is never used, only logged, and it is quoted with logSafeQuote
            // rather than the quote used for validated values.
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Invalid correlation ID " + LogUtil.logSafeQuote(corrId)
                                                       + " in header " + LogUtil.quote(settings.headerName())
                                                       + "; ignoring");
            return CorrelationId.UNSET_CORRELATION_ID;
         }
      } else {
         LOG.debug("Did not find expected correlation ID header " + LogUtil.quote(settings.headerName())
                   + " in request.");
         return CorrelationId.UNSET_CORRELATION_ID;
      }
   }

   private HttpServletRequest request() {
      return this.request.get();
   }

   private static boolean isValidCorrelationId(String corrId, Pattern validationPattern) {
      return validationPattern.matcher(corrId).matches();
   }
}
