/*
 * Implements an authentication flow step that binds a device activation to the current flow using
 * an activation code. initialize asks for a code. getBindingToken checks the enrollment status for
 * that code and, while it is pending, stores the code in the step session and returns a flow
 * binding token as an extra result attribute. pollActivationResult then re-checks the stored code
 * through a PollingService until enrollment succeeds or expires, so getBindingToken must run
 * before polling. On success the device id goes into the flow attributes and the token-id and
 * activation services are notified.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationMethodVerifyingFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFlowBindingToken;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FALogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAFlowBindingService;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2faActivationTrustedSessionBindingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationFlowBindingSettings;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationFlowBindingStep;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationFlowBindingStepSession;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationStatusStep;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FACurrentDeviceIdFlowAttribute;
import com.taldezo.iam.flow.shared.domain.service.PollingService;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAAuthTokenIdService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.function.BiFunction;

@LogicForConfig(Airlock2faActivationTrustedSessionBindingStepConfig.class)
public final class Airlock2FAActivationFlowBindingStepImpl
    implements Airlock2FAActivationFlowBindingStep, AuthenticationMethodVerifyingFlowStep {

  /**
   * Attribute key under which fetchBindingToken adds the flow binding token to the step result.
   */
  private static final String FLOW_BINDING_TOKEN_ATTRIBUTE = "flowBindingToken";

  private final Provider<Airlock2FAActivationService> activationService;
  private final Provider<Airlock2FAFlowBindingService> flowBindingService;
  private final Provider<Airlock2FAUserRepository> repository;
  private final Provider<PrincipalInfo> user;
  private final Provider<Airlock2FAActivationFlowBindingSettings> settings;
  private final Provider<AuthenticationMethod> authMethod;
  private final Provider<Airlock2FAActivationFlowBindingStepSession> stepSession;
  private final Provider<Airlock2FAAuthTokenIdService> authTokenIdService;
  private final Provider<FlowAttributeRepository> attributes;
  private final PollingService<Airlock2FAActivationFlowBindingStepSession, AuthenticationStepResult> pollingService;

  @Inject
  public Airlock2FAActivationFlowBindingStepImpl(
      Provider<Airlock2FAActivationService> activationService,
      Provider<Airlock2FAFlowBindingService> flowBindingService,
      Provider<Airlock2FAUserRepository> repository,
      Provider<PrincipalInfo> user,
      Provider<Airlock2FAActivationFlowBindingSettings> settings,
      Provider<AuthenticationMethod> authMethod,
      Provider<Airlock2FAActivationFlowBindingStepSession> stepSession,
      Provider<Airlock2FAAuthTokenIdService> authTokenIdService,
      Provider<FlowAttributeRepository> atributes
  ) {
    this.activationService = activationService;
    this.flowBindingService = flowBindingService;
    this.repository = repository;
    this.user = user;
    this.settings = settings;
    this.authMethod = authMethod;
    this.stepSession = stepSession;
    this.authTokenIdService = authTokenIdService;
    this.attributes = atributes;
    // The polling service reads its cache from the step session and delegates each real check to
    // pollInternal. Its third function ignores the session and builds a plain
    // device-activation-required result.
    this.pollingService =
        new PollingService<>(Airlock2FAActivationFlowBindingStepSession::getPollingCache,
            this::pollInternal, s -> deviceActivationRequired().build()
        );
  }

  @Override
  public AuthenticationStepResult initialize() {
    // Only requests the activation code; no account or enrollment status is checked yet.
    return stepResultFactory()
        .stay(Airlock2FAActivationFlowBindingStep.Airlock2FAActivationFlowBindingNextAction.AIRLOCK_2FA_DEVICE_ACTIVATION_CODE_REQUIRED)
        .build();
  }

  @Override
  public AuthenticationStepResult getBindingToken(Airlock2FAActivationCode activationCode) {
    // PENDING fetches a binding token, and EXPIRED reports expiry and fails. An enrollment that
    // has already reached SUCCESS also yields the activation-failed result rather than a token.
    return checkEnrollmentStatus(activationCode, (status, accountId) ->
        switch (status.getResult()) {
          case PENDING -> fetchBindingToken(activationCode);
          case EXPIRED -> handleExpired(accountId);
          case SUCCESS -> deviceActivationFailed();
        }
    );
  }

  private AuthenticationStepResult fetchBindingToken(Airlock2FAActivationCode code) {
    // The code is stored before the token lookup, so later polling can re-check it even when no
    // token is returned.
    stepSession.get().setActivationCode(code);
    Optional<Airlock2FAFlowBindingToken> token = flowBindingService.get()
        .tryGetFlowBindingToken(code, settings.get().flowBindingTokenValidity())
        .peek();
    // Without a token the step still stays in the activation-required state, only without the
    // extra attribute.
    if (token.isPresent()) {
      return deviceActivationRequired()
          .addAdditionalAttribute(FLOW_BINDING_TOKEN_ATTRIBUTE, token.get().token())
          .build();
    }
    return deviceActivationRequired().build();
  }

  @Override
  public AuthenticationStepResult pollActivationResult(boolean queryOnly) {
    // queryOnly is passed through unchanged to the polling service together with the current step
    // session.
    return pollingService.poll(stepSession.get(), queryOnly);
  }


  private AuthenticationStepResult pollInternal(Airlock2FAActivationFlowBindingStepSession session) {
    // Guards the call order: polling before getBindingToken has stored a code fails as an
    // unexpected call instead of querying enrollment.
    if (session.getActivationCode().isEmpty()) {
      return stepResultFactory()
          .failDueToUnexpectedCall("Binding token must be retrieved before polling.")
          .build();
    }

    return this.checkEnrollmentStatus(session.getActivationCode().orElseThrow(), (status, accountId) ->
        switch (status.getResult()) {
          case PENDING -> deviceActivationRequired()
              .build();
          case EXPIRED -> {
            yield handleExpired(accountId);
          }
          // A successful status must carry a device id; if it does not, orElseThrow throws
          // NoSuchElementException.
          case SUCCESS -> handleSuccess(status.getDeviceId().orElseThrow(), accountId);
        }
    );

  }

  /**
   * Shared by getBindingToken and pollInternal. It looks up the account of the known user, checks
   * the enrollment status for the code, and hands the status and account id to the given handler.
   */
  private AuthenticationStepResult checkEnrollmentStatus(
      Airlock2FAActivationCode activationCode,
      BiFunction<Airlock2FAAuthApiEnrollmentService.Airlock2FAEnrollmentStatus, Airlock2FAAccountId, AuthenticationStepResult> handleStatus
  ) {
    Optional<Airlock2FAUser> account = repository.get().findBy(userId());
    // A missing account yields NO_VALID_TOKEN with isFailedFactor(false), so this case is not
    // marked as a failed factor.
    if (account.isEmpty()) {
      return noValidToken();
    }
    Airlock2FAAccountId accountId = account.get().getAccountId();
    return activationService.get().tryCheckEnrollmentStatus(accountId, activationCode)
        .mapResult(status -> handleStatus.apply(status, accountId))
        .orMapFailure(failure -> {
          // A BAD_REQUEST failure from the enrollment check is mapped to the
          // invalid-activation-code result; any other failure type is rethrown to the caller.
          if (failure.type() == FuturaeErrorResponseException.FuturaeErrorResponseType.BAD_REQUEST) {
            // invalid activation code
            return invalidActivationCode();
          }
          throw failure;
        });
  }


  private AuthenticationStepResultBuilder deviceActivationRequired() {
    // Shared stay result for a pending status, a missing token, and the polling service's third
    // function.
    return stepResultFactory()
        .stay(Airlock2FAActivationStatusStep.Airlock2FAActivationStepAction.AIRLOCK_2FA_DEVICE_ACTIVATION_REQUIRED);
  }

  private AuthenticationStepResult invalidActivationCode() {
    return stepResultFactory()
        .fail(Airlock2FAActivationFlowBindingStep.Airlock2FAActivationFlowBindingStepError.AIRLOCK_2FA_DEVICE_ACTIVATION_CODE_INVALID)
        .build();
  }

  private AuthenticationStepResult handleExpired(Airlock2FAAccountId accountId) {
    // Expiry is reported to the activation service with log data for the account before the
    // activation-failed result is returned.
    activationService.get().handleExpired(Airlock2FALogData.airlock2FALogData(accountId));
    return deviceActivationFailed();
  }

  private AuthenticationStepResult deviceActivationFailed() {
    return stepResultFactory()
        .fail(Airlock2FAActivationStatusStep.Airlock2FAActivationStepErrors.AIRLOCK_2FA_DEVICE_ACTIVATION_FAILED)
        .build();
  }

  private AuthenticationStepResult handleSuccess(Airlock2FADeviceId deviceId, Airlock2FAAccountId accountId
  ) {
    Airlock2FACurrentDeviceIdFlowAttribute attribute =
        Airlock2FACurrentDeviceIdFlowAttribute.airlock2FACurrentDeviceIdFlowAttribute(deviceId);
    // The activated device id is put into, or merged with, the flow attributes before either
    // service is notified.
    attributes.get().putOrMergeAttribute(attribute);
    // The successful usage is recorded for the ONE_TOUCH factor with the same account and device
    // ids passed to the activation service next.
    authTokenIdService.get().handleSuccessfulUsage(Airlock2FAFactor.ONE_TOUCH, accountId, deviceId);
    activationService.get().handleSuccess(accountId, deviceId,
        Airlock2FALogData.airlock2FALogData(accountId).withDeviceId(deviceId));
    return stepResultFactory().success().build();
  }

  private AuthenticationStepResult noValidToken() {
    return stepResultFactory()
        .fail(AuthenticationFlowStep.GeneralAuthenticationStepError.NO_VALID_TOKEN)
        .isFailedFactor(false)
        .build();
  }

  public Optional<StepSession> createSession() {
    // Each session starts empty, without an activation code, which is why polling fails until
    // getBindingToken has stored one.
    return Optional.of(Airlock2FAActivationFlowBindingStepSession.emptySession());
  }

  @Override
  public AuthenticationStepResultFactory stepResultFactory() {
    // Every result built in this class carries the CRAM_AIRLOCK_2FA_ACTIVATION factor detail.
    return AuthenticationStepResultFactory
        .forFactorDetail(KnownAuthenticationFactorDetail.CRAM_AIRLOCK_2FA_ACTIVATION);
  }

  @Override
  public String getDescription() {
    return "Airlock 2FA Activation Trusted Session Binding Step";
  }

  private UserId userId() {
    // An unknown user throws FailureException with "User must be known" instead of reaching the
    // repository lookup.
    return user.get().getKnownIdentity().map(UserIdentity::id).orElseThrow(() -> new FailureException(
        "User must be known"));
  }

  @Override
  public AuthenticationMethod getAuthenticationMethod() {
    return authMethod.get();
  }

}
