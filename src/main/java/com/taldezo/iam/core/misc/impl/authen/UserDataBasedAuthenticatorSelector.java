package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.SecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.StealthSecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.google.common.annotations.VisibleForTesting;

import java.util.Objects;
import java.util.Optional;

/**
 * An authenticator that selects the effective sub ordinate authenticators based on some user data.
 * <p>
 * The user name is expected in a {@link UserCredential}; the user is then loaded from the user persister.
 * <p>
 * This implementation implements a {@link StealthSecondAuthenticationStep},
 * thus if authenticator selection based on the user's properties is not possible
 * e.g. because the user is not found, another authenticator is picked to simulate an authentication.
 */
public abstract class UserDataBasedAuthenticatorSelector implements StealthSecondAuthenticationStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserDataBasedAuthenticatorSelector.class);


    protected abstract UserPersister getUserPersister();

    /**
     * Based on the given user, return the second authentication step to use.
     *
     * @param user the user, used to select the subordinate authenticator
     * @return the secondAuthenticationStep to delegate to
     */
    protected abstract SecondAuthenticationStep selectAuthenticator(final PersistentUser user);


    /**
     * @param user the user, used to select the subordinate authenticator
     * @return the reason for the authenticator selection at runtime
     */
    protected abstract String getAuthenticatorSelectionReasonForAuditLog(final PersistentUser user);


    /**
     * @param username the user name of the non-existing user used for authenticator selection
     * @return the reason for the authenticator selection at runtime when the authenticator was selected for a non-existing user id
     */
    protected abstract String getAuthenticatorSelectionReasonForUnknownUserForAuditLog(final String username);


    @Override
    public AuthenticationSession getAuthenticationSession() {
        // Each authentication starts with nothing selected, so the first call performs the
        // selection.
        return new Session();
    }


    @Override
    public AuthenticationResult getNextResult(
            final AuthenticationSession session,
            final Credential credential,
            final Optional<PersistentUser> userData) throws AuthenticatorException {

        final Session internalSession = getInternalSession(session);

        // Selection runs once per session. Later calls reuse the stored authenticator and its
        // session.
        if (!internalSession.isAuthenticatorSelected()) {
            final Optional<AuthenticationFailed> result = doAuthenticatorSelection(credential, internalSession);
            // No authenticator is stored on failure, so a later call with the same session runs
            // selection again.
            if (result.isPresent()) {
                return result.get();
            }
        }

        // The userData argument is not used. The user loaded during selection is passed on
        // instead.
        return internalSession.getSelectedAuthenticator().getNextResult(
            internalSession.getSelectedAuthenticatorSession(),
            credential,
            Optional.ofNullable(internalSession.getUser()));
    }


    private Optional<AuthenticationFailed> doAuthenticatorSelection(final Credential credential, final Session internalSession)
            throws AuthenticatorException {
        // Also true for a null credential, which the log message reports as "null".
        if (!(credential instanceof UserCredential)) {
            LOG.debug("Starting authentication failed because no UserCredential was available. "
                    + "(Credential is: " + (credential == null ? "null" : credential.getClass().getSimpleName()) + ")");
            return Optional.of(buildUserRequiredAuthenticationResult());
        }

        final UserCredential userCredential = Adapter.adapt(credential).to(UserCredential.class);
        // The username is stored before the lookup, so it is available even when loading fails.
        internalSession.setUsername(userCredential.getUserName());
        try {
            final PersistentUser user = loadUserFromPersister(userCredential.getUserName());
            // The user is stored before selection, and the audit entry is only written once an
            // authenticator was selected.
            internalSession.setUser(user);
            // now the authenticator is selected depending on the user's data
            internalSession.setSelectedAuthenticator(selectAuthenticator(user));
            AuditLogger.log(getAuthenticatorSelectionReasonForAuditLog(internalSession.getUser()));
        } catch (NotUniqueException e) {
            // Outside simulation, an ambiguous or unknown user ends with a failed result. Only
            // other persister errors become exceptions.
            return Optional.of(AuthenticationFailed.USER_AMBIGUOUS.createResult());
        } catch (NotFoundException e) {
            return Optional.of(AuthenticationFailed.USER_NOT_FOUND.createResult());
        } catch (PersisterException e) {
            throw new AuthenticatorException("The user '" + userCredential.getUserName() + "' could not be loaded.", e);
        }

        return Optional.empty();
    }


    @Override
    public AuthenticationFailed getNextResultFromSimulation(
            final AuthenticationSession session,
            final Credential credential,
            final Optional<PersistentUser> userData) throws AuthenticatorException {

        final Session internalSession = getInternalSession(session);

        if (!internalSession.isAuthenticatorSelected()) {

            if (!(credential instanceof UserCredential)) {
                LOG.debug("Starting authentication failed because no UserCredential was available. "
                        + "(Credential is: " + (credential == null ? "null" : credential.getClass().getSimpleName()) + ")");
                return buildUserRequiredAuthenticationResult();
            }

            final UserCredential userCredential = Adapter.adapt(credential).to(UserCredential.class);
            internalSession.setUsername(userCredential.getUserName());
            try {
                final PersistentUser user = loadUserFromPersister(userCredential.getUserName());
                internalSession.setUser(user);
                // now the authenticator is selected depending on the user's data
                internalSession.setSelectedAuthenticator(selectAuthenticator(user));

                AuditLogger.log(getAuthenticatorSelectionReasonForAuditLog(user));
            } catch (NotUniqueException | NotFoundException e) {
                // the user could not be loaded uniquely: pick the authenticator meant for non-existing users
                internalSession.setSelectedAuthenticator(selectAuthenticatorForNonExistingUser(userCredential.getUserName()));
                // Uses the username stored in the session, because no user object exists in this
                // branch.
                AuditLogger.log(getAuthenticatorSelectionReasonForUnknownUserForAuditLog(internalSession.getUsername()));
            } catch (PersisterException e) {
                throw new AuthenticatorException("Error trying to find user with name '" + userCredential.getUserName()
                + "' on persistency layer.", e);
            }
        }

        // When the user was found, selectAuthenticator must have returned a
        // StealthSecondAuthenticationStep. Otherwise the cast throws ClassCastException.
        return internalSession.getSelectedAuthenticatorAsStealth().getNextResultFromSimulation(
            internalSession.getSelectedAuthenticatorSession(),
            credential,
            Optional.ofNullable(internalSession.getUser()));
    }


    /**
     * Return the second authentication instance chosen to act on behalf of a simulation
     * according to the requested credential of a user that is non-existing or ambiguous,
     * i.e. whose user data cannot be used for the authenticator selection.
     * <p>
     * Implementation note:
     * <p>
     * The decision on which authenticator to use has to be deterministic: If the same user name is provided twice,
     * the same authenticator is chosen again.
     *
     * @param username the non-existing user name
     * @return the subordinate authenticator to call for the specified user
     */
    protected abstract StealthSecondAuthenticationStep selectAuthenticatorForNonExistingUser(final String username);


    private Session getInternalSession(final AuthenticationSession session) throws AuthenticatorException {
        // A null session is accepted. Any session not created by this class is rejected.
        if (session != null && !(session instanceof Session)) {
            throw new AuthenticatorException("The passed authentication session object has type \""
                    + session.getClass().getName() + "\" but this authenticator can only process its own sessions." +
                    " These are of type \"" + Session.class.getName() + "\".");
        }

        // For a null session, a fresh Session is used only for this call and is not handed back.
        // Selection therefore happens again on each such call.
        return session == null ? new Session() : Adapter.adapt(session).to(Session.class);
    }


    private AuthenticationFailed buildUserRequiredAuthenticationResult() {
        final AuthenticationFailed result = AuthenticationFailed.USER_REQUIRED.createResult();
        // No authenticator was chosen yet, so no specific method can be reported.
        result.setAuthenticationMethod(KnownAuthenticationMethods.UNSPECIFIED);
        return result;
    }


    private PersistentUser loadUserFromPersister(final String username) throws NotUniqueException, NotFoundException, PersisterException {
        final PersistentUser user = getUserPersister().getPersistentUserByName(username);

        // The guard avoids building the message when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("User " + username + " loaded from persister.");
        }
        return user;
    }

    /**
     * The session object passed around during authentication.
     */
    @VisibleForTesting
    static class Session implements AuthenticationSession {

        private SecondAuthenticationStep selectedAuthenticator;
        private AuthenticationSession selectedAuthenticatorSession;
        private String username;
        private PersistentUser user;

        public void setUsername(final String userName) {
            this.username = userName;
        }


        public String getUsername() {
            return username;
        }


        public void setUser(final PersistentUser user) {
            this.user = user;
        }


        public PersistentUser getUser() {
            return user;
        }


        /**
         * A null authenticator throws before any field changes. Each selection starts a new
         * sub-session from the chosen authenticator.
         */
        public void setSelectedAuthenticator(final SecondAuthenticationStep authenticator) throws AuthenticatorException {
            Objects.requireNonNull(authenticator);
            this.selectedAuthenticator = authenticator;
            this.selectedAuthenticatorSession = authenticator.getAuthenticationSession();
        }


        public SecondAuthenticationStep getSelectedAuthenticator() {
            return selectedAuthenticator;
        }


        /**
         * The caller must ensure the selected step is a stealth step.
         */
        public StealthSecondAuthenticationStep getSelectedAuthenticatorAsStealth() {
            return (StealthSecondAuthenticationStep) getSelectedAuthenticator();
        }


        public AuthenticationSession getSelectedAuthenticatorSession() {
            return selectedAuthenticatorSession;
        }


        /**
         * Whether selection is done is decided only by this field. Username and user may be set
         * while it is still null.
         */
        public boolean isAuthenticatorSelected() {
            return selectedAuthenticator != null;
        }
    }
}
