/*
 * Runs two-factor login by delegating to pluggable authenticators: subclasses supply the first
 * authenticator and decide per user which second authenticator, if any, follows. A
 * MetaAuthenticatorSession wraps the first authenticator's session. Once the second step starts,
 * that session also records the chosen second authenticator so later calls in the same login reach
 * it. The superclass drives the flow, and this class answers its hooks by forwarding to the first
 * authenticator or the stored second one. getResultFromStartingSecondFactor must run before any
 * hook that reads the second authenticator from the session, because until then it is null.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.UserValidator;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Optional;

public abstract class BaseMetaAuthenticator extends TwoFactorAuthenticator {
    private static final ELogger LOG = ELoggerFactory.getLogger(BaseMetaAuthenticator.class);

    /**
     * Optional, so it may be null; the superclass reaches it through getUserPersister.
     */
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(description = "<p>The user persister used to update latest-login dates and number of failed logins"
        + " (and some other fields if present).</p>"
        + "<p>This assumes that the first and the second authenticators do not update the information.</p>"
        + "<p>The persister is also used to the authentication method from the user to select the second"
        + " authenticator plugin and to check whether the user is locked or a password change is enforced according to the persister. </p>",
        optional = true)
    private UserPersister userPersister;

    /**
     * Holds the field name as text, so it must change together with the userPersister field.
     */
    protected static final String USER_PERSISTER_FIELD = "userPersister";

    /**
     * Passes the shared two-factor settings to the superclass and keeps only the persister in this
     * class.
     */
    protected BaseMetaAuthenticator(
        final int maxFailedLogins,
        final boolean displayLastLoginTimestamp,
        final boolean useUserPersisterUsername,
        final List<UserValidator> additionalUserValidators,
        final UserPersister userPersisterParam) {
        super(maxFailedLogins, displayLastLoginTimestamp, useUserPersisterUsername, additionalUserValidators);
        userPersister = userPersisterParam;
    }

    // --------------------------------------------------------------------------
    // abstract methods
    // --------------------------------------------------------------------------

    /**
     * @return the first authenticator step. Non-null.
     */
    protected abstract Authenticator getFirst();

    /**
     * @return the second authenticator, or null if there is no second factor.
     */
    protected abstract Authenticator resolveSecondAuthenticator(final String username, final PersistentUser persistentUser)
        throws AuthenticatorException;

    // --------------------------------------------------------------------------
    // override methods specific to MetaAuthenticator
    // --------------------------------------------------------------------------

    @Override
    protected AuthPluginContextValue firstAuthPluginContextValue() {
        return getFirst().authPluginClassContextValue();
    }

    @Override
    protected AuthPluginContextValue secondAuthPluginContextValue(final TwoFactorAuthenticatorSession session) {
        // Reads the authenticator stored in the session, so this works only after the second step
        // has started.
        return getSecond(session).authPluginClassContextValue();
    }

    @Override
    protected AuthenticationResult getResultFromFirst(final AuthenticationSession session,
                                                      final UserCredential userCredential,
                                                      final Optional<PersistentUser> user)
        throws AuthenticatorException {

        // The already loaded user is not used; only the session and the credential go to the first
        // authenticator.
        return getFirst().authenticate(session, userCredential);
    }

    @Override
    protected boolean hasSecondFactor(final String username, final PersistentUser user) throws AuthenticatorException {
        // A null resolution means no second factor. Resolution runs again when the second step
        // starts, so it should give the same answer for the same user.
        return resolveSecondAuthenticator(username, user) != null;
    }

    @Override
    protected AuthenticationResult getResultFromStartingSecondFactor(final String username,
                                                                     final PersistentUser user,
                                                                     final TwoFactorAuthenticatorSession sess,
                                                                     final AuthenticationResult resultFromFirst)
        throws AuthenticatorException {

        // Resolved again here rather than taken from hasSecondFactor; a null result would fail at
        // getAuthenticationSession two lines below.
        Authenticator second = resolveSecondAuthenticator(username, user);
        MetaAuthenticatorSession session = castSession(sess);

        // Stored before the first call so that getSecond finds it on every later request of this
        // login.
        session.setSecondAuthenticator(second);

        // The second authenticator gets its own new session, separate from the first
        // authenticator's session wrapped by this one.
        AuthenticationSession s = second.getAuthenticationSession();

        session.switchToSecondAuthenticator(s, resultFromFirst);
        LOG.debug("Starting the second authentication step with " + PluginLoader.getDisplayName(second));
        // Reads the authenticator back from the session and calls it with the credential the
        // superclass prepares for the first call of the second step.
        return session.getSecondAuthenticator().authenticate(s, getCredentialForFirstCallToSecondAuthenticator(session));
    }

    @Override
    protected AuthenticationResult getResultFromSecondAuthenticator(final TwoFactorAuthenticatorSession sess,
                                                                    final Credential firstCallCredential)
        throws AuthenticatorException {
        // Uses the second-step session held by the base session class, paired with the
        // authenticator stored in this session.
        AuthenticationSession session = sess.getSecondSession();
        return getSecond(sess).authenticate(session, firstCallCredential);
    }

    // --------------------------------------------------------------------------
    // override methods generic to all AuthenticatorSupport subclasses
    // --------------------------------------------------------------------------

    @Override
    public MetaAuthenticatorSession getAuthenticationSession() throws AuthenticatorException {
        // Each login starts with a new first-authenticator session; the second authenticator is
        // not known yet.
        AuthenticationSession s = getFirst().getAuthenticationSession();
        return new MetaAuthenticatorSession(s);
    }

    @Override
    protected UserPersister getUserPersister() {
        return userPersister;
    }

    // --------------------------------------------------------------------------
    // private methods
    // --------------------------------------------------------------------------

    private MetaAuthenticatorSession castSession(final TwoFactorAuthenticatorSession sess) {
        // Sessions must come from getAuthenticationSession in this class; any other
        // TwoFactorAuthenticatorSession subclass triggers IllegalStateException.
        if (sess instanceof MetaAuthenticatorSession) {
            return (MetaAuthenticatorSession) sess;
        } else {
            throw new IllegalStateException("authenticator session wrong");
        }
    }

    private Authenticator getSecond(final TwoFactorAuthenticatorSession session) {
        return castSession(session).getSecondAuthenticator();
    }

    // --------------------------------------------------------------------------
    // non-plugin inner classes
    // --------------------------------------------------------------------------

    protected static class MetaAuthenticatorSession extends TwoFactorAuthenticatorSession {
        /**
         * Null until getResultFromStartingSecondFactor sets it.
         */
        private Authenticator secondAuthenticator;

        MetaAuthenticatorSession(final AuthenticationSession firstAuthenticatorsSession) {
            super(firstAuthenticatorsSession);
        }

        public void setSecondAuthenticator(final Authenticator second) {
            secondAuthenticator = second;
        }

        public Authenticator getSecondAuthenticator() {
            return secondAuthenticator;
        }
    }

    // generated code

    @SuppressFBWarnings(justification = "generated code")
    protected BaseMetaAuthenticator() {
    }
}
