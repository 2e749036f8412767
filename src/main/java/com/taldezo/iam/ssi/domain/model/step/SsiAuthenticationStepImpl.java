/*
 * Authenticates a user by having their wallet present verifiable credentials through SsiService
 * and then matching one configured attribute to a known user. initialize starts the proof request
 * and stores it, its link and a QR rendering in the step session. Later polls run through a
 * PollingService, which calls the provider and maps its answer to a stay, fail or success result.
 * On success the verified values are stored as a flow attribute and logged.
 */
package com.taldezo.iam.ssi.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.authentication.impl.domain.model.authentication.UserIdentificationResultData;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.service.PollingService;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.ssi.application.configuration.step.SsiAuthenticationStepConfig;
import com.taldezo.iam.ssi.application.configuration.step.SsiPasswordlessAuthenticationStepConfig;
import com.taldezo.iam.ssi.domain.model.SsiPollingStatus;
import com.taldezo.iam.ssi.domain.model.SsiVerificationSession;
import com.taldezo.iam.ssi.domain.model.SsiVerifiedData;
import com.taldezo.iam.ssi.domain.model.attribute.SsiVerificationData;
import com.taldezo.iam.ssi.domain.service.SsiService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Serves both the plain and the passwordless SSI configurations; the passwordless flag in the
 * settings chooses between the two behaviours in createStepResult.
 */
@LogicForConfig({SsiAuthenticationStepConfig.class, SsiPasswordlessAuthenticationStepConfig.class})
public final class SsiAuthenticationStepImpl implements SsiAuthenticationStep {

  private static final ELogger LOG = ELoggerFactory.getLogger(SsiAuthenticationStepImpl.class);

  private final Provider<SsiService> service;
  private final Provider<SsiAuthenticationStepSession> session;
  private final Provider<SsiAuthenticationStepSettings> settings;
  private final Provider<AuthenticationMethod> authMethod;
  private final Provider<PrincipalInfo> user;
  private final SigningLogger signingLogger;
  private final HelpdeskLogger helpdeskLogger;
  private final Provider<IdentityProvidingService> identificationService;
  private final Provider<FlowAttributeRepository> attributes;
  private final PollingService<SsiAuthenticationStepSession, AuthenticationStepResult> verificationPolling;

  @Inject
  public SsiAuthenticationStepImpl(Provider<SsiService> service,
                                   Provider<SsiAuthenticationStepSession> session,
                                   Provider<SsiAuthenticationStepSettings> settings,
                                   Provider<AuthenticationMethod> authMethod,
                                   Provider<PrincipalInfo> user,
                                   Provider<FlowAttributeRepository> attributes,
                                   SigningLogger signingLogger,
                                   HelpdeskLogger helpdeskLogger,
                                   Provider<IdentityProvidingService> identificationService) {
    this.service = service;
    this.session = session;
    this.settings = settings;
    this.authMethod = authMethod;
    this.user = user;
    this.attributes = attributes;
    this.signingLogger = signingLogger;
    this.helpdeskLogger = helpdeskLogger;
    this.identificationService = identificationService;
    // The polling helper is given how to reach the session's verification cache, how to run one
    // real poll, and a function that ignores its session and returns the waiting result.
    this.verificationPolling = new PollingService<>(
      SsiAuthenticationStepSession::getVerificationCache,
      this::pollVerificationInternal,
      s -> verificationRequiredResult()
    );
  }

  public Optional<StepSession> createSession() {
    // The step starts with an empty session; initialize fills in the proof request later.
    return Optional.of(SsiAuthenticationStepSession.emptySession());
  }

  @Override
  public AuthenticationStepResult pollProofVerification(boolean queryOnly) {
    return verificationPolling.poll(session.get(), queryOnly);
  }

  private AuthenticationStepResult pollVerificationInternal(SsiAuthenticationStepSession stepSession) {
    // Polling before initialize has stored a proof request is reported as an unexpected call and
    // never reaches the provider.
    if (stepSession.getVerificationSession().isEmpty()) {
      return stepResultFactory().failDueToUnexpectedCall("Tried to poll proof verification, but proof has not been "
        + "requested.").build();
    }
    Result<SsiVerifiedData, SsiPollingStatus> result = service.get().pollProofStatus(
      stepSession.getVerificationSession().get(),
      settings.get().parameters()
    );

    if (result.isPresent()) {
      return handleVerificationSuccess(result.get());
    }
    return switch (result.getFailure()) {
      // The switch must cover every constant; a successful poll carries data and has already
      // returned above, so SUCCESS as a failure status is treated as a broken invariant.
      case SUCCESS -> throw new IllegalStateException("not possible");
      case PENDING -> verificationRequiredResult();
      case FAILED -> {
        LOG.info("Failed to verify presentation.");
        yield stepResultFactory()
          .fail(SsiVerificationErrors.SSI_VERIFICATION_FAILED)
          .build();
      }
    };
  }

  private AuthenticationStepResult verificationRequiredResult() {
    // Keeps the user on the step and adds the stored invitation link and QR code; both are set
    // only by initialize, so calling this before a proof request exists throws.
    return SsiUtils.addInvitationAttributes(
      stepResultFactory().stay(SsiVerificationActions.SSI_PROOF_VERIFICATION_REQUIRED),
      session.get().getInvitationLink().orElseThrow(),
      session.get().getInvitationQrCode().orElseThrow()
    );
  }

  private AuthenticationStepResult handleVerificationSuccess(SsiVerifiedData result) {
    SsiAttributeSettings ssiAttributeSettings = settings.get().userAttributeSettings();
    // The lookup uses the whole SsiAttributeSettings record as its key, so both the name and the
    // provider key must match what the service returned.
    String verifiedUserAttribute = result.receivedAttributes().get(ssiAttributeSettings);

    if (verifiedUserAttribute == null) {
      LOG.debug("Did not find configured user claim attribute in response.");
      return stepResultFactory().fail(SsiVerificationErrors.SSI_VERIFICATION_FAILED).build();
    }

    IdentificationResult identificationResult = identificationService.get().tryIdentify(
      ProvidedUsername.providedUsernameOf(verifiedUserAttribute), settings.get().transformation());

    // A failed lookup and a lookup without an identity are reported alike, as a verification
    // failure.
    if (identificationResult.isFailure() || identificationResult.getUserIdentity().isEmpty()) {
      LOG.info("The provided verifiable credentials are not associated with any user.");
      return stepResultFactory().fail(SsiVerificationErrors.SSI_VERIFICATION_FAILED).build();
    } else {
      UserIdentity identity = identificationResult.getUserIdentity().get();
      AuthenticationStepResult stepResult = createStepResult(identity, verifiedUserAttribute);

      // Verified data is stored and logged only when the step succeeds, so a credential that
      // belongs to another user leaves no attribute behind.
      if (stepResult.isSuccess()) {
        // If two attribute settings share a provider key, providerKeysToValues throws on the
        // duplicate key.
        Map<String, String> receivedAttributes = result.providerKeysToValues();
        attributes.get().putOrMergeAttribute(new SsiVerificationData(receivedAttributes));

        // Only the sorted provider keys are logged, never their values; sorting keeps the message
        // independent of map order.
        List<String> attributes = receivedAttributes.keySet().stream().sorted().toList();
        String info = ("Received verified attributes %s. Identity of user %s verified by SSI verification of "
          + "attribute %s using value %s.").formatted(
            attributes,
          LogUtil.quote(identity.id()),
          LogUtil.quote(ssiAttributeSettings.name()),
          LogUtil.logSafeQuote(verifiedUserAttribute)
        );

        // The same message goes to the signing log, to the helpdesk log under the identified user,
        // and to the application log.
        signingLogger.log(info);
        helpdeskLogger.log(identity.id(), info);
        LOG.info(info);
      }
      return stepResult;
    }
  }

  private AuthenticationStepResult createStepResult(UserIdentity identity, String attribute) {
    LOG.debug("Successfully verified attribute with value " + LogUtil.logSafeQuote(attribute) + ", transformed to "
        + LogUtil.logSafeQuote(identity.id()));

    // In passwordless mode there is no prior identity, so the matched identity is handed on as
    // internal result data.
    if (settings.get().passwordless()) {
      return stepResultFactory()
        .success()
        .internalResultData(new UserIdentificationResultData(identity))
        .build();
    } else {
      PrincipalInfo principal = user.get();
      // Otherwise a user must already be known from earlier steps; if none is, a FailureException
      // is thrown instead of a failed result being returned.
      UserIdentity userIdentity = principal.getKnownIdentity()
        .orElseThrow(() -> new FailureException("The user needs to be already identified for this step."));

      // Success requires the credential's user to have the same id as the user already identified.
      if (userIdentity.hasSameId(identity)) {
        return stepResultFactory()
          .success()
          .build();
      } else {
        LOG.info("The provided verifiable credential is not associated with the current user.");
        return stepResultFactory()
          .fail(SsiVerificationErrors.SSI_VERIFICATION_FAILED)
          .build();
      }
    }
  }

  public String getDescription() {
    return "SSI Authentication Step";
  }

  @Override
  public AuthenticationStepResult initialize() {
    // An empty answer means the provider could not start the proof request.
    Optional<SsiVerificationSession> proofRequest = service.get().initiateProofRequest(settings.get().parameters());

    if (proofRequest.isEmpty()) {
      LOG.info("The authentication proof request could not be initiated.");
      return stepResultFactory()
        .fail(SsiVerificationErrors.SSI_VERIFICATION_FAILED)
        .build();
    } else {
      // URI.create throws IllegalArgumentException if the provider's link is not a valid URI; its
      // ASCII form is what gets encoded into the QR string.
      URI invitationLink = URI.create(proofRequest.get().urlForQrCode());
      String invitationQrString = SsiUtils.generateQrAsString(invitationLink.toASCIIString());
      // Must run before verificationRequiredResult, which reads the link and QR code back from
      // this session.
      session.get().proofRequested(proofRequest.get(), invitationLink, invitationQrString);

      return verificationRequiredResult();
    }
  }

  public AuthenticationMethod getAuthenticationMethod() {
    return authMethod.get();
  }

  @Override
  public AuthenticationStepResultFactory stepResultFactory() {
    // Every result this step builds is tagged with the SSI_PROCIVIS factor detail.
    return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.SSI_PROCIVIS);
  }
}
