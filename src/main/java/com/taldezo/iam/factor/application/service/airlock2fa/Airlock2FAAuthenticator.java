/*
 * Runs a multi-step second-factor login. Each call takes the session and the next credential and
 * returns a result for the caller. A user credential looks up the 2FA account and
 * pre-authenticates it with the server. That answer narrows the factors and devices, and then
 * either starts a factor on the single applicable device or asks the user to pick a device. Later
 * calls bring a device selection, a status query, a cancel, a typed token or a challenge response,
 * and each reads and updates the one Airlock2FAAuthenticationSession, which holds the user,
 * devices, factor, remote session and QR image. Every result passes through addAuthResultMetadata,
 * which attaches the method, context data and, in some success cases, an encoded token ID.
 */
package com.taldezo.iam.factor.application.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.CredentialCheckAuthenticator;
import com.taldezo.iam.core.misc.authen.credential.CancelAuthenticationCredential;
import com.taldezo.iam.core.misc.authen.credential.ChallengeResponseCredential;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.QueryAuthenticationCredential;
import com.taldezo.iam.core.misc.authen.credential.SelectionCredential;
import com.taldezo.iam.core.misc.authen.credential.TokenCredential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.AuthenticationFailedType;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.ChoiceToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.impl.authen.AuthenteeImpl;
import com.taldezo.iam.core.misc.impl.authen.SimpleAuthenticationMethod;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.taldezo.iam.core.misc.util.LanguageUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FAAuthenticatorConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenIdCoder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthenticationException;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthenticationSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceAndFactorApplicability;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceChoice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADevices;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPreAuthenticationData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.DeferredAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.UserStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.Airlock2FAFuturaeAuthSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FALogHelper;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAPreAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.SessionBasedAuthenticationAnswer;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessage;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.log.audit.AuditLogger;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import static com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId.airlock2FADeviceId;
import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.AUTHENTICATION_PENDING;
import static com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.CANCELLED_BY_USER;
import static com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.CHOICE_FAILED_RETRY;
import static com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.CREDENTIAL_INACTIVE;
import static com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED;
import static com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.REJECTED_BY_USER;
import static com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.UNSPECIFIED;
import static com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.USER_CHOICE_REQUIRED;
import static com.taldezo.iam.core.misc.authen.result.AuthenticationFailedChallenge.AIRLOCK_2FA_CHALLENGE;
import static com.taldezo.iam.core.misc.authen.result.AuthenticationFailedChallenge.RESPONSE_WRONG_AIRLOCK_2FA_CHALLENGE;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthLogData.airlock2FAAuthLogData;
import static com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatus.DENY;
import static com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatus.FRAUD;
import static com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatus.LOCKED_OUT;
import static com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp.airlock2FAOtp;
import static com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode.airlock2FAPasscode;
import static com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAFactorInfoMapper.authenticationFactorDetailForAirlock2FAFactor;
import static com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAFactorInfoMapper.failedFactorInfoFromAirlock2FAFactor;
import static com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAFactorInfoMapper.successfulFactorInfoFromAirlock2FAFactor;
import static java.lang.String.format;

/**
 * Fields are final and set only in the constructor. All per-login state lives in the session that
 * getAuthenticationSession creates and that callers pass back on each step.
 */
@SuppressWarnings("squid:S1200")
public class Airlock2FAAuthenticator implements CredentialCheckAuthenticator {

    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAAuthenticator.class);
    /**
     * Context-data key under which addAuthResultMetadata puts the front-end URL of the configured
     * server.
     */
    public static final String SERVER_URL_KEY = "iam.airlock2fa.serverUrl";
    /**
     * Key for a boolean telling whether PASSCODE is among the configured factors. It reads the
     * constructor's factor set, not the narrowed set held by the session.
     */
    public static final String OFFLINE_MODE_POSSIBLE_KEY = "iam.airlock2fa.offlineModePossible";
    /**
     * Key for the chosen factor's name. OFFLINE_QR_CODE is published as QR_CODE and every other
     * factor by its enum name.
     */
    public static final String FACTOR_KEY = "iam.airlock2fa.factor";
    /**
     * Key for the offline QR code image as a data URI, set only while the session holds an image.
     */
    public static final String OFFLINE_QR_CODE_URI_KEY = "iam.airlock2fa.offlineQrCodeUri";

    /**
     * Receives every pre-authentication answer and every non-WAITING status answer. WAITING
     * answers go only to the debug log.
     */
    private final SigningLogger signingLogger;

    /**
     * Supplies the payload encryption settings passed along with devices, and the server front-end
     * URL published in context data.
     */
    private final Airlock2FASettings settings;
    /**
     * Factors allowed by configuration. They seed each new session and are combined with the
     * backend's allowed factors in deviceApplicability.
     */
    private final Airlock2FAFactorSet factors;

    /**
     * Maps an IAM user ID to the 2FA account. An empty result means the user has no account for
     * this method.
     */
    private final Airlock2FAUserRepository repository;

    private final Airlock2FAAuthenticationService authenticationService;

    /**
     * Encodes the token ID that saveAuthTokenId attaches to successful results.
     */
    private final Airlock2FAAuthTokenIdCoder authTokenIdCoder;

    /**
     * Translates the push title and the device descriptions. Each caller falls back to fixed text
     * when no translation is found.
     */
    private final StringResourceProvider stringResourceProvider;

    /**
     * Per-user trail, written when authentication starts on a device and when a passcode or QR OTP
     * check fails.
     */
    private final UserTrailLoggerFacade userTrailLogger;

    /**
     * Entry point without a persistent user. It delegates with an empty Optional, which the next
     * overload does not read.
     */
    @Override
    public AuthenticationResult authenticate(AuthenticationSession authenticationSession, Credential credential)
            throws AuthenticatorException {

        return getNextResult(authenticationSession, credential, Optional.empty());
    }

    /**
     * Casts the session to the 2FA subtype and dispatches on the credential. The persistent user
     * argument is not consulted.
     */
    @Override
    public AuthenticationResult getNextResult(AuthenticationSession authenticationSession, Credential credential,
            Optional<PersistentUser> optionalPersistentUser) throws AuthenticatorException {

        return getNextResult(toAirlock2FAAuthenticationSession(authenticationSession), credential);
    }

    /**
     * Chooses the step from the credential type. A UserCredential starts the flow only while the
     * session has no user; once a user is set, it goes on to the later type checks and, unless it
     * also matches one of them, ends in the exception at the bottom. The display language is
     * resolved once here and passed to the steps that translate text.
     */
    private AuthenticationResult getNextResult(Airlock2FAAuthenticationSession session, Credential credential)
            throws AuthenticatorException {
        Locale displayLanguage = LanguageUtils.getLocale(credential.getDisplayLanguage());

        if (credential instanceof UserCredential userCredential && session.getAirlock2FAUser().isEmpty()) {
            Optional<Airlock2FAUser> user = findAirlock2FAUser(userCredential.getUserName());
            // No account is mapped to this user name, so the result is CREDENTIAL_NOT_ASSIGNED and
            // the session keeps no user.
            if (user.isEmpty()) {
                return failWithCredentialNotAssignedResult(session);
            } else {
                // The user must be stored before preAuthenticate, which checks for it as a
                // precondition.
                session.setAirlock2FAUser(user.get());
                return preAuthenticate(session, displayLanguage, userCredential.getUserName());
            }
        } else if (credential instanceof SelectionCredential selectionCredential) {
            // A device choice only makes sense after a UserCredential has set the user. Reaching
            // this point without one is treated as a caller error, not as a failed login.
            if (session.getAirlock2FAUser().isEmpty()) {
                throw new AuthenticatorException(
                        "Airlock 2FA: SelectionCredential unexpected for authentication session without Airlock 2FA account.");
            }
            // The choice identifier is matched against the devices stored by the earlier
            // authenticate step. An unknown ID yields CHOICE_FAILED_RETRY so the user can choose
            // again.
            Optional<Airlock2FAAuthDevice> device = session.getDevices()
                    .deviceWithId(airlock2FADeviceId(selectionCredential.getChoiceIdentifier()));
            if (device.isEmpty()) {
                return failResult(session, CHOICE_FAILED_RETRY);
            } else {
                // Stores the chosen device before the factor is started on it, so later steps and
                // metadata use this device.
                session.setDevice(device.get(), settings.getPayloadEncryptionSettings());
                return authenticate(session.getAirlock2FAUser().orElseThrow().getAccountId(), device.get(),
                        session, displayLanguage);
            }
        } else if (credential instanceof QueryAuthenticationCredential) {
            // Query credentials poll the pending remote session, for example while a push has not
            // yet been answered.
            return poll(session);
        } else if (credential instanceof CancelAuthenticationCredential) {
            return cancel(session);
        } else if (credential instanceof TokenCredential) {
            // A typed token is treated as a passcode only while PASSCODE remains among the
            // session's possible factors. Otherwise the result is UNSPECIFIED and the server is
            // not called.
            if (session.getPossibleFactors().contains(Airlock2FAFactor.PASSCODE)) {
                return checkPasscode(airlock2FAPasscode(((TokenCredential) credential).getToken()), session);
            } else {
                return failWithUnspecifiedResult(session);
            }
        } else if (credential instanceof ChallengeResponseCredential) {
            var response = ((ChallengeResponseCredential) credential).getResponse();
            // The response is read as a QR code OTP only when the current factor is
            // OFFLINE_QR_CODE. Otherwise the same passcode rule as for TokenCredential applies.
            if (session.getFactor().isPresent() && session.getFactor().get() == Airlock2FAFactor.OFFLINE_QR_CODE) {
                var otp = airlock2FAOtp(response);
                return checkQrCodeOtp(otp, session);
            } else if (session.getPossibleFactors().contains(Airlock2FAFactor.PASSCODE)) {
                var passcode = airlock2FAPasscode(response);
                return checkPasscode(passcode, session);
            } else {
                return failWithUnspecifiedResult(session);
            }
        } else {
            throw new AuthenticatorException("Airlock 2FA: Cannot authenticate using credential of type "
                    + credential.getClass());
        }
    }

    /**
     * Only the subtype produced by getAuthenticationSession is accepted. Any other session type is
     * rejected instead of converted.
     */
    private static Airlock2FAAuthenticationSession toAirlock2FAAuthenticationSession(
            AuthenticationSession authenticationSession) throws AuthenticatorException {

        if (authenticationSession instanceof Airlock2FAAuthenticationSession) {
            return (Airlock2FAAuthenticationSession) authenticationSession;
        } else {
            throw new AuthenticatorException("Airlock 2FA: Cannot authenticate using session of type "
                    + authenticationSession.getClass());
        }
    }

    /**
     * Creates a fresh session per login, seeded with every configured factor. The authenticate
     * step later replaces this set with the narrowed one.
     */
    @Override
    public Airlock2FAAuthenticationSession getAuthenticationSession() {
        var session = new Airlock2FAAuthenticationSession();
        session.setPossibleFactors(factors);
        return session;
    }

    /**
     * Asks the server whether and how this account may authenticate, and writes the answer to the
     * signing log. AUTH continues to factor and device selection. ALLOW is refused because it
     * would skip the second factor. DENY becomes CREDENTIAL_INACTIVE or CREDENTIAL_NOT_ASSIGNED
     * depending on the user status, and UNKNOWN becomes UNSPECIFIED. Server errors surface as
     * AuthenticatorException, not as a failed result.
     */
    private AuthenticationResult preAuthenticate(Airlock2FAAuthenticationSession session, Locale displayLanguage,
            String username) throws AuthenticatorException {
        Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer;
        Preconditions.checkState(session.getAirlock2FAUser().isPresent());
        var airlock2FAUser = session.getAirlock2FAUser().get();

        try {
            answer = authenticationService.preAuthenticate(new Airlock2FAPreAuthenticationData(
                    airlock2FAUser.getAccountId(), username));
            logPreauthenticationResult(airlock2FAUser, answer);
            return switch (answer.getResult()) {
                case AUTH -> authenticate(airlock2FAUser.getAccountId(), answer, session, displayLanguage);
                case ALLOW -> failBecauseWouldSkipAuthentication(session, airlock2FAUser.getAccountId());
                case DENY -> mapPreAuthDenyToAuthenticationResult(answer.getUserStatus(), session);
                case UNKNOWN -> failWithUnspecifiedResult(session);
                // Any result value outside the four mapped ones is treated as a programming error,
                // not as a login failure.
                default -> throw new IllegalStateException("Airlock 2FA: Unknown enum value " + answer.getResult());
            };
        } catch (Airlock2FAAuthenticationException e) {
            throw new AuthenticatorException("Airlock 2FA: Could not pre-authenticate with server.", e);
        }
    }

    /**
     * Only an explicit LOCKED status yields CREDENTIAL_INACTIVE. A missing status or any other
     * status is reported as CREDENTIAL_NOT_ASSIGNED.
     */
    private AuthenticationResult mapPreAuthDenyToAuthenticationResult(Optional<UserStatus> status,
            Airlock2FAAuthenticationSession session) {
        if (status.isPresent() && isUserLocked(status.get())) {
            return failWithCredentialInactiveResult(session);
        } else {
            return failWithCredentialNotAssignedResult(session);
        }
    }

    /**
     * This overload checks the pre-authentication user status. The Optional overload further down
     * checks the authentication status instead.
     */
    private boolean isUserLocked(UserStatus status) {
        return UserStatus.LOCKED.equals(status);
    }

    /**
     * Pre-authentication answers go to the signing log whatever their result, unlike status
     * answers, which go there only when they are not WAITING.
     */
    private void logPreauthenticationResult(Airlock2FAUser airlock2FAUser,
            Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer) {
        String message = Airlock2FALogHelper.formatPreAuthenticationAnswerLogMessage(
                airlock2FAUser.getIamUserId(), answer);
        signingLogger.log(message);
    }

    /**
     * Stores in the session the factors that both configuration and backend allow and that some
     * device can do, together with the selectable devices. With no selectable device the result is
     * CREDENTIAL_NOT_ASSIGNED. When devices are selectable but none is applicable on its own, the
     * user must choose, and the later SelectionCredential resumes at the device overload below.
     */
    private AuthenticationResult authenticate(Airlock2FAAccountId accountId,
            Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer, Airlock2FAAuthenticationSession session,
            Locale displayLanguage) throws AuthenticatorException {

        Airlock2FADeviceAndFactorApplicability applicability = deviceApplicability(answer);
        session.setPossibleFactors(applicability.allowedFactorsWithCapableDevices());
        // The stored devices feed the SelectionCredential lookup and the single-device check in
        // saveAuthTokenId.
        session.setDevices(applicability.devicesForSelection(), settings.getPayloadEncryptionSettings());
        if (applicability.devicesForSelection().isEmpty()) {
            return failWithCredentialNotAssignedResult(session);
        }
        Optional<Airlock2FAAuthDevice> device = applicability.applicableDevice();
        if (device.isEmpty()) {
            return failWithUserChoiceRequirement(session, applicability.devicesForSelection(), displayLanguage);
        } else {
            return authenticate(accountId, device.get(), session, displayLanguage);
        }
    }

    /**
     * Starts the first of the session's possible factors on the given device, so the set's order
     * decides which factor wins when several remain. ONE_TOUCH sends a push, OFFLINE_QR_CODE
     * fetches a QR image to show, and PASSCODE only returns a challenge asking for input. The
     * remaining factor values cannot be started here and throw.
     */
    private AuthenticationResult authenticate(Airlock2FAAccountId accountId, Airlock2FAAuthDevice device,
            Airlock2FAAuthenticationSession session, Locale displayLanguage) throws AuthenticatorException {

        Airlock2FAFactor factor = session.getPossibleFactors().first();
        // The factor is set before any result is built, so the metadata and factor info reflect
        // it.
        session.setFactor(factor);

        UserId iamUserId = session.getAirlock2FAUser().orElseThrow().getIamUserId();
        userTrailLogger.log(iamUserId.getValue(),
                "Starting authentication with device %s".formatted(LogUtil.quote(device.getId())));
        return switch (factor) {
            case ONE_TOUCH -> {
                var authenticationAnswer = startOnlineAuthentication(accountId, factor, device, displayLanguage);
                yield createOnlineFactorFirstStepResult(session, authenticationAnswer);
            }
            case OFFLINE_QR_CODE -> {
                yield startOfflineQrCodeAuthentication(accountId, device, session);
            }
            case PASSCODE -> {
                yield challengeResult(session);
            }
            case ONLINE_QR_CODE, MOBILE_ONLY, USERNAMELESS_QR_CODE ->
                    throw new IllegalStateException("unsupported authentication factor: " + factor);
        };
    }

    /**
     * Sends a one-touch push whose message type is the translated title, or Login when no
     * translation exists for the display language. Server errors become AuthenticatorException.
     */
    private SessionBasedAuthenticationAnswer<? extends DeferredAuthenticationAnswer> startOnlineAuthentication(
            Airlock2FAAccountId accountId, Airlock2FAFactor factor, Airlock2FAAuthDevice device, Locale displayLanguage)
            throws AuthenticatorException {
        try {
            String title = stringResourceProvider.translateResourceKey(displayLanguage,
                            "airlock2fa.one-touch.authentication-title")
                    .orElse("Login");
            var message = Airlock2FAMessage.builder().type(title).build();
            // Only ONE_TOUCH is sent from here. Any other factor reaching this call is treated as
            // a programming error.
            if (factor == Airlock2FAFactor.ONE_TOUCH) {
                return authenticationService.authenticateWithOneTouch(accountId, device, message);
            } else {
                throw new IllegalStateException("Unexpected factor: " + factor);
            }
        } catch (Airlock2FAAuthenticationException e) {
            throw new AuthenticatorException("Airlock 2FA: Could not authenticate factor with server.", e);
        }
    }

    /**
     * The server may decide at once or return a deferred session. An immediate answer is mapped
     * right away. A deferred session ID is stored so later query and cancel credentials can refer
     * to it. An answer with neither part is an internal error.
     */
    private AuthenticationResult createOnlineFactorFirstStepResult(Airlock2FAAuthenticationSession session,
            SessionBasedAuthenticationAnswer<? extends DeferredAuthenticationAnswer> answer) {
        var immediateAnswer = answer.immediate();
        if (immediateAnswer.isPresent()) {
            return immediateAnswerResult(session, immediateAnswer.get());
        }
        var deferredAnswer = answer.deferred();
        if (deferredAnswer.isPresent()) {
            session.setFuturaeSession(deferredAnswer.get().getSessionId());
            return challengeResult(session);
        }
        throw new IllegalStateException("Answer does not contain any of the immediate or deferred part.");
    }

    /**
     * Works like the one-touch start, but a deferred answer also carries a QR code URL. The image
     * behind it is fetched and stored in the session, and addAuthResultMetadata then publishes it
     * as a data URI.
     */
    private AuthenticationResult startOfflineQrCodeAuthentication(Airlock2FAAccountId accountId,
            Airlock2FAAuthDevice device, Airlock2FAAuthenticationSession session) {
        var answer = authenticationService.authenticateWithOfflineQrCode(accountId, device);
        var immediateAnswer = answer.immediate();
        if (immediateAnswer.isPresent()) {
            return immediateAnswerResult(session, immediateAnswer.get());
        }
        // Neither part present makes orElseThrow fail.
        var defferedAnswer = answer.deferred().orElseThrow();
        // checkQrCodeOtp needs this session ID later to validate the OTP the user types.
        session.setFuturaeSession(defferedAnswer.getSessionId());
        Airlock2FAQrCodeImage qrCodeImage = authenticationService.retrieveOfflineQrCodeImage(accountId,
                defferedAnswer.getQrCodeUrl());
        session.setQrCodeImage(qrCodeImage);
        return challengeResult(session);
    }

    /**
     * Combines the configured factors, the backend-allowed factors and the account's devices. The
     * login flow and hasSuitableCredential both use it, so they judge devices by the same rule.
     */
    private Airlock2FADeviceAndFactorApplicability deviceApplicability(
            Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer) {
        return Airlock2FADeviceAndFactorApplicability.builder()
                .allowedFactorsByConfig(factors)
                .allowedFactorsByBackend(answer.getAllowedFactors())
                .devices(answer.getDevices())
                .payloadEncryptionSettings(settings.getPayloadEncryptionSettings())
                .build();
    }

    /**
     * With no stored remote session there is nothing to poll: a session marked cancelled reports
     * CANCELLED_BY_USER, and otherwise the result is UNSPECIFIED. With a stored session, the
     * server status is mapped by toAuthenticationResult, where WAITING yields
     * AUTHENTICATION_PENDING so the caller can poll again.
     */
    private AuthenticationResult poll(Airlock2FAAuthenticationSession session) throws AuthenticatorException {
        Preconditions.checkState(session.getAirlock2FAUser().isPresent(), "Missing Airlock 2FA account for polling");
        if (session.getFuturaeSession().isEmpty()) {
            if (session.isFuturaeSessionCanceled()) {
                return failWithUserCancelationResult(session);
            }
            return failWithUnspecifiedResult(session);
        }
        try {
            var futuraeAuthSession = session.getFuturaeSession().get();
            var answer = authenticationService.checkAuthenticationStatus(futuraeAuthSession);
            return toAuthenticationResult(session, answer);
        } catch (Airlock2FAAuthenticationException e) {
            throw new AuthenticatorException("Airlock 2FA: Could check status of authentication.", e);
        }
    }

    /**
     * Aborts any running remote session, writes the cancellation with the account ID to the audit
     * log, and returns CANCELLED_BY_USER.
     */
    private AuthenticationResult cancel(Airlock2FAAuthenticationSession session) throws AuthenticatorException {
        Preconditions.checkState(session.getAirlock2FAUser().isPresent(),
                "Missing user for user-initiated cancelation of authentication.");
        abortExistingOnlineAuthSession(session);
        AuditLogger.log("Airlock 2FA: Authentication canceled by user "
                + session.getAirlock2FAUser().get().getAccountId());
        return failWithUserCancelationResult(session);
    }

    /**
     * A typed passcode takes over from any pending push or QR session. That session is aborted
     * first and the factor is switched to PASSCODE, so success or failure factor info reports the
     * passcode.
     */
    private AuthenticationResult checkPasscode(Airlock2FAPasscode passcode, Airlock2FAAuthenticationSession session)
            throws AuthenticatorException {
        Preconditions.checkState(session.getAirlock2FAUser().isPresent(),
                "Missing Airlock 2FA account for passcode authentication");
        abortExistingOnlineAuthSession(session);
        session.setFactor(Airlock2FAFactor.PASSCODE);
        try {
            var answer = authenticationService.authenticateWithPasscode(session.getAirlock2FAUser().get().getAccountId(),
                    passcode);
            return toAuthenticationResultFromPasscode(session, answer);
        } catch (Airlock2FAAuthenticationException e) {
            throw new AuthenticatorException("Airlock 2FA: Could not call API.", e);
        }
    }

    /**
     * Validates the OTP against the stored remote session ID. Both the OFFLINE_QR_CODE factor and
     * a stored session are required, and orElseThrow fails when either is missing. This service
     * call returns a success-or-failure value instead of throwing, so the failure is turned into
     * AuthenticatorException explicitly.
     */
    private AuthenticationResult checkQrCodeOtp(Airlock2FAOtp otp, Airlock2FAAuthenticationSession session)
            throws AuthenticatorException {
        Preconditions.checkState(session.getAirlock2FAUser().isPresent(),
                "Missing Airlock 2FA account for Offline QR Code OTP authentication");
        Preconditions.checkState(session.getFactor().orElseThrow() == Airlock2FAFactor.OFFLINE_QR_CODE,
                "Unexpected factor for authentication with Offline QR Code OTP: "
                        + session.getFactor().orElseThrow());
        var answer = authenticationService.validateOfflineQrCode(session.getAirlock2FAUser().get().getAccountId(),
                session.getFuturaeSession().orElseThrow().getSessionId(), otp)
                .orElseThrow(e -> new AuthenticatorException("Airlock 2FA: Could not call API.", e));
        return toAuthenticationResultFromQrCodeOtp(session, answer);
    }

    /**
     * Maps a polled status. ALLOW succeeds and WAITING stays pending. DENY and TIMEOUT share the
     * deny mapping, so a timeout without a lockout or rejection status ends as UNSPECIFIED.
     */
    private AuthenticationResult toAuthenticationResult(Airlock2FAAuthenticationSession session,
            Airlock2FAAuthenticationService.AuthenticationStatusAnswer answer) {
        Preconditions.checkState(session.getAirlock2FAUser().isPresent(), "Missing ID");
        UserId iamUserId = session.getAirlock2FAUser().get().getIamUserId();

        logAuthenticationAnswer(session, answer);
        return switch (answer.getResult()) {
            case ALLOW -> {
                LOG.debug("Status: Authentication allowed for user " + iamUserId + ".");
                yield succeed(session, iamUserId);
            }
            case DENY -> {
                LOG.debug("Status: Authentication denied for user " + iamUserId + ".");
                yield mapAuthDenyToAuthenticationResult(answer.getStatus(), session);
            }
            case WAITING -> {
                LOG.debug("Status: Authentication waiting for user " + iamUserId + ".");
                yield failWithPendingResult(session);
            }
            case TIMEOUT -> {
                LOG.debug("Status: Timeout during authentication for user " + iamUserId + ".");
                yield mapAuthDenyToAuthenticationResult(answer.getStatus(), session);
            }
        };
    }

    /**
     * Lockout is checked before rejection: LOCKED_OUT gives CREDENTIAL_INACTIVE, DENY or FRAUD
     * give REJECTED_BY_USER, and a missing or other status gives UNSPECIFIED.
     */
    private AuthenticationResult mapAuthDenyToAuthenticationResult(Optional<AuthenticationStatus> status,
            Airlock2FAAuthenticationSession session) {
        if (isUserLocked(status)) {
            return failWithCredentialInactiveResult(session);
        } else if (isRejectedByUser(status)) {
            return failWithRejectedByUserResult(session);
        } else {
            return failWithUnspecifiedResult(session);
        }
    }

    private boolean isUserLocked(Optional<AuthenticationStatus> status) {
        return status.isPresent() && LOCKED_OUT.equals(status.get());
    }

    private boolean isRejectedByUser(Optional<AuthenticationStatus> status) {
        return status.isPresent() && (DENY.equals(status.get()) || FRAUD.equals(status.get()));
    }

    /**
     * Builds the log line with the account, plus the device, session and user-presence data when
     * present. Final answers go to the signing log. WAITING answers, which can repeat on every
     * poll, go only to the debug log.
     */
    private void logAuthenticationAnswer(Airlock2FAAuthenticationSession session,
            Airlock2FAAuthenticationService.AuthenticationStatusAnswer answer) {
        var user = session.getAirlock2FAUser().orElseThrow();
        String message = Airlock2FALogHelper.formatAuthenticationStatusAnswerLogMessage(
                Optional.of(user.getIamUserId()), answer,
                airlock2FAAuthLogData(user.getAccountId())
                        .withDeviceIdIfPresent(answer.getDeviceId())
                        .withSessionIdIfPresent(session.getFuturaeSession().map(Airlock2FAFuturaeAuthSession::getSessionId))
                        .withUserPresenceVerificationIfPresent(answer.getUserPresenceVerification())
        );
        if (answer.getResult() != Airlock2FAAuthenticationService.AuthenticationStatusResult.WAITING) {
            signingLogger.log(message);
        } else {
            LOG.debug(message);
        }
    }

    /**
     * On DENY the fallbacks are tried in order: LOCKED_OUT gives CREDENTIAL_INACTIVE, a DENY
     * status gives the retryable wrong-response result, and anything else gives UNSPECIFIED. Each
     * denial is also written to the user trail.
     */
    private AuthenticationResult toAuthenticationResultFromPasscode(Airlock2FAAuthenticationSession session,
            ImmediateAuthenticationAnswer answer) {
        Preconditions.checkState(session.getAirlock2FAUser().isPresent(), "Missing user");
        UserId iamUserId = session.getAirlock2FAUser().get().getIamUserId();
        return switch (answer.getResult()) {
            case ALLOW -> {
                LOG.debug("Authentication allowed for user " + iamUserId + ".");
                yield succeed(session, iamUserId);
            }
            case DENY -> {
                LOG.debug("Authentication denied for user " + iamUserId + ".");
                userTrailLogger.log(iamUserId.getValue(), "Airlock 2FA passcode verification failed");
                yield credentialInactiveResult(session, answer)
                        .or(() -> failRetryResult(session, answer))
                        .orElse(failWithUnspecifiedResult(session));
            }
            default -> throw new IllegalStateException("Airlock 2FA: Unknown enum value " + answer.getResult());
        };
    }

    /**
     * For a QR OTP, DENY ends as UNSPECIFIED. WAITING is treated as a failed OTP check: it is
     * written to the user trail and yields the retryable wrong-response result, so the user can
     * enter another OTP.
     */
    private AuthenticationResult toAuthenticationResultFromQrCodeOtp(Airlock2FAAuthenticationSession session,
            Airlock2FAAuthenticationService.ValidateOfflineQrCodeAnswer answer) {
        Preconditions.checkState(session.getAirlock2FAUser().isPresent(), "Missing user");
        UserId iamUserId = session.getAirlock2FAUser().get().getIamUserId();
        return switch (answer.getResult()) {
            case ALLOW -> {
                LOG.debug("Authentication allowed for user " + iamUserId + ".");
                yield succeed(session, iamUserId);
            }
            case DENY -> {
                LOG.debug("Authentication denied for user " + iamUserId + ".");
                yield failWithUnspecifiedResult(session);
            }
            case WAITING -> {
                userTrailLogger.log(iamUserId.getValue(), "Airlock 2FA Offline QR Code OTP verification failed");
                yield failRetryResult(session);
            }
        };
    }

    /**
     * Does nothing when no remote session is stored. A BAD_REQUEST failure from the abort is
     * tolerated and the session is still marked cancelled. Any other failure throws before the
     * session is changed.
     */
    private void abortExistingOnlineAuthSession(Airlock2FAAuthenticationSession session)
            throws AuthenticatorException {
        Preconditions.checkState(session.getAirlock2FAUser().isPresent(), "Missing user");
        Airlock2FAAccountId accountId = session.getAirlock2FAUser().get().getAccountId();
        if (session.getFuturaeSession().isPresent()) {
            var answer = authenticationService.abortAuthentication(accountId,
                    session.getFuturaeSession().get().getSessionId());
            if (answer.isFailure() && answer.getFailure().type() != FuturaeErrorResponseException.FuturaeErrorResponseType.BAD_REQUEST) {
                throw new AuthenticatorException("Airlock 2FA: Could not abort online authentication session.",
                        answer.getFailure());
            }
            session.cancelFuturaeSession();
        }
    }

    /**
     * Handles immediate answers received while starting a factor. ALLOW is refused like a
     * pre-authentication ALLOW. DENY gives CREDENTIAL_INACTIVE for LOCKED_OUT and UNSPECIFIED
     * otherwise.
     */
    private AuthenticationResult immediateAnswerResult(Airlock2FAAuthenticationSession session,
            ImmediateAuthenticationAnswer answer) {
        Preconditions.checkState(session.getAirlock2FAUser().isPresent(), "Missing user");
        UserId iamUserId = session.getAirlock2FAUser().get().getIamUserId();
        return switch (answer.getResult()) {
            case ALLOW -> failBecauseWouldSkipAuthentication(session, session.getAirlock2FAUser().get().getAccountId());
            case DENY -> {
                LOG.debug("Authentication denied for user " + iamUserId + ".");
                yield credentialInactiveResult(session, answer).orElse(failWithUnspecifiedResult(session));
            }
        };
    }

    /**
     * Empty unless the known status is LOCKED_OUT, so callers can chain further fallbacks with or
     * and orElse.
     */
    private Optional<AuthenticationResult> credentialInactiveResult(Airlock2FAAuthenticationSession session,
            ImmediateAuthenticationAnswer answer) {
        return answer.getKnownStatus()
                .filter(LOCKED_OUT::equals)
                .map(status -> failWithCredentialInactiveResult(session));
    }

    /**
     * Empty unless the known status is DENY. The session-only overload further down builds the
     * actual result.
     */
    private Optional<AuthenticationResult> failRetryResult(Airlock2FAAuthenticationSession session,
            ImmediateAuthenticationAnswer answer) {
        if (answer.getKnownStatus().isPresent() && answer.getKnownStatus().get() == DENY) {
            return Optional.of(failRetryResult(session));
        } else {
            return Optional.empty();
        }
    }

    /**
     * The authentee is the IAM user ID from the repository mapping, not the 2FA account ID. The
     * factor info comes from the session's current factor.
     */
    private AuthenticationResult succeed(Airlock2FAAuthenticationSession session, UserId iamUserId) {
        var result = new AuthenticationSuccessful(new AuthenteeImpl(iamUserId.getValue()))
                .withAuthenticationFactorInfo(successfulFactorInfoFromAirlock2FAFactor(session.getFactor()));
        addAuthResultMetadata(result, session);
        return result;
    }

    /**
     * Returned after a factor starts, so the next call brings a query, cancel, token or response
     * credential. The metadata carries the factor and any QR image needed to continue.
     */
    private AuthenticationResult challengeResult(Airlock2FAAuthenticationSession session) {
        var result = AIRLOCK_2FA_CHALLENGE.createResult();
        addAuthResultMetadata(result, session);
        return result;
    }

    private AuthenticationResult failRetryResult(Airlock2FAAuthenticationSession session) {
        return failResult(session, RESPONSE_WRONG_AIRLOCK_2FA_CHALLENGE);
    }

    private AuthenticationResult failWithUnspecifiedResult(Airlock2FAAuthenticationSession session) {
        return failResult(session, UNSPECIFIED);
    }

    private AuthenticationResult failWithCredentialInactiveResult(Airlock2FAAuthenticationSession session) {
        return failResult(session, CREDENTIAL_INACTIVE);
    }

    /**
     * Built without the failed-factor info that failResult adds. addAuthResultMetadata still
     * initializes factor info when none is set.
     */
    private AuthenticationResult failWithPendingResult(Airlock2FAAuthenticationSession session) {
        var result = AUTHENTICATION_PENDING.createResult();
        addAuthResultMetadata(result, session);
        return result;
    }

    private AuthenticationResult failWithUserCancelationResult(Airlock2FAAuthenticationSession session) {
        return failResult(session, CANCELLED_BY_USER);
    }

    private AuthenticationResult failWithRejectedByUserResult(Airlock2FAAuthenticationSession session) {
        return failResult(session, REJECTED_BY_USER);
    }

    /**
     * Gives UNSPECIFIED when the server would let the account skip the second factor, so such a
     * bypass never counts as a success.
     */
    private AuthenticationResult failBecauseWouldSkipAuthentication(Airlock2FAAuthenticationSession session,
            Airlock2FAAccountId accountId) {
        LOG.debug(format(
                "According to Futurae, the user with Airlock 2FA account '%s' would be allowed to skip the authentication (e.g. due to a configured bypass on behalf of Futurae), which is not supported by IAM.",
                accountId));
        return failResult(session, UNSPECIFIED);
    }

    /**
     * Offers every selectable device as a choice in list order. The choice type and the options go
     * into context data, and the chosen device comes back later as a SelectionCredential.
     */
    private AuthenticationResult failWithUserChoiceRequirement(Airlock2FAAuthenticationSession session,
            Airlock2FADevices devices, Locale displayLanguage) {
        AuthenticationResult result = USER_CHOICE_REQUIRED.createResult();
        result.addValueToContextData("userChoiceType", new Airlock2FADeviceChoiceType());
        List<ChoiceToken> choiceOptions = new ArrayList<>();
        // Only index 0 is pre-selected. For example, with devices [A, B] only A is pre-selected.
        for (int i = 0; i < devices.size(); i++) {
            choiceOptions.add(toDeviceChoice(devices.get(i), displayLanguage, i == 0));
        }
        result.addValueToContextData("authOptionsForUserChoice", choiceOptions);
        addAuthResultMetadata(result, session);
        return result;
    }

    /**
     * The description is the translation for the device type with the display name filled in, or
     * the bare display name when no translation exists.
     */
    private Airlock2FADeviceChoice toDeviceChoice(Airlock2FAAuthDevice device, Locale displayLanguage,
            boolean preSelected) {
        String displayName = device.getDisplayName().getValue();
        String resourceKey = deviceDescriptionResourceKey(device);
        String description = stringResourceProvider.translateResourceKey(displayLanguage, resourceKey,
                Map.of("displayName", displayName)).orElse(displayName);
        return new Airlock2FADeviceChoice(device, description, preSelected);
    }

    /**
     * Any device type other than the three mapped here raises IllegalStateException, which aborts
     * building the whole choice list.
     */
    private String deviceDescriptionResourceKey(Airlock2FAAuthDevice device) {
        return switch (device.getDeviceType()) {
            case ANDROID -> "userchoicepage.airlock2fa-device.description.android";
            case IOS -> "userchoicepage.airlock2fa-device.description.ios";
            case HARDWARE -> "userchoicepage.airlock2fa-device.description.hardware";
            default -> throw new IllegalStateException("Unknown device type: " + device.getDeviceType());
        };
    }

    private AuthenticationResult failWithCredentialNotAssignedResult(Airlock2FAAuthenticationSession session) {
        return failResult(session, CREDENTIAL_NOT_ASSIGNED);
    }

    /**
     * Marks the user choice as a device choice through the fixed ID returned below.
     */
    public static final class Airlock2FADeviceChoiceType implements AuthenticationFailed.ChoiceType {

        @Override
        public String getId() {
            return "airlock2fa-device";
        }
    }

    /**
     * Each failure built here records failed-factor info for the session's current factor, which
     * is empty before a factor has been chosen.
     */
    private AuthenticationResult failResult(Airlock2FAAuthenticationSession session,
            AuthenticationFailedType failedType) {
        var result = failedType.createResult()
                .withAuthenticationFactorInfo(failedFactorInfoFromAirlock2FAFactor(session.getFactor()));
        addAuthResultMetadata(result, session);
        return result;
    }

    /**
     * Attaches the same entries to every result: the method, its short description, the plugin
     * class, the server URL and the offline flag. The short description is AIRLOCK_2FA alone
     * before a factor is chosen, and AIRLOCK_2FA/ followed by the factor detail identifier
     * afterwards. The QR image and factor entries are added only when the session has them. Factor
     * info set earlier, as in succeed or failResult, is kept by
     * initializeAuthenticationFactorInfoIfNotSet.
     */
    private void addAuthResultMetadata(AuthenticationResult authResult, Airlock2FAAuthenticationSession session) {
        AuthenticationMethod method = newAirlock2FAAuthenticationMethod();
        authResult.setAuthenticationMethod(method);
        authResult.addValueToContextData("authMethodShortDesc", authMethodShortName(method, session.getFactor()));
        authResult.addValueToContextData("authPluginClassName", Airlock2FAAuthenticatorConfig.class.getCanonicalName());
        authResult.addValueToContextData(SERVER_URL_KEY, settings.getFuturaeServer().getFrontEndUrl());
        authResult.addValueToContextData(OFFLINE_MODE_POSSIBLE_KEY, factors.contains(Airlock2FAFactor.PASSCODE));
        authResult.initializeAuthenticationFactorInfoIfNotSet();
        session.getQrCodeImage()
                .ifPresent(image -> authResult.addValueToContextData(OFFLINE_QR_CODE_URI_KEY, image.toDataUri().toString()));
        session.getFactor()
                .ifPresent(f -> authResult.addValueToContextData(FACTOR_KEY, f == Airlock2FAFactor.OFFLINE_QR_CODE ? "QR_CODE" : f.name()));
        saveAuthTokenId(authResult, session);
    }

    /**
     * Adds an encoded token ID only to successful results whose session holds exactly one device
     * and a chosen factor, so a session still holding two devices gets none. The token records the
     * factor, that one device ID and a factor set with just that factor.
     */
    private void saveAuthTokenId(AuthenticationResult authResult, Airlock2FAAuthenticationSession session) {
        if (!authResult.authenticationSucceeded()) {
            return;
        }
        if (session.getDevices().size() != 1) {
            return;
        }
        if (session.getFactor().isEmpty()) {
            return;
        }
        var authTokenId = new Airlock2FAAuthTokenId(session.getFactor().get(), session.getOnlyDeviceIdOrThrow(),
                Airlock2FAFactorSet.of(session.getFactor().get()));
        String encoded = authTokenIdCoder.encode(authTokenId);
        authResult.addValueToContextData("authTokenId", encoded);
        LOG.debug(format("Saved Airlock 2FA used device information '%s' in auth token ID as JWE '%s'",
                authTokenId, encoded));
    }

    private static AuthenticationMethod newAirlock2FAAuthenticationMethod() {
        return new SimpleAuthenticationMethod("AIRLOCK_2FA", "Airlock 2FA");
    }

    private String authMethodShortName(AuthenticationMethod method, Optional<Airlock2FAFactor> factor) {
        if (factor.isEmpty()) {
            return method.getId();
        } else {
            return method.getId() + "/"
                    + authenticationFactorDetailForAirlock2FAFactor(factor.get()).getIdentifier();
        }
    }

    /**
     * Checks without a session whether the user could log in with this method. An account must
     * exist, pre-authentication must allow authentication, and at least one device must be
     * selectable. Unlike the login path, this pre-authentication answer is not written to the
     * signing log.
     */
    public boolean hasSuitableCredential(String username) {
        Optional<Airlock2FAUser> airlock2FAUser = findAirlock2FAUser(username);

        if (airlock2FAUser.isEmpty()) {
            LOG.debug("IAM user '%s' does not have an Airlock 2FA account".formatted(username));
            return false;
        }
        var accountId = airlock2FAUser.get().getAccountId();
        var answer = authenticationService.preAuthenticate(new Airlock2FAPreAuthenticationData(accountId, username));
        // isAuthenticationAllowed decides here, instead of the AUTH/ALLOW/DENY switch that
        // preAuthenticate uses.
        if (!answer.isAuthenticationAllowed()) {
            LOG.debug(format(
                    "IAM user '%s' with Airlock 2FA account '%s' is not allowed to authenticate with Airlock 2FA (pre-Authentication result is '%s')",
                    username, accountId, answer.getResult()));
            return false;
        }

        // Uses the same applicability rule as the login flow, so a true result means a login would
        // not end in CREDENTIAL_NOT_ASSIGNED for lack of devices.
        Airlock2FADevices capableDevices = deviceApplicability(answer).devicesForSelection();
        if (capableDevices.isEmpty()) {
            LOG.debug(String.format("IAM user '%s' with Airlock 2FA account '%s' has no applicable devices", username,
                    accountId));
            return false;
        }

        LOG.info(String.format("IAM user '%s' with Airlock 2FA account '%s' can authenticate with Airlock 2FA",
                username, accountId));
        return true;
    }

    /**
     * The user name is turned directly into an IAM user ID, and the repository is queried by that
     * ID.
     */
    private Optional<Airlock2FAUser> findAirlock2FAUser(String iamUsername) {
        return repository.findBy(userId(iamUsername));
    }

    /**
     * Lets callers plug in the user trail sink. Messages are keyed by the plain IAM user ID value.
     */
    @FunctionalInterface
    public interface UserTrailLoggerFacade {
        void log(String userId, String message);
    }

    /**
     * Only stores the collaborators; nothing is checked or called here.
     */
    @SuppressFBWarnings(justification = "generated code")
    public Airlock2FAAuthenticator(SigningLogger signingLogger, Airlock2FASettings settings,
                                   Airlock2FAFactorSet factors, Airlock2FAUserRepository repository,
                                   Airlock2FAAuthenticationService authenticationService,
                                   Airlock2FAAuthTokenIdCoder authTokenIdCoder,
                                   StringResourceProvider stringResourceProvider,
                                   UserTrailLoggerFacade userTrailLogger) {
        this.signingLogger = signingLogger;
        this.settings = settings;
        this.factors = factors;
        this.repository = repository;
        this.authenticationService = authenticationService;
        this.authTokenIdCoder = authTokenIdCoder;
        this.stringResourceProvider = stringResourceProvider;
        this.userTrailLogger = userTrailLogger;
    }
}
