/*
 * Adapts the federation library's SessionProvider contract to FlowFederationSession objects held
 * in a FlowFederationSessionRepository, which is fetched from the legacy plugin injector on every
 * use. Token-taking methods first convert the opaque token to a FlowFederationSession, throwing
 * for any other type. They then read or write that session's user ID, named multi-valued
 * properties or validity. createSession registers a fresh empty session and sets its user from the
 * principalName property. getSession(request) returns the repository's current session only if it
 * is valid. invalidateSession removes a valid session and always notifies the registered
 * listeners, which live in one set guarded by synchronizing on it.
 */
package com.taldezo.iam.saml2.infrastructure.plugin;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.application.dependency.injection.LegacyPluginInjectorFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionId;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;
import com.taldezo.iam.saml2.infrastructure.util.Saml2RequestThreadContext;
import com.sun.identity.plugin.session.SessionException;
import com.sun.identity.plugin.session.SessionListener;
import com.sun.identity.plugin.session.SessionProvider;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

@SuppressWarnings({
    "java:S3725" // Suppress "The search for Java annotations impacts performance"
})
public final class SessionProviderImpl implements SessionProvider {

  private static final ELogger LOG = ELoggerFactory.getLogger(SessionProviderImpl.class);
  // Listeners accumulate for the provider's lifetime and are never removed. addListener ignores
  // its token, so every listener hears about every invalidated session, and equal listeners
  // collapse into one entry.
  private final Set<SessionListener> listeners;

  public SessionProviderImpl() {
    listeners = new HashSet<>();
  }

  /**
   * This method returns the Principal Name from the SecurityToken.
   *
   * @param token
   *     authenticated user's session or security token.
   * @return Principal name associated with the session/security token.
   * @throws com.sun.identity.plugin.session.SessionException
   *     when unable to provide the Principal name.
   */
  @Override
  public String getPrincipalName(Object token) throws SessionException {
    // A session that exists but never had a user ID set, such as one still empty, makes this
    // throw.
    Optional<String> userId = toFlowFederationSession(token).getAuthenticatedUserId().map(UserId::getValue);
    if (userId.isEmpty()) {
      throw new SessionException("User ID is not present");
    }
    return userId.get();
  }

  /**
   * Returns the SecurityToken's property.
   *
   * @param token
   *     authenticated user's session or security token.
   * @param name
   *     name of the parameter.
   * @return value of the property, or <code>null</code> if the property is not present.
   * @throws com.sun.identity.plugin.session.SessionException
   *     when unable to provide the property value.
   * @throws UnsupportedOperationException
   *     for session-oriented providers.
   */
  @Override
  public String[] getProperty(Object token, String name) throws UnsupportedOperationException, SessionException {
    // A name with no stored values yields null rather than an empty array; a stored list of two
    // values becomes a two-element array in list order.
    return toFlowFederationSession(token).getValues(name)
        .map(ls -> ls.toArray(String[]::new))
        .orElse(null);
  }

  /**
   * Sets the SecurityToken/session's property.
   *
   * @param token
   *     authenticated user's session or security token.
   * @param name
   *     name of the parameter.
   * @param value
   *     value of the property.
   * @throws com.sun.identity.plugin.session.SessionException
   *     when unable to set the property value.
   * @throws UnsupportedOperationException
   *     for security-oriented providers.
   */
  @Override
  public void setProperty(Object token, String name, String[] value) throws UnsupportedOperationException,
      SessionException {
    toFlowFederationSession(token).setValues(name, Arrays.asList(value));
  }

  /**
   * Returns session of the user based on <code>HttpServletRequest</code>.
   *
   * @param request
   *     the <code>HttpServletRequest</code> for getting the <code>SSOToken</code>
   * @return session of the user.
   * @throws com.sun.identity.plugin.session.SessionException
   *     when unable to get valid session for the given user.
   */
  @Override
  public FlowFederationSession getSession(HttpServletRequest request) throws SessionException {
    // The request argument is not consulted; the repository alone decides which session is
    // current.
    Optional<FlowFederationSession> federationSession = repository().getFederationSession();

    if (federationSession.isEmpty()) {
      throw new SessionException("No federation session yet!");
    }
    // A stored but invalid session is rejected just like a missing one, only with a different
    // message.
    if (!federationSession.get().isValid()) {
      throw new SessionException("No authenticated session yet!");
    }
    return federationSession.get();
  }

  @Override
  public String getSessionID(Object token) {
    // Unlike the other token methods, a token of the wrong type here raises
    // IllegalArgumentException rather than SessionException.
    FlowFederationSession session = FlowFederationSession.toFlowFederationSessionOrThrow(token,
        () -> new IllegalArgumentException("Invalid session type"));
    return session.getSessionId().value();
  }

  /**
   * Invalidates the session.
   *
   * @param token
   *     authenticated user's token
   * @param request
   *     the <code>HttpServletRequest</code> of the client.
   * @param response
   *     the <code>HttpServletResponse</code> of the client.
   * @throws com.sun.identity.plugin.session.SessionException
   *     when unable to invalidate the given session.
   */
  @Override
  public void invalidateSession(Object token, HttpServletRequest request, HttpServletResponse response)
      throws SessionException {
    // A null token returns at once, so no listener is notified.
    if (token == null) {
      // just do nothing
      return;
    }

    // The finally block notifies listeners even when the token has the wrong type or the session
    // was already invalid. A conversion failure still propagates after the notification.
    try {
      FlowFederationSession federationSession = toFlowFederationSession(token);
      if (federationSession.isValid()) {
        federationSession.invalidate();
        // The session is marked invalid before the repository drops it, so any other holder of the
        // same object sees it as invalid.
        repository().removeFederationSession();
      }
    } finally {
      // Holding the set's lock keeps addListener from modifying it during iteration; listener
      // callbacks run while the lock is held.
      synchronized (listeners) {
        for (SessionListener listener : listeners) {
          listener.sessionInvalidated(token);
        }
      }
    }
  }

  /**
   * Checks if the session is valid.
   *
   * @param token
   *     the authenticated user's session.
   * @return <code>true</code> if the session is valid a boolean.
   * @throws SessionException
   *     when unable to validate the session.
   */
  @Override
  public boolean isValid(Object token) throws SessionException {
    return toFlowFederationSession(token).isValid();
  }

  /**
   * Returns session idle time left over in seconds.
   *
   * @param token
   *     authenticated user's session.
   * @return session idle time left over in seconds.
   */
  @Override
  public long getTimeLeft(Object token) {
    // noop
    return 0;
  }

  // Registers an empty session with the repository before any user is attached, so it starts
  // without an authenticated user ID.
  private static FlowFederationSession createNewFlowFederationSession() {
    FlowFederationSession federationSession = FlowFederationSession.emptySession();

    repository().putFederationSession(federationSession);

    LOG.debug("Added new federation session to httpSession");

    return federationSession;
  }

  /**
   * Adds a <code>SessionListener</code>.
   *
   * @param token
   *     the authenticated user's SSO token.
   * @param listener
   *     the <code>SessionListener</code> for listening to the session destroyed or idle timedout event.
   */
  @Override
  public void addListener(Object token, SessionListener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  /**
   * Returns a session given session ID.
   *
   * @param sessid
   *     the session ID.
   * @return a session object.
   * @throws com.sun.identity.plugin.session.SessionException
   *     when unable to identify the given session.
   */
  @Override
  public Object getSession(String sessid) throws SessionException {
    // Goes through getSession with the current thread's request, so the same existence and
    // validity checks apply first. The requested string is then wrapped as a
    // FlowFederationSessionId and compared by equals.
    FlowFederationSession ses = getSession(Saml2RequestThreadContext.getRequest());
    if (ses.getSessionId().equals(FlowFederationSessionId.federationSessionId(sessid))) {
      return ses;
    } else {
      throw new SessionException("Current sessionID does not match requested sessionID");
    }
  }

  /**
   * Creates a session for a user and returns the session.
   *
   * @param properties
   *     contains properties for creating the session.
   *     <table border='1' >
   *     <tr>
   *     <td width='50%'>Key</td>
   *     <td width='50%'>Possible Values</td>
   *     </tr>
   *     <tr>
   *     <td>principalName</td>
   *     <td>User ID.</td>
   *     </tr>
   *     </table>
   * @param request
   *     the <code>HttpServletRequest</code> of the client.
   * @param response
   *     the <code>HttpServletResponse</code> of the client.
   * @param queryString
   *     optional form parameters for POST profile.
   * @return the session of the user.
   */
  @SuppressWarnings("java:S2637") // we need to put a null value
  @Override
  public Object createSession(
      Map properties,
      HttpServletRequest request,
      HttpServletResponse response,
      StringBuffer queryString) {

    // The session is registered before its user is set. A missing principalName key hands null to
    // UserId.userId, and a non-String value fails the cast.
    FlowFederationSession federationSession = createNewFlowFederationSession();

    String principalName = (String) properties.get("principalName");
    federationSession.setAuthenticatedUserId(UserId.userId(principalName));

    return federationSession;
  }

  /**
   * Returns the URL that contains session information. This is used in cases where cookie support is disabled in user's
   * browser.
   *
   * @param token
   *     an authenticated user's session.
   * @param url
   *     the url that needs session information.
   * @return URL that contains session information.
   */
  @Override
  public String rewriteURL(Object token, String url) {
    // Returns the URL unchanged; no session data is ever encoded into it.
    return url;
  }

  /**
   * Sets the value of the load balancer cookie in the <code>HttpServletResponse</code>.
   *
   * @param response
   *     response for setting the load balancer cookie.
   */
  @Override
  public void setLoadBalancerCookie(HttpServletRequest request, HttpServletResponse response) {
    // Always throws, whatever the request and response.
    throw new UnsupportedOperationException("WSFederation's load balancer cookie not supported.");
  }

  // Looked up from the injector on every call rather than cached, so these static helpers need no
  // instance state.
  private static FlowFederationSessionRepository repository() {
    return LegacyPluginInjectorFactory.getInjector().getInstance(FlowFederationSessionRepository.class);
  }

  // The failure message names the token's actual class, for example "Invalid session type:
  // java.lang.String", or says "null" for a null token.
  private static FlowFederationSession toFlowFederationSession(Object ses) throws SessionException {
    return FlowFederationSession.toFlowFederationSessionOrThrow(
        ses,
        () -> new SessionException("Invalid session type: " + (ses == null ? "null" : ses.getClass().getName())));
  }

}
