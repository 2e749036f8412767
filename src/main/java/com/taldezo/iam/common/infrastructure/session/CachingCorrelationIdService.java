/*
 * Keeps the session ID stable for the lifetime of an HTTP session by caching it as a session
 * attribute. Request and correlation IDs are passed through to CorrelationIdServiceImpl unchanged.
 */
package com.taldezo.iam.common.infrastructure.session;

import com.taldezo.iam.common.domain.model.request.CorrelationId;
import com.taldezo.iam.common.domain.model.request.RequestId;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.service.session.CorrelationIdService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpSession;

import java.util.Optional;

public final class CachingCorrelationIdService implements CorrelationIdService {

   // Constants

   private static final String GSID_SESSION_ATTRIBUTE_NAME = "GSID";

   // Fields

   private final Provider<CorrelationIdServiceImpl> delegate;
   private final Provider<HttpSession> session;

   // Constructors

   @Inject
   public CachingCorrelationIdService(Provider<CorrelationIdServiceImpl> delegate, Provider<HttpSession> session) {
      this.delegate = delegate;
      this.session = session;
   }

   // Methods

   @Override
   public SessionId determineNewSessionId() {
      // On the first call in a session the attribute is missing, so the delegate supplies an ID,
      // either taken from the request or freshly generated. Its string form is then stored. Later
      // calls rebuild the SessionId from that string and never reach the delegate.
      return Optional.ofNullable((String) this.session.get().getAttribute(GSID_SESSION_ATTRIBUTE_NAME))
                     .map(SessionId::new)
                     .orElseGet(() -> {
                        SessionId newSessionId = this.delegate.get().determineNewSessionId();
                        this.session.get().setAttribute(GSID_SESSION_ATTRIBUTE_NAME, newSessionId.id());
                        return newSessionId;
                     });
   }

   @Override
   public RequestId determineRequestId() {
      return this.delegate.get().determineRequestId();
   }

   @Override
   public CorrelationId determineCorrelationId() {
      return this.delegate.get().determineCorrelationId();
   }
}
