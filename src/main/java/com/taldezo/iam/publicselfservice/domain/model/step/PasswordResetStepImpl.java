/*
 * Runs the public self-service password reset step. Both initialize and setPassword first refuse
 * users who may not use public self-service; otherwise initialize asks for a new password and
 * setPassword checks it against the policy, stores it and, on success, logs and publishes a
 * password-changed event. Collaborators are injected as providers and resolved through get() at
 * each use, so every call sees whatever its scope currently supplies. createSession stores an
 * end-to-end encryption session in the step session, and results that ask for a password carry
 * that session's public encryption information whenever one is present.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.common.domain.model.password.UserPassword;
import com.taldezo.iam.common.domain.model.password.event.UserPasswordEventFactory;
import com.taldezo.iam.common.domain.model.password.policy.UserPasswordPolicy;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.common.domain.model.password.reset.PasswordResetResult;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.password.PasswordPolicyViolationsData;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PasswordResetStepConfig;
import com.taldezo.iam.publicselfservice.domain.model.flow.session.PublicSelfServiceSetPasswordStepSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

import lombok.Builder;

@LogicForConfig(PasswordResetStepConfig.class)
public final class PasswordResetStepImpl implements PasswordResetStep {
  private static final ELogger LOG = ELoggerFactory.getLogger(PasswordResetStepImpl.class);
  private final Provider<PublicSelfServiceUser> user;
  private final Provider<UserPasswordRepository> passwordRepository;
  private final Provider<UserPasswordPolicy> passwordPolicy;
  private final Provider<PublicSelfServiceSetPasswordStepSession> stepSession;
  private final Provider<UserSessionTokenService> userSessionTokenService;
  private final Provider<UserPasswordEventFactory> eventFactory;
  private final SigningLogger signingLogger;
  private final HelpdeskLogger helpdeskLogger;

  @Builder
  @Inject
  public PasswordResetStepImpl(
      Provider<PublicSelfServiceUser> user,
      Provider<UserPasswordRepository> passwordRepository,
      Provider<UserPasswordPolicy> passwordPolicy,
      Provider<PublicSelfServiceSetPasswordStepSession> stepSession,
      Provider<UserSessionTokenService> userSessionTokenService,
      Provider<UserPasswordEventFactory> eventFactory,
      SigningLogger signingLogger,
      HelpdeskLogger helpdeskLogger) {
    this.user = user;
    this.passwordRepository = passwordRepository;
    this.passwordPolicy = passwordPolicy;
    this.eventFactory = eventFactory;
    this.signingLogger = signingLogger;
    this.stepSession = stepSession;
    this.userSessionTokenService = userSessionTokenService;
    this.helpdeskLogger = helpdeskLogger;
  }

  @Override
  public StepResult initialize() {
    // setPassword repeats this check on its own, so neither entry point relies on the other having
    // run first.
    if (!user.get().isPublicSelfServiceAllowed()) {
      return stepResultFactory().fail(SetPasswordStepErrors.NOT_ALLOWED).build();
    }

    // Staying with NEW_PASSWORD_REQUIRED keeps the step waiting for a password submission instead
    // of completing.
    StepResultBuilder stepResult =
        stepResultFactory().stay(SetPasswordStepActions.NEW_PASSWORD_REQUIRED);
    addE2eEncryptionMetadataToStepResult(stepResult);
    return stepResult.build();
  }

  @Override
  public StepResult setPassword(Password newPassword) {
    if (!user.get().isPublicSelfServiceAllowed()) {
      return stepResultFactory().fail(SetPasswordStepErrors.NOT_ALLOWED).build();
    }

    // Any failure from trySetPassword is returned unchanged, so logging and the changed event
    // happen only after a stored password.
    StepResult stepResult = trySetPassword(newPassword);
    if (stepResult.isFailure()) {
      return stepResult;
    }
    signingLogger.log("User " + quotedName() + " successfully set a new password.");
    UserId userId = user.get().getIdentity().id();
    helpdeskLogger.log(userId, "Successfully set a new password in public self-service flow.");
    eventFactory.get().publishPasswordChangedEvent(userId);
    return stepResult;
  }

  private StepResult trySetPassword(Password newPassword) {
    // The stored password is loaded for the current identity and acts as the gate for checking,
    // setting and saving the new one.
    UserPassword userPassword = passwordRepository.get().getUserPassword(user.get().getIdentity());

    // The explicit policy check produces a logged rejection before anything is changed;
    // setPassword can still report its own violations below.
    final PasswordPolicyCheckResult policyCheckResult =
        userPassword.checkPolicy(newPassword, passwordPolicy.get());
    if (!policyCheckResult.isValid()) {
      LOG.info(
          "Not setting new password for user " + quotedName() + " because of password policy violations.");
      return failWithPolicyViolations(policyCheckResult.getViolations());
    }

    final PasswordResetResult setResult = userPassword.setPassword(newPassword);
    // Decryption failure is tested before general success so it gets DECRYPTION_FAILED rather than
    // being reported as an empty list of policy violations.
    if (setResult.isDecryptionFailed()) {
      return failWithDecryptionFailed();
    }
    if (!setResult.isSuccessful()) {
      return failWithPolicyViolations(setResult.getPolicyViolations());
    }

    // save reports whether anything changed, and the principal is reloaded only then; session
    // tokens are handled in both cases.
    boolean changed = userPassword.save();
    if (changed) {
      user.get().reloadPrincipal();
    }
    userSessionTokenService.get().handlePasswordChange(user.get().getIdentity().id());

    return stepResultFactory().success().build();
  }

  /**
   * Records a failed action with the repository, then fails with a retry that returns to
   * NEW_PASSWORD_REQUIRED and carries the violations as result data. Encryption metadata is
   * attached again so the retry has it too.
   */
  private StepResult failWithPolicyViolations(List<PasswordPolicyViolation> violations) {
    passwordRepository.get().handleFailedAction();

    StepResultBuilder stepResult =
        stepResultFactory()
            .failRetry(
                SetPasswordStepErrors.PASSWORD_POLICY_VIOLATED,
                SetPasswordStepActions.NEW_PASSWORD_REQUIRED)
            .resultData(new PasswordPolicyViolationsData(violations));
    addE2eEncryptionMetadataToStepResult(stepResult);

    return stepResult.build();
  }

  /**
   * Same shape as the policy failure, with the generic DECRYPTION_FAILED error and no result data.
   */
  private StepResult failWithDecryptionFailed() {
    passwordRepository.get().handleFailedAction();

    StepResultBuilder stepResult =
        stepResultFactory()
            .failRetry(GenericStepError.DECRYPTION_FAILED, SetPasswordStepActions.NEW_PASSWORD_REQUIRED);
    addE2eEncryptionMetadataToStepResult(stepResult);

    return stepResult.build();
  }

  @Override
  public Optional<StepSession> createSession() {
    // Always returns a session, whose encryption session is created for the PASSWORD_RESET use
    // case.
    return Optional.of(
        new PublicSelfServiceSetPasswordStepSession(
            passwordRepository
                .get()
                .createNewE2eEncryptionSession(
                    E2eEncryptionSession.E2eEncryptionUseCase.PASSWORD_RESET)));
  }

  private Optional<E2eEncryptionSession> getE2eEncryptionSession() {
    return stepSession.get().getE2eEncryptionSession();
  }

  /**
   * Adds the e2eEncryptionInformation attribute only when the step session holds an encryption
   * session; otherwise the builder is left unchanged.
   */
  private void addE2eEncryptionMetadataToStepResult(StepResultBuilder builder) {
    getE2eEncryptionSession()
        .ifPresent(
            session ->
                builder.addAdditionalAttribute(
                    "e2eEncryptionInformation", session.getPublicEncryptionInformation()));
  }

  @Override
  public String getDescription() {
    return "Password Reset (Public Self-Service)";
  }

  /**
   * Quotes the user id, not a display name, for log messages.
   */
  private String quotedName() {
    return LogUtil.quote(user.get().getIdentity().id());
  }
}
