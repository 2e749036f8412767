/*
 * Runs the Cronto authentication step, turning calls from the flow into Cronto service requests
 * and step results. initialize fails with NO_VALID_TOKEN when the user has no active Cronto token;
 * otherwise it asks the service for a challenge, passing a device taken from the flow's auth-token
 * attribute when one is usable. The current challenge and any push device choices are kept in the
 * step session, and later calls check them before acting: OTP checks, online polling through
 * PollingService, and device or offline selection. Verification results update the challenge
 * method and clear the challenge once final. A successful check writes the used device back into
 * the flow attributes.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import static com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep.GeneralAuthenticationStepError.NO_VALID_TOKEN;
import static com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail.CRAM_CRONTO;
import static com.taldezo.iam.elog.api.ELoggerFactory.getLogger;
import static com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute.authTokenIdFlowSessionAttribute;
import static com.taldezo.iam.flow.shared.domain.model.cronto.CrontoAuthenticationResultMapper.nextPendingResult;
import static com.taldezo.iam.flow.shared.domain.model.cronto.CrontoCheckingStep.CrontoAuthStepActions.CRONTO_DEVICE_CHOICE_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.cronto.CrontoCheckingStep.CrontoAuthStepActions.CRONTO_OTP_REQUIRED;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.domain.model.cronto.CrontoCheckingSettings;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.cronto.CrontoHandler.CrontoChallengeType;
import com.taldezo.iam.core.misc.impl.authen.CrontoUsedDeviceInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CommonCrontoCheckingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdAttribute;
import com.taldezo.iam.flow.shared.domain.model.session.PollingResultCache;
import com.taldezo.iam.flow.shared.domain.service.PollingService;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoCheckingService;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoCheckingService.CrontoCheckResult;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoCheckingService.CrontoInitCheckResult;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoCheckingService.PushDeviceSelectionResult;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoCheckingServiceImpl;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.Builder;

/**
 * Step logic for CR(A)M Cronto authentication.
 */
@LogicForConfig(CommonCrontoCheckingStepConfig.class)
public final class CrontoCheckingStepImpl implements CrontoCheckingStep {

  private static final ELogger LOG = getLogger(CrontoCheckingStepImpl.class);

  private final CrontoCheckingSettings settings;

  /**
   * Every collaborator except the settings is fetched through its Provider at each use, not once
   * at construction.
   */
  private final Provider<CrontoCheckingService> service;

  private final Provider<PrincipalInfo> user;

  private final Provider<AuthenticationMethod> authMethod;

  private final Provider<FlowAttributeRepository> flowAttributes;

  private final Provider<CrontoCheckingStepSession> stepSession;

  private final Provider<CrontoHandler> crontoHandler;

  /**
   * Built in the constructor from the session's polling cache, pollInternal for real polls and
   * createQueryResult for query-only calls.
   */
  private final PollingService<CrontoCheckingStepSession, AuthenticationStepResult> pollingService;

  /**
   * Create and initialize a new step.
   *
   * @param settings
   *           The settings for configuring the step logic
   * @param service
   *           The service doing the main Cronto checking logic
   * @param user
   *           The user for which this step is performed
   * @param authMethod
   *           The {@link AuthenticationMethod} of this step
   * @param flowAttributes
   *           The flow attributes for reading attributes and writing back the used authentication token
   * @param stepSession
   *           The session of this step
   * @param crontoHandler
   *           the handler for cRAM Cronto
   */
  @Inject
  @Builder
  public CrontoCheckingStepImpl( //NOPMD constructor is really only a DI mechanism
      CrontoCheckingSettings settings,
      Provider<CrontoCheckingService> service, Provider<PrincipalInfo> user,
      Provider<AuthenticationMethod> authMethod,
      Provider<FlowAttributeRepository> flowAttributes,
      Provider<CrontoCheckingStepSession> stepSession,
      Provider<CrontoHandler> crontoHandler) {

    this.settings = settings;
    this.service = service;
    this.user = user;
    this.authMethod = authMethod;
    this.flowAttributes = flowAttributes;
    this.stepSession = stepSession;
    this.crontoHandler = crontoHandler;
    // The method references bind to this instance, so polling reuses the same guards and result
    // handling as the other calls.
    pollingService = new PollingService<>(CrontoCheckingStepSession::getPollingCache, this::pollInternal,
        this::createQueryResult);
  }

  public Optional<StepSession> createSession() {
    // A fresh session starts with an empty polling cache, no challenge and no push device choices,
    // plus a service session built from the settings.
    return Optional.of(new CrontoCheckingStepSession(new PollingResultCache(),
        CrontoCheckingServiceImpl.createNewSession(settings)));
  }

  @Override
  public AuthenticationStepResult initialize() {
    // Checked before the service is contacted, so no challenge is started for a user without an
    // active token; the failure is built with isFailedFactor(false).
    if (!principalHasActiveCrontoDevice()) {
      return stepResultFactory().fail(NO_VALID_TOKEN).isFailedFactor(false).build();
    }

    // The device hint may be empty, and the service is called either way.
    return handleInitResult(service.get().initiate(determineAuthToken()));
  }

  @Override
  public AuthenticationStepResult checkOtp(CrontoOtp otp) {
    // An OTP is accepted only while a challenge is stored; once a final result clears the
    // challenge, further OTPs are rejected.
    if (!stepSession.get().isExpectingOtpVerification()) {
      return stepResultFactory().failDueToUnexpectedCall("no Cronto OTP check possible").build();
    }
    return handleVerificationResult(service.get().checkOtp(otp));
  }

  @Override
  public AuthenticationStepResult pollOnlineValidation(boolean queryOnly) {
    return pollingService.poll(stepSession.get(), queryOnly);
  }

  private AuthenticationStepResult pollInternal(CrontoCheckingStepSession session) {
    // Polling needs a stored challenge that uses online validation; an offline-only challenge is
    // rejected here.
    if (!session.isOnlineVerificationPossible()) {
      return stepResultFactory().failDueToUnexpectedCall("no Cronto online validation possible").build();
    }

    return handleVerificationResult(service.get().pollOnlineValidation());
  }

  private AuthenticationStepResult createQueryResult(CrontoCheckingStepSession session) {
    // Reports the pending state of the stored challenge and throws if none is stored.
    return nextPendingResult(session.getChallenge().orElseThrow(), stepResultFactory()).build();
  }

  @Override
  public AuthenticationStepResult selectPushDevice(String id) {
    // Device selection is only allowed while choices from an earlier init or selection result are
    // stored.
    if (stepSession.get().getPushDeviceChoices().isEmpty()) {
      return stepResultFactory().failDueToUnexpectedCall("no Cronto push device selection possible").build();
    }

    return handleAndMapResult(service.get().selectPushDevice(id));
  }

  @Override
  public AuthenticationStepResult selectOfflineAuthentication() {
    // Offline selection uses the same guard, so it is offered only when push choices were
    // presented.
    if (stepSession.get().getPushDeviceChoices().isEmpty()) {
      return stepResultFactory().failDueToUnexpectedCall("selecting an offline device is not possible").build();
    }

    return handleAndMapResult(service.get().selectOffline());
  }

  @Override
  public AuthenticationMethod getAuthenticationMethod() {
    return authMethod.get();
  }

  public String getDescription() {
    return "Cronto Authentication Step";
  }


  /**
   * Yields empty when the attribute is missing, when the challenge type is LOGIN (the stored token
   * is ignored for login), or when parsing yields nothing.
   */
  private Optional<CrontoUsedDeviceInfo> determineAuthToken() {
    return flowAttributes.get().tryGetAttribute(AuthTokenIdAttribute.class)
        .filter(attr -> settings.getChallengeType() != CrontoChallengeType.LOGIN)
        .map(AuthTokenIdAttribute::getAuthTokenId)
        .flatMap(CrontoUsedDeviceInfo::parse);
  }

  /**
   * The token is written first, then the method is updated, and the challenge is read before it
   * may be cleared so the mapper still receives it. updateChallengeMethod needs a stored
   * challenge, which the callers check beforehand.
   */
  private AuthenticationStepResult handleVerificationResult(CrontoCheckResult result) {
    writeAuthTokenIdIntoFlowAttributeIfPresent(result);
    stepSession.get().updateChallengeMethod(result.getUsedMethod());
    CrontoAuthChallenge challenge = stepSession.get().getChallenge().orElseThrow();
    if (result.isFinalResult()) {
      stepSession.get().clearChallenge();
    }
    return CrontoAuthenticationResultMapper.map(result, challenge, stepResultFactory());
  }

  private AuthenticationStepResult handleInitResult(CrontoInitCheckResult result) {
    // setChallenge also empties the push device choices, so the choices must be stored afterwards.
    // A result carrying both a challenge and choices therefore keeps both.
    result.getChallenge()
        .ifPresent(challenge -> stepSession.get().setChallenge(CrontoAuthenticationResultMapper.mapChallenge(challenge)));
    if (!result.getDeviceChoices().isEmpty()) {
      stepSession.get().setPushDeviceChoices(result.getDeviceChoices());
    }
    return CrontoAuthenticationResultMapper.map(result, stepResultFactory());
  }

  private AuthenticationStepResult handleAndMapResult(PushDeviceSelectionResult result) {
    result.getChallenge()
        .ifPresent(challenge -> stepSession.get().setChallenge(CrontoAuthenticationResultMapper.mapChallenge(challenge)));
    // Skipped when empty, so choices set by setChallenge just above stay empty rather than being
    // overwritten with an empty list.
    if (!result.getDeviceChoices().isEmpty()) {
      stepSession.get().setPushDeviceChoices(result.getDeviceChoices());
    }
    return CrontoAuthenticationResultMapper.map(result, stepResultFactory());
  }

  private void writeAuthTokenIdIntoFlowAttributeIfPresent(CrontoCheckResult result) {
    // Only a successful result writes the attribute, and it must then report a used device or
    // orElseThrow fails. The stored value is the device together with the method, in the same text
    // form that determineAuthToken parses later.
    if (result.isSuccess()) {
      String authTokenId =
          CrontoUsedDeviceInfo.of(result.getUsedDevice().orElseThrow(), result.getUsedMethod()).toString();
      flowAttributes.get().putOrMergeAttribute(authTokenIdFlowSessionAttribute(authTokenId));
    }
  }

  private boolean principalHasActiveCrontoDevice() {
    return crontoHandler.get().hasActiveToken(userId());
  }

  /**
   * Cancels an online validation that is still pending when the step ends; the mapped result is
   * discarded, but the session and flow attributes are still updated.
   */
  public void finalizeStep() {
    Optional<CrontoAuthChallenge> challenge = stepSession.get().getChallenge();
    if (challenge.isPresent() && challenge.get().isOnlineValidation()) {
      CrontoCheckResult result = service.get().cancelValidation();
      handleVerificationResult(result);
      LOG.info("Cancelled Cronto online transaction for user " + LogUtil.quote(userId()));
    }
  }

  @Override
  public AuthenticationStepResult retrieveChallenge() {
    // Once polling has a final result, the challenge can no longer be fetched, even if one is
    // still stored.
    if (stepSession.get().getPollingCache().hasResult()) {
      return stepResultFactory()
          .failDueToUnexpectedCall("Call is not allowed after the final polling result is ready.")
          .build();
    }
    if (stepSession.get().getChallenge().isEmpty()) {
      return stepResultFactory().failDueToUnexpectedCall("no current Cronto challenge").build();
    }
    // Returns the stored challenge as result data and keeps the flow on this step waiting for an
    // OTP.
    return stepResultFactory().stay(CRONTO_OTP_REQUIRED).resultData(stepSession.get().getChallenge().get()).build();
  }

  @Override
  public AuthenticationStepResult getPushDeviceChoices() {
    if (stepSession.get().getPushDeviceChoices().isEmpty()) {
      return stepResultFactory().failDueToUnexpectedCall("no Cronto push device choices available").build();
    }
    // The current choices are wrapped for the caller while the flow stays on this step awaiting a
    // device choice.
    return stepResultFactory().stay(CRONTO_DEVICE_CHOICE_REQUIRED)
        .resultData(new CrontoPushDeviceChoices(stepSession.get().getPushDeviceChoices()))
        .build();
  }

  private UserId userId() {
    // Requires the principal to have a known identity and throws otherwise; it is used for the
    // token check and the cancel log line.
    return user.get().getKnownIdentity().orElseThrow().id();
  }

  @Override
  public AuthenticationStepResultFactory stepResultFactory() {
    // Every result in this step comes from this factory, so all of them are tied to the
    // CRAM_CRONTO factor detail.
    return AuthenticationStepResultFactory.forFactorDetail(CRAM_CRONTO);
  }
}
