/*
 * Runs a second-factor authentication step for a user whose identity is already known, against a
 * remote authentication service reached through the injected service objects. initialize looks up
 * the user's account and pre-authenticates it; the answer leads to a failure, a bypass, a
 * device-choice prompt, or an authentication start. Online factors (one-touch push and online QR
 * code) open a remote session whose outcome the client fetches through pollAuthenticationStatus.
 * Offline factors (passcode and offline QR code OTP) are checked directly once the session is in
 * offline mode. All state between calls lives in the injected step session: account ID, remaining
 * factors and devices, the open remote session, the offline challenge and the polling cache. A
 * successful check stores the used device's token and cooldown data as flow attributes, and
 * finalizeStep aborts any remote session still open.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import static com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAUserFactorAuthenticationStep.Airlock2FAUserFactorAuthenticationStepAction.AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED;
import static com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAUserFactorAuthenticationStep.Airlock2FAUserFactorAuthenticationStepError.AIRLOCK_2FA_PASSCODE_WRONG;
import static com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAUserFactorAuthenticationStep.Airlock2FAUserFactorAuthenticationStepError.AIRLOCK_2FA_QR_CODE_OTP_WRONG;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods.AIRLOCK_2FA;
import static com.taldezo.iam.elog.api.EDefaultLogType.GENERIC_LOG_TYPE;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.OFFLINE_QR_CODE;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.ONE_TOUCH;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.ONLINE_QR_CODE;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.PASSCODE;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.CommonAirlock2FAStepErrors.AIRLOCK_2FA_DEVICE_CHOICE_FAILED;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.StepResultHelper.createAdditionalAttribute;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep.GeneralAuthenticationStepError;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.application.configuration.airlock2fa.Airlock2FAUserFactorAuthenticationStepConfig;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthLogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthenticationException;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceAndFactorApplicability;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMultiNumberedChallenge;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPreAuthenticationData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAShortLivedOnlineQrCodeSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.DeferredAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.UserStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.event.Airlock2FADeviceEventFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.Airlock2FAFuturaeAuthSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokensAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FACooldownInformationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FALogHelper;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAPreAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.AuthenticationStatusService;
import com.taldezo.iam.factor.domain.service.airlock2fa.AuthenticationTitleService;
import com.taldezo.iam.factor.domain.service.airlock2fa.SessionBasedAuthenticationAnswer;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessage;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessageProvider;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessageProviderException;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FADeviceListData;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAOfflineQrCodeChallenge;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAOnlineQrCodeChallenge;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.CommonAirlock2FAStepErrors;
import com.taldezo.iam.flow.shared.domain.service.PollingService;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAFlowSessionAttributesService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * @see Airlock2FAUserFactorAuthenticationStep
 */
@LogicForConfig(Airlock2FAUserFactorAuthenticationStepConfig.class)
public final class Airlock2FAUserFactorAuthenticationStepImpl implements Airlock2FAUserFactorAuthenticationStep {

  /**
   * Used for the plain info, warn and debug messages; step-specific log entries that carry session
   * log data go through the log helper instead.
   */
  private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAUserFactorAuthenticationStepImpl.class);
  /**
   * Key under which the remaining devices are attached to device-choice results; deviceSelection
   * and the failed retry in selectDeviceHandler both use it, so clients see the same attribute in
   * both cases.
   */
  private static final String DEVICE_CHOICES_ATTRIBUTE = "deviceChoices";

  /**
   * Every dependency is held as a Provider and resolved with get() at the point of use, so each
   * call sees the current settings, user and step session rather than values captured when the
   * constructor ran.
   */
  private final Provider<Airlock2FAAuthenticationStepSettings> settings;
  private final Provider<PrincipalInfo> user;
  private final Provider<Airlock2FAAuthenticationService> service;
  private final Provider<AuthenticationTitleService> authenticationTitleService;
  /**
   * The step session is optional. stepSession() throws when it is absent, while stepResultFactory
   * falls back to a generic factory so that errors can still be reported.
   */
  private final Provider<Optional<Airlock2FAAuthenticationStepSession>> stepSession;
  private final Provider<Airlock2FAUserRepository> repository;
  private final Provider<Airlock2FAFlowSessionAttributesService> attributes;
  private final Provider<Airlock2FALogHelper> logHelper;
  private final Provider<AuthenticationStatusService> authenticationStatusService;
  private final Provider<TimeProvider> timeProvider;
  private final Provider<Airlock2FADeviceEventFactory> eventFactory;
  private final Provider<Airlock2FACooldownInformationService> cooldownService;

  /**
   * Only stores the providers and calls get() on none of them. The parameter order differs from
   * the field order (attributes comes before stepSession), so match arguments by name when adding
   * a dependency.
   */
  @Inject
  public Airlock2FAUserFactorAuthenticationStepImpl(
      Provider<Airlock2FAAuthenticationStepSettings> stepSettings,
      Provider<PrincipalInfo> user,
      Provider<Airlock2FAAuthenticationService> service,
      Provider<AuthenticationTitleService> authenticationTitleService,
      Provider<Airlock2FAFlowSessionAttributesService> attributes,
      Provider<Optional<Airlock2FAAuthenticationStepSession>> stepSession,
      Provider<Airlock2FAUserRepository> repository,
      Provider<Airlock2FALogHelper> logHelper,
      Provider<AuthenticationStatusService> authenticationStatusService,
      Provider<TimeProvider> timeProvider,
      Provider<Airlock2FADeviceEventFactory> eventFactory,
      Provider<Airlock2FACooldownInformationService> cooldownService) {
    this.settings = stepSettings;
    this.user = user;
    this.service = service;
    this.authenticationTitleService = authenticationTitleService;
    this.stepSession = stepSession;
    this.repository = repository;
    this.attributes = attributes;
    this.logHelper = logHelper;
    this.authenticationStatusService = authenticationStatusService;
    this.timeProvider = timeProvider;
    this.eventFactory = eventFactory;
    this.cooldownService = cooldownService;
  }

  /**
   * Supplies a fresh, empty step session; initialize fills it from the step settings before any
   * other step reads it.
   */
  public Optional<StepSession> createSession() {
    return Optional.of(Airlock2FAAuthenticationStepSession.emptySession());
  }

  /**
   * Must run first: it loads the static settings into the session, then resolves the account for
   * the current user ID. Without an account the step fails with NO_VALID_TOKEN before the remote
   * service is contacted.
   */
  @Override
  public AuthenticationStepResult initialize() {
    // Initialize the session with the static settings.
    stepSession().initialize(settings.get());

    // Retrieve the account.
    Optional<Airlock2FAUser> account = repository.get().findBy(userId());
    // An absent account ends the step here, so preAuthenticate never runs without an account ID.
    if (account.isEmpty()) {
      return stepResultFactory().fail(GeneralAuthenticationStepError.NO_VALID_TOKEN).build();
    } else {
      // The account ID has to be stored before preAuthenticate, which reads it back through
      // getAccountIdOrThrow.
      stepSession().setAccountId(account.get().getAccountId());

      return preAuthenticate();
    }
  }

  /**
   * Sends the stored account ID and the username the user provided to the pre-authentication
   * service and logs the answer details before choosing a path.
   */
  private AuthenticationStepResult preAuthenticate() {
    Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer =
        service.get().preAuthenticate(new Airlock2FAPreAuthenticationData(stepSession().getAccountIdOrThrow(), getUsername()));

    logHelper().logPreAuthenticationAnswerDetails(answer);

    // An exhaustive switch over the four pre-authentication results with no default, so a new
    // result value will not compile until it gets a case here.
    return switch (answer.getResult()) {
      case AUTH -> handlePreAuthSuccess(answer);
      case ALLOW -> handleBypass();
      case DENY -> authenticationDenied(answer);
      // An unrecognised account fails with AUTHENTICATION_FAILED. Unlike the cooldown and
      // no-device paths, this result does not call isFailedFactor(false).
      case UNKNOWN -> {
        LOG.info(String.format("User %s with Airlock 2FA account %s is not recognized by Futurae's server.", quote(userId()),
            quote(stepSession().getAccountId().orElse(null))));
        yield stepResultFactory().fail(GeneralAuthenticationStepError.AUTHENTICATION_FAILED).build();
      }
    };
  }

  /**
   * Reads the provided username of the known identity. With no known identity, orElseThrow()
   * throws a NoSuchElementException, not the FailureException used by userId().
   */
  private String getUsername() {
    return user.get().getKnownIdentity().orElseThrow().providedUsername().getValue();
  }

  /**
   * Builds the session's remaining factors and devices from the configured device settings, the
   * factors the backend allows and the backend's device list. With none left the step fails.
   * Enforced selection prompts for a device even when only one remains. Otherwise authenticate
   * decides between a prompt, an online start and offline mode.
   */
  private AuthenticationStepResult handlePreAuthSuccess(Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer) {
    stepSession().initializeFactorsAndDevices(settings.get().getDeviceSettings(), answer.getAllowedFactors(), answer.getDevices());
    if (stepSession().remainingDevices().isEmpty()) {
      return handleNoValidDevice(answer);
    } else if (settings.get().isEnforceDeviceSelection()) {
      return deviceSelection();
    } else {
      return authenticate();
    }
  }

  /**
   * Separates two empty outcomes. With no cooldown devices either, the account has no applicable
   * device at all (NO_VALID_TOKEN). Otherwise every candidate is only blocked by cooldown
   * (ALL_DEVICES_IN_COOLDOWN).
   */
  private AuthenticationStepResult handleNoValidDevice(Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer) {
    // If none of the devices could yield a remaining device, then generate a specific error.
    if (stepSession().cooldownDevices().isEmpty()) {
      // The applicability object compares the factors allowed by the configuration, those allowed
      // by the backend, the devices and the encryption settings, so the log shows why nothing
      // matched.
      logHelper().log(String.format("IAM user %s with Airlock 2FA account %s does not have any applicable devices for factors: %s",
          quote(userId()), quote(stepSession().getAccountId().orElse(null)), deviceApplicability(answer)));

      return stepResultFactory()
          .fail(GeneralAuthenticationStepError.NO_VALID_TOKEN)
          // This is not a failure of the authentication method because other authentication
          // methods in the flow might still work.
          .isFailedFactor(false)
          .build();
    }

    logHelper().log(String.format("IAM user %s with Airlock 2FA account %s has no enrolled devices outside the cooldown period.",
        quote(userId()), quote(stepSession().getAccountId().orElse(null))));

    // Note: The following error also covers the case where there is no factor and device combination that can be used or rather
    //   where all such combinations' respective Auth Devices are in cooldown.
    return stepResultFactory()
        .fail(CommonAirlock2FAStepErrors.ALL_DEVICES_IN_COOLDOWN)
        // This is not a failure of the authentication method because other authentication
        // methods in the flow might still work.
        .isFailedFactor(false)
        .build();
  }

  /**
   * A pre-authentication ALLOW is honoured only when bypass mode is enabled. The highest-priority
   * configured factor, if any, is then recorded as the bypassed factor before the success result
   * is built; otherwise the step fails because of the bypass.
   */
  private AuthenticationStepResult handleBypass() {
    if (settings.get().isEnableBypassMode()) {
      settings.get().getDeviceSettings().factorPriority().topFactor().ifPresent(stepSession()::setBypassedFactor);
      return stepResultHelper().stepResultForSuccessfulBypass();
    } else {
      return stepResultHelper().failedDueToBypassMode();
    }
  }

  /**
   * Keeps the step open with the device-choice action and attaches the remaining devices, so the
   * client can answer through selectDevice.
   */
  private AuthenticationStepResult deviceSelection() {
    return stepResultFactory()
        .stay(AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED)
        .addAdditionalAttribute(DEVICE_CHOICES_ATTRIBUTE, createAdditionalAttribute(stepSession().remainingDevices()))
        .build();
  }

  /**
   * Logs the failure first, then picks the error by user status. LOCKED is checked before
   * DISABLED, and any other or absent status gives the generic AUTHENTICATION_FAILED, which unlike
   * the first two is not marked as a non-failed factor.
   */
  private AuthenticationStepResult authenticationDenied(Airlock2FAPreAuthenticationService.PreAuthenticationAnswer preAuthenticationAnswer) {
    logHelper().logFailed(Optional.empty(), logData());

    if (accountIsLocked(preAuthenticationAnswer)) {
      LOG.info(String.format(
          "User %s with Airlock 2FA account %s is locked out.", quote(userId()), quote(stepSession().getAccountId().orElse(null))));
      // The following error also covers the case of "program settings for locking out" that can be applied per user.
      return stepResultFactory()
          .fail(GeneralAuthenticationStepError.AUTH_METHOD_INACTIVE)
          // This is not a failure of the authentication method because other authentication
          // methods in the flow might still work.
          .isFailedFactor(false)
          .build();
    }
    // A DISABLED status from the backend is reported as "no enrolled devices" and mapped to
    // NO_VALID_TOKEN.
    if (accountHasNoDevices(preAuthenticationAnswer)) {
      LOG.info(String.format(
          "User %s with Airlock 2FA account %s has no enrolled devices.", quote(userId()), quote(stepSession().getAccountId().orElse(null))));
      return stepResultFactory()
          .fail(GeneralAuthenticationStepError.NO_VALID_TOKEN)
          // This is not a failure of the authentication method because other authentication
          // methods in the flow might still work.
          .isFailedFactor(false)
          .build();
    }
    // E.g., authentication method is disabled for the user (Airlock 2FA account), or the Airlock 2FA account status is "deleted".
    LOG.info(String.format(
        "Pre-authentication for user %s with Airlock 2FA account %s denied.", quote(userId()), quote(stepSession().getAccountId().orElse(null))));
    return stepResultFactory().fail(GeneralAuthenticationStepError.AUTHENTICATION_FAILED).build();
  }

  /**
   * True only when the answer carries a status equal to DISABLED; an absent status gives false.
   */
  private boolean accountHasNoDevices(Airlock2FAPreAuthenticationService.PreAuthenticationAnswer preAuthenticationAnswer) {
    return preAuthenticationAnswer.getUserStatus()
        .map(UserStatus.DISABLED::equals)
        .orElse(false);
  }

  /**
   * True only when the answer carries a status equal to LOCKED; an absent status gives false.
   */
  private boolean accountIsLocked(Airlock2FAPreAuthenticationService.PreAuthenticationAnswer preAuthenticationAnswer) {
    return preAuthenticationAnswer.getUserStatus()
        .map(UserStatus.LOCKED::equals)
        .orElse(false);
  }

  /**
   * Shared entry point for handlePreAuthSuccess, selectDeviceHandler and switchToOffline. It first
   * asks whether a device must still be chosen, and the push-to-all setting affects that answer.
   * Next it tries an online session with the top factor. Failing that, it switches to offline mode
   * and prepares an offline QR challenge when possible. Apart from the early returns, the result
   * keeps the step open.
   */
  private AuthenticationStepResult authenticate() {
    var session = stepSession();
    if (session.requiresDeviceSelection(settings.get().isPushToAllEnabled())) {
      return deviceSelection();
    }

    // An online start always uses the highest-priority remaining factor; orElseThrow fails if the
    // session reports that it can start online but holds no top factor.
    if (session.canStartOnlineSession()) {
      Airlock2FAFactor factor = session.topFactor().orElseThrow();
      return startOnlineAuthentication(factor, session.getAccountIdOrThrow());
    } else {
      stepSession().switchToOfflineMode(settings.get().getDeviceSettings().payloadEncryptionSettings());

      // Only creates a challenge if none exists yet and the session allows one; otherwise offline
      // mode continues with passcode or other offline factors.
      generateOfflineQrCodeIfNecessary();
    }

    return stepResultHelper().nextStayStepResult(session);
  }

  /**
   * Only ONE_TOUCH and ONLINE_QR_CODE can open an online session; every other factor throws. The
   * message is generated while the call arguments are evaluated, so a message-provider failure
   * stops before any session is requested.
   */
  private AuthenticationStepResult startOnlineAuthentication(Airlock2FAFactor factor, Airlock2FAAccountId accountId) {
    try {
      return switch (factor) {
        case ONE_TOUCH -> startOneTouchAuthentication(accountId, generateOneTouchMessage());
        case ONLINE_QR_CODE -> startOnlineQrCodeAuthentication(accountId, generateQrCodeMessage());
        case OFFLINE_QR_CODE, PASSCODE, MOBILE_ONLY, USERNAMELESS_QR_CODE ->
            throw new FailureException("Cannot start online session because given factor is not an online user factor: " + factor);
      };
    } catch (Airlock2FAMessageProviderException e) {
      return failDueToFailedMessageGeneration(e);
    }
  }

  /**
   * The step ends as an internal error that does not count as a failed factor; the cause goes to
   * the log only.
   */
  private AuthenticationStepResult failDueToFailedMessageGeneration(Airlock2FAMessageProviderException cause) {
    logHelper().log("Could not generate Airlock 2FA message: " + cause.getMessage() + ". Aborting.", logData());
    // INTERNAL_ERROR is confidential and hence we only log a general error message and not the error's cause.
    return stepResultFactory().internalError().isFailedFactor(false).build();
  }

  /**
   * The login ID is generated and stored in the session before the message, so the challenge
   * screen can show it even when a custom message provider is used.
   */
  private Airlock2FAMessage generateOneTouchMessage() throws Airlock2FAMessageProviderException {
    // Generate login ID if necessary and set it so that it is available for the challenge screen.
    Optional<ValueProvider<String>> loginIdProvider = settings.get().getLoginIdProvider();
    if (loginIdProvider.isPresent()) {
      stepSession().setLoginId(loginIdProvider.get().getValue());
    }

    Optional<Airlock2FAMessageProvider> messageProvider = settings.get().getOneTouchMessageProvider();
    if (messageProvider.isPresent()) {
      return messageProvider.get().generateAirlock2FAMessage();
    } else {
      // When no custom message provider is configured, we use a default message that makes use of the
      // user-configured authentication title. This ensures that when no message provider is configured,
      // some authentication title is shown to the user, which simplifies the configuration on the Futurae side.
      return authenticationTitleService.get().defaultOneTouchMessage();
    }
  }

  /**
   * Unlike one-touch, QR code messages have no default: without a configured provider the service
   * gets an empty Optional.
   */
  private Optional<Airlock2FAMessage> generateQrCodeMessage() throws Airlock2FAMessageProviderException {
    Optional<Airlock2FAMessageProvider> messageProvider = settings.get().getQrCodeMessageProvider();
    if (messageProvider.isPresent()) {
      return Optional.of(messageProvider.get().generateAirlock2FAMessage());
    } else {
      return Optional.empty();
    }
  }

  /**
   * Records ONE_TOUCH as the used factor before contacting the service. Push-to-all sends to the
   * account as a whole; otherwise getOnlyDeviceOrThrow requires exactly one remaining device. An
   * immediate answer ends the call at once. A deferred one registers the remote session for
   * polling and stores any multi-numbered challenge.
   */
  private AuthenticationStepResult startOneTouchAuthentication(Airlock2FAAccountId accountId, Airlock2FAMessage message) {
    Airlock2FAAuthenticationStepSession session = stepSession();
    session.setFactorUsedForAuthentication(ONE_TOUCH);
    SessionBasedAuthenticationAnswer.OneTouchAuthenticationAnswer answer;
    if (settings.get().isPushToAllEnabled()) {
      logHelper().log("Starting authentication with push to all", logData());
      answer = startPushToAllSession(accountId, message);
    } else {
      Airlock2FAAuthDevice device = session.getOnlyDeviceOrThrow();
      logHelper().log(String.format("Starting authentication with device %s", quote(device.getId())), logData());
      answer = startOneTouchSession(accountId, device, message);
    }

    if (answer.immediate().isPresent()) {
      return stepResultHelper().stepResultForSessionStartImmediateAnswer(answer.immediate().get());
    } else {
      // Stores the remote session ID with the factor, which pollInternal, switchToOffline and
      // cancelFuturaeSession later rely on.
      handleDeferredAnswer(answer.deferred().orElseThrow(), ONE_TOUCH);
      Optional<Airlock2FAMultiNumberedChallenge> multiNumberedChallenge = answer.deferred().orElseThrow().getMultiNumberedChallenge();
      session.setMultiNumberedChallenge(multiNumberedChallenge);

      // Only logs a warning; the authentication continues with both the login ID and the
      // multi-numbered challenge set.
      if (settings.get().getLoginIdProvider().isPresent() && multiNumberedChallenge.isPresent()) {
        // Both a login ID and a multi-numbered challenge exist. This combination is not allowed.
        LOG.warn(GENERIC_LOG_TYPE,
            "Login ID should not be generated if multi-numbered challenge is enabled. "
                + "Either the IAM configuration should be changed so that no login ID is generated, or the multi-numbered-challenge feature should be disabled on the Futurae service.");
      }

      return stepResultHelper().nextStayStepResult(session);
    }
  }

  /**
   * When short-lived QR settings are configured, their session timeout goes to the service, and
   * exchange tokens plus a start time are stored instead of a QR image. Without them the QR image
   * and mobile auth URI from the answer form the challenge. Both paths register the remote session
   * first.
   */
  private AuthenticationStepResult startOnlineQrCodeAuthentication(Airlock2FAAccountId accountId, Optional<Airlock2FAMessage> message) {
    Airlock2FAAuthenticationStepSession session = stepSession();

    Optional<Airlock2FAShortLivedOnlineQrCodeSettings> shortLivedOnlineQrCodeSettings = settings.get()
        .getShortLivedOnlineQrCodeSettings();
    Optional<Duration> sessionTimeout = shortLivedOnlineQrCodeSettings.map(Airlock2FAShortLivedOnlineQrCodeSettings::sessionTimeout);

    logHelper().log("Starting Online QR Code authentication", logData());
    session.setFactorUsedForAuthentication(ONLINE_QR_CODE);

    var answer = service.get().authenticateWithOnlineQrCode(accountId, message, sessionTimeout);

    if (answer.immediate().isPresent()) {
      return stepResultHelper().stepResultForSessionStartImmediateAnswer(answer.immediate().get());
    }

    var deferredAnswer = answer.deferred().orElseThrow();
    handleDeferredAnswer(deferredAnswer, ONLINE_QR_CODE);

    if (shortLivedOnlineQrCodeSettings.isPresent()) {
      // The start time is read before the exchange tokens are fetched, so the recorded start does
      // not include the time spent on that call.
      Instant authenticationStartTime = timeProvider.get().getCurrentInstant();
      Airlock2FAExchangeTokensAnswer exchangeTokenAnswer = fetchExchangeTokens(
          accountId, deferredAnswer, shortLivedOnlineQrCodeSettings.get());
      session.setSessionExchangeTokens(exchangeTokenAnswer.getExchangeTokens());
      session.setSessionStartTime(authenticationStartTime);
    } else {
      var challenge = new Airlock2FAOnlineQrCodeChallenge(deferredAnswer.getQrCodeImage(), deferredAnswer.getMobileAuthUri());
      session.setOnlineQrCodeChallenge(challenge);
    }

    return stepResultHelper().nextStayStepResult(session);
  }

  /**
   * The parameter named settings shadows the field of the same name, so inside this method it
   * means the short-lived QR settings, not the step settings.
   */
  private Airlock2FAExchangeTokensAnswer fetchExchangeTokens(Airlock2FAAccountId accountId,
      DeferredAuthenticationAnswer.OnlineQrCodeDeferredAuthenticationAnswer authAnswer,
      Airlock2FAShortLivedOnlineQrCodeSettings settings) {
    // Token lifetime and token count come from the short-lived settings; the URI scheme and
    // universal-link domain come from the deferred answer of the session just started.
    return service.get().fetchAuthenticationExchangeTokens(accountId, authAnswer.getSessionId(), settings.tokenLifetime(),
        settings.exchangeTokenCount(), authAnswer.getMobileAuthUri().getUriScheme(), authAnswer.getMobileAuthUniversalLink().getDomain());
  }

  /**
   * Thin wrapper that starts one-touch on the given device only.
   */
  private SessionBasedAuthenticationAnswer.OneTouchAuthenticationAnswer startOneTouchSession(
      Airlock2FAAccountId accountId, Airlock2FAAuthDevice device, Airlock2FAMessage message) {
    return service.get().authenticateWithOneTouch(accountId, device, message);
  }

  /**
   * Thin wrapper that starts one-touch without naming a device.
   */
  private SessionBasedAuthenticationAnswer.OneTouchAuthenticationAnswer startPushToAllSession(Airlock2FAAccountId accountId, Airlock2FAMessage message) {
    return service.get().authenticateWithPushToAll(accountId, message);
  }

  /**
   * @see Airlock2FAUserFactorAuthenticationStep#checkPasscode(Airlock2FAPasscode)
   */
  @Override
  public AuthenticationStepResult checkPasscode(Airlock2FAPasscode passcode) {
    // Two preconditions come first: passcode must be the top remaining factor and offline mode
    // must be on. The passcode is then made the only factor and recorded as used before the
    // service call, so the session reflects it even when the check fails.
    Airlock2FAAuthenticationStepSession session = stepSession();

    if (!session.topFactorEquals(Airlock2FAFactor.PASSCODE)) {
      return stepResultFactory().failDueToUnexpectedCall(
          "Passcode authentication is not enabled, not possible or not the highest priority factor.").build();
    }

    if (!session.isInOfflineMode()) {
      return stepResultFactory().failDueToUnexpectedCall("Offline mode must be enabled before using passcode authentication.").build();
    }

    session.setExclusiveFactor(Airlock2FAFactor.PASSCODE, settings.get().getDeviceSettings().payloadEncryptionSettings());
    session.setFactorUsedForAuthentication(PASSCODE);

    var answer = service.get().authenticateWithPasscode(session.getAccountIdOrThrow(), passcode);

    // Lockout is checked before success, so a locked-out answer never consumes a passcode attempt.
    if (accountIsLocked(answer)) {
      logHelper().logFailed(Optional.empty(), logData());

      LOG.info(String.format("User %s with Airlock 2FA account %s is locked out.", quote(userId()),
          quote(session.getAccountId().orElse(null))));
      // The following error also covers the case of "program settings for locking out" that can be applied per user.
      return stepResultFactory().fail(GeneralAuthenticationStepError.AUTH_METHOD_INACTIVE)
          .build();
    } else if (stepResultHelper().isSuccessfulAuthenticationResult(answer.getResult())) {
      // A successful answer without a device ID is treated as inconsistent and throws, because
      // cooldown and device selection need it.
      Airlock2FADeviceId deviceId = answer.getDeviceId().orElseThrow(() -> new FailureException("Expected device ID in \"allow\" answer."));

      Optional<AuthenticationStepResult> failureResult = validateCooldownPeriod(deviceId);
      if (failureResult.isPresent()) {
        return failureResult.get();
      }
      // Selecting the device must happen before saveFlowAttributes, which reads it back through
      // getOnlyDeviceIdOrThrow.
      session.selectDeviceById(deviceId, settings.get().getDeviceSettings().payloadEncryptionSettings());

      // The success result is built before the flow attributes are saved, so an exception while
      // saving still escapes before the result is returned.
      AuthenticationStepResult stepResult = stepResultHelper().factorCheckSucceeded(PASSCODE);
      saveFlowAttributes(session, PASSCODE);
      return stepResult;
    } else {
      // Any other answer that is neither locked out nor successful counts as a wrong passcode.
      return handleFailedPasscodeCheck();
    }
  }

  /**
   * A device in cooldown fails the step, though not as a failed factor, only when cooldown is
   * configured and respected. Otherwise the use is published as an event and checking continues. A
   * device outside the session's allowed devices throws. Returns empty when the device passes.
   */
  private Optional<AuthenticationStepResult> validateCooldownPeriod(Airlock2FADeviceId deviceId) {
    if (stepSession().isDeviceInCooldown(deviceId)) {
      if (settings.get().getDeviceSettings().cooldownSettings().cooldownConfiguredAndRespected()) {
        logHelper.get().logFailedDueToCooldownPeriod("authentication", deviceId);

        return Optional.of(stepResultFactory().fail(GeneralAuthenticationStepError.AUTHENTICATION_FAILED)
            // This is not a failure of the authentication method because other authentication
            // methods in the flow might still work.
            .isFailedFactor(false)
            .build());
      } else {
        publishDeviceInCooldownUsedEvent(userId(), stepSession().getAccountIdOrThrow(), deviceId);
      }
    }

    if (!stepSession().isDeviceAllowed(deviceId)) {
      throw new FailureException("No device with id present.");
    }
    return Optional.empty();
  }

  /**
   * Overload for immediate answers: true only for a known LOCKED_OUT status, false when no status
   * is known.
   */
  private boolean accountIsLocked(ImmediateAuthenticationAnswer answer) {
    return answer.getKnownStatus()
        .map(AuthenticationStatus.LOCKED_OUT::equals)
        .orElse(false);
  }

  /**
   * Called only from validateCooldownPeriod when a device in cooldown is accepted because cooldown
   * is not respected.
   */
  private void publishDeviceInCooldownUsedEvent(UserId userId, Airlock2FAAccountId accountId, Airlock2FADeviceId airlock2FADeviceId) {
    eventFactory.get().publishAirlock2FADeviceInCooldownUsed(userId, accountId, airlock2FADeviceId);
  }

  /**
   * @see Airlock2FAUserFactorAuthenticationStep#listDevices()
   */
  @Override
  public AuthenticationStepResult listDevices() {
    // Keeps the step open with the remaining devices as result data; an empty list counts as an
    // unexpected call.
    if (stepSession().remainingDevices().isEmpty()) {
      return stepResultFactory().failDueToUnexpectedCall("no Airlock 2FA Devices available").build();
    } else {
      return stepResultFactory()
          .stay(AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED)
          .resultData(new Airlock2FADeviceListData(stepSession().remainingDevices()))
          .build();
    }
  }

  /**
   * Used only to build the log message in handleNoValidDevice when no device fits.
   */
  private Airlock2FADeviceAndFactorApplicability deviceApplicability(Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer) {
    return Airlock2FADeviceAndFactorApplicability.builder()
        .allowedFactorsByConfig(Airlock2FAFactorSet.of(settings.get().getDeviceSettings().factorPriority()))
        .allowedFactorsByBackend(answer.getAllowedFactors())
        .devices(answer.getDevices())
        .payloadEncryptionSettings(settings.get().getDeviceSettings().payloadEncryptionSettings())
        .build();
  }

  /**
   * @see Airlock2FAUserFactorAuthenticationStep#selectDevice(Airlock2FADeviceId)
   */
  @Override
  public AuthenticationStepResult selectDevice(Airlock2FADeviceId deviceId) {
    // Device choice is refused once a remote session exists, so a second session cannot be started
    // next to a running one.
    if (stepSession().getFuturaeSession().isPresent()) {
      return stepResultFactory().failDueToUnexpectedCall("authentication session already in progress").build();
    }
    return selectDeviceHandler(deviceId);
  }

  /**
   * An unknown device ID gives a retryable failure that lists the devices again. A known ID
   * becomes the selected device, and authenticate then starts with it.
   */
  private AuthenticationStepResult selectDeviceHandler(Airlock2FADeviceId deviceId) {
    Optional<Airlock2FAAuthDevice> device = stepSession().remainingDevices().deviceWithId(deviceId);

    if (device.isEmpty()) {
      return stepResultFactory()
          .failRetry(AIRLOCK_2FA_DEVICE_CHOICE_FAILED, AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED)
          .addAdditionalAttribute(DEVICE_CHOICES_ATTRIBUTE, createAdditionalAttribute(stepSession().remainingDevices()))
          .build();
    } else {
      stepSession().selectDevice(device.get(), settings.get().getDeviceSettings().payloadEncryptionSettings());
      return authenticate();
    }
  }

  /**
   * The counter is reduced before it is compared, so with 3 attempts the first two wrong passcodes
   * leave 2 and then 1 and allow a retry, while the third leaves 0 and fails the factor.
   */
  private AuthenticationStepResult handleFailedPasscodeCheck() {
    stepSession().reduceRemainingPasscodeCheckAttempts();
    if (stepSession().getRemainingPasscodeCheckAttempts() >= 1) {
      return stepResultHelper().factorCheckFailRetry(PASSCODE, AIRLOCK_2FA_PASSCODE_WRONG);
    } else {
      return stepResultHelper().factorCheckFailed(PASSCODE, AIRLOCK_2FA_PASSCODE_WRONG);
    }
  }

  /**
   * Does nothing if the session is already offline and needs an account ID otherwise. When offline
   * factors are possible, any open remote session is either refused or aborted before switching.
   * The step then continues through authenticate, which can create an offline QR challenge.
   */
  @Override
  public AuthenticationStepResult switchToOffline() {
    var session = stepSession();

    if (session.isInOfflineMode()) {
      return stepResultHelper().nextStayStepResult(session);
    } else if (session.getAccountId().isEmpty()) {
      return stepResultFactory().failDueToUnexpectedCall("No Airlock 2FA account is present.").build();
    }

    if (session.canEnableOfflineMode()) {
      if (session.getFuturaeSession().isPresent()) {
        var unconsumedAnswer = service.get().checkAuthenticationStatus(session.getFuturaeSession().get());
        // A final online result that the client has not polled yet would be lost by aborting, so
        // the switch is refused and the session is dropped instead.
        if (unconsumedAnswer.getResult().isFinalResult()) {
          session.clearFuturaeSession();
          return failDueToUnconsumedFinalOnlineSessionResult();
        }
        // A non-final session is aborted remotely first, so it cannot still complete after the
        // step has switched to offline factors.
        cancelFuturaeSession();
      }
      session.switchToOfflineMode(settings.get().getDeviceSettings().payloadEncryptionSettings());

      logHelper().log(
          "Switched to offline authentication factors: "
              + session.getRemainingFactors().factors().stream().map(Airlock2FAFactor::getDisplayName).collect(Collectors.joining(", ")),
          logData());
      return authenticate();
    }
    // Reached when the session reports that offline mode is not possible; the message includes the
    // remaining factors.
    return stepResultFactory()
        .failDueToUnexpectedCall("No offline authentication factor is enabled/available: " + session.getRemainingFactors())
        .build();

  }

  private AuthenticationStepResult failDueToUnconsumedFinalOnlineSessionResult() {
    logHelper().log(
        "Refused to switch to offline mode since final result from online session is available. The client should poll that result. Aborting.",
        logData());
    return stepResultFactory().fail(GeneralAuthenticationStepError.AUTHENTICATION_FAILED)
        .build();
  }

  /**
   * Delegates to the polling service, which works with the session's polling cache and uses
   * pollInternal to query the remote status.
   */
  @Override
  public AuthenticationStepResult pollAuthenticationStatus(boolean queryOnly) {
    return pollingService().poll(stepSession(), queryOnly);
  }

  /**
   * Requires online mode and an open remote session. A successful status must carry a device ID
   * that passes the cooldown check and is then selected. A denial from a device in cooldown is
   * only logged. The status is turned into a step result, flow attributes are saved on success,
   * and a final result closes the remote session.
   */
  private AuthenticationStepResult pollInternal(Airlock2FAAuthenticationStepSession session) {
    if (session.isInOfflineMode()) {
      return stepResultFactory().failDueToUnexpectedCall("Polling not allowed when offline mode enabled.").build();
    } else if (session.getFuturaeSession().isEmpty()) {
      return stepResultFactory().failDueToUnexpectedCall("No ongoing Futurae authentication session.").build();
    }
    var futuraeSession = session.getFuturaeSession().get();
    var answer = service.get().checkAuthenticationStatus(futuraeSession);
    // On a cooldown failure the answer details are logged here, because the failure result returns
    // before the usual status handling.
    if (stepResultHelper().isSuccessfulAuthenticationResult(answer.getResult())) {
      Airlock2FADeviceId deviceId =
          answer.getDeviceId().orElseThrow(() -> new FailureException("Expected device Id to be present in authentication status answer \"allow\"."));

      Optional<AuthenticationStepResult> failureResult = validateCooldownPeriod(deviceId);
      if (failureResult.isPresent()) {
        logHelper.get().logAuthenticationAnswerDetails(answer, logData());
        return failureResult.get();
      }

      // When the authentication is successful, specific information must be made available to track the selected
      // device in the cooldown period.
      stepSession().selectDeviceById(deviceId, settings.get().getDeviceSettings().payloadEncryptionSettings());
    }

    // A denial that names a device in cooldown is only logged; the result itself comes from the
    // normal status mapping below.
    if(stepResultHelper().isDenyAuthenticationResult(answer.getResult()) && answer.getDeviceId().isPresent()) {
      Airlock2FADeviceId deviceId = answer.getDeviceId().get();
      if (stepSession().isDeviceInCooldown(deviceId)) {
        logHelper.get().logDenyWithDeviceInCooldown("authentication", deviceId);
      }
    }

    // The factor comes from the stored remote session, not the current top factor, so the result
    // names the factor the session was started with.
    AuthenticationStepResult stepResult = stepResultHelper().stepResultForStatusAnswer(answer, futuraeSession.getFactor());
    answer.getStatus().ifPresent(status -> authenticationStatusService.get().handleStatus(status));

    if (stepResult.isSuccess()) {
      saveFlowAttributes(session, futuraeSession.getFactor());
    }
    // Online sessions can be deleted if an intermediate poll already returns a final result.
    if (answer.getResult().isFinalResult()) {
      session.clearFuturaeSession();
    }
    return stepResult;
  }

  @Override
  public AuthenticationMethod getAuthenticationMethod() {
    // Fixed value; this step always reports the same authentication method.
    return AIRLOCK_2FA;
  }

  public String getDescription() {
    return "Airlock 2FA Authentication Step";
  }

  /**
   * Aborts any remote session still open when the step ends.
   */
  public void finalizeStep() {
    cancelFuturaeSession();
  }

  /**
   * Aborts the open remote session, if any, and then clears it from the session. A BAD_REQUEST
   * failure is ignored and any other failure throws, so in that case the session reference is not
   * cleared.
   */
  private void cancelFuturaeSession() {
    Optional<Airlock2FAFuturaeAuthSession> futuraeSession = stepSession().getFuturaeSession();
    if (futuraeSession.isPresent()) {
      logHelper().logAbortingSession(logData());

      var answer = service.get().abortAuthentication(futuraeSession.get().getAccountId(), futuraeSession.get().getSessionId());
      if (answer.isFailure()
          /*
            An online authentication can also be aborted through an offline session, which means that, once the authentication
            succeeds, the online session cannot be aborted anymore. For this case, the abort returns a "400 Bad Request" error,
            which we can ignore.
           */
          && answer.getFailure().type() != FuturaeErrorResponseException.FuturaeErrorResponseType.BAD_REQUEST) {
        throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
            String.format("Could not abort authentication for user with Airlock 2FA account %s", stepSession().getAccountIdOrThrow()),
            answer.getFailure());
      }
    }
    stepSession().clearFuturaeSession();
  }

  /**
   * @see Airlock2FAUserFactorAuthenticationStep#retrieveZeroTouchInformation()
   */
  @Override
  public AuthenticationStepResult retrieveZeroTouchInformation() {
    // Refused once the polling cache holds a final result, in offline mode, and without an open
    // remote session.
    if (stepSession().getPollingCache().hasResult()) {
      return stepResultFactory().failDueToUnexpectedCall("Call is not allowed after the final polling result is ready.").build();
    }

    if (stepSession().isInOfflineMode()) {
      return stepResultFactory().failDueToUnexpectedCall("No Zero-Touch information available when offline mode enabled.").build();
    } else if (stepSession().getFuturaeSession().isEmpty()) {
      return stepResultFactory().failDueToUnexpectedCall("No ongoing Futurae authentication session.").build();
    }

    return stepResultHelper().stepResultForZeroTouchInformation();
  }

  /**
   * @see Airlock2FAUserFactorAuthenticationStep#retrieveOfflineQrCodeChallenge()
   */
  @Override
  public AuthenticationStepResult retrieveOfflineQrCodeChallenge() {
    // Refused once polling has a final result. Otherwise it returns the existing offline QR
    // challenge as result data, or fails when none has been generated.
    var session = stepSession();
    if (session.getPollingCache().hasResult()) {
      return stepResultFactory().failDueToUnexpectedCall("Call is not allowed after the final polling result is ready.").build();
    }

    if (session.getOfflineQrCodeChallenge().isPresent()) {
      // Reuses the normal stay result but replaces its data with the challenge and drops its
      // additional attributes.
      return stepResultHelper().nextStayStepResult(session).toBuilder()
          .resultData(session.getOfflineQrCodeChallenge().get())
          .clearAdditionalAttributes() // generate no duplicate
          .build();
    } else {
      return stepResultFactory().failDueToUnexpectedCall("No Offline QR Code authentication ongoing.").build();
    }
  }

  /**
   * Generates an Offline QR Code challenge if none exists yet and one is possible.
   */
  private void generateOfflineQrCodeIfNecessary() {
    // Runs only when no challenge exists yet, offline QR code is among the remaining factors and
    // exactly one device remains, because the challenge is tied to that device.
    var session = stepSession();
    if (!session.getOfflineQrCodeChallenge().isPresent()
        && session.getRemainingFactors().contains(Airlock2FAFactor.OFFLINE_QR_CODE)
        && session.remainingDevices().hasOneDevice()) {
      Airlock2FAAccountId accountId = session.getAccountIdOrThrow();
      Airlock2FAAuthDevice device = session.remainingDevices().onlyDeviceOrThrow();

      try {
        var answer = service.get().authenticateWithOfflineQrCode(accountId, device, generateQrCodeMessage());

        // An immediate answer means the service settled the request without a challenge; the
        // status is logged ("unknown" when absent) and no challenge is stored.
        if (answer.immediate().isPresent()) {
          logHelper()
              .log("Not creating Offline QR Code challenge because " + answer.immediate().get().getKnownStatus().map(AuthenticationStatus::getValue)
                  .orElse("unknown"), logData());
          return;
        }

        // Records the highest-priority remaining factor as used, which need not be
        // OFFLINE_QR_CODE, because the condition above only checks that offline QR code is among
        // the factors.
        session.setFactorUsedForAuthentication(session.topFactor().orElseThrow());
        var deferredAnswer = answer.deferred().orElseThrow();
        // The remote session is registered as OFFLINE_QR_CODE, since checkOfflineQrCodeOtp
        // validates against this session ID.
        handleDeferredAnswer(deferredAnswer, OFFLINE_QR_CODE);
        // The QR image is fetched in a separate call using the URL from the deferred answer.
        Airlock2FAQrCodeImage qrCodeImage = service.get().retrieveOfflineQrCodeImage(accountId, deferredAnswer.getQrCodeUrl());
        Airlock2FAOfflineQrCodeChallenge challenge = new Airlock2FAOfflineQrCodeChallenge(qrCodeImage);
        session.setOfflineQrCodeChallenge(challenge);
        logHelper().log("Created offline QR code challenge.", logData());
      } catch (Airlock2FAMessageProviderException e) {
        // Unlike the online start, a message-provider failure here is rethrown as a
        // FailureException instead of becoming an internal-error result.
        throw new FailureException(e);
      }
    }
  }

  /**
   * Stores the session ID with its factor in the step session and logs the start; every deferred
   * start goes through here.
   */
  private void handleDeferredAnswer(DeferredAuthenticationAnswer answer, Airlock2FAFactor factor) {
    stepSession().setFuturaeSession(answer.getSessionId(), factor);
    logHelper().logSessionStarted(factor, logData());
  }

  /**
   * @see Airlock2FAUserFactorAuthenticationStep#checkOfflineQrCodeOtp(Airlock2FAOtp)
   */
  @Override
  public AuthenticationStepResult checkOfflineQrCodeOtp(Airlock2FAOtp otp) {
    // Requires offline mode, an existing challenge, offline QR code among the remaining factors,
    // an open remote session and exactly one remaining device. The OTP is then validated against
    // the remote session ID.
    Airlock2FAAuthenticationStepSession session = stepSession();

    if (!session.isInOfflineMode()) {
      return stepResultFactory()
          .failDueToUnexpectedCall("Offline mode must be enabled before using Offline QR Code OTP authentication.").build();
    }
    if (session.getOfflineQrCodeChallenge().isEmpty()
        || !session.getRemainingFactors().contains(Airlock2FAFactor.OFFLINE_QR_CODE)
        || session.getFuturaeSession().isEmpty()) {
      return stepResultFactory().failDueToUnexpectedCall("Offline QR Code OTP check not expected.").build();
    }
    if (!session.remainingDevices().hasOneDevice()) {
      // The Offline QR Code must be generated with the device, that is the only remaining device.
      return stepResultFactory().failDueToUnexpectedCall("Offline QR Code is not possible with multiple remaining devices.").build();
    }

    var accountId = session.getAccountIdOrThrow();
    Result<Airlock2FAAuthenticationService.ValidateOfflineQrCodeAnswer, FuturaeErrorResponseException> answer = service
        .get()
        .validateOfflineQrCode(accountId, session.getFuturaeSession().orElseThrow().getSessionId(), otp);

    // A present result means the service answered. A BAD_REQUEST failure counts as a wrong OTP and
    // fails the factor without retry. Any other failure throws.
    if (answer.isPresent()) {
      Airlock2FADeviceId deviceId = answer
          .get()
          .getDeviceId()
          .orElseThrow(() -> new FailureException("Expected device ID in \"allow\" answer."));

      Optional<AuthenticationStepResult> failureResult = validateCooldownPeriod(deviceId);
      if (failureResult.isPresent()) {
        return failureResult.get();
      }

      // We compare whether the device ID received from Futurae is the same as the device ID stored in the IAM session.
      if (answer.get().getDeviceId().stream().anyMatch(id -> !id.equals(session.getOnlyDeviceIdOrThrow()))) {
        throw new FailureException("Inconsistent device Id between IAM and Futurae.");
      }

      return handleCheckOfflineQrCodeOtpResult(answer.get().getResult());
    } else if (answer.getFailure().type() == FuturaeErrorResponseException.FuturaeErrorResponseType.BAD_REQUEST) {
      LOG.debug("Failed to check Offline QR Code OTP.", answer.getFailure());
      return stepResultHelper().factorCheckFailed(OFFLINE_QR_CODE, AIRLOCK_2FA_QR_CODE_OTP_WRONG);
    } else {
      throw new Airlock2FAAuthenticationException(answer.getFailure());
    }
  }

  /**
   * ALLOW saves flow attributes and records OFFLINE_QR_CODE as used. WAITING allows a retry, and
   * DENY fails the factor. The remote session is cleared only when the validation result reports
   * itself final.
   */
  private AuthenticationStepResult handleCheckOfflineQrCodeOtpResult(Airlock2FAAuthenticationService.OfflineValidationResult validationResult) {
    var result = switch (validationResult) {
      case ALLOW -> {
        saveFlowAttributes(stepSession(), OFFLINE_QR_CODE);
        stepSession().setFactorUsedForAuthentication(OFFLINE_QR_CODE);
        yield stepResultHelper().factorCheckSucceeded(OFFLINE_QR_CODE);
      }
      case WAITING -> stepResultHelper().factorCheckFailRetry(OFFLINE_QR_CODE, AIRLOCK_2FA_QR_CODE_OTP_WRONG);
      case DENY -> stepResultHelper().factorCheckFailed(OFFLINE_QR_CODE, AIRLOCK_2FA_QR_CODE_OTP_WRONG);
    };

    if (validationResult.isFinalResult()) {
      stepSession().clearFuturaeSession();
    }
    return result;
  }

  /**
   * Requires exactly one selected device. It saves the token data with the factors that are
   * allowed by the backend and have capable devices, then saves the device's cooldown status and
   * end, computed from the configured period, which may be empty.
   */
  private void saveFlowAttributes(Airlock2FAAuthenticationStepSession session, Airlock2FAFactor factor) {
    final Airlock2FADeviceId deviceId = session.getOnlyDeviceIdOrThrow();

    // Save authToken information.
    attributes.get().saveAuthTokenId(factor, deviceId,
        session.getFactorsAllowedByFuturaeAndWithCapableDevices(settings.get().getDeviceSettings().payloadEncryptionSettings()));

    // Determine cooldown status and save it.
    final Optional<Duration> cooldownPeriod = settings.get().getDeviceSettings().cooldownSettings().cooldownPeriod();
    final Airlock2FAAccountId accountId = session.getAccountIdOrThrow();

    final var status =
        cooldownService.get().determineAuthDeviceCooldownStatus(accountId, deviceId, cooldownPeriod);
    var cooldownEnd =
        cooldownService.get().determineAuthDeviceCooldownEnds(accountId, deviceId, cooldownPeriod);

    attributes.get().saveAuthDevice(deviceId, status, cooldownEnd, cooldownPeriod);
  }

  /**
   * Builds results for the current factor detail when a session exists, or a pre-authentication
   * factory otherwise, so this method also works before createSession.
   */
  @Override
  public AuthenticationStepResultFactory stepResultFactory() {
    return stepSession
        .get()
        .map(session -> AuthenticationStepResultFactory.forFactorDetail(session.authenticationFactorDetail()))
        // Provide a generic factory for errors outside of an authentication session.
        .orElseGet(() -> AuthenticationStepResultFactory.forFactor(KnownAuthenticationFactor.PREAUTH));
  }

  /**
   * Throws FailureException when no identity is known.
   */
  private UserId userId() {
    return user.get().getKnownIdentity().map(UserIdentity::id)
        // This should generally not happen since the user should have been prompted for credentials already
        // (unless IAM is configured so that it is possible to use the authentication step in an uncommon flow).
        .orElseThrow(() -> new FailureException("User must be known"));
  }

  /**
   * Log data comes from the step session, so this throws if there is no session.
   */
  private Airlock2FAAuthLogData logData() {
    return stepSession().getLogData();
  }

  private Airlock2FALogHelper logHelper() {
    return logHelper.get();
  }

  /**
   * Throws NoSuchElementException when no step session is present; callers rely on one existing.
   */
  private Airlock2FAAuthenticationStepSession stepSession() {
    return stepSession.get().orElseThrow();
  }

  /**
   * A new helper is built on each call. It gets the providers and a lazy session supplier, so it
   * reads the state current at the time of use.
   */
  private AuthenticationStepResultHelper stepResultHelper() {
    return new AuthenticationStepResultHelper(settings, () -> stepSession.get().orElseThrow(), logHelper, timeProvider);
  }

  /**
   * Built on each call, wiring the session's polling cache, pollInternal and nextStayStepResult
   * into one polling service.
   */
  private PollingService<Airlock2FAAuthenticationStepSession, AuthenticationStepResult> pollingService() {
    return new PollingService<>(Airlock2FAAuthenticationStepSession::getPollingCache, this::pollInternal,
        stepResultHelper()::nextStayStepResult);
  }
}
