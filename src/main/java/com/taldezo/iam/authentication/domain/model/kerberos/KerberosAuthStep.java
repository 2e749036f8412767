/*
 * Authenticates a user through an SPNEGO/Kerberos handshake that can span several access calls.
 * initialize only requests an access call. Each access call takes the client's SPNEGO token,
 * validates it with KerberosService together with any GSS context kept in the step session from
 * the previous round, and branches on the outcome. An unfinished handshake stores the context and
 * answers with a Negotiate challenge carrying the output token, so the client calls again. Success
 * clears the context and maps the Kerberos username to a user identity, and failures clear the
 * context and end the step.
 */
package com.taldezo.iam.authentication.domain.model.kerberos;

import static com.taldezo.iam.authentication.domain.model.kerberos.KerberosAuthStep.KerberosTicketIdentifyStepErrors.KERBEROS_AUTHENTICATION_NOT_POSSIBLE;
import static com.taldezo.iam.authentication.domain.model.kerberos.KerberosAuthStep.KerberosTicketIdentifyStepErrors.KERBEROS_TICKET_VERIFICATION_FAILED;
import static com.taldezo.iam.flow.shared.domain.model.step.access.AccessFlowStep.AccessStepActions.ACCESS_CALL_REQUIRED;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult.IdentificationFailure.IdentificationError;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.authentication.application.configuration.kerberos.KerberosAuthStepConfigBase;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.authentication.factor.AuthenticationFactorConverter;
import com.taldezo.iam.core.domain.model.authentication.factor.AuthenticationFactorUsageImpl;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.domain.model.result.NotAuthorizedData;
import com.taldezo.iam.flow.shared.domain.model.step.access.AccessFlowStep;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.login.application.service.kerberos.KerberosService;
import com.taldezo.iam.login.application.service.kerberos.KerberosValidationResult;
import com.taldezo.iam.reporting.api.domain.model.logger.Reporting;
import com.taldezo.iam.reporting.domain.model.ReportingDataFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

@LogicForConfig(KerberosAuthStepConfigBase.class)
public final class KerberosAuthStep
    implements IdentityProvidingFlowStep, AuthenticationFlowStep, KerberosStep, AccessFlowStep {
  private static final ELogger LOG = ELoggerFactory.getLogger(KerberosAuthStep.class);

  private final Provider<KerberosAuthStepSession> stepSession;
  private final Provider<IdentityProvidingService> identificationService;
  private final Provider<KerberosService> kerberosService;
  private final Provider<SpnegoTicketExtractor> spnegoExtractor;
  /**
   * stripUsername decides whether the part from '@' onward is removed before identification.
   */
  private final Provider<KerberosAuthSettings> settings;
  private final Provider<AuthenticationMethod> authMethod;
  private final HelpdeskLogger helpdeskLogger;
  private final SigningLogger signingLogger;
  private final Reporting reportingLogger;

  @Inject
  public KerberosAuthStep(Provider<KerberosAuthStepSession> stepSession,
                          Provider<IdentityProvidingService> identificationService,
                          Provider<KerberosService> kerberosService,
                          Provider<SpnegoTicketExtractor> spnegoExtractor,
                          Provider<KerberosAuthSettings> settings,
                          Provider<AuthenticationMethod> authMethod,
                          HelpdeskLogger helpdeskLogger,
                          SigningLogger signingLogger,
                          Reporting reportingLogger) {
    this.stepSession = stepSession;
    this.identificationService = identificationService;
    this.kerberosService = kerberosService;
    this.spnegoExtractor = spnegoExtractor;
    this.settings = settings;
    this.authMethod = authMethod;
    this.helpdeskLogger = helpdeskLogger;
    this.signingLogger = signingLogger;
    this.reportingLogger = reportingLogger;
  }

  @Override
  public Optional<StepSession> createSession() {
    return Optional.of(new KerberosAuthStepSession());
  }

  @Override
  public AuthenticationStepResult initialize() {
    // Staying with ACCESS_CALL_REQUIRED means no handshake work happens here; the token only
    // arrives on the following access call.
    return stepResultFactory().stay(ACCESS_CALL_REQUIRED).build();
  }

  @Override
  public AuthenticationStepResult access() {
    Optional<SpnegoTicket> negotiateTicket = spnegoExtractor.get().extractSpnegoTicketHeader();

    // With no token the client gets a bare Negotiate challenge and may retry, and
    // isFailedFactor(false) keeps this round from counting as a failed Kerberos use.
    if (negotiateTicket.isEmpty()) {
      return stepResultFactory()
          .failRetry(GenericStepError.NOT_AUTHORIZED, ACCESS_CALL_REQUIRED)
          .resultData(NotAuthorizedData.negotiate())
          .isFailedFactor(false)
          .build();
    }

    // On the first round the step session holds no GSS context; on later rounds the stored context
    // continues the same handshake. If the session was restored without its HTTP attribute,
    // reading the context here throws FailureException.
    KerberosValidationResult validateResult =
        kerberosService.get().validateSpnegoData(negotiateTicket.get().rawTicket(), stepSession.get().getGssContext());
    // The switch expression has no default, so every outcome constant must be handled here for the
    // code to compile.
    AuthenticationStepResult result = switch (validateResult.outcome()) {
      case SUCCESS -> handleKerberosSuccess(validateResult);
      case UNFINISHED -> handleKerberosUnfinished(validateResult);
      case FAILED -> handleKerberosFailed();
      case EXCEPTION -> handleKerberosException();
    };
    return result;
  }

  @Override
  public AuthenticationStepResult handleKerberosNotPossible() {
    // The flow fails with a dedicated error, and as with a missing token no failed factor is
    // reported.
    LOG.info("Client unable to perform Kerberos authentication - aborting flow.");
    return stepResultFactory()
        .fail(KERBEROS_AUTHENTICATION_NOT_POSSIBLE)
        .isFailedFactor(false)
        .build();
  }

  private AuthenticationStepResult handleKerberosSuccess(KerberosValidationResult validateResult) {
    // The handshake is complete, so the context is dropped before identification and is not reused
    // even if identification fails below.
    stepSession.get().setGssContext(Optional.empty());
    IdentificationResult identifyResult = identifyResult(validateResult);
    // This check must come before the general failure branch, so that a DIFFERENT_USERNAME failure
    // ends here without the signing and helpdesk entries that the next branch writes.
    if (identifyResult.isFailure()
        && identifyResult.hasError(IdentificationResult.IdentificationFailure.IdentificationError.DIFFERENT_USERNAME)) {
      LOG.info("Kerberos ticket user different than identity result");
      return stepResultFactory().fail(KERBEROS_TICKET_VERIFICATION_FAILED).build();
    }
    if (identifyResult.isFailure()) {
      // Signing and helpdesk entries need a user id, so they are written only when the failed
      // result still carries an identity; the info line is logged either way.
      identifyResult.getUserIdentity().ifPresent(id -> logFailure(
          id, identifyResult.getFailure().orElseThrow().error()));
      LOG.info("failed to validate user identity: " + identifyResult.getFailure().orElseThrow().error());
      return stepResultFactory().fail(KERBEROS_TICKET_VERIFICATION_FAILED).build();
    }

    // Reached only for a non-failure result, which is expected to carry an identity; orElseThrow
    // fails otherwise.
    UserIdentity identity = identifyResult.getUserIdentity().orElseThrow();
    logSuccess(identity);
    return stepResultFactory().asAuthenticationStepResult(userIdentifiedSuccessResult(identity)).build();
  }

  private AuthenticationStepResult handleKerberosUnfinished(KerberosValidationResult validateResult) {
    LOG.debug("SPNEGO/Kerberos handshake not yet finished. Sending challenge data");
    // The context is kept so the next access call continues this handshake; mapify later parks it
    // in the HTTP session.
    stepSession.get().setGssContext(validateResult.gssContext());

    // An UNFINISHED result must carry an output token, or orElseThrow fails. Its bytes are
    // Base64-encoded into the Negotiate challenge, and the retry is not counted as a failed
    // factor.
    return stepResultFactory()
        .failRetry(GenericStepError.NOT_AUTHORIZED, ACCESS_CALL_REQUIRED)
        .isFailedFactor(false)
        .resultData(
            NotAuthorizedData.negotiate(Base64.encodeBase64String(validateResult.outputToken().orElseThrow())))
        .build();
  }

  private AuthenticationStepResult handleKerberosFailed() {
    // Unlike the missing-token and not-possible cases, a rejected ticket is reported as a failed
    // use of the Kerberos token factor.
    logFailedFactor();
    LOG.debug("SPNEGO/Kerberos handshake failed.");
    // Clearing the context makes a retry start a fresh handshake instead of continuing the failed
    // one.
    stepSession.get().setGssContext(Optional.empty());

    return stepResultFactory().fail(KERBEROS_TICKET_VERIFICATION_FAILED).build();
  }

  /**
   * Handled like FAILED, except that no debug line is written.
   */
  private AuthenticationStepResult handleKerberosException() {
    logFailedFactor();
    stepSession.get().setGssContext(Optional.empty());
    return stepResultFactory().fail(KERBEROS_TICKET_VERIFICATION_FAILED).build();
  }

  private IdentificationResult identifyResult(KerberosValidationResult validateResult) {
    String username = usernameFromValidResult(validateResult);

    return identificationService.get().tryIdentify(ProvidedUsername.providedUsernameOf(username));
  }

  /**
   * When stripping is configured, 'user@REALM' becomes 'user', while a name without '@' comes back
   * whole from substringBefore. The validation result must hold a username here, or orElseThrow
   * fails.
   */
  private String usernameFromValidResult(KerberosValidationResult validateResult) {
    final String username = validateResult.username().orElseThrow();

    if (settings.get().stripUsername()) {
      return StringUtils.substringBefore(username, "@");
    }
    return username;
  }

  private void logSuccess(UserIdentity userIdentity) {
    String logMessage = "Successfully authenticated using SPNEGO/Kerberos (more authentication steps may follow)";
    signingLogger.log(logMessage, userIdentity.id());
    helpdeskLogger.log(userIdentity.id(), logMessage);
  }

  /**
   * The message has two placeholders, matched by the user id and the error passed after it; the
   * helpdesk call also takes the id as its first argument, as in logSuccess.
   */
  private void logFailure(UserIdentity userIdentity, IdentificationError error) {
    String logMessage = "Identification of user '%s' failed, additional information: %s";
    signingLogger.log(logMessage, userIdentity.id(), error);
    helpdeskLogger.log(userIdentity.id(), logMessage, userIdentity.id(), error);
  }

  private void logFailedFactor() {
    reportingLogger.report(
        ReportingDataFactory
            .dataForFailedFactorUse(AuthenticationFactorConverter
                .convertFactorUsage(AuthenticationFactorUsageImpl
                    .failedFactorUsage(KnownAuthenticationFactorDetail.TOKEN_KERBEROS)))
            .build());
  }

  @Override
  public String getDescription() {
    return "Kerberos Authentication Step";
  }

  @Override
  public AuthenticationMethod getAuthenticationMethod() {
    return authMethod.get();
  }

  /**
   * One error is for clients that cannot do Kerberos, and the other covers every handshake or
   * identification failure.
   */
  enum KerberosTicketIdentifyStepErrors implements StepError {
    KERBEROS_AUTHENTICATION_NOT_POSSIBLE,
    KERBEROS_TICKET_VERIFICATION_FAILED
  }

  /**
   * A new factory bound to TOKEN_KERBEROS is made on each call, so every result this step builds
   * is tied to the Kerberos factor.
   */
  @Override
  public AuthenticationStepResultFactory stepResultFactory() {
    return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.TOKEN_KERBEROS);
  }
}
