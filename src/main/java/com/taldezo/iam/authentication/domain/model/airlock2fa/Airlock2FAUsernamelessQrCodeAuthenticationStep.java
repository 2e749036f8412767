/*
 * Runs a usernameless QR-code sign-in against the 2FA service. initialize starts a service session
 * and returns a "stay" result carrying the QR image, and pollAuthenticationStatus then reports
 * allow, deny, timeout or "keep polling" through the PollingService. The step session is the
 * shared state: it holds the current and possibly a previous service session id, the QR code and
 * the polling cache. A successful answer is mapped to an IAM identity via the account id, checked
 * against the device cooldown, recorded and returned as success. createSession must run before the
 * other entry points, since each reads the session and throws if it is absent.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResultConverter;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.authentication.application.configuration.airlock2fa.Airlock2FAUsernamelessQrCodeAuthenticationStepConfig;
import com.taldezo.iam.authentication.impl.domain.model.authentication.UserIdentificationResultData;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.device.KnownDeviceTypes;
import com.taldezo.iam.common.api.domain.model.device.usage.AuthenticationDeviceUsage;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FASessionId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserInformation;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserPresenceVerification;
import com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.DeferredAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.event.Airlock2FADeviceEventFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService.AuthenticationStatusAnswer;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FACooldownInformationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FALogHelper;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAUserInformationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.AuthenticationStatusService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessage;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessageProvider;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessageProviderException;
import com.taldezo.iam.flow.shared.domain.service.PollingService;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAAuthTokenIdService;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAFlowSessionAttributesService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.Optional;
import java.util.function.Function;

/**
 * Flow step for usernameless airlock 2FA QR code authentication. Provide a QR code to the user, which can be
 * scanned using the Futurae Authenticator Application.
 */
@LogicForConfig(Airlock2FAUsernamelessQrCodeAuthenticationStepConfig.class)
public final class Airlock2FAUsernamelessQrCodeAuthenticationStep implements
        IdentityProvidingFlowStep, Airlock2FAAuthenticationStep {

    /**
     * Used only in generateMessage, to log a message provider failure before it is rethrown.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAUsernamelessQrCodeAuthenticationStep.class);
    /**
     * Attribute name under which pollingRequired attaches the encoded QR image to every "stay"
     * result.
     */
    private static final String CHALLENGE_IMAGE_KEY = "challengeImage";

    /**
     * Timeout error reported by timeoutResult, both with and without a configured goto step, and
     * always with isFailedFactor(false), so a timeout is not counted as a failed factor.
     */
    enum Airlock2FAUsernamelessQrCodeStepErrors implements StepError {
        /**
         * There was no successful authentication before the timeout.
         */
        AIRLOCK_2FA_USERNAMELESS_TIMEOUT
    }

    /**
     * Action from the Airlock 2FA usernameless QR code authentication step.
     */
    public enum Airlock2FAUsernamelessQrCodeStepActions implements StepAction {

        /**
         * Renders a QR code and polls in background until the user has authenticated.
         */
        AIRLOCK_2FA_USERNAMELESS_POLLING_REQUIRED
    }

    //this class is built so that services and fields are only initialized if needed
    private final Provider<Airlock2FAAuthenticationService> service;
    /**
     * Empty until createSession has produced a session; stepSession() unwraps it with orElseThrow,
     * so every method that goes through it requires that call first.
     */
    private final Provider<Optional<Airlock2FAUsernamelessQrCodeAuthenticationStepSession>> stepSession;
    private final Provider<AuthenticationStatusService> authenticationStatusService;
    private final Provider<Airlock2FAUserRepository> airlock2FAUserRepositoryProvider;
    private final Provider<Airlock2FAUserInformationService> airlock2FAUserInformationService;
    private final Provider<IdentityProvidingService> identityProvidingService;
    private final Provider<Airlock2FAAuthTokenIdService> authTokenIdService;
    private final Provider<Airlock2FALogHelper> logHelper;
    /**
     * Supplies qrCodeValidity, timeoutGoto and the device cooldown settings, and is resolved again
     * on each access.
     */
    private final Provider<Airlock2FAUsernamelessStepSettings> settings;
    private final Provider<TimeProvider> time;
    private final Provider<Optional<Airlock2FAMessageProvider>> messageProvider;
    private final Provider<Airlock2FADeviceEventFactory> eventFactory;
    private final Provider<Airlock2FAFlowSessionAttributesService> attributes;
    private final Provider<Airlock2FACooldownInformationService> cooldownService;
    /**
     * Combines the session's polling cache with pollInternal, which queries the service, and
     * pollingRequired, which builds the stay result; the use made of queryOnly is decided inside
     * PollingService.
     */
    private final PollingService<Airlock2FAUsernamelessQrCodeAuthenticationStepSession, AuthenticationStepResult>
          pollingService;

    /**
     * Only stores the Providers, so no dependency is resolved while the step is constructed.
     */
    @Inject
    public Airlock2FAUsernamelessQrCodeAuthenticationStep(
            Provider<Airlock2FAAuthenticationService> service,
            Provider<Optional<Airlock2FAUsernamelessQrCodeAuthenticationStepSession>> stepSession,
            Provider<AuthenticationStatusService> authenticationStatusService,
            Provider<Airlock2FAUserRepository> airlock2FAUserRepositoryProvider,
            Provider<Airlock2FAUserInformationService> airlock2FAUserInformationService,
            Provider<IdentityProvidingService> identityProvidingService,
            Provider<Airlock2FAAuthTokenIdService> authTokenIdService,
            Provider<Airlock2FALogHelper> logHelper,
            Provider<Airlock2FAUsernamelessStepSettings> settings,
            Provider<TimeProvider> time,
            Provider<Optional<Airlock2FAMessageProvider>> messageProvider,
            Provider<Airlock2FADeviceEventFactory> eventFactory,
            Provider<Airlock2FAFlowSessionAttributesService> attributes,
            Provider<Airlock2FACooldownInformationService> cooldownService) {
        this.service = service;
        this.stepSession = stepSession;
        this.authenticationStatusService = authenticationStatusService;
        this.airlock2FAUserRepositoryProvider = airlock2FAUserRepositoryProvider;
        this.airlock2FAUserInformationService = airlock2FAUserInformationService;
        this.identityProvidingService = identityProvidingService;
        this.authTokenIdService = authTokenIdService;
        this.logHelper = logHelper;
        this.settings = settings;
        this.time = time;
        this.messageProvider = messageProvider;
        this.eventFactory = eventFactory;
        this.attributes = attributes;
        this.cooldownService = cooldownService;
        // The method references are bound to this instance, so the polling service works on this
        // step's settings and session.
        this.pollingService = new PollingService<>(Airlock2FAUsernamelessQrCodeAuthenticationStepSession::getPollingCache,
              this::pollInternal, this::pollingRequired);
    }

    @Override
    public Optional<StepSession> createSession() {
        // Starts with no QR code and no service session ids; fetchQrCode fills them during
        // initialize.
        return Optional.of(Airlock2FAUsernamelessQrCodeAuthenticationStepSession.emptySession());
    }

    @Override
    public AuthenticationStepResult initialize() {
        // Must run before pollingRequired, which reads getCurrentQrCode().orElseThrow() and would
        // throw on the empty session.
        fetchQrCode();
        return pollingRequired(stepSession());
    }

    @Override
    public AuthenticationStepResult pollAuthenticationStatus(boolean queryOnly) {
        return pollingService.poll(stepSession(), queryOnly);
    }

    /**
     * Checks an optional previous session id first and then the current one, with a fixed
     * priority: a final deny on either wins, then an allow on previous, then an allow on current,
     * then timeout or renewal handling. For example, if current is TIMEOUT_RETRY and renewal is
     * not due, the step fails with timeout; if renewal is due, a new QR code is fetched and
     * polling continues.
     */
    private AuthenticationStepResult pollInternal(Airlock2FAUsernamelessQrCodeAuthenticationStepSession session) {
        // Empty when the session holds no previous session id; in that case all the checks on
        // previousStatus below yield false.
        Optional<Result<AuthenticationStatusAnswer, FuturaeErrorResponseException>> previousStatus =
              session.getPreviousSessionId().map(this::checkStatus);
        logStatusAnswer(previousStatus);
        if (isFinalDeny(previousStatus)) {
            // A final deny on the previous session returns before the current session is even
            // queried.
            return handleDeny(previousStatus.orElseThrow());
        }

        // The current session id is set by fetchQrCode, so it is always present once initialize
        // has run.
        Result<AuthenticationStatusAnswer, FuturaeErrorResponseException> currentStatus =
              checkStatus(session.getCurrentSessionId().orElseThrow());
        logStatusAnswer(currentStatus);

        if (isFinalDeny(currentStatus)) {
            return handleDeny(currentStatus);
        }

        // Previous is preferred over current, so an allow on the earlier QR code is honoured even
        // if the current one is also allowed.
        if (isSuccess(previousStatus)) {
            return handleSuccess(previousStatus.orElseThrow().get());
        } else if (isSuccess(currentStatus)) {
            return handleSuccess(currentStatus.get());
        }

        // A timed-out current session ends the step only when no renewal is due; otherwise a fresh
        // QR code replaces it below.
        if (isTimeout(currentStatus) && !isRenewalDue()) {
            return timeoutResult();
        }

        if (isRenewalDue()) {
            fetchQrCode();
        }

        // Reaching this point with a timeout means a renewal just happened, so the previous
        // session id is dropped and no longer polled.
        if (isTimeout(currentStatus)) {
            session.clearPreviousSession();
        }

        return pollingRequired(session);
    }

    /**
     * Identification runs first, so an unknown account or a failed identity lookup is returned
     * before any status handling or recording. After that an account id is required, user
     * information is fetched, and the cooldown check may veto the result before any success side
     * effect happens.
     */
    private AuthenticationStepResult handleSuccess(AuthenticationStatusAnswer answer) {
        Result<Optional<UserIdentity>, AuthenticationStepResult> identificationResult = tryIdentifyUser(answer);
        if (identificationResult.isFailure()) {
            return identificationResult.getFailure();
        }

        answer.getStatus().ifPresent(authenticationStatusService.get()::handleStatus);

        Airlock2FAAccountId accountId = answer.getAccountId()
              .orElseThrow(() -> new FailureException("Expected Account ID in response with result=\"allow\""));
        Airlock2FAUserInformation userInfo = fetchUserInfo(accountId);

        Optional<Duration> oCooldownPeriod = settings.get().deviceSettings().cooldownSettings().cooldownPeriod();
        if (oCooldownPeriod.isPresent()) {
            // Requires an identity; if identification yielded an empty Optional this throws
            // instead of skipping the cooldown check.
            UserId userId = identificationResult.get().map(UserIdentity::id).orElseThrow();
            Optional<AuthenticationStepResult> maybeDeviceInCooldownFailure =
                  validateCooldownPeriod(answer, userInfo, oCooldownPeriod.get(), userId, accountId);
            if (maybeDeviceInCooldownFailure.isPresent()) {
                return maybeDeviceInCooldownFailure.get();
            }
        }

        // Logging, token usage and device attribute storage happen only once the cooldown check
        // has passed.
        handleAuthenticationSuccess(answer, accountId, userInfo);

        return successResult(identificationResult.get().orElseThrow(),
              answer.getDeviceId().orElseThrow(() -> new FailureException(
                    "Expected Device ID in response with result=\"allow\"")));
    }

    /**
     * Returns a failure only when the used device is in cooldown and the configuration respects
     * cooldowns. When it is in cooldown but not respected, an event is published and the answer is
     * let through; otherwise the result is empty.
     */
    private Optional<AuthenticationStepResult> validateCooldownPeriod(
          AuthenticationStatusAnswer answer, Airlock2FAUserInformation userInfo, Duration cooldownPeriod,
          UserId userId, Airlock2FAAccountId accountId) {
        Airlock2FADeviceId usedDeviceId =
              answer.getDeviceId().orElseThrow(() -> new FailureException(
                    "Expected Device ID in response with result=\"allow\""));
        if (isDeviceCurrentlyInCooldownPeriod(userInfo, cooldownPeriod,
              usedDeviceId)) {
            if (settings.get().deviceSettings().cooldownSettings().cooldownConfiguredAndRespected()) {
                logHelper.get().logFailedDueToCooldownPeriod("authentication",
                      answer.getDeviceId().orElseThrow());
                // isFailedFactor(false) keeps a cooldown rejection from being counted as a failed
                // factor.
                return Optional.of(stepResultFactory().fail(AuthenticationFlowStep.GeneralAuthenticationStepError.AUTHENTICATION_FAILED).isFailedFactor(false)
                      .build());
            } else {
                publishDeviceInCooldownUsedEvent(userId, accountId, answer.getDeviceId().orElseThrow());
            }
        }
        return Optional.empty();
    }

    /**
     * The used device must appear in the user's device list; if it does not, a FailureException is
     * thrown rather than the device being treated as out of cooldown.
     */
    private static boolean isDeviceCurrentlyInCooldownPeriod(Airlock2FAUserInformation userInfo,
          Duration cooldownPeriod, Airlock2FADeviceId deviceId) {
        return userInfo.findDevice(deviceId)
              .map(device -> device.isInCooldownPeriod(cooldownPeriod))
              .orElseThrow(() -> new FailureException("Expected used Device ID to be known."));
    }

    private void publishDeviceInCooldownUsedEvent(UserId userId, Airlock2FAAccountId accountId,
          Airlock2FADeviceId airlock2FADeviceId) {
        eventFactory.get().publishAirlock2FADeviceInCooldownUsed(userId, accountId, airlock2FADeviceId);
    }

    /**
     * Called only after isFinalDeny returned true, which is false for service errors, so
     * orElseThrow here unwraps an answer. Identification is still attempted, so an unknown account
     * yields USER_NOT_FOUND instead of the general failure.
     */
    private AuthenticationStepResult handleDeny(Result<AuthenticationStatusAnswer, FuturaeErrorResponseException> currentStatus) {
        AuthenticationStatusAnswer answer = currentStatus.orElseThrow(Function.identity());
        Result<Optional<UserIdentity>, AuthenticationStepResult> identificationResult = tryIdentifyUser(answer);
        if (identificationResult.isFailure()) {
            return identificationResult.getFailure();
        }

        answer.getStatus().ifPresent(authenticationStatusService.get()::handleStatus);
        // Unlike the timeout and cooldown failures, isFailedFactor is left at the factory default
        // here.
        return stepResultFactory().fail(AuthenticationFlowStep.GeneralAuthenticationStepError.AUTHENTICATION_FAILED).build();
    }

    /**
     * Has three outcomes: no account id gives an empty identity as a success, an account unknown
     * to the repository gives USER_NOT_FOUND, and a failed identity lookup gives the converted
     * step result. Otherwise the identity found is returned.
     */
    private Result<Optional<UserIdentity>, AuthenticationStepResult> tryIdentifyUser(AuthenticationStatusAnswer answer) {
        if (answer.getAccountId().isEmpty()) {
            return Result.result(Optional.empty());
        }
        Optional<Airlock2FAUser> airlock2FAUser =
              airlock2FAUserRepositoryProvider.get().findBy(answer.getAccountId().get());

        if (airlock2FAUser.isEmpty()) {
            return Result.failure(stepResultFactory()
                  .fail(UserIdentifyingStep.UserIdentifyingStepError.USER_NOT_FOUND).build());
        }

        // The stored IAM user id value is passed to the identity service as if it were a username
        // the user typed.
        IdentificationResult identificationResult = identityProvidingService.get()
              .tryIdentify(ProvidedUsername.providedUsernameOf(airlock2FAUser.get().getIamUserId().getValue()));

        if (identificationResult.isFailure()) {
            return Result.failure(IdentificationResultConverter.convertToAuthStepResult(
                  identificationResult.getFailure().orElseThrow(),
                  stepResultFactory()
            ).build());
        }

        return Result.result(identificationResult.getUserIdentity());
    }

    private Result<AuthenticationStatusAnswer, FuturaeErrorResponseException> checkStatus(Airlock2FASessionId sessionId) {
        return service.get().checkAuthenticationStatusUsernameless(sessionId);
    }

    private void logStatusAnswer(Optional<Result<AuthenticationStatusAnswer, FuturaeErrorResponseException>> previousStatus) {
        previousStatus.ifPresent(this::logStatusAnswer);
    }

    /**
     * peek yields only successful answers, so service errors are not logged here.
     */
    private void logStatusAnswer(Result<AuthenticationStatusAnswer, FuturaeErrorResponseException> status) {
        status.peek().ifPresent(answer ->
              logHelper.get().logAuthenticationAnswerDetails(answer, stepSession().getLogData())
        );
    }

    private boolean isRenewalDue() {
        // Passes the settings, the clock and the QR validity to the session, which compares them
        // with the time recorded by refreshQrCode.
        return stepSession().isRenewalDue(settings.get(), time.get(), settings.get().qrCodeValidity());
    }

    private AuthenticationStepResult timeoutResult() {
        // Goes to the configured step if one is set; otherwise the step fails in place.
        return settings.get().timeoutGoto()
              .map(stepId -> stepResultFactory().failGoto(Airlock2FAUsernamelessQrCodeStepErrors.AIRLOCK_2FA_USERNAMELESS_TIMEOUT, stepId).isFailedFactor(false)
                    .build())
              .orElse(stepResultFactory().fail(Airlock2FAUsernamelessQrCodeStepErrors.AIRLOCK_2FA_USERNAMELESS_TIMEOUT).isFailedFactor(false).build());
    }

    private static boolean isSuccess(Optional<Result<AuthenticationStatusAnswer, FuturaeErrorResponseException>> status) {
        return status.map(Airlock2FAUsernamelessQrCodeAuthenticationStep::isSuccess).orElse(false);
    }

    /**
     * True only for an ALLOW answer; service errors and absent statuses count as not successful.
     */
    private static boolean isSuccess(Result<AuthenticationStatusAnswer, FuturaeErrorResponseException> status) {
        return status.peek()
              .map(s -> s.getResult() == Airlock2FAAuthenticationService.AuthenticationStatusResult.ALLOW)
              .orElse(false);
    }

    private static boolean isFinalDeny(Optional<Result<AuthenticationStatusAnswer, FuturaeErrorResponseException>> currentStatus) {
        return currentStatus.map(Airlock2FAUsernamelessQrCodeAuthenticationStep::isFinalDeny).orElse(false);
    }

    /**
     * A DENY whose status is TIMEOUT_RETRY is not final and is left to isTimeout; service errors
     * are never a final deny.
     */
    private static boolean isFinalDeny(Result<AuthenticationStatusAnswer, FuturaeErrorResponseException> currentStatus) {
        return currentStatus.mapResult(answer -> answer.getResult() == Airlock2FAAuthenticationService.AuthenticationStatusResult.DENY &&
                    answer.getStatus().filter(AuthenticationStatus.TIMEOUT_RETRY::equals).isEmpty())
              .orMapFailure(e -> false);
    }

    /**
     * An answer flagged as timeout-retry, or a service error of type BAD_REQUEST, counts as a
     * timeout; other service errors count as neither timeout nor deny, so polling simply
     * continues.
     */
    private static boolean isTimeout(Result<AuthenticationStatusAnswer, FuturaeErrorResponseException> status) {
        return status.mapResult(AuthenticationStatusAnswer::isTimeoutRetry)
              .orMapFailure(error -> error.type() == FuturaeErrorResponseException.FuturaeErrorResponseType.BAD_REQUEST);
    }

    @Override
    public String getDescription() {
        return "Airlock 2FA Usernameless QR Code Authentication Step";
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return KnownAuthenticationMethods.AIRLOCK_2FA;
    }

    /**
     * Builds a new factory on each call, tagged with the usernameless QR-code factor detail used
     * by every result of this step.
     */
    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        return AuthenticationStepResultFactory.forFactorDetail(
                KnownAuthenticationFactorDetail.CRAM_AIRLOCK_2FA_USERNAMELESS_QR_CODE);
    }

    /**
     * Opens a new service session valid for qrCodeValidity, stores its id and image in the step
     * session together with the current time, and logs the session start.
     */
    private void fetchQrCode() {
        DeferredAuthenticationAnswer.UsernamelessQrCodeDeferredAuthenticationAnswer answer =
                service.get().authenticateWithUsernamelessQrCode(settings.get().qrCodeValidity(), generateMessage());
        stepSession().refreshQrCode(time.get(), answer.getSessionId(), answer.getQrCodeImage());
        logHelper.get().logSessionStarted(Airlock2FAFactor.USERNAMELESS_QR_CODE, stepSession().getLogData());
    }

    private Optional<Airlock2FAMessage> generateMessage() {
        // Empty when no message provider is configured, in which case the service call gets no
        // message.
        return this.messageProvider.get().map(provider -> {
            try {
                return provider.generateAirlock2FAMessage();
            } catch (Airlock2FAMessageProviderException e) {
                LOG.error(EDefaultLogType.GENERIC_LOG_TYPE,
                        "Failed to generate Airlock 2FA message with error: " + LogUtil.quote(e.getMessage())
                                + ". This could be caused by an error in the config of the message provider.");
                // A provider error aborts the QR-code fetch instead of sending the request without
                // a message.
                throw new FailureException(e);
            }
        });
    }

    private AuthenticationStepResult pollingRequired(Airlock2FAUsernamelessQrCodeAuthenticationStepSession session) {
        // Every "stay" result carries the current QR image, which may have been replaced by a
        // renewal during this poll.
        return stepResultFactory().stay(Airlock2FAUsernamelessQrCodeStepActions.AIRLOCK_2FA_USERNAMELESS_POLLING_REQUIRED)
                .addAdditionalAttribute(Airlock2FAUsernamelessQrCodeAuthenticationStep.CHALLENGE_IMAGE_KEY,
                        session.getCurrentQrCode().orElseThrow().getEncodedImage())
                .build();
    }

    /**
     * Logs the success, marks the device's token usage and saves the auth device with its cooldown
     * status and end time. The cooldown period may be empty and is passed on unchanged.
     */
    private void handleAuthenticationSuccess(AuthenticationStatusAnswer answer, Airlock2FAAccountId accountId,
          Airlock2FAUserInformation userInfo) {
        Airlock2FADeviceInformation device = deviceInfoOfUsedDevice(answer, userInfo);
        logSuccess(accountId, device, answer.getUserPresenceVerification());

        authTokenIdService.get().handleSuccessfulUsage(Airlock2FAFactor.USERNAMELESS_QR_CODE, userInfo, device.getId());
        Optional<Duration> cooldownPeriod = settings.get().deviceSettings().cooldownSettings().cooldownPeriod();
        Airlock2FADeviceId deviceId = device.getId();
        attributes.get().saveAuthDevice(deviceId,
              cooldownService.get().determineAuthDeviceCooldownStatus(accountId, deviceId, cooldownPeriod),
              cooldownService.get().determineAuthDeviceCooldownEnds(accountId, deviceId, cooldownPeriod),
              cooldownPeriod);
    }

    private static Airlock2FADeviceInformation deviceInfoOfUsedDevice(AuthenticationStatusAnswer answer,
          Airlock2FAUserInformation userInfo) {
        // Throws NoSuchElementException, not FailureException, if the answer's device is not among
        // the user's devices.
        return userInfo.getDevices().stream()
              .filter(d -> d.getId()
                          .equals(answer.getDeviceId().orElseThrow(() -> new FailureException("Expected Device ID in response with result=\"allow\"")))
              )
              .findFirst()
              .orElseThrow();
    }

    private void logSuccess(Airlock2FAAccountId accountId, Airlock2FADeviceInformation device,
          Optional<Airlock2FAUserPresenceVerification> userPresenceVerification) {
        logHelper.get().logSuccess(
              Airlock2FAFactor.USERNAMELESS_QR_CODE, device.toAuthDevice(),
              "authentication",
              stepSession().getLogData()
                    .withAccountId(accountId)
                    .withDeviceId(device.getId())
                    .withUserPresenceVerificationIfPresent(userPresenceVerification)
        );
    }

    private Airlock2FAUserInformation fetchUserInfo(Airlock2FAAccountId accountId) {
        // A missing user record for an account the service just allowed is treated as a hard
        // failure.
        return airlock2FAUserInformationService.get().getUser(accountId).orElseThrow(() ->
              new FailureException("Expected Futurae to provide user information"));
    }

    private AuthenticationStepResult successResult(UserIdentity identity, Airlock2FADeviceId airlock2FADeviceId) {
        // Wraps a plain success in an authentication result that carries the identity for later
        // steps and the device usage.
        return stepResultFactory().asAuthenticationStepResult(stepResultFactory().success().build())
                .internalResultData(new UserIdentificationResultData(identity))
                .deviceUsageData(deviceUsageData(airlock2FADeviceId))
                .build();
    }

    private AuthenticationDeviceUsage deviceUsageData(Airlock2FADeviceId device) {
        // The usage timestamp is taken when the result is built, not when the service reported the
        // allow.
        return new AuthenticationDeviceUsage(KnownDeviceTypes.AIRLOCK_2FA, device, time.get().getCurrentInstant());
    }

    private Airlock2FAUsernamelessQrCodeAuthenticationStepSession stepSession() {
        // Throws NoSuchElementException if createSession has not supplied a session.
        return stepSession.get().orElseThrow();
    }
}
