/*
 * Runs a FIDO passwordless login step in three calls. initialize asks the authentication service
 * for a challenge, stores it in the challenge session and sends it out as an additional attribute.
 * retrieveAuthenticationChallenge returns the stored challenge and asks for the assertion. verify
 * maps the assertion's user handle to an IAM user, runs the general identification, and checks the
 * assertion against the stored challenge. On success it records the credential's auth token id in
 * the flow attributes and returns the identification data. Rejections come back as step results
 * from stepResultFactory. The challenge session must have been written by initialize before either
 * later call reads it.
 */
package com.taldezo.iam.authentication.domain.model.fido;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResultConverter;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.authentication.application.configuration.fido.FidoPasswordlessAuthenticationStepConfig;
import com.taldezo.iam.authentication.impl.domain.model.authentication.UserIdentificationResultData;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthTokenId;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoClientFailure;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.factor.domain.model.fido.FidoRegisteredCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingParty;
import com.taldezo.iam.factor.domain.model.fido.FidoUserRepository;
import com.taldezo.iam.factor.domain.model.fido.user.FidoPasswordlessUser;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserHandle;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.factor.domain.service.fido.FidoAuthenticationService;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStepWithRetrieve;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoLoginLogger;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoPublicKeyCredentialRequestOptionData;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoStepErrorMapper;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Performs a Fido passwordless authentication to confirm the claimed user's identity.
 */
@LogicForConfig(FidoPasswordlessAuthenticationStepConfig.class)
@Builder
@RequiredArgsConstructor(access = AccessLevel.PACKAGE, onConstructor_ = @Inject)
public final class FidoPasswordlessAuthenticationStepImpl
        implements FidoCheckingStepWithRetrieve, IdentityProvidingFlowStep {

  private static final ELogger LOG = ELoggerFactory.getLogger(FidoPasswordlessAuthenticationStepImpl.class);

  /**
   * Attribute key under which initialize sends the challenge to the client; it is separate from
   * the key the step session uses when it is mapified.
   */
  private static final String FIDO_CHALLENGE_ATTRIBUTE = "fidoChallenge";

  @NonNull private final Provider<IdentityProvidingService> identificationService;

  /**
   * Shared state between the three calls: initialize writes the challenge once, and
   * retrieveAuthenticationChallenge and verify read it back. With the session class shown, reading
   * before initialize throws a FailureException.
   */
  @NonNull private final Provider<FidoChallengeSession> stepSession;

  @NonNull private final Provider<FidoAuthenticationService> service;
  @NonNull private final Provider<FidoUserRepository> userRepository;
  @NonNull private final Provider<FidoRelyingPartyId> relyingPartyId;
  @NonNull private final Provider<FidoCheckingStep.FidoStepActions> stepActions;
  @NonNull private final Provider<FidoCheckingStep.FidoStepErrors> stepErrors;
  @NonNull private final Provider<FlowAttributeRepository> flowAttributes;
  @NonNull private final Provider<FidoLoginLogger> logger;

  public AuthenticationMethod getAuthenticationMethod() {
    return KnownAuthenticationMethods.FIDO;
  }

  /**
   * Each step starts with a fresh session that holds no challenge, which is what lets the single
   * saveChallenge in initialize succeed.
   */
  public Optional<StepSession> createSession() {
    return Optional.of(FidoPasswordlessAuthenticationStepSession.emptySession());
  }

  /**
   * - Creates the FIDO challenge and stores it in the internal session.
   * - Returns the public key credential request options for the authenticator to be sent to the client.
   * - Prepares The step for the next two interactions. (Challenge retrieval and Assertion Response)
   */
  @Override
  public AuthenticationStepResult initialize() {
    // The challenge is saved in the session before the result is built, so it is already stored
    // when the client asks for it or answers it.
    final FidoPublicKeyCredentialRequestOptions challenge = generateChallengeForPasswordless();

    // The flow stays on this step with challenge retrieval as the next action, while the same
    // options are also sent now as an attribute.
    return stepResultFactory().stay(stepActions.get().challengeRetrievalRequired())
            .addAdditionalAttribute(FIDO_CHALLENGE_ATTRIBUTE, challenge.asAdditionalAttribute())
            .build();
  }

  /**
   * Retrieves the Fido Authentication Challenge from the Session.
   */
  public AuthenticationStepResult retrieveAuthenticationChallenge() {
    // The next expected action becomes the assertion response, and the options returned are the
    // ones saved by initialize, not newly generated ones.
    return stepResultFactory().stay(stepActions.get().assertionResponseRequired())
            .resultData(new FidoPublicKeyCredentialRequestOptionData(stepSession.get().getChallenge()))
            .build();
  }

  @NonNull
  private FidoPublicKeyCredentialRequestOptions generateChallengeForPasswordless() {
    final FidoPublicKeyCredentialRequestOptions challenge = service.get().generateChallengeForPasswordless();

    // saveChallenge accepts one challenge per session, so a second initialize in the same session
    // fails validation instead of replacing the first challenge.
    stepSession.get().saveChallenge(challenge);

    return challenge;
  }

  /**
   * - Identifies the Airlock IAM user via their FIDO UserHandle, then continues with the general identification.
   * - Verifies the response against registered credentials.
   * - In case of successful verification, marks the step as successful.
   * - In case of failed verification, marks the step as failed.
   *
   * @param authenticatorRawResponse the raw client response
   * @return the resulting step result
   */
  public AuthenticationStepResult verify(FidoAuthenticatorUnverifiedAssertionResponse authenticatorRawResponse) {
    // No username was entered in a passwordless login, so the user handle is the only way to find
    // the user; without it the step fails.
    if (authenticatorRawResponse.getUserHandle().isEmpty()) {
      logger.get().logPasswordlessMissingUserHandle(authenticatorRawResponse);
      return stepResultFactory().fail(stepErrors.get().failed()).build();
    }

    // The handle is decoded from base64url and paired with the configured relying party id, and
    // that pair is what verification later checks against.
    final FidoPasswordlessUser fidoUser = FidoPasswordlessUser.fidoPasswordlessUser(
            relyingPartyId.get(), FidoUserHandle.userHandleFromBase64Url(authenticatorRawResponse.getUserHandle().get()));

    final Optional<FidoUserPrincipal> claimedFidoUserPrincipal = userRepository.get().findBy(fidoUser.getUserHandle());
    // An unknown handle fails with the same generic error as a missing one; only the log entry
    // differs.
    if (claimedFidoUserPrincipal.isEmpty()) {
      logger.get().logPasswordlessUnknownUserHandle(authenticatorRawResponse);
      return stepResultFactory().fail(stepErrors.get().failed()).build();
    }

    // Identification runs before the cryptographic check, so an identification failure ends the
    // step without verifying the assertion.
    final Result<UserIdentificationResultData, AuthenticationStepResult> identificationResult = identifyUser(claimedFidoUserPrincipal.get().getIamUserId());
    if (identificationResult.isFailure()) {
      return identificationResult.getFailure();
    }

    // The assertion is checked against the challenge that initialize stored, for the user derived
    // from the response's own handle.
    final Result<FidoRegisteredCredential, FidoRelyingParty.FidoAuthenticationVerificationErrorCode> verificationResult = service.get()
            .verifyFidoResponse(stepSession.get().getChallenge(), fidoUser, authenticatorRawResponse);

    if (verificationResult.isFailure()) {
      logger.get().logPasswordlessAuthenticationFailure(fidoUser, authenticatorRawResponse);
      // The verification error code is translated into this step's error set by
      // FidoStepErrorMapper.
      return stepResultFactory()
              .fail(FidoStepErrorMapper.mapError(verificationResult.getFailure(), stepErrors.get()))
              .build();
    }

    logger.get().logPasswordlessAuthenticationSuccess(verificationResult.get());
    FidoRegisteredCredential fidoRegisteredCredential = verificationResult.get();

    // The verified credential's id is stored as a formatted FIDO auth token id attribute, merged
    // into any existing flow attribute of that kind.
    flowAttributes.get().putOrMergeAttribute(AuthTokenIdFlowSessionAttribute.authTokenIdFlowSessionAttribute(
            FidoAuthTokenId.fidoAuthTokenId(fidoRegisteredCredential.getId()).formatAsString()));

    // The identified user from identifyUser is attached as internal result data on the success
    // result.
    return stepResultFactory()
            .success()
            .internalResultData(identificationResult.get())
            .build();
  }

  public AuthenticationStepResult reportClientFailure(FidoClientFailure clientErrorMessage) {
    LOG.info("FIDO client reported failure: " + clientErrorMessage.message());
    // A failure reported by the client is mapped the same way as a verification error, but
    // isFailedFactor(false) keeps it from counting as a failed factor attempt.
    return stepResultFactory().fail(FidoStepErrorMapper.mapError(clientErrorMessage.reason(), stepErrors.get())).isFailedFactor(false).build();
  }

  /**
   * Passes the IAM user id of the FIDO principal to the identification service as a provided
   * username. On failure it logs only when an identity is known and converts the failure into a
   * step result that keeps the assertion response as the next action. On success it wraps the
   * identity for the success result.
   */
  private Result<UserIdentificationResultData, AuthenticationStepResult> identifyUser(UserId claimedIamUserId) {
    final ProvidedUsername providedUsername = ProvidedUsername.providedUsernameOf(claimedIamUserId.getValue());
    final IdentificationResult identificationResult = identificationService.get().tryIdentify(providedUsername);

    if (identificationResult.isFailure()) {
      identificationResult.getUserIdentity()
              .ifPresent(id -> logger.get().logPasswordlessIdentificationFailure(id.id(),
                      identificationResult.getFailure().orElseThrow().error()));
      return Result.failure(
              IdentificationResultConverter.convertToAuthStepResult(identificationResult.getFailure().orElseThrow(),
                              stepResultFactory(),
                              stepActions.get().assertionResponseRequired())
                      .build());
    }

    return Result.result(new UserIdentificationResultData(identificationResult.getUserIdentity().orElseThrow()));
  }

  public String getDescription() {
    return "FIDO Passwordless Authentication Step";
  }

  @Override
  public AuthenticationStepResultFactory stepResultFactory() {
    // Every result of this step is built for the CRAM_FIDO factor detail.
    return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.CRAM_FIDO);
  }
}
