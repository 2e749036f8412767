/*
 * Reads, writes and deletes the IAM session cookie, whose value is a session state ID and a nonce
 * joined by a hyphen. Reading never fails on a bad value: it returns an empty Optional after a
 * length check, a split on the separator and validation of both parts. Writing builds the value in
 * the same order, so a written cookie parses back into the same pair.
 */
package com.taldezo.iam.common.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.cookie.SameSitePolicy;
import com.taldezo.iam.common.domain.model.session.SessionNonce;
import com.taldezo.iam.common.domain.model.state.SessionStateId;
import com.taldezo.iam.common.infrastructure.util.CookieUtil;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;
import java.util.regex.Pattern;

public final class IamSessionCookieHelper {

   // Constants

   public static final String IAM_SESSION_COOKIE_NAME = "iam-session-id";

   private static final String SEPARATOR = "-";
   // session state id, separator and nonce
   private static final int LENGTH = SessionStateId.SESSION_STATE_ID_LENGTH + SEPARATOR.length() + SessionNonce.NONCE_LENGTH;
   private static final ELogger LOG = ELoggerFactory.getLogger(IamSessionCookieHelper.class);

   // Constructors

   private IamSessionCookieHelper() {

   }

   // Public Methods

   public static Optional<IamSessionCookie> readIamSessionCookie(HttpServletRequest request) {
      // Empty when the cookie is absent or its value is rejected by parseCookie.
      return Optional.ofNullable(ServletUtils.getCookie(request, IAM_SESSION_COOKIE_NAME))
                     .map(Cookie::getValue)
                     .flatMap(IamSessionCookieHelper::parseCookie);
   }

   public static void writeIamSessionCookie(IamSessionCookie sessionCookie,
                                            HttpServletRequest request,
                                            HttpServletResponse response,
                                            SameSitePolicy sameSitePolicy) {
      // Headers can no longer change once the response is committed, so this throws
      // FailureException rather than silently losing the cookie.
      if (response.isCommitted()) {
         throw new FailureException("Unable to write session cookie: response already committed.");
      }

      SessionStateId sessionStateId = sessionCookie.sessionStateId();
      SessionNonce nonce = sessionCookie.nonce();
      Cookie cookie = new Cookie(IAM_SESSION_COOKIE_NAME, sessionStateId.id() + SEPARATOR + nonce.nonce());

      // An empty context path becomes "/" so the cookie covers the whole host; otherwise it is
      // scoped to the application's context path.
      cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
      cookie.setHttpOnly(true);
      // Secure follows the request, so over plain HTTP the cookie is still sent.
      cookie.setSecure(request.isSecure());

      // Routed through CookieUtil so that the given SameSite policy is applied to the cookie.
      CookieUtil.setCookie(response, cookie, sameSitePolicy);
      LOG.debug("Setting session ID cookie");
   }

   public static void deleteIamSessionCookie(HttpServletRequest request, HttpServletResponse response) {
      ServletUtils.deleteCookie(request, response, IAM_SESSION_COOKIE_NAME);
   }

   // Non-Public Methods

   private static Optional<IamSessionCookie> parseCookie(String cookieValue) {
      // The cheap check runs first: the value must be exactly the state ID length plus one
      // separator character plus the nonce length.
      if (cookieValue.length() != LENGTH) {
         LOG.debug("Session ID cookie has the wrong length, ignoring.");
         return Optional.empty();
      }

      // Limit 3 keeps any second separator visible, so "a-b-c-d" yields three tokens ("a", "b",
      // "c-d") and is rejected. A value without a hyphen yields one token.
      String[] tokens = cookieValue.split(Pattern.quote(SEPARATOR), 3);
      if (tokens.length != 2) {
         LOG.debug("Invalid session ID cookie not containing exactly one separator, ignoring.");
         return Optional.empty();
      }

      // Both parts must pass their own validators; matching the length alone does not guarantee
      // each part has the right size or characters.
      if (!SessionStateId.isValidStateRepositoryKey(tokens[0]) || !SessionNonce.isValidNonce(tokens[1])) {
         LOG.debug("Invalid session ID cookie, ignoring.");
         return Optional.empty();
      }

      return Optional.of(new IamSessionCookie(new SessionStateId(tokens[0]), new SessionNonce(tokens[1])));
   }

   // Nested Types

   public record IamSessionCookie(SessionStateId sessionStateId, SessionNonce nonce) {
   }
}
