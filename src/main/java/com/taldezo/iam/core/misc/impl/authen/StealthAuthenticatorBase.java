/*
 * Makes a two-step authenticator hide whether an account exists, is ambiguous, is locked or is
 * invalid. When stealth mode is on and the first step ends in a final failure, the session records
 * that failure and switches to simulation mode. A stealth-capable second authenticator then plays
 * out a fake second step, and the run ends in a generic UNSPECIFIED failure that carries the real
 * cause. StealthAuthenticatorSession keeps the triggering failure, the loaded user and the
 * second-step state across calls to authenticate. Static helpers check plugins through
 * reflectively invoked @StealthSupportValidator methods and turn a username into a stable list
 * index via CRC32.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.FirstAuthenticationStep;
import com.taldezo.iam.core.misc.authen.SecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.StealthSecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.UserValidator;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.authen.credential.UserCredentialImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.CRC32;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for stealth implementation: Turns the authenticator into a stealth authenticator, i.e. one which hides
 * information about existing/not existing/locking accounts from the end user and informs with the same result in both
 * cases.
 */
public abstract class StealthAuthenticatorBase extends TwoStepAuthenticatorBase {

    private static final ELogger LOG = ELoggerFactory.getLogger(StealthAuthenticatorBase.class);

    protected StealthAuthenticatorBase(int maxFailedLogins, boolean displayLastLoginTimestamp,
            boolean useUsernameFromUserPersister, List<UserValidator> additionalUserValidators) {
        super(maxFailedLogins, displayLastLoginTimestamp, useUsernameFromUserPersister, additionalUserValidators);
    }


    @Override
    protected abstract FirstAuthenticationStep getFirst();

    @Override
    protected abstract SecondAuthenticationStep resolveSecondAuthenticator(String username, PersistentUser user)
            throws AuthenticatorException;

    /**
     * Read twice: once when a session is created, where the value is frozen into the session, and
     * again on every authenticate call to pick the stealth or the plain path.
     */
    public abstract boolean isStealthModeEnabled();

    /**
     * The second step's first call gets a fresh credential holding only the username, the
     * attributes and the display language of the first credential. No other state of the first
     * credential reaches the second authenticator.
     */
    @Override
    protected UserCredential getCredentialForFirstCallToSecondAuthenticator(
            TwoFactorAuthenticator.TwoFactorAuthenticatorSession metaSession) {
        UserCredential firstCredential = metaSession.getFirstCredential();
        // Create a new UserCredential, copying only the content from the incoming credential.
        UserCredential uc = new UserCredentialImpl(firstCredential.getUserName());
        firstCredential.getAttributes().forEach(uc::setAttribute);
        uc.setDisplayLanguage(firstCredential.getDisplayLanguage());
        return uc;
    }

    @Override
    public StealthAuthenticatorSession getAuthenticationSession() throws AuthenticatorException {
        // The stealth flag is captured here, so isInSimulationMode keeps using this value for the
        // whole session.
        return new StealthAuthenticatorSession(getFirst().getAuthenticationSession(), isStealthModeEnabled());
    }

    /**
     * Failed logins are not counted while simulating, nor for users that are already locked or
     * whose validity check fails. This stops the simulated path from changing real account
     * counters through the base class.
     */
    @Override
    protected boolean isUpdateFailedLogins(TwoFactorAuthenticator.TwoFactorAuthenticatorSession twoFactorsession,
            AuthenticationResult result, PersistentUser userData) throws AuthenticatorException {

        StealthAuthenticatorSession session = castSession(twoFactorsession);
        return !session.isInSimulationMode() && !isUserLockedOrInvalid(result, userData);
    }


    private boolean isUserLockedOrInvalid(AuthenticationResult result, PersistentUser user) {
        // A user counts as locked or invalid if either isLocked is true or getUserValidity reports
        // not valid.
        return user.isLocked() || !user.getUserValidity().isValid();
    }


    @Override
    public AuthenticationResult authenticate(AuthenticationSession authenticationSession, Credential credential)
            throws AuthenticatorException {

        // With stealth off, the base two-step logic handles everything and no simulation flags are
        // added to the result.
        if (!isStealthModeEnabled()) {
            return super.authenticate(authenticationSession, credential);
        }

        AuthenticationResult result = authenticateInternal(authenticationSession, credential);
        // Every failure returned in stealth mode is tagged with the stealth flag and the
        // simulation flag, including failures produced by the simulation itself.
        addSimulationModeInfo(result, castSession(authenticationSession));
        return result;
    }

    private AuthenticationResult authenticateInternal(AuthenticationSession authenticationSession, Credential credential)
            throws AuthenticatorException {

        StealthAuthenticatorSession sess = castSession(authenticationSession);
        // On a session that is not yet simulating, the real steps run first. The stealth path
        // below is reached only if this session already simulates, or if the real first step just
        // switched it into simulation.
        if (!sess.isInSimulationMode()) {
            // The following service call invokes a second step authenticator explicitly (including
            // failed-login tracking on user storage), so we must not catch a second-factor login error (e.g. "wrong token entered")
            // to fall in stealth mode
            Optional<AuthenticationResult> res = processStepNonStealth(authenticationSession, credential, sess);
            if (res.isPresent()) {
                AuthenticationResult authResult = res.get();
                // Only reachable for a final failure while the second authenticator is in use,
                // because processStepNonStealth swallows final first-step failures. It is
                // rewrapped as UNSPECIFIED with the same context keys, factor info and cause as
                // computeResultBasedFromSessionData builds. Real and simulated final failures
                // therefore look alike to the caller.
                if (isFinalFailedResult(authResult)) {
                    AuthenticationFailed origFailure = (AuthenticationFailed) authResult;
                    AuthenticationFailed newFailure = AuthenticationFailed.UNSPECIFIED.createResult();
                    newFailure.addValueToContextData("authPluginClassName",
                            origFailure.getContextDataContainer().get("authPluginClassName"));
                    newFailure.addValueToContextData("authMethodShortDesc",
                            origFailure.getContextDataContainer().get("authMethodShortDesc"));
                    origFailure.getAuthenticationFactorInfo().ifPresent(newFailure::withAuthenticationFactorInfo);
                    newFailure.setCausingAuthFailure(origFailure);
                    return newFailure;
                } else {
                    // normal, non-stealth case
                    return authResult;
                }
            }
            // authentication failed and we have to go into stealth mode: PASS
        }

        // We are in stealth mode: simulate the second auth step internally
        loadAndSetUserData(sess, credential);
        // loadAndSetUserData has already run by this point, so the simulation below can use the
        // stored user, which may be empty. The triggering result is non-null on this path. Trigger
        // types other than the five checked produce no log line.
        logStealthModeReason(sess);
        // We don't need to call authenticate on the first step, even though here should come the first step's result
        Optional<AuthenticationResult> resultForUserFromAuthStep;
        // The first stealth call starts the simulation from the recorded first-step result. Later
        // calls, after the session has switched to the second authenticator, feed the new
        // credential into the running simulation.
        if (sess.amUsingSecondAuthenticator()) {
            resultForUserFromAuthStep = processSecondStepInStealthMode(credential, sess);
        } else {
            resultForUserFromAuthStep = processFirstStepInStealthMode(credential, sess);
        }

        // An empty result means the simulation ended with a final failure, or the credential is
        // not assigned. Either case falls through to the generic failure.
        if (resultForUserFromAuthStep.isPresent()) {
            return resultForUserFromAuthStep.get();
        }

        return computeResultBasedFromSessionData(sess);

    }

    /**
     * Successful and other non-failed results are returned unchanged.
     */
    private void addSimulationModeInfo(AuthenticationResult result, StealthAuthenticatorSession sess) {
        if (result instanceof AuthenticationFailed authenticationFailed) {
            authenticationFailed.setStealthModeEnabled(isStealthModeEnabled());
            authenticationFailed.setInSimulationMode(sess.isInSimulationMode());
        }
    }


    private void logStealthModeReason(StealthAuthenticatorSession sess) {
        if (sess.getStealthModeTriggeringResult().isOfType(AuthenticationFailed.USER_NOT_FOUND)) {
            LOG.info("Stealth mode: Simulating authentication process for unknown username \"" + sess.getUsername()
                    + "\".");
        } else if (sess.getStealthModeTriggeringResult().isOfType(AuthenticationFailed.USER_AMBIGUOUS)) {
            LOG.info("Stealth mode: Simulating authentication process for ambiguous username \"" + sess.getUsername()
                    + "\".");
        } else if (sess.getStealthModeTriggeringResult().isOfType(AuthenticationFailed.USER_LOCKED)) {
            LOG.info("Stealth mode: User \"" + sess.getUsername()
                    + "\" is locked. Continuing with simulated authentication process.");
        } else if (sess.getStealthModeTriggeringResult().isOfType(AuthenticationFailed.USER_TEMPORARILY_LOCKED)) {
            LOG.info("Stealth mode: User \"" + sess.getUsername()
                    + "\" is temporarily locked. Continuing with simulated authentication process.");
        } else if (sess.getStealthModeTriggeringResult().isOfType(AuthenticationFailed.USER_INVALID)) {
            LOG.info("Stealth mode: Account of \"" + sess.getUsername()
                    + "\" is invalid. Continuing with simulated authentication process.");
        }
    }

    /**
     * The first authenticator is not run again. The failure stored at the switch into stealth mode
     * is used as its result. A credential that is not a UserCredential ends the call with
     * USER_REQUIRED.
     */
    private Optional<AuthenticationResult> processFirstStepInStealthMode(Credential credential,
            StealthAuthenticatorSession sess) throws AuthenticatorException {

        Optional<AuthenticationResult> resultForUser = assureUserInCredential(credential);
        if (resultForUser.isPresent()) {
            return resultForUser;
        }

        UserCredential userCredential = asUserCredential(credential, sess);
        AuthenticationResult resFromFirst = sess.getStealthModeTriggeringResult();
        // A successful or final-failed first result gives empty and continues into the simulated
        // second step. Any other result, such as one needing more steps, is returned to the
        // caller.
        resultForUser = processResultFromFirst(sess, resFromFirst);
        if (resultForUser.isPresent()) {
            return resultForUser;
        }

        return proceedToSecondStepInStealthMode(getSecondAuthenticationStep(userCredential), sess, resFromFirst);
    }

    private Optional<AuthenticationResult> proceedToSecondStepInStealthMode(StealthSecondAuthenticationStep second,
            StealthAuthenticatorSession sess, AuthenticationResult resFromFirst) throws AuthenticatorException {

        // The first-step failure is counted against the username before the simulation starts.
        // Whether that changes a stored counter depends on isUpdateFailedLogins.
        increaseFailedLoginsBasedOnAuthenticationResult(sess, resFromFirst.asFailedAuthResult(), sess.getUsername());
        AuthenticationFailed resFromSecond = getResultFromStartingSecondFactorSimulation(sess, second, resFromFirst);
        // A final failure or CREDENTIAL_NOT_ASSIGNED gives empty, so the caller ends with the
        // generic failure. Anything else, for example a result asking for more input, goes to the
        // user as if a real second step were running.
        if (isFinalFailedResult(resFromSecond) || resFromSecond.isOfType(AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED)) {
            return Optional.empty();
        }
        return Optional.of(resFromSecond);
    }

    private StealthSecondAuthenticationStep getSecondAuthenticationStep(UserCredential userCredential)
            throws AuthenticatorException {

        // The authenticator is resolved with a null user, so the choice never depends on a
        // persisted account. It must be a StealthSecondAuthenticationStep, otherwise the cast
        // fails with ClassCastException. A null result is reported as a configuration-like
        // AuthenticatorException.
        StealthSecondAuthenticationStep second =
                (StealthSecondAuthenticationStep) resolveSecondAuthenticator(userCredential.getUserName(), null);
        if (second == null) {
            throw new AuthenticatorException("Stealth mode enabled but no second authenticator selected.");
        }
        return second;
    }

    private UserCredential asUserCredential(Credential credential, StealthAuthenticatorSession sess) {
        // The cast holds because assureUserInCredential ran first. The credential is stored so the
        // copy made for the second step's first call (see
        // getResultFromStartingSecondFactorSimulation) is built from it.
        UserCredential userCredential = (UserCredential) credential;
        sess.setFirstCredential(userCredential);
        return userCredential;
    }

    private Optional<AuthenticationResult> processResultFromFirst(StealthAuthenticatorSession sess,
            AuthenticationResult resFromFirst) {
        // PASSWORD_CHANGE_REQUIRED counts as success here, in the same way isSuccessfulResult
        // treats it.
        if (isSuccessfulResult(resFromFirst)) {
            return Optional.empty();
        }

        if (isFinalFailedResult(resFromFirst)) {
            // We catch this error here in simulation mode to perform the second step, but we throw
            // it up again at the end of the complete authentication process instead of returning
            // this failed result and thus continuing with a also failed second factor step.

            // Thus empty optional
            return Optional.empty();
        }

        return Optional.of(resFromFirst);
    }

    private Optional<AuthenticationResult> assureUserInCredential(Credential credential) {
        if (!(credential instanceof UserCredential)) {
            // Handles a null credential too: the log then reads "null" instead of a class name.
            LOG.debug("Starting authentication with first authenticator failed because no UserCredential was available."
                    + " (But only " + (credential == null ? "null" : credential.getClass().getSimpleName() + ")"));
            AuthenticationResult result = AuthenticationFailed.USER_REQUIRED.createResult();
            result.setAuthenticationMethod(KnownAuthenticationMethods.UNSPECIFIED);
            return Optional.of(result);
        }
        return Optional.empty();
    }

    private Optional<AuthenticationResult> processSecondStepInStealthMode(Credential credential,
            StealthAuthenticatorSession sess) throws AuthenticatorException {
        // Continues the simulation with the second session and user data stored when it was
        // started. The same empty-on-final-failure rule as proceedToSecondStepInStealthMode
        // applies.
        AuthenticationFailed resFromSecond =
                ((StealthSecondAuthenticationStep) sess.getSecondAuthenticator()).getNextResultFromSimulation(
                        sess.getSecondSession(), credential, sess.getUserData());
        if (isFinalFailedResult(resFromSecond) || resFromSecond.isOfType(AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED)) {
            return Optional.empty();
        }
        return Optional.of(resFromSecond);
    }

    private Optional<AuthenticationResult> processStepNonStealth(AuthenticationSession authenticationSession,
            Credential credential, StealthAuthenticatorSession sess) throws AuthenticatorException {
        // The base class runs the real step, including any failed-login tracking. A final failure
        // before the second authenticator is in use records the trigger and gives empty, which
        // starts simulation. Every other result, including second-factor failures, is handed back.
        AuthenticationResult res = super.authenticate(authenticationSession, credential);
        if (isFinalFailedResult(res) && !sess.amUsingSecondAuthenticator()) {
            // if we are using second authenticator, we must not catch this failure with stealth
            sess.startStealthMode((AuthenticationFailed) res);
            return Optional.empty();
        }
        return Optional.of(res);
    }


    /**
     * Unknown or ambiguous usernames have no single stored user to count against. A null trigger
     * also gives false.
     */
    private boolean isSimulationForUnknownUser(StealthAuthenticatorSession sess) {
        return sess.getStealthModeTriggeringResult() != null && (sess.getStealthModeTriggeringResult()
                .isOfType(AuthenticationFailed.USER_NOT_FOUND) || sess.getStealthModeTriggeringResult()
                .isOfType(AuthenticationFailed.USER_AMBIGUOUS));
    }

    private AuthenticationFailed computeResultBasedFromSessionData(StealthAuthenticatorSession sess)
            throws AuthenticatorException {

        // we must catch unknown user since user might not exist in user store, i.e. we would get a
        // user-not-found
        // which would result in an NRE in increaseFailedLoginsBasedOnAuthenticationResult()
        if (!isSimulationForUnknownUser(sess)) {
            // For known users the end of a simulation counts one more failure, using an
            // UNSPECIFIED result.
            increaseFailedLoginsBasedOnAuthenticationResult(sess, AuthenticationFailed.UNSPECIFIED.createResult(),
                    sess.getUsername());
        }

        // Built like the rewrap in authenticateInternal. The plugin class name, the method short
        // description, the factor info and the cause are copied from the trigger when there is
        // one, otherwise the result is a bare UNSPECIFIED failure.
        AuthenticationFailed finalResult = AuthenticationFailed.UNSPECIFIED.createResult();
        if (sess.getStealthModeTriggeringResult() != null) {
            finalResult.addValueToContextData("authPluginClassName",
                    sess.getStealthModeTriggeringResult().getContextDataContainer()
                            .get("authPluginClassName"));
            finalResult.addValueToContextData("authMethodShortDesc",
                    sess.getStealthModeTriggeringResult().getContextDataContainer()
                            .get("authMethodShortDesc"));
            sess.getStealthModeTriggeringResult().getAuthenticationFactorInfo()
                    .ifPresent(finalResult::withAuthenticationFactorInfo);

            finalResult.setCausingAuthFailure(sess.getStealthModeTriggeringResult());
        }

        return finalResult;
    }

    private AuthenticationFailed getResultFromStartingSecondFactorSimulation(StealthAuthenticatorSession session,
            StealthSecondAuthenticationStep secondAuth, AuthenticationResult resultFromFirst)
            throws AuthenticatorException {
        // Order matters. The authenticator is stored first, then its own session is created and
        // the meta session switched to it, so that later calls take the amUsingSecondAuthenticator
        // branch. Only then is the first simulated result requested.
        session.setSecondAuthenticator(secondAuth);
        AuthenticationSession secondSession = secondAuth.getAuthenticationSession();
        session.switchToSecondAuthenticator(secondSession, resultFromFirst);

        LOG.debug("Starting the second authentication step simulation (because in stealth mode) with "
                + secondAuth.getClass().getName());
        return secondAuth.getNextResultFromSimulation(secondSession,
                getCredentialForFirstCallToSecondAuthenticator(session), session.getUserData());
    }

    private boolean isFinalFailedResult(AuthenticationResult res) {
        // A result is a final failure when it is neither a success nor in need of more steps.
        // Example: PASSWORD_CHANGE_REQUIRED counts as success, so it is never final, and a result
        // requiring more steps is not final either.
        return !isSuccessfulResult(res) && !res.requiresMoreSteps();
    }


    private boolean isSuccessfulResult(AuthenticationResult res) {
        return res.authenticationSucceeded()
                || res.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED);
    }

    /**
     * Rejects a null session or one not created by getAuthenticationSession, giving an
     * AuthenticatorException instead of a ClassCastException.
     */
    private StealthAuthenticatorSession castSession(AuthenticationSession session) throws AuthenticatorException {
        if (session == null) {
            throw new AuthenticatorException("No authentication session found.");
        }
        if (!(session instanceof StealthAuthenticatorSession)) {
            throw new AuthenticatorException(
                    "Authentication session has wrong type. Expected: \"" + StealthAuthenticatorSession.class.getName()
                            + "\" but got \"" + session.getClass().getName() + "\"");
        }

        return (StealthAuthenticatorSession) session;
    }

    /**
     * Per-login state on top of the two-step session. It holds the stealth flag frozen at
     * creation, the failure that triggered simulation, a lock flag and the lazily loaded user.
     */
    protected static class StealthAuthenticatorSession extends TwoStepAuthenticationSession {

        private final boolean stealthModeEnabled;
        /**
         * Null means normal mode. It is only ever set to a non-null value, so once simulation
         * starts, the session never leaves it.
         */
        private AuthenticationFailed stealthModeTriggeringResult;
        /**
         * Only set to true, through setGotLockedDuringSession, and never cleared for the session's
         * lifetime.
         */
        private boolean gotLockedDuringSession;
        /**
         * Empty until loadAndSetUserData finds the user, and it stays empty for unknown or
         * ambiguous names.
         */
        private Optional<PersistentUser> userData = Optional.empty();

        StealthAuthenticatorSession(AuthenticationSession firstAuthenticatorsSession,
                boolean stealthModeEnabled) {
            super(firstAuthenticatorsSession);
            this.stealthModeEnabled = stealthModeEnabled;
            this.stealthModeTriggeringResult = null;
            this.gotLockedDuringSession = false;
        }

        public void setGotLockedDuringSession() {
            this.gotLockedDuringSession = true;
        }

        public boolean isGotLockedDuringSession() {
            return gotLockedDuringSession;
        }

        /**
         * A null result would be rejected with NullPointerException, so simulation cannot be
         * switched off through this method.
         */
        private void startStealthMode(AuthenticationFailed res) {
            Objects.requireNonNull(res,
                    "Cannot un-stealth the session, i.e. go back from stealth mode to normal mode by providing "
                            + "a null-result.");
            this.stealthModeTriggeringResult = res;
        }

        /**
         * Both conditions are needed: a trigger recorded on a session created with stealth
         * disabled does not count as simulation.
         */
        private boolean isInSimulationMode() {
            return stealthModeEnabled && stealthModeTriggeringResult != null;
        }

        private AuthenticationFailed getStealthModeTriggeringResult() {
            return stealthModeTriggeringResult;
        }

        public Optional<PersistentUser> getUserData() {
            return userData;
        }

        public void setUserData(Optional<PersistentUser> userData) {
            this.userData = userData;
        }
    }

    private void loadAndSetUserData(StealthAuthenticatorSession sess, Credential credential)
            throws AuthenticatorException {

        // The user is loaded at most once per session. An empty result is not cached, so a later
        // call tries the lookup again.
        if (sess.getUserData().isPresent()) {
            return;
        }

        String username = determineUsername(sess, credential);
        // With no username from either the session or the credential, user data stays empty and
        // the simulation runs without a user.
        if (StringUtils.isEmpty(username)) {
            return;
        }

        Optional<PersistentUser> userData = loadUserIfExists(username);
        sess.setUserData(userData);
    }

    /**
     * NotFoundException and NotUniqueException give empty, so unknown or ambiguous names keep the
     * simulation going. Any other persister failure aborts with AuthenticatorException.
     */
    private Optional<PersistentUser> loadUserIfExists(String username) throws AuthenticatorException {
        try {
            return Optional.of(getUserPersister().getPersistentUserByName(username));
        } catch (NotFoundException | NotUniqueException e) {
            LOG.debug("Could not load user \"" + username + "\": " + e.getMessage());
            return Optional.empty();
        } catch (PersisterException e) {
            throw new AuthenticatorException("exception while loading user \"" + username + "\"", e);
        }
    }

    private String determineUsername(StealthAuthenticatorSession sess, Credential credential) {
        // The session's username takes precedence over the one in the credential. A non-user
        // credential with no session username gives null.
        if (StringUtils.isNotEmpty(sess.getUsername())) {
            return sess.getUsername();
        } else if (credential instanceof UserCredential) {
            return ((UserCredential) credential).getUserName();
        }
        return null;
    }

    /**
     * Marks static methods that check whether a plugin configuration supports stealth mode. They
     * are found and called by assureStealthSupportInPlugin.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public @interface StealthSupportValidator {
        // marker annotation, no member variables necessary
    }

    /**
     * A null configuration passes without checks. Annotated methods are collected subclass first
     * and each is checked and then invoked in turn. The first failing check stops the loop with a
     * ConfigurationException.
     */
    protected static void assureStealthSupportInPlugin(PluginConfiguration pluginConfig,
            ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
        if (pluginConfig == null) {
            return;
        }

        List<Method> methods;
        try {
            methods = PluginClassCache.collectAllAnnotatedMethods(pluginConfig.getPluginClass(),
                    StealthSupportValidator.class, PluginClassCache.MethodOrder.SUBCLASS_FIRST);
        } catch (InitializeException e) {
            throw new ConfigurationException(pluginConfig, env, context,
                    "Cannot verify whether plugin supports stealth mode (class \"" + pluginConfig.getPluginClassName()
                            + ": " + e.getMessage(), e);
        }

        for (Method m : methods) {
            try {
                requireStaticMethod(m);
                requireExpectedMethodSignature(m);
                // Lets non-public validator methods be invoked. The null receiver works because
                // requireStaticMethod has already passed.
                m.setAccessible(true);
                m.invoke(null, pluginConfig, env, context);
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                // A ConfigurationException thrown by the validator is passed on unchanged. Any
                // other exception it throws is wrapped as "Does not support stealth mode".
                if (t instanceof ConfigurationException) {
                    throw (ConfigurationException) t;
                } else {
                    throw new ConfigurationException(pluginConfig, env, context,
                            "Does not support stealth mode: " + t.getMessage(), t);
                }
            } catch (IllegalArgumentException | IllegalAccessException | InitializeException e) {
                // Also catches the InitializeException from the static and signature checks above,
                // and an IllegalArgumentException when the arguments do not match the declared
                // parameter types.
                throw new ConfigurationException(pluginConfig, env, context,
                        "Cannot verify whether plugin supports stealth mode (verification method: \"" + m.getName()
                                + "\" in class \"" + pluginConfig.getPluginClassName() + "\" (annotated with \""
                                + ConfigurationValidator.class.getSimpleName() + "\"): " + e.getMessage(), e);
            } catch (RuntimeException e) {
                // Catches RuntimeException from the reflective setup, such as a failed
                // setAccessible. An exception thrown inside the validator arrives wrapped in
                // InvocationTargetException instead.
                throw new ConfigurationException(pluginConfig, env, context,
                        "Runtime Exception in method \"" + m.getName() + "\" in class \""
                                + pluginConfig.getPluginClassName() + "\" (annotated with \""
                                + ConfigurationValidator.class.getSimpleName() + "\"): " + e.getMessage(), e);
            }
        }
    }

    private static void requireStaticMethod(Method m) throws InitializeException {
        if (!Modifier.isStatic(m.getModifiers())) {
            throw new InitializeException(
                    "The method \"" + m.getName() + "\" in class \"" + m.getDeclaringClass().getName()
                            + "\" is annotated with \"" + StealthSupportValidator.class.getSimpleName()
                            + "\" but it is not static. Can only use static methods with this annotation.");
        }
    }

    /**
     * Example that passes: static void check(PluginConfiguration, ConfigurationEnvironment,
     * ConfigurationContext) throws ConfigurationException. Each parameter may be the named type or
     * a subtype, and every declared exception must be ConfigurationException or a subtype.
     * Declaring no exceptions also passes.
     */
    private static void requireExpectedMethodSignature(Method m) throws InitializeException {
        Class<?>[] paramTypes = m.getParameterTypes();
        if (paramTypes.length != 3) {
            throw new InitializeException("Expected method with 3 parameters");
        }
        if (!PluginConfiguration.class.isAssignableFrom(paramTypes[0])) {
            throw new InitializeException("Expected first parameter to be of type " + PluginConfiguration.class);
        }
        if (!ConfigurationEnvironment.class.isAssignableFrom(paramTypes[1])) {
            throw new InitializeException("Expected second parameter to be of type " + ConfigurationEnvironment.class);
        }
        if (!ConfigurationContext.class.isAssignableFrom(paramTypes[2])) {
            throw new InitializeException("Expected third parameter to be of type " + ConfigurationContext.class);
        }

        Class<?>[] exceptionTypes = m.getExceptionTypes();
        for (Class<?> exceptionType : exceptionTypes) {
            if (!ConfigurationException.class.isAssignableFrom(exceptionType)) {
                throw new InitializeException("Expected exception type to be assignable from "
                        + ConfigurationException.class + " but was " + exceptionType);
            }
        }
    }

    /**
     * CRC32.getValue lies between 0 and 2^32-1, so the remainder falls in 0 to numberOfElements-1
     * for a positive count. The same username always maps to the same index. Example: a checksum
     * of 10 with 4 elements gives index 2. A count of zero throws ArithmeticException, and a null
     * username throws NullPointerException.
     */
    public static int getPseudoRandomIndex(String username, int numberOfElements) {
        CRC32 crc = new CRC32();
        crc.update(username.getBytes(StandardCharsets.UTF_8));
        return (int) (Math.abs(crc.getValue()) % numberOfElements);
    }

    @SuppressFBWarnings(justification = "generated code")
    protected StealthAuthenticatorBase() {}
}
