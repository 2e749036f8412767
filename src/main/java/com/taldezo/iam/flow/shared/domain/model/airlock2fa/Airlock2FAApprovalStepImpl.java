/*
 * Runs a message-approval 2FA authentication step. initialize looks up the user's 2FA account,
 * generates a message and pre-authenticates. It then picks one approval path in a fixed priority
 * order: mobile-only, online QR code, push-to-all, device choice, passcode or a single device.
 * Each path either fails at once on an immediate answer, or stores session ids and challenges in
 * the injected step session and returns a stay result naming the next action. Later calls such as
 * polling, checkOtp, checkPasscode, selectDevice and switchToOffline read and update that same
 * session, so they rely on initialize having stored the account id. finalizeStep aborts any
 * transaction still open.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import static com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep.GeneralAuthenticationStepError.NO_VALID_TOKEN;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail.PREAUTH_AIRLOCK_2FA;
import static com.taldezo.iam.elog.api.EDefaultLogType.GENERIC_LOG_TYPE;
import static com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException.FuturaeErrorResponseType.BAD_REQUEST;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.StepResultHelper.addAuthenticationShortLivedQrCodeChallenge;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.StepResultHelper.addMultiNumberedChallenge;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.StepResultHelper.addOfflineQrCodeChallenge;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.StepResultHelper.addOnlineQrCodeChallenge;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.StepResultHelper.createAdditionalAttribute;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.StepResultHelper.hasSessionTimeout;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.device.KnownDeviceTypes;
import com.taldezo.iam.common.api.domain.model.device.usage.AuthenticationDeviceUsage;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthLogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADevices;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorPriority;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPreAuthenticationData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAShortLivedOnlineQrCodeSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer.ImmediateAuthenticationResult;
import com.taldezo.iam.factor.domain.model.airlock2fa.MobileOnlyDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.MobileOnlyMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OfflineQrCodeDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OfflineQrCodeMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OneTouchAndOfflineQrCodeDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OneTouchAndOfflineQrCodeMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OneTouchDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OneTouchMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OnlineQrCodeDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OnlineQrCodeMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.event.Airlock2FADeviceEventFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokensAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAApprovalAuthTokenIdService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAApprovalAuthTokenIdService.Airlock2FAAuthTokenIdFailure;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAApprovalService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FALogHelper;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAPreAuthenticationService.PreAuthenticationAnswer;
import com.taldezo.iam.factor.domain.service.airlock2fa.AuthenticationStatusService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessage;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessageProvider;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessageProviderException;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2FAApprovalStepConfig;
import com.taldezo.iam.flow.shared.domain.service.PollingService;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Function;

import lombok.Builder;
import lombok.NonNull;

/**
 * Every collaborator except the two loggers and the time provider is held as a Provider and
 * resolved with get() at each use, so values come from the injector at call time rather than at
 * construction.
 */
@LogicForConfig(Airlock2FAApprovalStepConfig.class)
public final class Airlock2FAApprovalStepImpl implements Airlock2FAApprovalStep, AuthenticationFlowStep, Airlock2FADeviceSelectionStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAApprovalStepImpl.class);
    /**
     * Passed to the log helper as the action name in success, bypass and cooldown log lines.
     */
    private static final String APPROVAL_ACTION_DESCRIPTION = "approval";
    /**
     * Attribute key for the mobile-only auth URI. It is set when mobile-only starts and on each
     * later stay result while mobile-only is the top factor.
     */
    private static final String APP_APPROVAL_URL_ATTRIBUTE = "appApprovalUrl";
    /**
     * Attribute key under which the remaining devices are listed whenever a device choice is
     * requested or retried.
     */
    private static final String DEVICE_CHOICES_ATTRIBUTE = "deviceChoices";

    /**
     * Supplies the identity whose id goes into logs and events, and whose provided username is
     * sent to pre-authentication.
     */
    private final Provider<PrincipalInfo> user;
    private final Provider<Airlock2FAApprovalService> service;
    /**
     * Empty when the flow holds no step session of this type. stepSession() turns that into a
     * ViolationException, while stepResultFactory and finalizeStep handle the empty case.
     */
    private final Provider<Optional<Airlock2FAApprovalStepSession>> stepSession;
    private final Provider<Airlock2FAUserRepository> repository;
    private final Provider<AuthenticationMethod> authMethod;
    private final Provider<Airlock2FAMessageProvider> messageProvider;
    /**
     * Optional because a token id source may be absent; loadAuthTokenId maps an empty Optional to
     * the NOT_PRESENT failure.
     */
    private final Provider<Optional<Airlock2FAApprovalAuthTokenIdService>> authTokenIdService;
    private final Provider<Airlock2FAApprovalStepSettings> settings;
    private final Provider<Airlock2FALogHelper> logHelper;
    private final Provider<AuthenticationStatusService> authenticationStatusService;
    private final HelpdeskLogger helpdeskLogger;
    private final SigningLogger signingLogger;
    private final Provider<Airlock2FAApprovalStepActions> stepActions;
    private final Provider<Airlock2FAApprovalStepErrors> stepErrors;
    /**
     * Source of the current instant for short-lived QR code timing and for device usage
     * timestamps.
     */
    private final TimeProvider timeProvider;
    /**
     * Used only to publish an event when a device in cooldown is used while cooldown is not
     * enforced.
     */
    private final Provider<Airlock2FADeviceEventFactory> eventFactory;

    /**
     * Polling keeps its cache in the step session. It is given the cache getter, pollInternal for
     * a real status query, and nextStayStepResult to build a stay result. PollingService decides
     * when each of them is used.
     */
    private final PollingService<Airlock2FAApprovalStepSession, AuthenticationStepResult> pollingService = new PollingService<>(
            Airlock2FAApprovalStepSession::getPollingCache,
            this::pollInternal,
            this::nextStayStepResult);

    @Inject
    @Builder
    @SuppressWarnings("MissingJavadoc")
    public Airlock2FAApprovalStepImpl(@Nonnull final Provider<PrincipalInfo> user,
                                      @Nonnull final Provider<Airlock2FAApprovalService> service,
                                      @Nonnull final Provider<Optional<Airlock2FAApprovalStepSession>> stepSession,
                                      @Nonnull final Provider<Airlock2FAUserRepository> repository,
                                      @Nonnull final Provider<AuthenticationMethod> authMethod,
                                      @Nonnull final Provider<Airlock2FAMessageProvider> messageProvider,
                                      @NonNull final Provider<Optional<Airlock2FAApprovalAuthTokenIdService>> authTokenIdService,
                                      @Nonnull final Provider<Airlock2FAApprovalStepSettings> settings,
                                      @Nonnull final HelpdeskLogger helpdeskLogger,
                                      @Nonnull final SigningLogger signingLogger,
                                      @Nonnull final Provider<Airlock2FALogHelper> logHelper,
                                      @Nonnull final Provider<AuthenticationStatusService> authenticationStatusService,
                                      @Nonnull final Provider<Airlock2FAApprovalStepActions> stepActions,
                                      @Nonnull final Provider<Airlock2FAApprovalStepErrors> stepErrors,
                                      final TimeProvider timeProvider,
                                      final Provider<Airlock2FADeviceEventFactory> eventFactory) {
        this.user = user;
        this.service = service;
        this.stepSession = stepSession;
        this.repository = repository;
        this.authMethod = authMethod;
        this.messageProvider = messageProvider;
        this.authTokenIdService = authTokenIdService;
        this.settings = settings;
        this.helpdeskLogger = helpdeskLogger;
        this.signingLogger = signingLogger;
        this.logHelper = logHelper;
        this.authenticationStatusService = authenticationStatusService;
        this.stepActions = stepActions;
        this.stepErrors = stepErrors;
        this.timeProvider = timeProvider;
        this.eventFactory = eventFactory;
    }

    @Override
    public String getDescription() {
        return "Airlock 2FA Message Approval Step";
    }

    /**
     * Returns the session built by emptySession; initialize later fills it with the account id,
     * factors and devices.
     */
    public Optional<StepSession> createSession() {
        return Optional.of(Airlock2FAApprovalStepSession.emptySession());
    }

    /**
     * Entry point of the step. A user without a stored 2FA account fails with NO_VALID_TOKEN, not
     * counted as a failed factor. The account id is stored first because preAuthenticate and every
     * service call read it through getAccountIdOrThrow. A message-generation failure is already a
     * finished internal-error result, so orMapFailure with identity returns it unchanged.
     */
    @Override
    public AuthenticationStepResult initialize() {
        final Optional<Airlock2FAUser> airlock2FAUser = repository.get().findBy(userId());
        if (airlock2FAUser.isEmpty()) {
            return failDueToNoValidToken();
        }
        final Airlock2FAApprovalStepSession stepSession = stepSession();
        stepSession.setAccountId(airlock2FAUser.get().getAccountId());

        return generateAirlock2faMessage()
                .mapResult(message -> preAuthenticate(stepSession, message))
                .orMapFailure(Function.identity());
    }

    /**
     * Handles the AUTH pre-authentication answer. It narrows the session's factors and devices to
     * what the settings and the service allow, then applies an optional auth token id. A malformed
     * token, a token naming a device in cooldown while cooldown is enforced, or a token whose
     * device cannot do the named factor each fail with VALIDATION_FAILED. A valid token preselects
     * device and factor before approval starts.
     */
    private AuthenticationStepResult onPreAuthenticationAuthResult(final Airlock2FAApprovalStepSession stepSession,
                                                                   final PreAuthenticationAnswer preAuthenticationAnswer,
                                                                   final Airlock2FAMessage message) {
        stepSession.initializeFactorsAndDevices(
                settings.get().deviceSettings(),
                preAuthenticationAnswer.getAllowedFactors(),
                preAuthenticationAnswer.getDevices());

        // NOT_PRESENT is not an error here. peek then yields empty, and the flow continues without
        // preselection.
        final Result<Airlock2FAAuthTokenId, Airlock2FAAuthTokenIdFailure> authTokenIdResult = loadAuthTokenId();
        if (authTokenIdResult.containsFailure(Airlock2FAAuthTokenIdFailure.INVALID_FORMAT)) {
            LOG.warn(GENERIC_LOG_TYPE, "The format of the provided Auth Token ID is invalid.");
            return stepResultFactory().fail(GenericStepError.VALIDATION_FAILED).build();
        }
        final Optional<Airlock2FAAuthTokenId> authTokenId = authTokenIdResult.peek();
        // This check runs only when cooldown is both configured and respected. Otherwise a device
        // in cooldown passes here and is handled after approval by validateCooldownPeriod, which
        // then publishes an event.
        if (authTokenId.isPresent() && settings.get().deviceSettings().cooldownSettings().cooldownConfiguredAndRespected()) {
            if (stepSession().isDeviceInCooldown(authTokenId.get().deviceId())) {
                LOG.warn(GENERIC_LOG_TYPE, "The provided Auth Token ID corresponds to a device which is currently in cooldown and can not be used for approval.");
                return stepResultFactory().fail(GenericStepError.VALIDATION_FAILED).build();
            }
        }
        // Consistency is checked against remainingDevices, so it must run after
        // initializeFactorsAndDevices has filtered them.
        if (authTokenId.isPresent() && !isAuthTokenIdConsistent(stepSession, authTokenId.get())) {
            LOG.warn(GENERIC_LOG_TYPE, "The content of the provided Auth Token ID is invalid or inconsistent.");
            return stepResultFactory().fail(GenericStepError.VALIDATION_FAILED).build();
        }
        authTokenId.ifPresent(tokenId -> stepSession.selectBasedOnAuthTokenId(tokenId, settings.get().deviceSettings()));

        // When filtering and token selection leave no device, handleNoValidDevice tells apart
        // missing capability from cooldown.
        if (stepSession().remainingDevices().isEmpty()) {
            return handleNoValidDevice();
        }
        return approve(stepSession, message);
    }

    /**
     * When no device is in cooldown, the user has no device for the remaining factors and the step
     * fails with NO_VALID_TOKEN. When devices exist but are blocked by cooldown, it fails with
     * ALL_DEVICES_IN_COOLDOWN instead. Both results are marked as not a failed factor.
     */
    private AuthenticationStepResult handleNoValidDevice() {
        if (stepSession().cooldownDevices().isEmpty()) {
            logHelper().log("IAM user %s with Airlock 2FA account %s does not have any applicable devices for factors: %s".formatted(
                    quote(userId()),
                    quote(stepSession().getAccountId().orElse(null)),
                    stepSession().getRemainingFactors())
            );
            return failDueToNoValidToken();
        }
        logHelper().log("IAM user %s with Airlock 2FA account %s has no enrolled devices outside the cooldown period.".formatted(
                quote(userId()),
                quote(stepSession().getAccountId().orElse(null)))
        );
        return stepResultFactory().fail(CommonAirlock2FAStepErrors.ALL_DEVICES_IN_COOLDOWN)
                .isFailedFactor(false)
                .build();
    }

    /**
     * Delegates to the token id service when one is provided. An empty Optional becomes the
     * NOT_PRESENT failure, so callers treat a missing service the same way as a NOT_PRESENT
     * result.
     */
    private Result<Airlock2FAAuthTokenId, Airlock2FAAuthTokenIdFailure> loadAuthTokenId() {
        return authTokenIdService.get()
                .map(Airlock2FAApprovalAuthTokenIdService::loadAuthTokenId)
                .orElse(Result.failure(Airlock2FAAuthTokenIdFailure.NOT_PRESENT));
    }

    /**
     * Tries each approval path in a fixed order, and the first non-empty result wins. Each later
     * supplier is evaluated only if all earlier ones were empty, so only one path ever runs. The
     * single-device path is the fallback. Reordering the chain changes which factor is used when
     * several are allowed.
     */
    private AuthenticationStepResult approve(final Airlock2FAApprovalStepSession stepSession,
                                             final Airlock2FAMessage message) {
        return approveWithMobileOnly(stepSession, message)
                .or(() -> startApprovalWithOnlineQrCode(stepSession, message))
                .or(() -> startApprovalWithPushToAll(message))
                .or(() -> deviceChoiceRequired(stepSession))
                .or(() -> isPasscodeRequired(stepSession))
                .orElseGet(() -> startApprovalWithDevice(stepSession, message));
    }

    /**
     * Passcode needs user input, so no transaction is started. The step stays and asks for the
     * passcode, which checkPasscode later verifies.
     */
    private Optional<AuthenticationStepResult> isPasscodeRequired(final Airlock2FAApprovalStepSession stepSession) {
        if (stepSession.topFactorEquals(Airlock2FAFactor.PASSCODE)) {
            return Optional.of(stepResultFactory().stay(stepActions.get().passcodeRequired()).build());
        }
        return Optional.empty();
    }

    /**
     * Reached on an ALLOW pre-authentication answer with bypass enabled. It records the configured
     * top factor, if any, as bypassed on the session and succeeds without device interaction or
     * device usage data.
     */
    private AuthenticationStepResult bypassSucceeded() {
        settings.get().deviceSettings().factorPriority().topFactor().ifPresent(stepSession()::setBypassedFactor);
        logHelper().logSuccessfulBypass();
        return stepResultFactory().success().build();
    }

    /**
     * True only when the token's device is among the remaining devices and that device can perform
     * the token's login factor under the payload encryption settings. An unknown device yields
     * false.
     */
    @SuppressWarnings("OptionalGetWithoutIsPresent")
    private boolean isAuthTokenIdConsistent(final Airlock2FAApprovalStepSession stepSession, final Airlock2FAAuthTokenId authTokenId) {
        return stepSession.remainingDevices().deviceWithId(authTokenId.deviceId())
                .map(d -> d.isCapableOfFactor(authTokenId.loginFactor(), settings.get().deviceSettings().payloadEncryptionSettings()))
                .orElse(false);
    }

    /**
     * Mobile-only starts when it is the top factor. If it is not the top factor but the configured
     * priority contains mobile-only exclusively, no other path can apply, so the step fails as an
     * unexpected call. Otherwise empty lets approve try the next path.
     */
    private Optional<AuthenticationStepResult> approveWithMobileOnly(final Airlock2FAApprovalStepSession stepSession, final Airlock2FAMessage message) {
        if (stepSession.topFactorEquals(Airlock2FAFactor.MOBILE_ONLY)) {
            return Optional.of(startMobileOnlyApproval(stepSession, message));
        } else if (this.settings.get().deviceSettings().factorPriority().containsExclusivelyMobileOnly()) {
            return Optional.of(failDueToNoSelectableDevice());
        }
        return Optional.empty();
    }

    /**
     * When the session says a device must be chosen, given whether push-to-all is on, the step
     * stays and lists the remaining devices under deviceChoices. selectDevice continues from
     * there.
     */
    private Optional<AuthenticationStepResult> deviceChoiceRequired(final Airlock2FAApprovalStepSession stepSession) {
        if (stepSession.requiresDeviceSelection(this.settings.get().pushToAllEnabled())) {
            return Optional.of(stepResultFactory()
                    .stay(this.stepActions.get().deviceChoiceRequired())
                    .addAdditionalAttribute(DEVICE_CHOICES_ATTRIBUTE, createAdditionalAttribute(stepSession.remainingDevices()))
                    .build());
        }
        return Optional.empty();
    }

    /**
     * Pins the session to mobile-only before the service call, so later polling and nextStepAction
     * use that factor. An immediate answer means no transaction was opened and becomes a failure.
     * A deferred answer stores the session id and app URI. The stay result exposes the URI under
     * appApprovalUrl and asks the client to retrieve the challenge.
     */
    private AuthenticationStepResult startMobileOnlyApproval(final Airlock2FAApprovalStepSession stepSession, final Airlock2FAMessage message) {
        stepSession.setExclusiveFactor(Airlock2FAFactor.MOBILE_ONLY, this.settings.get().deviceSettings().payloadEncryptionSettings());
        final MobileOnlyMessageApprovalAnswer answer = this.service.get().approveWithMobileOnly(
                stepSession.getAccountIdOrThrow(),
                this.settings.get().mobileOnlyRedirectUri(),
                message);
        if (answer.immediate().isPresent()) {
            return failWithImmediateAnswer(stepSession, answer.immediate().get());
        }
        // The answer must carry either an immediate or a deferred part; orElseThrow ends the call
        // if neither is present.
        final MobileOnlyDeferredMessageApprovalAnswer deferredAuthenticationAnswer = answer.deferred().orElseThrow();
        saveToSession(stepSession, deferredAuthenticationAnswer);
        logHelper().logSessionStarted(Airlock2FAFactor.MOBILE_ONLY, logData());
        return stepResultFactory()
                .stay(this.stepActions.get().mobileOnlyChallengeRetrievalRequired())
                .addAdditionalAttribute(APP_APPROVAL_URL_ATTRIBUTE, stepSession.getMobileOnlyChallenge().orElseThrow().getAuthUri().uri())
                .build();
    }

    /**
     * Wraps message generation in a Result so callers can chain the success path. A provider
     * exception becomes an internal-error step result, not counted as a failed factor, which
     * callers return as is.
     */
    private Result<Airlock2FAMessage, AuthenticationStepResult> generateAirlock2faMessage() {
        try {
            return Result.result(this.messageProvider.get().generateAirlock2FAMessage());
        } catch (final Airlock2FAMessageProviderException e) {
            return Result.failure(failDueToFailedMessageGeneration(e));
        }
    }

    /**
     * Runs only when online QR code is the top factor. Short-lived QR settings, when present, pass
     * their session timeout to the service and switch the challenge to a series of exchange
     * tokens. Without them, a single QR image and mobile URI are stored. In both cases the online
     * session id is saved so pollInternal can query it.
     */
    private Optional<AuthenticationStepResult> startApprovalWithOnlineQrCode(final Airlock2FAApprovalStepSession stepSession, final Airlock2FAMessage message) {
        if (!stepSession.topFactorEquals(Airlock2FAFactor.ONLINE_QR_CODE)) {
            return Optional.empty();
        }
        final Optional<Airlock2FAShortLivedOnlineQrCodeSettings> shortLivedOnlineQrCodeSettings = settings.get().shortLivedOnlineQrCodeSettings();
        final Optional<Duration> sessionTimeout = shortLivedOnlineQrCodeSettings.map(Airlock2FAShortLivedOnlineQrCodeSettings::sessionTimeout);
        logHelper().log("Starting message approval with Online QR Code", logData());
        final Airlock2FAAccountId accountId = stepSession.getAccountId().orElseThrow();
        final OnlineQrCodeMessageApprovalAnswer answer = this.service.get().approveWithOnlineQrCode(accountId,
                this.settings.get().mobileOnlyRedirectUri(),
                message,
                sessionTimeout);
        if (answer.immediate().isPresent()) {
            return Optional.of(failWithImmediateAnswer(stepSession, answer.immediate().get()));
        }
        final OnlineQrCodeDeferredMessageApprovalAnswer deferredAnswer = answer.deferred().orElseThrow();
        stepSession.setOnlineSession(deferredAnswer.sessionId(), Airlock2FAFactor.ONLINE_QR_CODE);
        logHelper().logSessionStarted(Airlock2FAFactor.ONLINE_QR_CODE, logData());
        if (shortLivedOnlineQrCodeSettings.isPresent()) {
            // The start time is taken before fetching exchange tokens, so the fetch counts toward
            // the session timeout that nextStayStepResult checks.
            final Instant approvalStartTime = this.timeProvider.getCurrentInstant();
            final Airlock2FAExchangeTokensAnswer exchangeTokenAnswer = fetchExchangeTokens(accountId, deferredAnswer, shortLivedOnlineQrCodeSettings.get());
            stepSession.setSessionExchangeTokens(exchangeTokenAnswer.getExchangeTokens());
            stepSession.setSessionStartTime(approvalStartTime);
        } else {
            // The configured scheme override is applied to the mobile auth URI before it is
            // stored.
            final Airlock2FAOnlineQrCodeChallenge challenge = new Airlock2FAOnlineQrCodeChallenge(
                    deferredAnswer.qrCodeImage(),
                    deferredAnswer.mobileAuthUri().withScheme(settings.get().mobileOnlySchemeOverride()));
            stepSession.setOnlineQrCodeChallenge(challenge);
        }
        // The first stay result already carries the QR challenge, built by nextStayStepResult from
        // what was just stored.
        return Optional.of(nextStayStepResult(stepSession));
    }

    /**
     * Requests exchange tokens for the new online session. It passes the token lifetime and count
     * from the short-lived settings, plus the URI scheme and universal-link domain of the deferred
     * answer. The settings parameter shadows the settings field inside this method.
     */
    private Airlock2FAExchangeTokensAnswer fetchExchangeTokens(final Airlock2FAAccountId accountId,
                                                               final OnlineQrCodeDeferredMessageApprovalAnswer authAnswer,
                                                               final Airlock2FAShortLivedOnlineQrCodeSettings settings) {
        return service.get().fetchAuthenticationExchangeTokens(
                accountId,
                authAnswer.getSessionId(),
                settings.tokenLifetime(),
                settings.exchangeTokenCount(),
                authAnswer.mobileAuthUri().getUriScheme(),
                authAnswer.mobileAuthUniversalLink().getDomain()
        );
    }

    /**
     * Push-to-all applies only when one-touch is the top factor, push-to-all is enabled and no
     * auth token id was loaded. A loaded token leaves the start to the device-bound paths later in
     * approve.
     */
    private Optional<AuthenticationStepResult> startApprovalWithPushToAll(final Airlock2FAMessage message) {
        if (stepSession().topFactorEquals(Airlock2FAFactor.ONE_TOUCH)
                && this.settings.get().pushToAllEnabled()
                && !loadAuthTokenId().isPresent()) {
            logHelper().log("Starting message approval with One-Touch (Push-to-All)", logData());
            return Optional.of(approveWithPushToAll(message));
        }
        return Optional.empty();
    }

    /**
     * Starts approval on the session's only device. Combined one-touch and offline QR is
     * preferred, then one-touch, then offline QR, then passcode. The offline choices switch the
     * session to offline mode first, because checkOtp and checkPasscode require it. With none of
     * these factors, the step fails with NO_VALID_TOKEN.
     */
    private AuthenticationStepResult startApprovalWithDevice(final Airlock2FAApprovalStepSession stepSession, final Airlock2FAMessage message) {
        final Airlock2FAFactorPriority factors = stepSession.getFactors();
        final Airlock2FAAuthDevice device = stepSession.getOnlyDeviceOrThrow();
        if (factors.contains(Airlock2FAFactor.ONE_TOUCH) || factors.contains(Airlock2FAFactor.OFFLINE_QR_CODE)) {
            logHelper().log("Starting message approval with device %s".formatted(quote(device.getId())), logData());
        }
        if (factors.contains(Airlock2FAFactor.ONE_TOUCH) && factors.contains(Airlock2FAFactor.OFFLINE_QR_CODE)) {
            return approveWithOneTouchAndOfflineQrCode(stepSession, device, message);
        }
        if (factors.contains(Airlock2FAFactor.ONE_TOUCH)) {
            return approveWithOneTouch(stepSession, device, message);
        }
        if (factors.contains(Airlock2FAFactor.OFFLINE_QR_CODE)) {
            stepSession.switchToOfflineMode(settings.get().deviceSettings().payloadEncryptionSettings());
            return approveWithOfflineQrCode(stepSession, device, message);
        }
        if (factors.contains(Airlock2FAFactor.PASSCODE)) {
            stepSession.switchToOfflineMode(settings.get().deviceSettings().payloadEncryptionSettings());
            return stepResultFactory().stay(this.stepActions.get().passcodeRequired()).build();
        }
        return failDueToNoValidToken();
    }

    /**
     * Asks the service what the account may do, using the account id and the username the user
     * provided. AUTH continues with normal approval. ALLOW succeeds only in bypass mode and fails
     * otherwise. DENY also writes the failure to the signing and helpdesk logs. UNKNOWN fails
     * without those logs.
     */
    private AuthenticationStepResult preAuthenticate(final Airlock2FAApprovalStepSession stepSession,
                                                     final Airlock2FAMessage message) {
        final Airlock2FAAccountId accountId = stepSession.getAccountIdOrThrow();
        // orElseThrow on the known identity throws if the user is not known, before any service
        // call.
        final PreAuthenticationAnswer answer = service.get().preAuthenticate(
                new Airlock2FAPreAuthenticationData(accountId, user.get().getKnownIdentity().orElseThrow().providedUsername().getValue()));
        logHelper().logPreAuthenticationAnswerDetails(answer);

        final AuthenticationStepResult result;
        // The switch expression has no default, so every result constant must have a case here or
        // compilation fails.
        result = switch (answer.getResult()) {
            case AUTH -> onPreAuthenticationAuthResult(stepSession, answer, message);
            case ALLOW -> {
                if (this.settings.get().bypassModeEnabled()) {
                    yield this.bypassSucceeded();
                } else {
                    logHelper().logFailedDueToBypassMode(APPROVAL_ACTION_DESCRIPTION);
                    yield stepResultFactory().fail(GeneralAuthenticationStepError.AUTHENTICATION_FAILED).build();
                }
            }
            case DENY -> {
                LOG.info("User with Airlock 2FA account " + accountId + " is either locked out on Futurae's server or has no enrolled devices.");
                // No factor has been chosen yet, so the failure is logged with '-' as the factor
                // name.
                logApprovalFailed(Optional.empty());
                yield stepResultFactory().fail(stepErrors.get().approvalFailed()).build();
            }
            case UNKNOWN -> {
                LOG.info("User with Airlock 2FA account " + accountId + " is not recognized by Futurae's server.");
                yield stepResultFactory().fail(GeneralAuthenticationStepError.AUTHENTICATION_FAILED).build();
            }
        };
        return result;
    }

    /**
     * Opens one transaction that serves both push and offline QR code. The deferred answer stores
     * the number challenge, the online session for polling, the offline session id and its QR
     * image. switchToOffline can then reuse the offline session without starting a new
     * transaction.
     */
    private AuthenticationStepResult approveWithOneTouchAndOfflineQrCode(final Airlock2FAApprovalStepSession stepSession,
                                                                         final Airlock2FAAuthDevice device,
                                                                         final Airlock2FAMessage message) {
        final OneTouchAndOfflineQrCodeMessageApprovalAnswer answer = service.get().approveWithOneTouchAndOfflineQrCode(stepSession.getAccountIdOrThrow(),
                device,
                message);

        if (answer.immediate().isPresent()) {
            return failWithImmediateAnswer(stepSession, answer.immediate().get());
        }

        final OneTouchAndOfflineQrCodeDeferredMessageApprovalAnswer deferredTransactionAuthenticationAnswer = answer.deferred().orElseThrow();
        saveToSession(stepSession, deferredTransactionAuthenticationAnswer);
        logHelper().logSessionStarted(Airlock2FAFactor.ONE_TOUCH, logData());
        return nextStayStepResult(stepSession);
    }

    /**
     * The service call carries no device, unlike approveWithOneTouch. The answer is handled
     * exactly like single-device one-touch.
     */
    private AuthenticationStepResult approveWithPushToAll(final Airlock2FAMessage message) {
        final OneTouchMessageApprovalAnswer answer = this.service.get().approveWithPushToAll(stepSession().getAccountIdOrThrow(), message);
        return handleOneTouchAnswer(stepSession(), answer);
    }

    private AuthenticationStepResult approveWithOneTouch(final Airlock2FAApprovalStepSession stepSession,
                                                         final Airlock2FAAuthDevice device,
                                                         final Airlock2FAMessage message) {
        final OneTouchMessageApprovalAnswer answer = this.service.get().approveWithOneTouch(stepSession.getAccountIdOrThrow(), device, message);
        return handleOneTouchAnswer(stepSession, answer);
    }

    /**
     * Shared by both one-touch starts. A deferred answer stores the number challenge and the
     * online session; the stay result then shows that challenge.
     */
    private AuthenticationStepResult handleOneTouchAnswer(final Airlock2FAApprovalStepSession stepSession, final OneTouchMessageApprovalAnswer answer) {
        if (answer.immediate().isPresent()) {
            return failWithImmediateAnswer(stepSession, answer.immediate().get());
        }

        final OneTouchDeferredMessageApprovalAnswer deferredTransactionAuthenticationAnswer = answer.deferred().orElseThrow();
        saveToSession(stepSession, deferredTransactionAuthenticationAnswer);
        logHelper().logSessionStarted(Airlock2FAFactor.ONE_TOUCH, logData());
        return nextStayStepResult(stepSession);
    }

    /**
     * An immediate answer means no transaction was opened. A missing account id fails first. ALLOW
     * would be a bypass, which approval does not accept, so it fails with approvalFailed. Any
     * other result is reported as an unexpected call describing a lockout or missing devices.
     */
    private AuthenticationStepResult failWithImmediateAnswer(final Airlock2FAApprovalStepSession stepSession, final ImmediateAuthenticationAnswer answer) {
        if (!stepSession.isAccountIdPresent()) {
            return failDueToMissingAirlock2FAAccountId();
        }
        final Airlock2FAAccountId accountId = stepSession.getAccountIdOrThrow();
        if (answer.getResult() == ImmediateAuthenticationResult.ALLOW) {
            logHelper().logFailedDueToBypassMode(APPROVAL_ACTION_DESCRIPTION);
            return stepResultFactory().fail(stepErrors.get().approvalFailed()).build();
        }
        return failDueToUnexpectedCall(
                "User with Airlock 2FA id '%s' is either locked out on Futurae's server or has no enrolled devices.".formatted(accountId));
    }

    /**
     * Keeps both sessions: the online one, polled as one-touch, and the offline one. The QR image
     * is fetched right away using the account id from the session, so the account id must already
     * be set.
     */
    private void saveToSession(final Airlock2FAApprovalStepSession stepSession, final OneTouchAndOfflineQrCodeDeferredMessageApprovalAnswer answer) {
        stepSession.setMultiNumberedChallenge(answer.getMultiNumberedChallenge());
        stepSession.setOnlineSession(answer.getSessionId(), Airlock2FAFactor.ONE_TOUCH);
        stepSession.setOfflineSession(answer.getOfflineSessionId());
        retrieveOfflineQrCodeAndSaveToSession(answer.getOfflineQrCodeUrl());
    }

    /**
     * Only the number challenge and the online session are kept. With no offline session,
     * switchToOffline has to start a new approval.
     */
    private void saveToSession(final Airlock2FAApprovalStepSession stepSession, final OneTouchDeferredMessageApprovalAnswer answer) {
        stepSession.setMultiNumberedChallenge(answer.getMultiNumberedChallenge());
        stepSession.setOnlineSession(answer.getSessionId(), Airlock2FAFactor.ONE_TOUCH);
    }

    /**
     * Applies the configured scheme override to the mobile auth URI before storing it as the
     * mobile-only challenge.
     */
    private void saveToSession(Airlock2FAApprovalStepSession stepSession, MobileOnlyDeferredMessageApprovalAnswer answer) {
        stepSession.setOnlineSession(answer.sessionId(), Airlock2FAFactor.MOBILE_ONLY);
        stepSession.setMobileOnlyChallenge(new Airlock2FAMobileOnlyChallenge(answer.mobileAuthUri().withScheme(this.settings.get().mobileOnlySchemeOverride())));

    }

    private void saveToSession(final Airlock2FAApprovalStepSession stepSession, final OfflineQrCodeDeferredMessageApprovalAnswer answer) {
        stepSession.setOfflineSession(answer.getSessionId());
        retrieveOfflineQrCodeAndSaveToSession(answer.getOfflineQrCodeUrl());
    }

    /**
     * Downloads the QR image from the URL returned by the service. It is stored as the offline
     * challenge that retrieveOfflineQrCode and nextStayStepResult hand to the client.
     */
    private void retrieveOfflineQrCodeAndSaveToSession(final Airlock2FAQrCodeUrl url) {
        final Airlock2FAOfflineQrCodeChallenge challenge = new Airlock2FAOfflineQrCodeChallenge(
                this.service.get().retrieveOfflineQrCodeImage(stepSession().getAccountIdOrThrow(), url));
        stepSession().setOfflineQrCodeChallenge(challenge);
    }

    /**
     * Validates the code read from the offline QR code. Preconditions are checked in order: no
     * mobile-only approval ongoing, an account id, an offline session, and offline mode enabled.
     * Each failed check returns an unexpected-call failure. The offline session is cleared only on
     * a final result, so a WAITING answer for a wrong code keeps it for another try.
     */
    @Override
    public AuthenticationStepResult checkOtp(final Airlock2FAOtp code) {
        final Airlock2FAApprovalStepSession stepSession = stepSession();
        if (stepSession.isMobileOnlyApprovalOngoing()) {
            return failDueToMobileOnlyOngoing();
        }
        if (!stepSession.isAccountIdPresent()) {
            return failDueToMissingAirlock2FAAccountId();
        }
        if (!stepSession.isOfflineSessionPresent()) {
            return failDueToMissingOfflineSessionId();
        }
        if (!stepSession.isOfflineModeEnabled()) {
            return failDueToUnexpectedCall("offline authentication was not selected.");
        }

        final Result<Airlock2FAAuthenticationService.ValidateOfflineQrCodeAnswer, FuturaeErrorResponseException> answer =
                service.get().validateOfflineQrCode(stepSession.getAccountIdOrThrow(), stepSession.getOfflineSessionOrThrow().getSessionId(), code);
        if (answer.isPresent()) {
            final AuthenticationStepResult result = handleOfflineValidationResult(stepSession, answer.get());
            if (answer.get().getResult().isFinalResult()) {
                stepSession.clearOfflineSession();
            }
            return result;
        }
        // A BAD_REQUEST from the service counts as a wrong code and ends the approval with
        // qrCodeOtpWrong. Any other service error is thrown as a FailureException.
        if (answer.getFailure().type() == BAD_REQUEST) {
            LOG.debug("Failed to check Offline QR Code OTP.", answer.getFailure());
            logApprovalFailed(Airlock2FAFactor.OFFLINE_QR_CODE);
            return stepResultFactory().fail(stepErrors.get().qrCodeOtpWrong()).build();
        }
        throw new FailureException("Could not validate Offline QR Code OTP given by user with Airlock 2FA account: " + stepSession.getAccountIdOrThrow(),
                answer.getFailure());
    }

    /**
     * Refused once polling has cached a final result. Otherwise it returns the stored offline QR
     * challenge with the next action for the current top factor. With no stored challenge it fails
     * as an unexpected call.
     */
    @Override
    public AuthenticationStepResult retrieveOfflineQrCode() {
        if (stepSession().getPollingCache().hasResult()) {
            return stepResultFactory().failDueToUnexpectedCall("Call is not allowed after the final polling result is ready.").build();
        }
        final Airlock2FAApprovalStepSession stepSession = stepSession();
        if (stepSession.getOfflineQrCodeChallenge().isPresent()) {
            return stepResultFactory()
                    .stay(nextStepAction(stepSession))
                    .resultData(stepSession.getOfflineQrCodeChallenge().get())
                    .build();
        }
        return stepResultFactory().failDueToUnexpectedCall("No Offline QR Code authentication ongoing.").build();
    }

    /**
     * Returns the stored mobile-only challenge and asks the client to poll next. It needs a
     * mobile-only approval in progress and a stored challenge, and is refused once polling has a
     * final result.
     */
    @Override
    public AuthenticationStepResult retrieveMobileOnlyChallenge() {
        if (stepSession().getPollingCache().hasResult()) {
            return stepResultFactory().failDueToUnexpectedCall("Call is not allowed after the final polling result is ready.").build();
        }
        final Airlock2FAApprovalStepSession stepSession = stepSession();
        if (!stepSession.isMobileOnlyApprovalOngoing()) {
            return failDueToUnexpectedCall("No Mobile Only approval is ongoing.");
        }
        if (stepSession.getMobileOnlyChallenge().isEmpty()) {
            return failDueToUnexpectedCall("No Mobile Only challenge present");
        }
        return stepResultFactory()
                .stay(this.stepActions.get().pollingRequired())
                .resultData(stepSession.getMobileOnlyChallenge().get())
                .build();
    }

    /**
     * Passes the current session and queryOnly to the polling service, which decides whether
     * pollInternal runs.
     */
    @Override
    public AuthenticationStepResult pollOnlineValidation(boolean queryOnly) {
        return pollingService.poll(stepSession(), queryOnly);
    }

    /**
     * Makes one status query for the online session. The answer is mapped first, then its status
     * is passed to the status service. On a final result the online session is cleared, so
     * finalizeStep does not try to abort a finished transaction.
     */
    private AuthenticationStepResult pollInternal(final Airlock2FAApprovalStepSession session) {
        if (!session.isAccountIdPresent()) {
            return failDueToMissingAirlock2FAAccountId();
        }
        if (!session.isOnlineSessionPresent()) {
            return failDueToMissingOnlineSessionId();
        }
        final Airlock2FAAuthenticationService.AuthenticationStatusAnswer answer = service.get().checkTransactionAuthenticationStatus(
                session.getOnlineSessionOrThrow());
        final AuthenticationStepResult result = handleStatusAnswer(session, answer);
        answer.getStatus().ifPresent(status -> authenticationStatusService.get().handleStatus(status));
        if (answer.getResult().isFinalResult()) {
            session.clearOnlineSession();
        }
        return result;
    }

    /**
     * Maps a polled status to a step result. ALLOW needs the id of the approving device and fails
     * if cooldown forbids that device; otherwise it narrows the session to that device and
     * succeeds with usage data. DENY and TIMEOUT log a failure for the current top factor. WAITING
     * stays with a fresh challenge, and any other value throws.
     */
    private AuthenticationStepResult handleStatusAnswer(final Airlock2FAApprovalStepSession stepSession, final Airlock2FAAuthenticationService.AuthenticationStatusAnswer answer) {
        logHelper().logAuthenticationAnswerDetails(answer, logData());
        return switch (answer.getResult()) {
            case ALLOW -> {
                final Airlock2FADeviceId usedDeviceId = answer.getDeviceId().orElseThrow(
                        () -> new FailureException("Expected device ID to be present, but it's missing"));
                Optional<AuthenticationStepResult> failureResult = validateCooldownPeriod(usedDeviceId);
                if (failureResult.isPresent()) {
                    yield failureResult.get();
                }
                // The device is selected before the lookup and the log call, so the top factor
                // that gets logged is the session's factor after that selection.
                stepSession().selectDeviceById(usedDeviceId, settings.get().deviceSettings().payloadEncryptionSettings());
                final Airlock2FAAuthDevice device = stepSession.remainingDevices().deviceWithId(usedDeviceId).orElseThrow();
                logHelper().logSuccess(stepSession.topFactor().orElseThrow(),
                        device,
                        APPROVAL_ACTION_DESCRIPTION,
                        logData().withUserPresenceVerificationIfPresent(answer.getUserPresenceVerification()));
                yield stepResultFactory().success().deviceUsageData(deviceUsageData(device)).build();
            }
            case DENY, TIMEOUT -> {
                logApprovalFailed(stepSession.topFactor());
                yield stepResultFactory().fail(stepErrors.get().approvalFailed()).build();
            }
            case WAITING -> nextStayStepResult(stepSession);
            default -> throw new IllegalStateException("Unknown authentication status result " + answer.getResult());
        };
    }

    /**
     * Log context kept in the step session and appended to log lines.
     */
    private Airlock2FAAuthLogData logData() {
        return stepSession().getLogData();
    }

    private void publishDeviceInCooldownUsedEvent(final UserId userId, final Airlock2FAAccountId accountId, final Airlock2FADeviceId airlock2FADeviceId) {
        eventFactory.get().publishAirlock2FADeviceInCooldownUsed(userId, accountId, airlock2FADeviceId);
    }

    /**
     * Builds the stay result for the current top factor and attaches the matching challenge.
     * One-touch gets the number challenge, online QR code gets QR data, offline QR code gets its
     * image, and mobile-only gets the app URL. Passcode gets only the action. Every WAITING poll
     * result is built here, so the challenge is sent again each time.
     */
    private AuthenticationStepResult nextStayStepResult(final Airlock2FAApprovalStepSession stepSession) {
        final AuthenticationStepResultBuilder resultBuilder = stepResultFactory().stay(nextStepAction(stepSession));
        if (stepSession.topFactorEquals(Airlock2FAFactor.ONE_TOUCH)) {
            stepSession.getMultiNumberedChallenge().ifPresent(challenge -> addMultiNumberedChallenge(resultBuilder, challenge));
        } else if (stepSession.topFactorEquals(Airlock2FAFactor.ONLINE_QR_CODE)) {
            final Optional<Airlock2FAShortLivedOnlineQrCodeSettings> shortLivedOnlineQrCodeSettings = settings.get().shortLivedOnlineQrCodeSettings();
            if (shortLivedOnlineQrCodeSettings.isPresent()) {
                final Instant currentTime = this.timeProvider.getCurrentInstant();
                // For short-lived QR codes, the session timeout from the stored start time is
                // checked on every stay result. Once it has passed, the approval fails instead of
                // handing out more tokens.
                if (hasSessionTimeout(stepSession.getSessionStartTime(), currentTime, shortLivedOnlineQrCodeSettings.get().sessionTimeout())) {
                    return stepResultFactory().fail(stepErrors.get().approvalFailed()).build();
                }
                // The helper picks from the stored exchange tokens using the current time and the
                // configured validity overlap.
                addAuthenticationShortLivedQrCodeChallenge(
                        resultBuilder,
                        stepSession.getSessionExchangeTokens(),
                        currentTime,
                        shortLivedOnlineQrCodeSettings.get().validityOverlap()
                );
            } else if (stepSession.getOnlineQrCodeChallenge().isPresent()) {
                addOnlineQrCodeChallenge(resultBuilder, stepSession.getOnlineQrCodeChallenge().get());
            }
        } else if (stepSession.topFactorEquals(Airlock2FAFactor.OFFLINE_QR_CODE)) {
            stepSession.getOfflineQrCodeChallenge().ifPresent(challenge -> addOfflineQrCodeChallenge(resultBuilder, challenge));
        } else if (stepSession.topFactorEquals(Airlock2FAFactor.MOBILE_ONLY)) {
            stepSession.getMobileOnlyChallenge().ifPresent(challenge -> resultBuilder.addAdditionalAttribute(
                    APP_APPROVAL_URL_ATTRIBUTE, challenge.getAuthUri().uri()
            ));
        }
        return resultBuilder.build();
    }

    /**
     * ALLOW needs a device id that passes the cooldown check and equals the session's single
     * device; a different id throws. WAITING means the code was wrong but a retry is possible, so
     * a retryable failure returns together with the same QR challenge. DENY ends the approval.
     */
    private AuthenticationStepResult handleOfflineValidationResult(final Airlock2FAApprovalStepSession stepSession,
                                                                   final Airlock2FAAuthenticationService.ValidateOfflineQrCodeAnswer answer) {
        return switch (answer.getResult()) {
            case ALLOW -> {
                final Airlock2FADeviceId usedDeviceId = answer.getDeviceId().orElseThrow(
                        () -> new FailureException("Expected device ID to be present in answer \"allow\".")
                );
                Optional<AuthenticationStepResult> failureResult = validateCooldownPeriod(usedDeviceId);
                if (failureResult.isPresent()) {
                    yield failureResult.get();
                }
                final Airlock2FAAuthDevice sessionDevice = stepSession.getOnlyDeviceOrThrow();
                if (!sessionDevice.getId().equals(usedDeviceId)) {
                    throw new FailureException("Inconsistent device Id between IAM and Futurae.");
                }
                logHelper().logSuccess(Airlock2FAFactor.OFFLINE_QR_CODE, sessionDevice, APPROVAL_ACTION_DESCRIPTION, logData());
                yield stepResultFactory().success().deviceUsageData(deviceUsageData(sessionDevice)).build();
            }
            case WAITING -> {
                logHelper().log("Airlock 2FA Offline QR Code OTP validation failed. Retry possible.", logData());
                final AuthenticationStepResultBuilder builder = stepResultFactory()
                        .failRetry(stepErrors.get().qrCodeOtpWrong(), nextStepAction(stepSession));
                stepSession.getOfflineQrCodeChallenge().ifPresent(challenge -> addOfflineQrCodeChallenge(builder, challenge));
                yield builder.build();
            }
            case DENY -> {
                logApprovalFailed(Airlock2FAFactor.OFFLINE_QR_CODE);
                yield stepResultFactory().fail(stepErrors.get().approvalFailed()).build();
            }
            default -> throw new IllegalStateException("Unknown authentication status result " + answer.getResult());
        };
    }

    /**
     * Returns a failure only when the device is in cooldown and cooldown is enforced; that failure
     * is not counted as a failed factor. In cooldown without enforcement, it publishes an event
     * and continues. Separately, a device the session does not allow throws, so approval from such
     * a device never succeeds.
     */
    private Optional<AuthenticationStepResult> validateCooldownPeriod(Airlock2FADeviceId usedDeviceId) {
        if (stepSession().isDeviceInCooldown(usedDeviceId)) {
            if (settings.get().deviceSettings().cooldownSettings().cooldownConfiguredAndRespected()) {
                logHelper.get().logFailedDueToCooldownPeriod(APPROVAL_ACTION_DESCRIPTION, usedDeviceId);
                return Optional.of(stepResultFactory()
                        .fail(stepErrors.get().approvalFailed())
                        .isFailedFactor(false)
                        .build());
            } else {
                publishDeviceInCooldownUsedEvent(userId(), stepSession().getAccountIdOrThrow(), usedDeviceId);
            }
        }
        if (!stepSession().isDeviceAllowed(usedDeviceId)) {
            throw new FailureException("No device with this id present.");
        }
        return Optional.empty();
    }

    private void logApprovalFailed(final Airlock2FAFactor factor) {
        logApprovalFailed(Optional.of(factor));
    }

    /**
     * Writes the failure to both the signing log and the helpdesk log for the user; an empty
     * factor is shown as '-'.
     */
    private void logApprovalFailed(final Optional<Airlock2FAFactor> factor) {
        final String factorName = factor.map(Airlock2FAFactor::getDisplayName).orElse("-");
        signingLogger.log("Airlock 2FA approval (%s) failed for user %s %s".formatted(factorName, quote(userId()), logData()));
        helpdeskLogger.log(userId(), "Airlock 2FA approval (" + factorName + ") failed " + logData());
    }

    /**
     * Chooses the client's next action from the top factor. One-touch and online QR code ask for
     * polling, or for polling-or-offline while the session could still switch to offline mode.
     * USERNAMELESS_QR_CODE throws as unsupported, and an empty top factor throws from orElseThrow.
     */
    private StepAction nextStepAction(final Airlock2FAApprovalStepSession stepSession) {
        final Airlock2FAApprovalStepActions actions = stepActions.get();
        final Airlock2FAFactor factor = stepSession.topFactor().orElseThrow();
        return switch (factor) {
            case ONE_TOUCH, ONLINE_QR_CODE -> stepSession.canEnableOfflineMode()
                    ? actions.pollingOrOfflineRequired()
                    : actions.pollingRequired();
            case OFFLINE_QR_CODE -> actions.qrCodeOtpRequired();
            case MOBILE_ONLY -> actions.pollingRequired();
            case PASSCODE -> actions.passcodeRequired();
            case USERNAMELESS_QR_CODE -> throw new FailureException(factor.getDisplayName() + " is not a supported approval factor");
        };
    }

    /**
     * Moves an ongoing approval to offline mode. An existing online session's status is fetched
     * once. A final result is used directly, since the user already answered, and the online
     * transaction is cancelled in any case. Then offline mode is enabled, and either the existing
     * offline challenge is shown again or approval restarts with a new message.
     */
    @Override
    public AuthenticationStepResult switchToOffline() {
        final Airlock2FAApprovalStepSession stepSession = stepSession();
        if (!stepSession.isAccountIdPresent()) {
            return failDueToMissingAirlock2FAAccountId();
        }
        if (stepSession.isMobileOnlyApprovalOngoing()) {
            return failDueToMobileOnlyOngoing();
        }
        if (!stepSession.canEnableOfflineMode()) {
            return failDueToUnexpectedCall("Offline mode cannot be enabled due to currently allowed factors and/or device capabilities.");
        }

        if (stepSession.isOnlineSessionPresent()) {
            final Airlock2FAAuthenticationService.AuthenticationStatusAnswer unconsumedFinalstatus = service.get().checkTransactionAuthenticationStatus(
                    stepSession.getOnlineSessionOrThrow());

            // consume final result to prevent authentication from being cancelled
            if (unconsumedFinalstatus.getResult().isFinalResult()) {
                stepSession.clearOnlineSession();
            }

            // Because a final session was cleared just before, only a still pending session
            // reaches the abort call here.
            cancelOnlineSession(stepSession);

            if (unconsumedFinalstatus.getResult().isFinalResult()) {
                //We skip the code verification in this case and go straight to success or failure.
                return resultWithUnconsumedFinalOnlineSessionResult(stepSession, unconsumedFinalstatus);
            }
        }

        // checkOtp and checkPasscode accept input only after this flag is set.
        stepSession.switchToOfflineMode(settings.get().deviceSettings().payloadEncryptionSettings());

        // The combined one-touch and offline QR path already opened an offline session, so no new
        // transaction is needed.
        if (stepSession.isOfflineSessionPresent()) {
            return nextStayStepResult(stepSession);
        } else {
            return generateAirlock2faMessage()
                    .mapResult(message -> approve(stepSession, message))
                    .orMapFailure(Function.identity());
        }
    }

    /**
     * Maps the already final status exactly like a poll result, so ALLOW still goes through the
     * cooldown and device checks.
     */
    private AuthenticationStepResult resultWithUnconsumedFinalOnlineSessionResult(final Airlock2FAApprovalStepSession stepSession,
                                                                                  final Airlock2FAAuthenticationService.AuthenticationStatusAnswer unconsumedFinalStatus) {
        //We skip the code verification in this case and go straight to success or failure.
        LOG.info(
                "User with Airlock 2FA id '%s' already approved or rejected the transaction using the previously sent Push notification. Code verification is therefore skipped."
                        .formatted(stepSession.getAccountIdOrThrow()));
        return handleStatusAnswer(stepSession, unconsumedFinalStatus);
    }

    /**
     * Pins the session to offline QR code, starts an offline transaction on the given device, and
     * stores its session id and QR image. The first stay result then asks for the OTP through
     * nextStepAction. An answer with neither an immediate nor a deferred part throws.
     */
    private AuthenticationStepResult approveWithOfflineQrCode(final Airlock2FAApprovalStepSession stepSession,
                                                              final Airlock2FAAuthDevice device,
                                                              final Airlock2FAMessage message) {
        stepSession.setExclusiveFactor(Airlock2FAFactor.OFFLINE_QR_CODE, settings.get().deviceSettings().payloadEncryptionSettings());
        final OfflineQrCodeMessageApprovalAnswer answer =
                service.get().approveWithOfflineQrCode(stepSession.getAccountIdOrThrow(), device, message);

        if (answer.immediate().isPresent()) {
            return failWithImmediateAnswer(stepSession, answer.immediate().get());
        }
        if (answer.deferred().isEmpty()) {
            throw new FailureException("Deferred answer should not be empty when immediate answer is already empty");
        }

        final OfflineQrCodeDeferredMessageApprovalAnswer deferredTransactionAuthenticationAnswer = answer.deferred().get();
        saveToSession(stepSession, deferredTransactionAuthenticationAnswer);
        logHelper().logSessionStarted(Airlock2FAFactor.OFFLINE_QR_CODE, logData());
        return nextStayStepResult(stepSession);
    }

    /**
     * Lists the remaining devices as result data and asks for a device choice; with none left it
     * fails as an unexpected call.
     */
    @Override
    public AuthenticationStepResult listDevices() {
        final Airlock2FAApprovalStepSession stepSession = stepSession();
        if (stepSession.remainingDevices().isEmpty()) {
            return failDueToNoSelectableDevice();
        }
        return stepResultFactory().stay(this.stepActions.get().deviceChoiceRequired())
                .resultData(new Airlock2FADeviceListData(stepSession.remainingDevices()))
                .build();
    }

    /**
     * Accepted only while the session still requires a device choice. An id not among the
     * remaining devices gives a retryable failure that repeats the device list. A valid choice
     * narrows the session to that device, generates a fresh message and starts approval on that
     * device directly, skipping the other paths in approve.
     */
    @Override
    public AuthenticationStepResult selectDevice(final Airlock2FADeviceId deviceId) {
        final Airlock2FAApprovalStepSession stepSession = stepSession();
        if (!stepSession.requiresDeviceSelection(this.settings.get().pushToAllEnabled())) {
            return failDueToUnexpectedCall("No device selection required.");
        }
        final Airlock2FADevices userDevices = stepSession.remainingDevices();
        final Optional<Airlock2FAAuthDevice> device = userDevices.deviceWithId(deviceId);
        if (device.isEmpty()) {
            LOG.debug("Selected Airlock 2FA device id '%s' is not among the user's available devices: '%s'".formatted(deviceId.getId(), userDevices));
            return stepResultFactory().failRetry(stepErrors.get().deviceChoiceFailed(), this.stepActions.get().deviceChoiceRequired())
                    .addAdditionalAttribute(DEVICE_CHOICES_ATTRIBUTE, createAdditionalAttribute(stepSession.remainingDevices()))
                    .build();
        }

        stepSession.selectDevice(device.get(), this.settings.get().deviceSettings().payloadEncryptionSettings());

        return generateAirlock2faMessage().mapResult(message -> startApprovalWithDevice(stepSession, message)).orMapFailure(Function.identity());
    }

    /**
     * Requires passcode to be the top factor and offline mode to be on. It then pins the session
     * to passcode and has the service check the passcode. A lockout fails outright. ALLOW goes
     * through the cooldown and device checks and succeeds with the device the service reports. Any
     * other result is a retryable wrong-passcode failure.
     */
    @Override
    public StepResult checkPasscode(final Airlock2FAPasscode passcode) {
        LOG.info("Starting to check Airlock 2FA passcode.");
        final Airlock2FAApprovalStepSession stepSession = stepSession();
        if (!stepSession.topFactorEquals(Airlock2FAFactor.PASSCODE)) {
            return stepResultFactory().failDueToUnexpectedCall("Passcode approval is not enabled, not possible or not the highest priority factor.").build();
        }
        if (!stepSession.isOfflineModeEnabled()) {
            return stepResultFactory().failDueToUnexpectedCall("Offline mode must be enabled before using passcode approval.").build();
        }

        stepSession.setExclusiveFactor(Airlock2FAFactor.PASSCODE, settings.get().deviceSettings().payloadEncryptionSettings());

        final ImmediateAuthenticationAnswer answer = service.get().approveWithPasscode(stepSession.getAccountIdOrThrow(), passcode);

        // DENY is logged before the lockout check, so a denied attempt on a locked account is
        // logged and then fails without retry.
        if (answer.getResult() == ImmediateAuthenticationResult.DENY) {
            logApprovalFailed(Airlock2FAFactor.PASSCODE);
        }
        if (accountIsLocked(answer)) {
            LOG.info("User %s with Airlock 2FA account %s is locked out.".formatted(
                    quote(userId()),
                    quote(stepSession.getAccountId().orElse(null))));
            return stepResultFactory().fail(stepErrors.get().approvalFailed()).build();
        }
        if (answer.getResult() == ImmediateAuthenticationResult.ALLOW) {
            final Airlock2FADeviceId deviceId = answer.getDeviceId().orElseThrow(
                    () -> new FailureException("Expected device Id to be present in approval status answer \"allow\"."));
            Optional<AuthenticationStepResult> failureResult = validateCooldownPeriod(deviceId);
            if (failureResult.isPresent()) {
                return failureResult.get();
            }
            stepSession.selectDeviceById(deviceId, settings.get().deviceSettings().payloadEncryptionSettings());
            logHelper().logSuccess(Airlock2FAFactor.PASSCODE,
                    stepSession.getOnlyDeviceOrThrow(),
                    APPROVAL_ACTION_DESCRIPTION,
                    logData());
            return stepResultFactory().success().deviceUsageData(deviceUsageData(stepSession.getOnlyDeviceOrThrow())).build();
        } else {
            return stepResultFactory().failRetry(stepErrors.get().passcodeWrong(), nextStepAction(stepSession)).build();
        }
    }

    /**
     * False when the answer carries no known status.
     */
    private boolean accountIsLocked(final ImmediateAuthenticationAnswer answer) {
        return answer.getKnownStatus().map(status -> status.equals(AuthenticationStatus.LOCKED_OUT)).orElse(false);
    }

    /**
     * Tags results with the session's factor detail and falls back to the pre-authentication 2FA
     * detail. Unlike stepSession(), it works when no step session exists.
     */
    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        return AuthenticationStepResultFactory.forFactorDetail(stepSession.get()
                .map(Airlock2FAApprovalStepSession::authenticationFactorDetail)
                .orElse(PREAUTH_AIRLOCK_2FA));
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }

    /**
     * Aborts any transactions still open, offline first and then online, and clears both ids. With
     * no step session there is nothing to do.
     */
    @Override
    public void finalizeStep() {
        stepSession.get().ifPresent(session -> {
            cancelOfflineSession(session);
            cancelOnlineSession(session);
        });
    }

    /**
     * Records the device as used at the current instant from timeProvider.
     */
    private AuthenticationDeviceUsage deviceUsageData(final Airlock2FAAuthDevice device) {
        return new AuthenticationDeviceUsage(KnownDeviceTypes.AIRLOCK_2FA, device.getId(), timeProvider.getCurrentInstant());
    }

    /**
     * A BAD_REQUEST answer to the abort is tolerated; any other failure throws before the session
     * id is cleared.
     */
    private void cancelOfflineSession(final Airlock2FAApprovalStepSession session) {
        if (session.isOfflineSessionPresent()) {
            logHelper().logAbortingSession(logData());
            final Result<ImmediateAuthenticationAnswer, FuturaeErrorResponseException> answer =
                    service.get().abortTransaction(session.getAccountIdOrThrow(), session.getOfflineSessionOrThrow().getSessionId());
            if (answer.isFailure() && answer.getFailure().type() != BAD_REQUEST) {
                throw new FailureException("Could not abort approval of user with Airlock 2FA account: " + session.getAccountIdOrThrow(), answer.getFailure());
            }
        }
        session.clearOfflineSession();
    }

    /**
     * Same abort rules as cancelOfflineSession, applied to the online session id.
     */
    private void cancelOnlineSession(final Airlock2FAApprovalStepSession session) {
        if (session.isOnlineSessionPresent()) {
            logHelper().logAbortingSession(logData());
            final Result<ImmediateAuthenticationAnswer, FuturaeErrorResponseException> answer =
                    service.get().abortTransaction(session.getAccountIdOrThrow(), session.getOnlineSessionOrThrow().getSessionId());
            if (answer.isFailure() && answer.getFailure().type() != BAD_REQUEST) {
                throw new FailureException("Could not abort approval of user with Airlock 2FA account: " + session.getAccountIdOrThrow(), answer.getFailure());
            }
        }
        session.clearOnlineSession();
    }

    /**
     * Marked as not a failed factor, like the other no-device and internal-error results.
     */
    private AuthenticationStepResult failDueToNoValidToken() {
        return stepResultFactory().fail(NO_VALID_TOKEN).isFailedFactor(false).build();
    }

    private AuthenticationStepResult failDueToMissingAirlock2FAAccountId() {
        return failDueToUnexpectedCall("No Airlock 2FA account ID is present.");
    }

    /**
     * Only the exception message is kept, in the warning log written by failDueToInternalError.
     */
    private AuthenticationStepResult failDueToFailedMessageGeneration(final Airlock2FAMessageProviderException cause) {
        return failDueToInternalError("Could not generate Airlock 2FA message: " + cause.getMessage());
    }

    private AuthenticationStepResult failDueToMissingOfflineSessionId() {
        return failDueToUnexpectedCall("No offline session ID is present.");
    }

    private AuthenticationStepResult failDueToMissingOnlineSessionId() {
        return failDueToUnexpectedCall("No online session ID is present.");
    }

    private AuthenticationStepResult failDueToUnexpectedCall(final String reason) {
        return stepResultFactory().failDueToUnexpectedCall(reason).build();
    }

    /**
     * The reason goes only to the warning log; the result is built without it and is not counted
     * as a failed factor.
     */
    private AuthenticationStepResult failDueToInternalError(final String reason) {
        LOG.warn(GENERIC_LOG_TYPE, "Internal error: " + reason);
        return stepResultFactory().internalError().isFailedFactor(false).build();
    }

    private AuthenticationStepResult failDueToNoSelectableDevice() {
        return failDueToUnexpectedCall("no Airlock 2FA device choices available");
    }

    private AuthenticationStepResult failDueToMobileOnlyOngoing() {
        return failDueToUnexpectedCall("Approval with mobile-only is currently ongoing. Offline mode is not possible.");
    }

    private Airlock2FALogHelper logHelper() {
        return logHelper.get();
    }

    /**
     * Most operations read the session through this accessor. It throws a ViolationException
     * naming the expected session type when the flow holds none.
     */
    private Airlock2FAApprovalStepSession stepSession() {
        return stepSession.get()
                .orElseThrow(() -> new ViolationException(
                        "Flow session does not contain step session of type " + Airlock2FAApprovalStepSession.class.getSimpleName()));
    }

    /**
     * Requires a known identity and throws FailureException otherwise; used for log lines, event
     * publishing and the lockout message.
     */
    private UserId userId() {
        return user.get().getKnownIdentity().map(UserIdentity::id).orElseThrow(() -> new FailureException("User must be known"));
    }

}
