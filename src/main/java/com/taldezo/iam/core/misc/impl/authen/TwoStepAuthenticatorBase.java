package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.FirstAuthenticationStep;
import com.taldezo.iam.core.misc.authen.SecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.UserValidator;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Framework class that implements the generic flow of an authenticator with 2 authentication steps.
 * Implementers provide methods that link to the first authenticator plus a means to obtain the second
 * one depending on the user logging in.
 * 
 * A good place to look for related code to understand the general concept of the
 * {@linkplain TwoFactorAuthenticator 2FA authenticator} class hierarchy is
 * {@linkplain TwoFactorAuthenticator TwoFactorAuthenticator's class documentation}.
 */
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class TwoStepAuthenticatorBase extends TwoFactorAuthenticator {

    private static final ELogger LOG = ELoggerFactory.getLogger(TwoStepAuthenticatorBase.class);


    /**
     * @param maxFailedLogins
     *            parameter of the superclass constructor
     * @param displayLastLoginTimestamp
     *            same
     * @param useUsernameFromUserPersister
     *            same
     * @param additionalUserValidators
     *            same
     */
    @SuppressWarnings("squid:S1133")
    protected TwoStepAuthenticatorBase(int maxFailedLogins, boolean displayLastLoginTimestamp,
            boolean useUsernameFromUserPersister, List<UserValidator> additionalUserValidators) {
        super(maxFailedLogins, displayLastLoginTimestamp, useUsernameFromUserPersister, additionalUserValidators);
    }

    @Override
    protected AuthPluginContextValue firstAuthPluginContextValue() {
        return getFirst().authPluginClassContextValue();
    }

    @Override
    protected AuthPluginContextValue secondAuthPluginContextValue(TwoFactorAuthenticatorSession session) {
        // Valid only once the second step has started; before that the session holds no second
        // authenticator.
        return getSecond(session).authPluginClassContextValue();
    }

    @Override
    protected AuthenticationResult getResultFromFirst(AuthenticationSession session, UserCredential userCredential,
            Optional<PersistentUser> user) throws AuthenticatorException {
        return getFirst().getNextResult(session, userCredential, user);
    }

    @Override
    protected boolean hasSecondFactor(String username, PersistentUser user) throws AuthenticatorException {
        // hasSecondFactor and the start of the second step each call resolveSecondAuthenticator,
        // so it should give the same answer for the same user both times.
        return resolveSecondAuthenticator(username, user) != null;
    }


    @Override
    protected AuthenticationResult getResultFromStartingSecondFactor(String username, PersistentUser user,
            TwoFactorAuthenticatorSession session, AuthenticationResult resultFromFirst)
            throws AuthenticatorException {
        // Resolved again here because the session holds no second authenticator until the call
        // below stores it.
        SecondAuthenticationStep second = resolveSecondAuthenticator(username, user);
        TwoStepAuthenticationSession mySession = castSession(session);
        return getResultFromStartingSecondFactor(mySession, second, resultFromFirst, Optional.ofNullable(user));
    }

    private AuthenticationResult getResultFromStartingSecondFactor(TwoStepAuthenticationSession session,
            SecondAuthenticationStep secondAuth, AuthenticationResult resultFromFirst,
            Optional<PersistentUser> userData) throws AuthenticatorException {
        // Must be stored before anything else, since getSecond and every later call through
        // getResultFromSecondAuthenticator read the step back from this session.
        session.setSecondAuthenticator(secondAuth);

        // new second session:
        AuthenticationSession secondSession = secondAuth.getAuthenticationSession();
        // The first step's result goes along with the switch, so the second step starts with it
        // already in the session.
        session.switchToSecondAuthenticator(secondSession, resultFromFirst);
        LOG.debug("Starting the second authentication step with " + secondAuth.getClass().getName());

        // The first call gets a credential built by the superclass, not the user's, with the user
        // data the caller passed in. On the path from hasSecondFactor that is the known user, if any.
        return session.getSecondAuthenticator().getNextResult(secondSession,
                getCredentialForFirstCallToSecondAuthenticator(session), userData);
    }

    @Override
    protected AuthenticationResult getResultFromSecondAuthenticator(TwoFactorAuthenticatorSession session,
            Credential credential) throws AuthenticatorException {
        // Later calls pass the user's credential through unchanged and never supply user data.
        return getSecond(session).getNextResult(session.getSecondSession(), credential, Optional.empty());
    }


    /**
     * Implementers must define a way to determine if there is a second authentication step.
     * If a second authenticator is required, a concrete plugin implements and returns it here.
     * 
     * @param username
     *            of the current user, just in case a user-specific second authenticator is to be returned
     * @param user
     *            persistent data associated with the given username. Can be null if users are not aggregated.
     * @return the second authenticator class, or null if no second authentication step is required.
     */
    protected abstract SecondAuthenticationStep resolveSecondAuthenticator(String username, PersistentUser user)
            throws AuthenticatorException;


    /**
     * @return the first authentication step.
     */
    protected abstract FirstAuthenticationStep getFirst();

    /**
     * Delegate the task of creating a session to the authenticator of the first authentication step.
     * This is an addition to implementing the inherited {@link Authenticator#getAuthenticationSession()} method.
     */
    @Override
    public TwoStepAuthenticationSession getAuthenticationSession() throws AuthenticatorException {
        // The first step keeps its own session inside the wrapper. The second authenticator stays
        // null until the second step starts.
        AuthenticationSession s = getFirst().getAuthenticationSession();
        return new TwoStepAuthenticationSession(s);
    }

    /**
     * Only sessions built by getAuthenticationSession here pass. Any other session type throws
     * IllegalStateException.
     */
    private TwoStepAuthenticationSession castSession(TwoFactorAuthenticatorSession session) {
        if (session instanceof TwoStepAuthenticationSession mySession) {
            return mySession;
        } else {
            throw new IllegalStateException("authenticator session wrong");
        }
    }

    private SecondAuthenticationStep getSecond(TwoFactorAuthenticatorSession session) {
        return castSession(session).getSecondAuthenticator();
    }

    /**
     * The state the two-step authenticator keeps internally across the authentication steps.
     * This record is stored in the session object given to the class' API methods.
     */
    protected static class TwoStepAuthenticationSession extends TwoFactorAuthenticatorSession {

        // set when switching to the second authenticator.
        private SecondAuthenticationStep secondAuthenticator;

        TwoStepAuthenticationSession(AuthenticationSession firstAuthenticatorsSession) {
            super(firstAuthenticatorsSession);
        }

        protected void setSecondAuthenticator(SecondAuthenticationStep authenticator) {
            this.secondAuthenticator = authenticator;
        }

        public SecondAuthenticationStep getSecondAuthenticator() {
            return secondAuthenticator;
        }

    }

}
