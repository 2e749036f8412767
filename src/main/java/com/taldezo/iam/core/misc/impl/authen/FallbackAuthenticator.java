/*
 * Tries a list of authenticators in order, moving to the next one when a result or exception
 * matches one of the enabled failover conditions. The position in the list and the current
 * authenticator's own session are kept in a private Session object, so a caller that passes the
 * same session back continues with the same authenticator and inner session. Each authenticate
 * call walks the list from that stored index, creating an inner session lazily, and returns the
 * first result that matches no failover condition. If every remaining authenticator is skipped,
 * the last result is returned.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.authen.certificate.ClientCertificateAuthenticator;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(description =
     "Combines two or more authenticator plugins in the way that the next authenticator in the list is tried "
           + "if one fails to authenticate. "
           + "<p>The reason of \"failing\" can be configured (see separate properties): </p>"
           + "<ul>"
           + " <li>Error during authentication process</li>"
           + " <li>User not found</li>"
           + " <li>User not valid (outside validity period or flagged as invalid)</li>"
           + " <li>Credential not assigned</li>"
           + " <li>Credential not active</li>"
           + " <li>Authentication failed (e.g. password wrong)</li>"
           + "</ul>"
           + "<p>In general, when switching to the next authenticator, the credential object (e.g. username and password) used with "
           + "the first authenticator that led to the \"failure\" is used again with the next authenticator. "
           + "A new session is obtained from the next authenticator. "
           + "After trying all authenticators, the result from the last authenticator is returned regardless of its result.</p>"
           + "<p>Example usage: Use the reason \"user not found\" if it is not clear what system to authenticate against in case of multiple user directories.</p>")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FallbackAuthenticator implements ClientCertificateAuthenticator {

      private static final ELogger LOG = ELoggerFactory.getLogger(FallbackAuthenticator.class);

      /**
       * The list is read by index from Session; with an empty list authenticate never enters its
       * loop and returns null.
       */
      @PluginListProperty(description = "List of authenticator plug-ins to be used. There must be at least one authenticator in the list. ", minElements = 1, optional = false)
      private List<Authenticator> authenticators;

      /**
       * Failover on an exception applies only while a later authenticator exists; an exception
       * from the last one is always rethrown.
       */
      @BooleanProperty(defaultValue = "true",
                displayName = "Failover On Error",
                optional = true,
                description = "<p>Enable to switch to the next authenticator if an unrecoverable <b>error</b> occurs.</p>"
                          + "<p>Typical errors arise from unreachable databases or other dependent systems.</p>")
      private boolean failoverOnAuthenticationError;

      @BooleanProperty(defaultValue = "true",
                optional = true,
                description = "Enable to switch to the next authenticator if the previous returns \"user not found\".")
      private boolean failoverIfUserNotFound;

      @BooleanProperty(defaultValue = "true",
                optional = true,
                description = "Enable to switch to the next authenticator if the previous returns \"user not valid\". "
                                      + "This is the case if the user record has been flagged invalid or if the current point in time is outside the validity period of the account.")
      private boolean failoverIfUserNotValid;

      @BooleanProperty(defaultValue = "false",
                optional = true,
                description = "Enable to switch to the next authenticator if the previous returns \"credential not assigned\".")
      private boolean failoverIfCredentialNotAssigned;

      @BooleanProperty(defaultValue = "false",
                optional = true,
                description = "Enable to switch to the next authenticator if the previous returns \"credential not active\".")
      private boolean failoverIfCredentialNotActive;

      @BooleanProperty(defaultValue = "false",
                optional = true,
                description = "Enable to switch to the next authenticator on arbitrary authentication failures (e.g. password wrong). ")
      private boolean failoverIfAuthenticationFails;


      /**
       * The new Session starts at index 0 with no inner session; the inner session is created on
       * the first authenticate call.
       */
      @Override
      public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
            return new Session();
      }

      @Override
      public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials) throws AuthenticatorException {
            // The field is read once so the whole loop works against one list reference.
            List<Authenticator> localAuthenticators = authenticators;
            Session sess = assureAndConvertSession(session);
            AuthenticationResult authResult = null;

            // Stored index can equal or exceed the size after earlier failovers, in which case the
            // loop is skipped and null is returned.
            while (sess.getCurrentAuthenticatorIndex() < localAuthenticators.size()) {
                  try {
                        Authenticator auth = localAuthenticators.get(sess.getCurrentAuthenticatorIndex());

                        // Reusing an existing inner session lets a multi-step login continue with
                        // the authenticator that started it; a new one is requested only on the
                        // first call or after a switch cleared it.
                        AuthenticationSession innerSession = sess.getSession();
                        if (innerSession == null) {
                              innerSession = auth.getAuthenticationSession();
                              sess.setSession(innerSession);
                        }

                        // The guard avoids building the message string when debug output is off.
                        if (LOG.isDebugEnabled()) {
                              LOG.debug("Using authenticator " + sess.getCurrentAuthenticatorIndex() + " (starts counting with 0): " + auth.getClass().getName());
                        }
                        authResult = auth.authenticate(innerSession, credentials);

                        // All five checks act the same way: they log, advance the index and loop
                        // again with the same credentials.
                        if (failoverIfUserNotFound && authResult.isOfType(AuthenticationFailed.USER_NOT_FOUND)) {
                              AuditLogger.log(FallbackAuthenticator.class,
                                    "Switching to next authenticator because authenticator with index " + sess.getCurrentAuthenticatorIndex() + " (starts counting with 0) returned: " + authResult.toString());
                              sess.switchToNextAuthenticator();
                              continue;
                        } else if (failoverIfUserNotValid && authResult.isOfType(AuthenticationFailed.USER_INVALID)) {
                              AuditLogger.log(FallbackAuthenticator.class,
                                    "Switching to next authenticator because authenticator with index " + sess.getCurrentAuthenticatorIndex() + " (starts counting with 0) returned: " + authResult.toString());
                              sess.switchToNextAuthenticator();
                              continue;
                        } else if (failoverIfCredentialNotAssigned && authResult.isOfType(AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED)) {
                              AuditLogger.log(FallbackAuthenticator.class,
                                    "Switching to next authenticator because authenticator with index " + sess.getCurrentAuthenticatorIndex() + " (starts counting with 0) returned: " + authResult.toString());
                              sess.switchToNextAuthenticator();
                              continue;
                        } else if (failoverIfCredentialNotActive && authResult.isOfType(AuthenticationFailed.CREDENTIAL_INACTIVE)) {
                              AuditLogger.log(FallbackAuthenticator.class,
                                    "Switching to next authenticator because authenticator with index " + sess.getCurrentAuthenticatorIndex() + " (starts counting with 0) returned: " + authResult.toString());
                              sess.switchToNextAuthenticator();
                              continue;
                        } else if (failoverIfAuthenticationFails && !authResult.authenticationSucceeded() && !authResult.requiresMoreSteps()) {
                              AuditLogger.log(FallbackAuthenticator.class,
                                    "Switching to next authenticator because authenticator with index " + sess.getCurrentAuthenticatorIndex() + " (starts counting with 0) returned: " + authResult.toString());
                              sess.switchToNextAuthenticator();
                              continue;
                        }

                        // no failover criterion fulfilled. Return result.
                        return authResult;

                  } catch (AuthenticatorException | RuntimeException e) {
                        // This covers exceptions from creating the inner session as well as from
                        // authenticating, including runtime exceptions. Without failover, or when the
                        // last authenticator throws, the exception propagates and the session keeps
                        // its current index.
                        if (failoverOnAuthenticationError && sess.getCurrentAuthenticatorIndex() < localAuthenticators.size() - 1) {
                              // Example with three authenticators and failover on errors: index 0
                              // throws, 0 < 2, so it moves to 1; if index 2 throws, 2 < 2 is false
                              // and the exception is rethrown.
                              AuditLogger.log(
                                    getClass(),
                                    "Switching to next authenticator because authenticator with index "
                                          + sess.getCurrentAuthenticatorIndex()
                                          + " (starts counting with 0) threw an exception: "
                                          + e.getMessage());
                              // No continue is needed because the catch block is the last
                              // statement in the loop body.
                              sess.switchToNextAuthenticator();

                        } else {
                              // The multi-catch rethrow keeps the exception's exact type, which
                              // fits the declared AuthenticatorException or is unchecked.
                              throw e;
                        }
                  }
            }

            // Reached only when the list is exhausted, and returns the result of the last
            // authenticator. It is null if the list is empty or the session was already exhausted.
            return authResult;
      }

      @Override
      public AuthPluginContextValue authPluginClassContextValue() {
            return LegacyAuthPluginContextValue.FALLBACK_AUTHENTICATOR;
      }

      /**
       * A null session gets a fresh Session local to this call, so its index is not visible to the
       * caller afterwards; any other foreign session type is rejected.
       */
      private Session assureAndConvertSession(AuthenticationSession session) throws AuthenticatorException {
            if (session == null) {
                  return new Session();
            } else {
                  if (!(session instanceof Session)) {
                        throw new AuthenticatorException("authentication session has wrong type. Expected:" +
                              " \"" + Session.class.getName() + "\" but got \"" + session.getClass().getName() + "\"");
                  }
                  return (Session) session;

            }
      }

      /**
       * Holds the failover position between calls; the outer authenticator is the only code that
       * reads or changes it.
       */
      private static class Session implements AuthenticationSession {

            /**
             * Starts at 0 and only ever increases, one step per failover.
             */
            private int authenticatorIndex;

            /**
             * Belongs to the authenticator at the current index, so it is cleared whenever the
             * index moves on.
             */
            private AuthenticationSession innerSession;

            /**
             * Clearing the inner session makes the next loop pass request a fresh session from the
             * new authenticator, instead of handing it one obtained from the previous
             * authenticator.
             */
            public void switchToNextAuthenticator() {
                  this.authenticatorIndex++;
                  this.innerSession = null;
            }

            public AuthenticationSession getSession() {
                  return innerSession;

            }

            public void setSession(AuthenticationSession session) {
                  this.innerSession = session;
            }

            public int getCurrentAuthenticatorIndex() {
                  return this.authenticatorIndex;
            }
      }

}
