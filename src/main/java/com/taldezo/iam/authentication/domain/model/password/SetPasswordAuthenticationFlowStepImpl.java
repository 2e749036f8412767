/*
 * Runs a set-password step inside an authentication flow. createSession opens an optional
 * end-to-end encryption session for a voluntary password change and stores it in a
 * SetPasswordSession. initialize then asks the client for a new password. setPassword sends the
 * password to SetPasswordService for the already known user and turns the outcome into success, a
 * retry after a decryption failure, or a retry after a policy violation. Every result that asks
 * for a new password also carries the public encryption information when an encryption session
 * exists. The step reads that session from the step session and, on success, may store the
 * password in the flow session.
 */
package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.authentication.application.configuration.password.SetPasswordStepConfig;
import com.taldezo.iam.authentication.domain.service.password.SetPasswordService;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession.E2eEncryptionUseCase;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.password.reset.PasswordResetResult;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;
import com.taldezo.iam.flow.shared.domain.model.password.FlowPasswordUtils;
import com.taldezo.iam.flow.shared.domain.model.password.PasswordChangeStep.PasswordChangeStepErrors;
import com.taldezo.iam.flow.shared.domain.model.password.PasswordPolicyViolationsData;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__(@Inject))
@Builder
@LogicForConfig(SetPasswordStepConfig.class)
public final class SetPasswordAuthenticationFlowStepImpl implements SetPasswordAuthenticationFlowStep {
  private static final ELogger LOG = ELoggerFactory.getLogger(SetPasswordAuthenticationFlowStepImpl.class);

  /**
   * Each Provider is resolved with get() at the point of use rather than once at construction, so
   * every call reads the user, sessions and service supplied at that moment.
   */
  private final Provider<PrincipalInfo> user;
  private final Provider<UserDependentFlowSession> flowSession;
  private final Provider<SetPasswordSession> stepSession;

  private final SetPasswordStepConfig config;

  private final Provider<SetPasswordService> service;
  private final HelpdeskLogger helpdeskLogger;


  @Override
  public Optional<StepSession> createSession() {
    // The returned Optional may be empty; the step session is still created, and the later methods
    // then simply skip encryption metadata.
    Optional<E2eEncryptionSession> e2eEncryptionSession = service.get()
        .createNewE2eEncryptionSession(E2eEncryptionUseCase.VOLUNTARY_PASSWORD_CHANGE);

    return Optional.of(new SetPasswordSession(e2eEncryptionSession));
  }

  @Override
  public StepResult initialize() {
    // The step stays on NEW_PASSWORD_REQUIRED, and the client receives the encryption metadata
    // here so it can encrypt the password it sends next.
    StepResultBuilder builder = stepResultFactory().stay(SetPasswordStepActions.NEW_PASSWORD_REQUIRED);
    addE2eEncryptionMetadataToStepResult(builder);
    return builder.build();
  }

  @Override
  public String getDescription() {
    return "Set Password Step";
  }

  @Override
  public StepResult setPassword(Password newPassword) {
    // A known identity is a precondition; without one the call fails with FailureException before
    // the service is used.
    UserIdentity userIdentity = user.get().getKnownIdentity()
        .orElseThrow(() -> new FailureException("User must be known at this point"));

    PasswordResetResult result = service.get().setPassword(userIdentity, newPassword);

    // Outcomes are checked in order: success first, then decryption failure, and any other result
    // is treated as a policy violation whose violations are returned to the client.
    if (result.isSuccessful()) {
      helpdeskLogger.log(userIdentity.id(), "Successfully set password");
      // The password is remembered only after the service has reported success.
      rememberPassword(newPassword);
      return stepResultFactory().success().build();
    } else if (result.isDecryptionFailed()) {
      return failRetryDecryptionFailed();
    } else {
      return failRetryPolicyViolated(result.getPolicyViolations());
    }
  }

  private StepResult failRetryPolicyViolated(List<PasswordPolicyViolation> violations) {
    StepResultBuilder builder = stepResultFactory()
        .failRetry(PasswordChangeStepErrors.PASSWORD_POLICY_VIOLATED, SetPasswordStepActions.NEW_PASSWORD_REQUIRED)
        .resultData(new PasswordPolicyViolationsData(violations));
    // The failed attempt is reported to the service before the retry result is built, just as in
    // the decryption-failure path.
    service.get().handleFailedSetPasswordAttempt();
    addE2eEncryptionMetadataToStepResult(builder);
    return builder.build();
  }

  private StepResult failRetryDecryptionFailed() {
    StepResultBuilder builder = stepResultFactory()
        .failRetry(GenericStepError.DECRYPTION_FAILED, SetPasswordStepActions.NEW_PASSWORD_REQUIRED);
    service.get().handleFailedSetPasswordAttempt();
    addE2eEncryptionMetadataToStepResult(builder);
    return builder.build();
  }

  private void rememberPassword(Password newPassword) {
    Optional<String> passwordAttributeName = config.getPasswordAttributeName();

    // If both an encryption session and a password attribute name are present, the step only logs
    // a configuration warning and remembers nothing; in every other case FlowPasswordUtils
    // receives the attribute name, even when it is empty.
    if (getE2eEncryptionSession().isPresent() && passwordAttributeName.isPresent()) {

      // with E2E encryption active, the encrypted password is not stored in the session
      LOG.warn(LogTypes.CONFIGURATION_ERROR,
              "A Password Attribute Key was configured despite E2E encryption being active at the same time. "
                      + "Encrypted passwords cannot be stored in the session.");
    } else {
      FlowPasswordUtils.rememberPassword(newPassword, passwordAttributeName, flowSession.get());
    }
  }

  /**
   * The attribute "e2eEncryptionInformation" is added only when an encryption session exists, so
   * unencrypted flows return no such attribute.
   */
  private void addE2eEncryptionMetadataToStepResult(StepResultBuilder builder) {
    getE2eEncryptionSession()
        .ifPresent(session -> builder.addAdditionalAttribute("e2eEncryptionInformation",
            session.getPublicEncryptionInformation()));
  }

  private Optional<E2eEncryptionSession> getE2eEncryptionSession() {
    return stepSession.get().getE2eEncryptionSession();
  }
}
