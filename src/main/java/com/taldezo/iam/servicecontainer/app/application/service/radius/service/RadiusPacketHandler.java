/*
 * Handles one received RADIUS packet: Access-Requests are decoded and answered, and any other
 * packet type is counted as invalid. For a request, the State attribute is used to look up a
 * stored AuthenticationState. The username is then extracted and transformed, the password or
 * response is decoded, and temporary locking is checked. After that the handler either continues a
 * password-change flow or passes a credential to the configured authenticator. The result becomes
 * an Access-Accept, an Access-Reject or an Access-Challenge; each challenge registers a new
 * AuthenticationState with serverService under a fresh RadiusSessionId, and accepts and rejects
 * unregister the session the request arrived with. Responses take the request's identifier and
 * Proxy-State attributes, are packed with the shared secret, and are sent by UDP to the packet's
 * source address and port through serverService, which also counts handled and invalid packets.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.service;

import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.base.misc.concurrent.ThreadUtils;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.PasswordCredential;
import com.taldezo.iam.core.misc.authen.locking.TemporaryLockingSettings;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedChallenge;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.core.misc.impl.authen.credential.CancelAuthenticationCredentialImpl;
import com.taldezo.iam.core.misc.impl.authen.credential.ChallengeResponseCredentialImpl;
import com.taldezo.iam.core.misc.impl.authen.credential.QueryAuthenticationCredentialImpl;
import com.taldezo.iam.core.misc.impl.authen.credential.TokenCredentialImpl;
import com.taldezo.iam.core.misc.impl.authen.credential.UserClientAddressCredentialImpl;
import com.taldezo.iam.core.misc.impl.authen.credential.UserPasswordClientAddressCredentialImpl;
import com.taldezo.iam.core.misc.impl.authen.credential.UserTokenClientAddressCredentialImpl;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.core.misc.util.SynchronizedBoolean;
import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.servicecontainer.api.domain.model.task.StoppableTask;
import com.taldezo.iam.servicecontainer.app.application.configuration.radius.TargetServiceConfig;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.context.IamRadiusServerContext;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerException;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerPacket;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerResponse;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance handles the single packet and sender given to its constructor. Every field is
 * final except the running flag, so the handler's state is fixed apart from isRunning.
 */
public final class RadiusPacketHandler implements StoppableTask {
    private static final ELogger LOG = ELoggerFactory.getLogger(RadiusPacketHandler.class);

    /**
     * Placeholder names that substituteVariables replaces when written as ${NAME} in configured
     * reply messages, for example ${INDEX} in the index-challenge message.
     */
    private static final String REPLY_MESSAGE_VAR_LATEST_USED_TOKEN     = "LAST_USED_TOKEN";
    private static final String REPLY_MESSAGE_VAR_INDEX                 = "INDEX";
    private static final String REPLY_MESSAGE_VAR_CHALLENGE_COORDINATES = "CHALLENGE_COORDINATES";



    /**
     * Shared with other handlers: it holds the session registry (registerSession,
     * unregisterSession, authenticationState), the invalid and handled packet counters, the
     * password charset lookup and the UDP send call.
     */
    private final RadiusCallerService serverService;
    /**
     * Source of the authenticator, all reply messages, the shared secret, and the locking,
     * authorization, role and SSO settings read throughout processing.
     */
    private final RadiusServerConfigInfo configInfo;
    private final IamRadiusServerPacket radiusPacket;
    /**
     * The sender's address and port, where every response goes; the address is also put into
     * client-address credentials and used to pick the target service during authorization.
     */
    private final InetAddress sourceAddress;
    private final int sourcePort;

    /**
     * True only while executeTask runs. It is reset in a finally block so that it also goes false
     * when processing ends with an unchecked exception.
     */
    private final SynchronizedBoolean isRunning = new SynchronizedBoolean(false);



    @Override
    public void executeTask() {
        try {
            isRunning.setValue(true);
            // Only Access-Request packets are processed; any other packet type is logged, counted
            // as invalid and gets no response from this method.
            if (IamRadiusServerContext.isAccessRequest(radiusPacket)) {
                // Handle AccessRequest packet.
                try {
                    // Besides decoding errors, this catch also receives IamRadiusServerException
                    // thrown while processing, for example from password reading or from a failed
                    // password-service call in changePassword; such cases are logged and counted
                    // as invalid.
                    processAccessRequest(IamRadiusServerContext.toAccessRequest(radiusPacket));
                } catch (IamRadiusServerException e) {
                    LOG.info(LogTypes.SERVER_INFO_SYS, "Error decoding AccessRequest packet from \""
                            + addressAndPortString() + "\" (" + e.getMessage() + "). Ignored request.", e);
                    serverService.increaseNumberOfInvalidPackets();
                }
            } else {
                // Handle unknown packet types.
                LOG.info(LogTypes.SERVER_INFO_SYS, "Radius request (\"" + radiusPacket.implementationName()
                        + "\") was not an Access-Request. Ignoring request.");
                serverService.increaseNumberOfInvalidPackets();
            }
        } finally {
            isRunning.setValue(false);
        }
    }

    /**
     * @return the thread name
     */
    @Override
    public String getThreadName() {
        // The name is fixed, so every handler instance reports the same thread name.
        return "RadiusPacketHandler";
    }

    public boolean isRunning() {
        return isRunning.getValue();
    }

    public void pleaseStop() {
    }

    /**
     * main method to process a Access Request.
     */
    @VisibleForTesting
    void processAccessRequest(final IamRadiusServerAccessRequest request) throws IamRadiusServerException {
        // Extract RADIUS state first. Identify user.
        final Optional<RadiusSessionId> sessionId = RadiusPacketHandlerUtil.extractRadiusStateFromAccessRequest(request);
        // Known session ids yield the stored state. If serverService returns null for an unknown
        // id, Optional.map gives empty, and the request is then handled like a first request
        // without state.
        final Optional<AuthenticationState> authState = sessionId.map(serverService::authenticationState);
        // extractUserName has already sent an Access-Reject when it returns empty, so nothing more
        // may be sent here.
        final Optional<String> usernameResult = extractUserName(request, sessionId);
        if(usernameResult.isEmpty()) {
            // a response was already sent
            return;
        }
        final String username = usernameResult.get();
        // In a follow-up request the same attribute carries whatever the last challenge asked for:
        // a token, a challenge response, a new PIN, a new password, its confirmation, or a choice.
        final Optional<String> passwordOrResponse = readPasswordOrResponse(request);
        // attribute type 32: NAS-Identifier
        final Optional<String> nasIdentifier = RadiusPacketHandlerUtil.extractStringAttribute(request, 32);
        logRadiusRequestsDetails(sessionId.isPresent(), username, passwordOrResponse.isPresent(), nasIdentifier);


        // The lock check runs before any credential is built, so a temporarily locked user is
        // rejected without the authenticator being called.
        if(isUserTemporaryLocked(sessionId, username, request)) {
            return;
        }

        // Process authentication request.
        final Optional<Credential> credential = createCredential(request, authState, username, passwordOrResponse);
        if(credential.isEmpty()) {
            return;
        }

        // Password change requested.
        if (authState.filter(s-> s.getStateCode() == AuthenticationState.Identifier.PASSWORD_CHANGE_REQUIRED).isPresent()) {
            handlePasswordConfirmationRequired(request,username, passwordOrResponse);
            return;
        }

        // Confirmation of pw change required.
        if (authState.filter(s-> s.getStateCode() == AuthenticationState.Identifier.PASSWORD_CONFIRMATION_REQUIRED).isPresent()) {
            // The second step of a password change compares the confirmation with the stored value
            // and, if they match, changes the password and accepts.
            handlePasswordConfirmationReceived(authState.get(), sessionId, request, username, passwordOrResponse);
            return;
        }

        // Authenticate user with credentials.
        try {
            // A stored state supplies its own authentication session so multi-step authenticators
            // continue where they stopped; otherwise the authenticator gives a new session.
            final AuthenticationSession session = authenticationSession(authState);
            final AuthenticationResult res = configInfo.authenticator().authenticate(session, credential.get());
            // Only a password credential yields a value here. It is carried into follow-up states
            // so that the final Access-Accept can return it as the SSO attribute.
            final Optional<String> ssoPassword = credential.filter(c -> c instanceof PasswordCredential).map(c -> ((PasswordCredential) c).getPassword());
            processAuthenticationResult(res, authState, sessionId, session, request, username, ssoPassword, nasIdentifier);
        } catch (AuthenticatorException e) {
            // This catch sends no response itself; the exception is logged and the packet counted
            // as invalid.
            LOG.info(LogTypes.SERVER_INFO_SYS, "Error handling AccessRequest packet from \""
                    + addressAndPortString() + "\" (" + e.getMessage() + "). Ignored request.", e);
            serverService.increaseNumberOfInvalidPackets();
        }

    }

    /**
     * Chooses the credential for the current state. Returns empty only when a pending user choice
     * is invalid and the options have been sent again.
     */
    private Optional<Credential> createCredential(final IamRadiusServerAccessRequest request, final Optional<AuthenticationState> authState, final String username,
            final Optional<String> passwordOrResponse) {
        final Optional<Credential> credential;
        // Check if async request is pending
        if (authState.filter(s-> s.getStateCode() == AuthenticationState.Identifier.ASYNCHRONOUS_AUTHENTICATION_PENDING).isPresent()) {
            // If so, only query for a result.
            credential = Optional.of(new QueryAuthenticationCredentialImpl(username));
        } else {
            credential = Optional.of(makeCredentialForAuthenticator(authState, username, passwordOrResponse));
        }

        // If we sent the user a choice of options, only allow the following if user chose an option.
        if ( authState.filter(s-> s.getStateCode() == AuthenticationState.Identifier.USER_CHOICE_REQUIRED && s.getSelectedOption().isEmpty()).isPresent()) {
            // Check for user choice.
            final Optional<Credential> selectionCredential = RadiusPacketHandlerOptionsUtil.createSelectionCredential(passwordOrResponse, authState.get());
            if (selectionCredential.isPresent()) {
                return selectionCredential;
            }

            // If choice invalid, send back options.
            LOG.info(LogTypes.SERVER_INFO_SYS, "Illegal user choice: " + passwordOrResponse + ". Resending options to user.");
            sendOptionsToUser(request, username, authState.get());
            return Optional.empty();
        }
        return credential;
    }

    /**
     * Returns true when a response (a reject) has already been sent and processing must stop;
     * false means the authenticator decides.
     */
    private boolean isUserTemporaryLocked(final Optional<RadiusSessionId> sessionId, final String username, final IamRadiusServerAccessRequest request) {
     // Check if user is temporarily locked by fetching the user.
        if (configInfo.temporaryLockingSettings().isEmpty() || configInfo.userPersister().isEmpty()
                || !configInfo.temporaryLockingSettings().get().getCalculator().isLockTimeoutUserDependent()) {
            return false;
        }

        final PersistentUser user;
        try {
            // A lookup failure is treated as a denial: the request is rejected as USER_NOT_FOUND
            // and true is returned so the caller stops.
            user = configInfo.userPersister().get().getPersistentUserByName(username);
        } catch (PersisterException e) {
            LOG.info(LogTypes.SERVER_INFO_SYS, "Could not load the user to check for temporary locking; denying access.", e);
            processNoUser(AuthenticationFailed.USER_NOT_FOUND.createResult(), sessionId, request, Optional.of(username));
            return true;
        }
        // Permanently locked users, invalid users and users with no failed logins get no temporary
        // delay here; those cases are left to the authenticator.
        if (user.isLocked() || !user.getUserValidity().isValid() || user.getFailedLogins() <= 0) {
            return false;
        }

        // Check temporary locking time.
        final Date lastLoginAttempt = user.getLatestLoginAttempt();
        // Without a last attempt time there is no start point for the delay, so the user is let
        // through to the authenticator after a configuration warning.
        if (lastLoginAttempt == null) {
            LOG.warn(
                LogTypes.CONFIGURATION_ERROR,
                    "There is no latest login attempt date for user " + LogUtil.logSafeQuote(username)
                            + ". This is needed to compute how long the account is temporarily locked for"
                            + " because this feature (see configuration \"exponential-lockout-factor\" and \"linear-lockout-factor\") is enabled. "
                            + "Please modify the used user persister to support the latest login attempt date.");
            return false;
        }
        // Compute how long the user is not allowed to login.
        final Duration delayAfterLastLogin = computeTemporaryLockingDelay(user, configInfo.temporaryLockingSettings().get());
        final Instant endTime = lastLoginAttempt.toInstant().plus(delayAfterLastLogin);
        if (endTime.isAfter(Instant.now())) {
            // USER_NOT_PERMITTED_AT_THIS_TIME is answered by denyAccess with the
            // temporarily-locked reply message.
            denyAccess(sessionId, request, Optional.of(username),
                AuthenticationFailed.USER_NOT_PERMITTED_AT_THIS_TIME.createResult());
            return true;
        }
        return false;
    }

    /**
     * The password or response is never logged, only whether one was present, and the session id
     * is shown only as a placeholder.
     */
    private void logRadiusRequestsDetails(final boolean hasSessionId, final String username, final boolean hasPasswordOrResponse, final Optional<String> nasIdentifier) {
        if (!LOG.isDebugEnabled() && !configInfo.logRadiusRequestsOnInfo())  {
            return;
        }
        final String radiusRequestLogMessage = "Processing RADIUS Access Request on port " + configInfo.serverPort()
                + " received from \"" + addressAndPortString()
                + "\" Username=" + LogUtil.logSafeQuote(username)
                + ", NAS-Identifier=" + nasIdentifier.map(LogUtil::logSafeQuote).orElse("[NOT SET]")
                + ", Password/Response=" + (hasPasswordOrResponse ? "\"********\"" : "[NOT SET]")
                + ", SessionId=" + (hasSessionId ? "[binary data]" : "[NOT SET]");
        // If the info flag is set, the message goes to info level even when debug is also enabled.
        if (configInfo.logRadiusRequestsOnInfo()) {
            LOG.info(LogTypes.SERVER_INFO_SYS, radiusRequestLogMessage);
        } else {
            LOG.debug(radiusRequestLogMessage);
        }
    }

    /**
     * Returns the transformed username, or empty after sending an Access-Reject for the static
     * test user, a missing name, or a failed transformation.
     */
    private Optional<String> extractUserName(final IamRadiusServerAccessRequest request,
            final Optional<RadiusSessionId> sessionId) throws IamRadiusServerException {
        // attribute type 1: User-Name
        final Optional<String> maybeUsername = RadiusPacketHandlerUtil.extractStringAttribute(request, 1);
        // The transformer manager is built from configuration on each call and applied to the raw
        // User-Name.
        final UsernameTransformationManager utm = new UsernameTransformationManager(configInfo.usernameTransformers());

        final Optional<String> staticRejectedUser = configInfo.staticRejectedUser();
        // The configured test user is matched by exact string equality with the raw name, before
        // transformation and before the empty-name check. It is rejected with a fixed reply
        // message and without an audit entry.
        if (staticRejectedUser.filter(StringUtils::isNotEmpty).filter(s -> maybeUsername.filter(s::equals).isPresent()).isPresent()) {
            sendAccessReject(sessionId, request, Optional.of("Static test user is always rejected."));
            return Optional.empty();
        }

        // A missing attribute and an empty string are handled alike, as USER_REQUIRED, which
        // denyAccess answers with the generic denied message.
        if(maybeUsername.filter(StringUtils::isNotEmpty).isEmpty()) {
            final String msg = "Provided no username.";
            LOG.info(LogTypes.SERVER_INFO_SYS, msg);
            processNoUser(AuthenticationFailed.USER_REQUIRED.createResult(), sessionId, request, maybeUsername);
            return Optional.empty();
        }

        try {
            // The transformed name, which may differ from the received one, is the name used for
            // locking, credentials and logging from here on.
            return Optional.of( utm.transformProvidedUsername(maybeUsername.get()));
        } catch (final NotUniqueException e) {
            // An ambiguous transformation is rejected as USER_AMBIGUOUS, which falls through to
            // the generic denied reply in denyAccess.
            LOG.info(LogTypes.SERVER_INFO_SYS, "Could not transform the username '" + maybeUsername + "' because it is not unique.", e);
            processNoUser(AuthenticationFailed.USER_AMBIGUOUS.createResult(), sessionId, request, maybeUsername);
            return Optional.empty();
        } catch (final NotFoundException e) {
            LOG.info(LogTypes.SERVER_INFO_SYS, "Could not transform the username '" + maybeUsername
                            + "' because a mandatory transformation was not successful.", e);
            processNoUser(AuthenticationFailed.USER_NOT_FOUND.createResult(), sessionId, request, maybeUsername);
            return Optional.empty();
        }
    }

    private Optional<String> readPasswordOrResponse(final IamRadiusServerAccessRequest request) throws IamRadiusServerException {
        // The User-Password attribute is decoded with the shared secret, and serverService chooses
        // the charset used to turn the bytes into text.
        return request.getUserPassword(configInfo.sharedSecret(), serverService::charsetForPassword);
    }

    /**
     * For users with password data the calculator receives the whole user and may return a zero
     * delay when the password changed after the last login attempt; for other users only the
     * failed-login count is used.
     */
    private static Duration computeTemporaryLockingDelay(final PersistentUser user,
            final TemporaryLockingSettings settings) {
        if (user instanceof PersistentUserWithPassword) {
            return settings.getCalculator().computeDelayAfterFailedLoginsAndReturn0IfPasswordWasChangedSinceLastLoginAttempt(
                ((PersistentUserWithPassword) user));
        }
        return settings.getCalculator().computeDelayAfterFailedLogins(user.getFailedLogins());
    }

    /**
     * The session stored with the state is reused so a multi-step authentication continues;
     * without state a new session is requested from the authenticator.
     */
    private AuthenticationSession authenticationSession(final Optional<AuthenticationState> authState) throws AuthenticatorException {
        return authState.isPresent() ? authState.get().getAuthenticationSession() : configInfo.authenticator().getAuthenticationSession();
    }

    private Credential makeCredentialForAuthenticator(
            final Optional<AuthenticationState> authState,
            final String username,
            final Optional<String> passwordOrResponse) {

        // If a challenge was sent, a response was received.
        if (authState.filter(s-> s.getStateCode() == AuthenticationState.Identifier.RESPONSE_TO_CHALLENGE).isPresent()) {
            return new ChallengeResponseCredentialImpl(passwordOrResponse.orElseThrow());
        }

        // Depending on state, build a token, password or user-only credential.
        return passwordOrResponse.map(pwd -> {
            if (authState.filter(s-> s.getStateCode() == AuthenticationState.Identifier.NEXT_TOKEN_REQUIRED).isPresent()) {
                return (Credential) new TokenCredentialImpl(pwd);
            } else if (configInfo.usePasswordAsToken()) {
                return (Credential) new UserTokenClientAddressCredentialImpl(username, pwd, sourceAddress);
            } else {
                return (Credential) new UserPasswordClientAddressCredentialImpl(username, pwd, sourceAddress);
            }
        }).orElseGet(() -> new UserClientAddressCredentialImpl(username, sourceAddress));
    }

    private void processAuthenticationResult(final AuthenticationResult res,
            final Optional<AuthenticationState> authState,
            final Optional<RadiusSessionId> sessionId, final AuthenticationSession session,
            final IamRadiusServerAccessRequest request, final String username, final Optional<String> ssoPassword,
            final Optional<String> nasIdentifier) throws AuthenticatorException {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Authenticator ("
                    + configInfo.authenticator().getClass().getName()
                    + ") returns with result " + res);
        }
        // The user trail gets only final outcomes; intermediate results that need more steps are
        // not logged there.
        if (!res.requiresMoreSteps()) {
            UserTrailLogger.log(username, res.getDescription() + " - RADIUS service");
        }
        if (res.authenticationSucceeded()) {

            // Internal pin accepted. Next we demand new,full passcode.
            if (authState.filter(s-> s.getStateCode() == AuthenticationState.Identifier.NEW_PIN_REQUIRED).isPresent()) {
                handleNewPinAccepted(session, ssoPassword, request, username);
            } else { // ok, we are good.
                handleSuccessfulAuthentication(authState, sessionId, request, res, nasIdentifier);
            }
            return;
        }

        // Handle the different kinds of failures...

        // New pin required.
        if (res.isOfType(AuthenticationFailedToken.NEW_PIN_REQUIRED)) {
            handleNewPinRequired(session, request, username);

        // Password change required.
        } else if (res.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED)) {
            // Without a password service a password change is handled as a new-PIN challenge, so
            // the user is never sent into the password-change flow.
            if (configInfo.passwordService().isPresent()) {
                handlePasswordChangeRequired(session, request, username);
            } else {
                // ... if there is no password configuration/no password service present, treat as
                // new pin required instead.
                handleNewPinRequired(session, request, username);
            }

        // New token required.
        } else if (res.isOfType(AuthenticationFailedToken.NEXT_TOKEN_REQUIRED)
            || res.isOfType(AuthenticationFailedToken.TOKEN_WRONG_TRY_AGAIN)) {
            handleNewTokenRequired(session, ssoPassword, request, username);
        } else if (res.isOfType(AuthenticationFailedToken.TOKEN_REQUIRED)) {
            handleTokenRequired(session, res, ssoPassword, request, username);
        } else if (res.isOfType(AuthenticationFailedChallenge.INDEX_CHALLENGE)) {
            handleIndexChallenge(session, res, ssoPassword, request, username);
        } else if (res.isOfType(AuthenticationFailedChallenge.MATRIX_CHALLENGE)) {
            handleMatrixChallenge(session, res, ssoPassword, request, username);

        } else if (res.isOfType(AuthenticationFailed.AUTHENTICATION_PENDING)
                || res.isOfType(AuthenticationFailedChallenge.AIRLOCK_2FA_CHALLENGE)) {
            // Authentication is pending
            if (configInfo.isBlockingIfAsynchronous()) {
                // Authentication is pending, wait for result and redo.
                final AuthenticationResult finalRes = waitForPendingAuthentication(
                        session, res, username);
                processAuthenticationResult(finalRes, authState, sessionId, session, request, username, ssoPassword,
                        nasIdentifier);
            } else {
                // Asynchronous authentication is returning Access-Challenge
                handleAsynchronousRequest(session, request, username);
            }
        } else if (res.isOfType(AuthenticationFailed.USER_CHOICE_REQUIRED)) {
            handleUserChoiceRequired(session, res, ssoPassword, request, username);
        } else { // not authenticated
            // Every remaining result is treated as a failure and cast to AuthenticationFailed for
            // denyAccess.
            denyAccess(sessionId, request, Optional.of(username), (AuthenticationFailed)res);
        }

        // Runs after every failure branch, including the blocking one after its recursive call,
        // and checks the original result, not the polled one.
        if (((AuthenticationFailed)res).isUserGotLocked()) {
            UserTrailLogger.log(username, "User has been locked: too many failed login attempts.");
        }
    }

    /**
     * Used for failures found before the authenticator runs. The username may be absent, in which
     * case the user trail entry is written with a null name.
     */
    private void processNoUser(final AuthenticationResult res,
            final Optional<RadiusSessionId> sessionId,
            final IamRadiusServerAccessRequest request, final Optional<String> username) {
        if (!res.requiresMoreSteps()) {
            UserTrailLogger.log(username.orElse(null), res.getDescription()
                + " - RADIUS service");
        }
        denyAccess(sessionId, request, username, (AuthenticationFailed)res);
    }

    private AuthenticationResult waitForPendingAuthentication(final AuthenticationSession session,
            final AuthenticationResult res, final String username) throws AuthenticatorException {

        // The timeout is measured from the first call, not from the last poll.
        final long ts = System.currentTimeMillis();
        final QueryAuthenticationCredentialImpl cred = new QueryAuthenticationCredentialImpl(username);
        AuthenticationResult currentRes = res;
        while (currentRes.isOfType(AuthenticationFailed.AUTHENTICATION_PENDING)
                || currentRes.isOfType(AuthenticationFailedChallenge.AIRLOCK_2FA_CHALLENGE)) {
            // The timeout is configured in seconds and compared in milliseconds. For example, a
            // 60-second timeout with a 2000 ms interval allows roughly 30 polls before this branch
            // is taken.
            if (System.currentTimeMillis() - ts > configInfo.authenticatorPollingTimeoutSecs() * 1000L) {
                LOG.debug("Authentication for user " + LogUtil.logSafeQuote(username) + " timed out.");
                // The fallback checks the type of the first result passed in, res, not the latest
                // polled one.
                if (configInfo.isAirlock2FAPasscodeFallback()
                        && res.isOfType(AuthenticationFailedChallenge.AIRLOCK_2FA_CHALLENGE)) {
                    LOG.debug("Falling back to Airlock 2FA Passcode.");
                    return AuthenticationFailedToken.TOKEN_REQUIRED.createResult();
                }
                // Authentication has timed out, cancel it.
                LOG.debug("Cancelling authentication.");
                final CancelAuthenticationCredentialImpl cancelCred = new CancelAuthenticationCredentialImpl(username);
                // The cancel call's result is returned as is, and the caller then processes it
                // like any other result.
                return configInfo.authenticator().authenticate(session, cancelCred );
            }

            LOG.debug("Authentication for user " + LogUtil.logSafeQuote(username)
                    + " is pending and the service is blocking." + " Waiting for "
                    + configInfo.authenticatorPollingIntervalMillis() + " ms. ");
            ThreadUtils.sleepInterruptibly(configInfo.authenticatorPollingIntervalMillis(), TimeUnit.MILLISECONDS);
            // Each poll reuses the same session and a query credential, so the authenticator
            // reports the outcome of the pending attempt rather than starting a new one.
            currentRes = configInfo.authenticator().authenticate(session, cred);
        }

        return currentRes;
    }

    private void handleSuccessfulAuthentication(final Optional<AuthenticationState> authState,
            final Optional<RadiusSessionId> sessionId,
            final IamRadiusServerAccessRequest request, final AuthenticationResult res,
            final Optional<String> nasIdentifier) {
        // The name comes from the authenticated identity, which may differ from the name in the
        // request.
        final Authentee authenticatedUser = res.getAuthentee();
        final String username = authenticatedUser.getName();

        // Check if the user is authorized to access the requested service.
        if (!configInfo.authorizationConfig().isEmpty()) {
            final TargetServiceConfig serviceConfig = configInfo.authorizationConfig().get()
                    .getTargetService(request, sourceAddress);
            if (!serviceConfig.mayUserAccessService(authenticatedUser)) {
                sendAccessReject(sessionId, request, configInfo.notAuthorizedReplyMessage());
                auditLog(com.taldezo.iam.core.misc.authen.LogTypes.AUTHENTICATION_FAILED_SAT, "Authentication succeeded for user "
                        + LogUtil.logSafeQuote(username) + " but user is not allowed to access service (NAS-Identifier: "
                        + LogUtil.logSafeQuote(nasIdentifier.orElse(null)) + " and IP: \""
                        + sourceAddress.getHostAddress() + "\"). Responding with Access-Reject.");
                UserTrailLogger.log(username, "Authorization failed (not enough rights).");
                LOG.info(LogTypes.SERVER_INFO_SYS,
                    "Authorization failed for user " + LogUtil.logSafeQuote(username) + ": user has roles \""
                            + List.of(authenticatedUser.getGrantedRoleNames()) + "\" but target service requires roles \""
                            + serviceConfig.getRequiredRoles() + "\". (User roles are reported before applying role transformation rules.)");
                return;
            }
        }

        final IamRadiusServerResponse response = IamRadiusServerContext.initAccessAcceptResponse(username);

        // With a roles configuration, roles and the accept reply message are added through
        // response::addAttribute; otherwise only the reply message is added.
        configInfo.radiusRolesConfiguration().ifPresentOrElse(
                c -> c.addRolesToRadiusResponse(authenticatedUser.getName(),
                        authenticatedUser.getGrantedRoleNames(), configInfo.accessAcceptReplyMessage(),
                        response::addAttribute),
                () -> RadiusPacketHandlerUtil.addReplyMessage(response, configInfo.accessAcceptReplyMessage()));
        // The SSO attribute is added only when it is configured and the state carried an SSO
        // credential, so a single-step success without state never includes it.
        configInfo.ssoAttribute().ifPresent(a ->
            authState.flatMap(AuthenticationState::getSsoCredential).ifPresent(sso ->
                addSsoAttribute(response, a, sso)));

        // Accept modifiers run after all other attributes are added, so they see and can change
        // the complete response.
        configInfo.acceptModifiers().forEach(m -> m.modifyResponse(response, request, res));
        // The session is removed before sending, so a repeated request with the same State is not
        // resumed.
        sessionId.ifPresent(serverService::unregisterSession);
        sendRadiusResponse(request, response);
        auditLog("Credentials are correct for user "
                + LogUtil.logSafeQuote(username) + ". Responding with Access-Accept.");
    }

    private void addSsoAttribute(final IamRadiusServerResponse response, final SsoCredentialRadiusAttribute attribute,
            final String sso) {
        // Only the attribute name is logged, never the SSO value.
        LOG.debug("Including SSO credential in response using RADIUS attribute " + attribute.getName());
        response.addAttribute(attribute.createRadiusAttribute(sso));
    }

    private void handleNewPinAccepted(final AuthenticationSession session,
            final Optional<String> ssoPassword, final IamRadiusServerAccessRequest request,
            final String username) {
        // The new state keeps the authentication session and the SSO password so the next request,
        // carrying the full passcode, continues the same authentication.
        final AuthenticationState authState = new AuthenticationState(session,
            AuthenticationState.Identifier.NEW_PIN_ACCEPTED, ssoPassword);
        final RadiusSessionId sessionId = makeRadiusSessionId(authState);
        final IamRadiusServerResponse response = makeAccessChallengeWithSessionId(sessionId,
                configInfo.pinAcceptedReplyMessage());
        sendRadiusChallenge(request, response, sessionId, authState);
        auditLog("New PIN/password accepted for user "
                + LogUtil.logSafeQuote(username) + ". Requesting full passcode now. Responding with Access-Challenge.");
    }

    private void handleNewPinRequired(final AuthenticationSession session,
            final IamRadiusServerAccessRequest request, final String username) {
        // No SSO password is stored for this state, so a later accept in this chain has no SSO
        // value from it.
        final AuthenticationState authState = new AuthenticationState(session,
            AuthenticationState.Identifier.NEW_PIN_REQUIRED);
        final RadiusSessionId sessionId = makeRadiusSessionId(authState);
        final IamRadiusServerResponse response = makeAccessChallengeWithSessionId(sessionId,
                configInfo.newPinReplyMessage());
        sendRadiusChallenge(request, response, sessionId, authState);
        auditLog("Credentials are correct for user "
                + LogUtil.logSafeQuote(username) + " but password change or new pin required. Responding with Access-Challenge.");
    }

    /**
     * Also used for TOKEN_WRONG_TRY_AGAIN. The state makes the next reply a token-only credential
     * and keeps the SSO password for the final accept.
     */
    private void handleNewTokenRequired(final AuthenticationSession session,
            final Optional<String> ssoPassword, final IamRadiusServerAccessRequest request,
            final String username) {
        final AuthenticationState authState = new AuthenticationState(session,
            AuthenticationState.Identifier.NEXT_TOKEN_REQUIRED, ssoPassword);
        final RadiusSessionId sessionId = makeRadiusSessionId(authState);
        final IamRadiusServerResponse response = makeAccessChallengeWithSessionId(sessionId,
                configInfo.nextTokenModeReplyMessage());
        sendRadiusChallenge(request, response, sessionId, authState);
        auditLog("Credentials are correct for user "
                + LogUtil.logSafeQuote(username) + " but next token required. Responding with Access-Challenge.");
    }

    private void handleAsynchronousRequest(final AuthenticationSession session,
            final IamRadiusServerAccessRequest request, final String username) {
        // Keep the authentication session for the follow-up request.
        final AuthenticationState authState = new AuthenticationState(session,
            AuthenticationState.Identifier.ASYNCHRONOUS_AUTHENTICATION_PENDING);
        final RadiusSessionId sessionId = makeRadiusSessionId(authState);
        final IamRadiusServerResponse response = makeAccessChallengeWithSessionId(sessionId,
                configInfo.asynchronousReplyMessage());
        sendRadiusChallenge(request, response, sessionId, authState);
        LOG.info("Authentication for user " + LogUtil.logSafeQuote(username)
                + " is pending and the service is not blocking." + " Sending back a challenge to the client.");
    }

    private void handleUserChoiceRequired(final AuthenticationSession session, final AuthenticationResult res,
            final Optional<String> ssoPassword, final IamRadiusServerAccessRequest request, final String username) {
        final AuthenticationState authState = new AuthenticationState(session,
                AuthenticationState.Identifier.USER_CHOICE_REQUIRED, ssoPassword);
        // The options are stored in the state so the next reply can be checked against them in
        // createCredential.
        authState.setChoices(RadiusPacketHandlerOptionsUtil.options(res));
        sendOptionsToUser(request, username, authState);
    }

    private void sendOptionsToUser(final IamRadiusServerAccessRequest request, final String username,
            final AuthenticationState authState) {
        // User has not made a selection. Send options back...
        final RadiusSessionId sessionId = makeRadiusSessionId(authState);
        // The option list is built from the configured template, or an empty string if none is
        // set, plus the stored choices.
        final String chooseFromOptionsMessage = RadiusPacketHandlerOptionsUtil.chooseMessageFromOptionsMessage(configInfo.tokenSelectionChoiceMessage().orElse(""), authState.getChoices());
        // Each call creates a new session id, including when options are resent after an invalid
        // choice.
        final IamRadiusServerResponse response = makeAccessChallengeWithSessionId(sessionId,
                Optional.of(chooseFromOptionsMessage));
        sendRadiusChallenge(request, response, sessionId, authState);
        LOG.info(String.format("Authentication for user \"%s\" requires a user choice. "
                + "Sending the following options to the user: %s", username, chooseFromOptionsMessage));
    }

    private void handleTokenRequired(final AuthenticationSession session, final AuthenticationResult res,
            final Optional<String> ssoPassword, final IamRadiusServerAccessRequest request, final String username) {
        // The NEXT_TOKEN_REQUIRED state makes the reply a token-only credential in
        // makeCredentialForAuthenticator.
        final AuthenticationState authState = new AuthenticationState(session,
            AuthenticationState.Identifier.NEXT_TOKEN_REQUIRED, ssoPassword);
        final RadiusSessionId sessionId = makeRadiusSessionId(authState);
        // The last used token is substituted only when it is not blank; otherwise the template is
        // sent unchanged. For example, "Enter the token after ${LAST_USED_TOKEN}" with last token
        // "0042" becomes "Enter the token after 0042".
        final Optional<String> replyMessage = configInfo.tokenRequiredReplyMessage().map(m ->
            StringUtils.isBlank(AuthenticationFailedToken.TOKEN_REQUIRED.getLastUsedToken(res))? m : substituteVariables(m,
                REPLY_MESSAGE_VAR_LATEST_USED_TOKEN, AuthenticationFailedToken.TOKEN_REQUIRED.getLastUsedToken(res)));
        final IamRadiusServerResponse response = makeAccessChallengeWithSessionId(sessionId, replyMessage);
        sendRadiusChallenge(request, response, sessionId, authState);
        auditLog("Credentials are correct for user "
                + LogUtil.logSafeQuote(username) + " token required. Responding with Access-Challenge.");
    }

    private void handleIndexChallenge(final AuthenticationSession session,
            final AuthenticationResult res, final Optional<String> ssoPassword,
            final IamRadiusServerAccessRequest request, final String username) {
        // RESPONSE_TO_CHALLENGE makes the next reply a challenge-response credential.
        final AuthenticationState authState = new AuthenticationState(session,
            AuthenticationState.Identifier.RESPONSE_TO_CHALLENGE, ssoPassword);
        final RadiusSessionId sessionId = makeRadiusSessionId(authState);
        final Optional<String> replyMessage =
                configInfo.indexChallengeReplyMessage().map(m -> {
                    // The result is adapted to AuthenticationFailedChallenge to read the
                    // challenge, and the challenge text replaces ${INDEX} in the configured
                    // message.
                    final AuthenticationFailedChallenge challengeIndex = Adapter.adapt(res).to(AuthenticationFailedChallenge.class);
                    return substituteVariables(m, REPLY_MESSAGE_VAR_INDEX,
                        AuthenticationFailedChallenge.INDEX_CHALLENGE.getChallengeAsString(challengeIndex));
                });
        final IamRadiusServerResponse response = makeAccessChallengeWithSessionId(sessionId, replyMessage);
        sendRadiusChallenge(request, response, sessionId, authState);
        auditLog("Credentials are correct for user "
                + LogUtil.logSafeQuote(username) + " token required (by index). Responding with Access-Challenge.");
    }

    private void handleMatrixChallenge(final AuthenticationSession session,
            final AuthenticationResult res, final Optional<String> ssoPassword,
            final IamRadiusServerAccessRequest request, final String username) {
        final AuthenticationState authState = new AuthenticationState(session,
            AuthenticationState.Identifier.RESPONSE_TO_CHALLENGE, ssoPassword);
        final RadiusSessionId sessionId = makeRadiusSessionId(authState);
        final Optional<String> replyMessage =
                configInfo.matrixChallengeReplyMessage().map(m -> {
                    // The matrix challenge text replaces ${CHALLENGE_COORDINATES}; without a
                    // configured message no reply message is sent.
                    final AuthenticationFailedChallenge challengeMatrix = Adapter.adapt(res).to(AuthenticationFailedChallenge.class);
                    return substituteVariables(m, REPLY_MESSAGE_VAR_CHALLENGE_COORDINATES,
                        AuthenticationFailedChallenge.MATRIX_CHALLENGE.getChallengeAsString(challengeMatrix));
                });
        final IamRadiusServerResponse response = makeAccessChallengeWithSessionId(sessionId, replyMessage);
        sendRadiusChallenge(request, response, sessionId, authState);
        auditLog("Credentials are correct for user "
                + LogUtil.logSafeQuote(username) + " token required (by index). Responding with Access-Challenge.");
    }

    private void handlePasswordChangeRequired(final AuthenticationSession session,
            final IamRadiusServerAccessRequest request, final String username) {
        // No SSO password is kept; after the change the new password becomes the SSO value
        // instead.
        final AuthenticationState authState = new AuthenticationState(session,
            AuthenticationState.Identifier.PASSWORD_CHANGE_REQUIRED);
        final RadiusSessionId sessionId = makeRadiusSessionId(authState);
        final IamRadiusServerResponse response = makeAccessChallengeWithSessionId(sessionId,
                configInfo.changePasswordReplyMessage());
        sendRadiusChallenge(request, response, sessionId, authState);
        auditLog("Credentials are correct for user "
                + LogUtil.logSafeQuote(username) + " but password change required. Responding with Access-Challenge.");
    }

    private void handlePasswordConfirmationRequired(final IamRadiusServerAccessRequest request,
            final String username, final Optional<String> password) {
        // This state has no authentication session; it only holds the proposed password until the
        // confirmation arrives. If no password was received, nothing is stored.
        final AuthenticationState authState = new AuthenticationState(
            AuthenticationState.Identifier.PASSWORD_CONFIRMATION_REQUIRED);
        password.ifPresent(authState::setNewUnconfirmedPassword);
        final RadiusSessionId sessionId = makeRadiusSessionId(authState);
        final IamRadiusServerResponse response = makeAccessChallengeWithSessionId(sessionId,
                configInfo.confirmPasswordReplyMessage());
        sendRadiusChallenge(request, response, sessionId, authState);
        auditLog("Confirmation of new password for user "
                + LogUtil.logSafeQuote(username) + " required (during password change process). Responding with Access-Challenge.");
    }

    private void handlePasswordConfirmationReceived(final AuthenticationState authState,
            final Optional<RadiusSessionId> sessionId, final IamRadiusServerAccessRequest request,
            final String username, final Optional<String> password) throws IamRadiusServerException {
        // A mismatch needs a received value that verifyNewPassword rejects. An absent value is not
        // treated as a mismatch and goes on to the change branch.
        if (password.map(p -> !authState.verifyNewPassword(p)).orElse(false)) {
            // Passwords don't match, reject.
            sendAccessReject(sessionId, request, configInfo.passwordsDoNotMatchReplyMessage());
            auditLog("Passwords did not match during password change process for user "
                    + LogUtil.logSafeQuote(username) + ". Responding with Access-Reject.");
            UserTrailLogger.log(username, "Passwords did not match during password change process for user.");
        } else {
            // changePassword sends the Access-Reject itself when it returns false, so nothing more
            // may be sent here.
            if (!changePassword(sessionId, request, username, password)) {
                return;
            }

            final IamRadiusServerResponse response = IamRadiusServerContext.initAccessAcceptResponse(username);

            // No authenticated identity exists in this flow, so roles are read from the user
            // persister.
            addRolesAfterPasswordChange(username, response);

            // The SSO value is the new password just set.
            configInfo.ssoAttribute().ifPresent(a -> addSsoAttribute(response, a, password.orElseThrow()));

            sessionId.ifPresent(serverService::unregisterSession);
            sendRadiusResponse(request, response);
            auditLog("Password change succeeded for user "
                    + LogUtil.logSafeQuote(username) + " (after successful authentication). Responding with Access-Accept.");
            UserTrailLogger.log(username, "Successfully changed password.");
        }
    }

    /**
     * When no roles configuration or persister exists, or loading the user fails, the response
     * gets only the password-changed reply message.
     */
    private void addRolesAfterPasswordChange(final String username, final IamRadiusServerResponse response) {
        final Optional<RadiusRolesConfiguration> rolesConfig = configInfo.radiusRolesConfiguration();
        if (!rolesConfig.isEmpty() && !configInfo.userPersister().isEmpty()) {
            // Roles are configured, add them
            try {
                final PersistentUser user = configInfo.userPersister().get().getPersistentUserByName(username);
                // Each role is formatted as a string and passed with the reply message to the
                // roles configuration, which adds the attributes.
                rolesConfig.get().addRolesToRadiusResponse(username,
                        user.getRoles().stream().map(Role::formatRole).toList().toArray(String[]::new),
                        configInfo.accessAcceptPasswordChangedReplyMessage(), response::addAttribute);
            } catch (final PersisterException e) {
                RadiusPacketHandlerUtil.addReplyMessage(
                        response, configInfo.accessAcceptPasswordChangedReplyMessage());
                LOG.warn(LogTypes.SERVER_INFO_SYS,
                        "Cannot add roles to reply message due to a persister exception: " + e.getMessage()
                                + ". Proceeding without adding roles.", e);
            }
        } else {
            RadiusPacketHandlerUtil.addReplyMessage(
                    response, configInfo.accessAcceptPasswordChangedReplyMessage());
        }
    }

    /**
     * Returns true when the password service accepted the new password, and false after sending an
     * Access-Reject when it did not.
     */
    private boolean changePassword(final Optional<RadiusSessionId> sessionId,
            final IamRadiusServerAccessRequest request,
            final String username, final Optional<String> password) throws IamRadiusServerException {
        try {
            // The password-change state is only created when a password service exists, so the
            // missing-service exception is not expected on this path.
            final PasswordResetResult res = configInfo.passwordService()
                    .orElseThrow(()->new IllegalStateException("no password service configured!"))
                    .resetPassword(username, password.orElseThrow(),
                            PasswordService.PasswordResetContext.BY_USER);
            if (res.didPasswordChangeSucceed()) {
                return true;
            } else {
                sendAccessReject(sessionId, request, configInfo.passwordNotAcceptedReplyMessage());
                auditLog("New password not accepted for user "
                    + LogUtil.logSafeQuote(username) + ". "
                    + (res.isPasswordPolicyViolated() ?
                            "(Reason: " + res.getFirstPasswordPolicyViolation().getDescription() + ") "
                            : "") + "Responding with Access-Reject.");
                UserTrailLogger.log(username, "Failed to change password "
                        + "(Reason: " + res.getFirstPasswordPolicyViolation().getDescription() + ").");
                return false;
            }
        }catch(final PasswordServiceException e) {
            // The service failure is wrapped so that executeTask logs it and counts the packet as
            // invalid.
            throw new IamRadiusServerException("Cannot change password for user "
                + LogUtil.logSafeQuote(username) + ": username (" + e.getMessage() + ")", e);
        }
    }

    /**
     * The checks run in order, so a failure that just locked the user gets the locked message even
     * if its own type is another kind of failure.
     */
    private void denyAccess(final Optional<RadiusSessionId> sessionId,
            final IamRadiusServerAccessRequest request, final Optional<String> maybeUsername,
            final AuthenticationFailed authFailure) {
        final String username = maybeUsername.orElse(null);

        if (authFailure.isOfType(AuthenticationFailed.USER_LOCKED)
                || authFailure.isUserGotLocked()) {
            sendAccessReject(sessionId, request, configInfo.userLockedReplyMessage());
            auditLog("User " + LogUtil.logSafeQuote(username) + " is locked. Responding with Access-Reject.");
        } else if (authFailure.isOfType(AuthenticationFailed.USER_NOT_PERMITTED_AT_THIS_TIME)
            || authFailure.isOfType(AuthenticationFailed.USER_TEMPORARILY_LOCKED)) {
            sendAccessReject(sessionId, request, configInfo.userTemporarilyLockedReplyMessage());
            auditLog("User " + LogUtil.logSafeQuote(username) + " is temporarily locked. Responding with Access-Reject.");
        } else if (authFailure.isOfType(AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED)) {
            sendAccessReject(sessionId, request, configInfo.credentialUnassignedReplyMessage());
            auditLog("Credential for user " + LogUtil.logSafeQuote(username) + " is not assigned. Responding with Access-Reject.");
        } else if (authFailure.isOfType(AuthenticationFailed.CANCELLED_BY_USER)) {
            sendAccessReject(sessionId, request, configInfo.accessDeniedReplyMessage());
            auditLog("Authentication cancelled by user " + LogUtil.logSafeQuote(username) + ". Responding with Access-Reject.");
        } else if (authFailure.isOfType(AuthenticationFailed.USER_REQUIRED)) {
            sendAccessReject(sessionId, request, configInfo.accessDeniedReplyMessage());
            auditLog("No username provided in Access-Request. Responding with Access-Reject.");
        } else {
            // Any other failure type gets the generic access-denied message and is audited as
            // wrong credentials.
            sendAccessReject(sessionId, request, configInfo.accessDeniedReplyMessage());
            auditLog("Credentials are NOT correct for user "
                    + LogUtil.logSafeQuote(username) + ". Responding with Access-Reject.");
        }
    }

    /**
     * The incoming session is removed, so after a reject the client must start over without State.
     */
    private void sendAccessReject(final Optional<RadiusSessionId> sessionId,
            final IamRadiusServerAccessRequest request, final Optional<String> replyMessage) {
        final IamRadiusServerResponse response = IamRadiusServerContext.initAccessRejectResponse();
        RadiusPacketHandlerUtil.addReplyMessage(response, replyMessage);
        sessionId.ifPresent(serverService::unregisterSession);
        sendRadiusResponse(request, response);
    }

    private void sendRadiusChallenge(final IamRadiusServerAccessRequest request,
            final IamRadiusServerResponse response, final RadiusSessionId sessionId,
            final AuthenticationState authState) {
        // The new state is registered under the id carried in the challenge's State attribute so
        // the follow-up request can find it.
        sendRadiusResponse(request, response);
        serverService.registerSession(sessionId, authState);
    }

    /**
     * Send failures are not rethrown: they are logged and counted as invalid, while successful
     * sends are counted as handled.
     */
    private void sendRadiusResponse(final IamRadiusServerAccessRequest request, final IamRadiusServerResponse response) {
        try {
            sendRadiusResponse(sourceAddress, sourcePort, request, response);
            serverService.increaseNumberOfHandledPackets();
        } catch (final IOException e) {
            LOG.info(LogTypes.SERVER_INFO_SYS, "Error while sending response to  \"" + addressAndPortString()
                    + "\" (" + e.getMessage() + ").");
            serverService.increaseNumberOfInvalidPackets();
        }
    }

    private RadiusSessionId makeRadiusSessionId(final AuthenticationState authState) {
        // The compatibility flag from configuration is passed in and affects how the session id is
        // formed.
        return new RadiusSessionId(authState, configInfo.useRsaAceCompatibilityMode());
    }

    private IamRadiusServerResponse makeAccessChallengeWithSessionId(final RadiusSessionId sessionId,
            final Optional<String> replyMessage) {
        // The session id's bytes become the challenge's State attribute, which the client returns
        // in its next request.
        final IamRadiusServerResponse challenge = IamRadiusServerContext.initAccessChallengeResponse(sessionId.getStateBytes());
        RadiusPacketHandlerUtil.addReplyMessage(challenge, replyMessage);
        return challenge;
    }

    /**
     * Sends a reply to the client's request. Also copies all Proxy-State attributes from the request to the
     * response.
     */
    private void sendRadiusResponse(final InetAddress address, final int port, final IamRadiusServerAccessRequest request,
            final IamRadiusServerResponse response) throws IOException {
        // The response takes the request's identifier so the client can match them, and RADIUS
        // requires Proxy-State attributes to be echoed.
        response.identifier(request.identifier());
        RadiusPacketHandlerUtil.copyProxyStateAttributes(request, response);
        // The packed response must fit in the 1500 bytes allocated; flip sets the limit to the
        // bytes written, so remaining() gives the packet length from offset 0.
        final ByteBuffer buf = ByteBuffer.allocate(1500);
        response.packPacket(configInfo.sharedSecret(), buf, request);
        buf.flip();
        serverService.sendUdpPacket(new DatagramPacket(buf.array(), buf.remaining(), address, port));
    }

    private static void auditLog(final String message) {
        // Credential checks are audited with the check-credential type unless a caller gives
        // another.
        auditLog(com.taldezo.iam.core.misc.authen.LogTypes.CHECK_CREDENTIAL_SAT, message);
    }

    private static void auditLog(final ELogType logType, final String message) {
        AuditLogger.log(RadiusPacketHandler.class, logType, message);
    }

    /**
     * Replaces only the first occurrence of ${variableName}, and any null argument returns null.
     * For example, "Enter token ${INDEX}" with INDEX and "3" finds the name at position 12, skips
     * 5 + 3 = 8 characters, and gives "Enter token 3".
     */
    private static String substituteVariables(final String message, String variableName, String value) {
        // Sanity checks.
        if (message == null || variableName == null || value == null) {
            return null;
        }

        final int varPos = message.indexOf("${" + variableName + "}");
        if (varPos == -1) {
            return message;
        }
        return message.substring(0, varPos) + value
                + message.substring(varPos + variableName.length() +3);
    }

    private String addressAndPortString() {
        // InetAddress.toString gives a host name and a literal address separated by a slash, so
        // the log shows both, followed by the port.
        return sourceAddress.toString() + ":" + sourcePort;
    }


    @SuppressFBWarnings(justification="generated code")
    public RadiusPacketHandler(RadiusCallerService serverService, RadiusServerConfigInfo configInfo,
            IamRadiusServerPacket radiusPacket, InetAddress sourceAddress, int sourcePort) {
        // References are stored as given; no argument is checked here.
        super();
        this.serverService = serverService;
        this.configInfo = configInfo;
        this.radiusPacket = radiusPacket;
        this.sourceAddress = sourceAddress;
        this.sourcePort = sourcePort;
    }
}
