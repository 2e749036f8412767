/*
 * Runs an email one-time-password authentication step. initialize resolves the recipient address,
 * creates an OTP, stores both in the step session, mails the code and returns a result that stays
 * on the check action. checkOtp verifies a submitted code against the stored OTP and maps the
 * outcome to a final failure, a retry or a success; on success it records the used address as a
 * flow attribute. resend renews the stored OTP and mails it again while the resend count is below
 * the configured limit. Collaborators are read through Providers on each use, and checkOtp, resend
 * and addAdditionalAttributes call orElseThrow on session data, so they need initialize to have
 * filled the session first.
 */
package com.taldezo.iam.flow.shared.domain.model.emailotp;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.common.api.domain.model.otp.OtpEqualityStrategy;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.common.domain.model.masking.StringMasking;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.misc.impl.authen.UsedEmailInfo;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.api.domain.model.message.EmailMessageProvider;
import com.taldezo.iam.flow.shared.application.configuration.emailotp.CommonEmailOtpCheckingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;
import com.taldezo.iam.flow.shared.domain.model.otp.GenericOtpCheckingStep;
import com.taldezo.iam.flow.shared.domain.model.step.email.EmailOtpAuthenticationStepSession;
import com.taldezo.iam.flow.shared.domain.model.step.email.EmailOtpAuthenticationStepSettings;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@LogicForConfig(CommonEmailOtpCheckingStepConfig.class)
public final class EmailOtpCheckingStepImpl implements EmailOtpCheckingStep {

  /**
   * Key under which the masked recipient address is returned in the result's additional
   * attributes.
   */
  private static final String EMAIL_ADDRESS_ATTRIBUTE = "emailAddress";
  private final Provider<EmailOtpAuthenticationStepSession> stepSession;
  private final Provider<FlowAttributeRepository> flowAttributeRepository;

  private final Provider<PrincipalInfo> user;
  private final Provider<EmailService> emailService;
  private final Provider<EmailMessageProvider> messageProvider;
  private final Provider<ValueProvider<String>> recipientAddress;
  /**
   * When no masking is present, addresses appear unmasked in logs and result attributes.
   */
  private final Provider<Optional<StringMasking>> masking;
  private final Provider<OneTimePasswordFactory> otpFactory;
  private final Provider<EmailOtpAuthenticationStepSettings> settings;
  private final Provider<AuthenticationMethod> authMethod;
  /**
   * Every log call passes userId(), which throws when the user identity is not known.
   */
  private final HelpdeskLogger logger;

  @SuppressWarnings("ParameterNumber")
  @Inject
  public EmailOtpCheckingStepImpl(
      Provider<EmailOtpAuthenticationStepSession> stepSession,
      Provider<FlowAttributeRepository> flowAttributeRepository,
      Provider<PrincipalInfo> user,
      Provider<EmailService> emailService,
      Provider<EmailMessageProvider> messageProvider,
      Provider<ValueProvider<String>> recipientAddress,
      Provider<Optional<StringMasking>> masking,
      Provider<OneTimePasswordFactory> otpFactory,
      Provider<EmailOtpAuthenticationStepSettings> settings,
      Provider<AuthenticationMethod> authMethod,
      HelpdeskLogger logger) {
    this.stepSession = stepSession;
    this.flowAttributeRepository = flowAttributeRepository;
    this.user = user;
    this.emailService = emailService;
    this.messageProvider = messageProvider;
    this.recipientAddress = recipientAddress;
    this.masking = masking;
    this.otpFactory = otpFactory;
    this.settings = settings;
    this.authMethod = authMethod;
    this.logger = logger;
  }

  /**
   * The session starts empty; initialize later fills in the address and the OTP.
   */
  public Optional<StepSession> createSession() {
    return Optional.of(EmailOtpAuthenticationStepSession.emptySession());
  }

  @Override
  public AuthenticationStepResult initialize() {
    // A blank or unparsable address ends the step with NO_VALID_TOKEN before any OTP is created or
    // stored in the session.
    Optional<EmailAddress> recipient = determineEmailAddress();
    if (recipient.isEmpty()) {
      return stepResultFactory().fail(GenericStepError.NO_VALID_TOKEN).build();
    }
    OneTimePassword otp = otpFactory.get().createOneTimePassword();
    EmailOtpAuthenticationStepSession session = stepSession.get();
    // The session is filled before sending, so if sending throws, the OTP and address are already
    // stored.
    session.initialize(recipient.get(), otp);
    sendEmail(recipient.get(), otp.value());
    logger.log(userId(), "Sent email to " + LogUtil.quote(mask(recipient.get())) + " with OTP");
    return addAdditionalAttributes(
        stepResultFactory().stay(EmailOtpCheckingStep.EmailOtpStepActions.EMAIL_OTP_CHECK_REQUIRED));
  }

  private Optional<EmailAddress> determineEmailAddress() {
    String value = recipientAddress.get().getValue();
    // isBlank is true for null, empty and whitespace-only values, so all three take this branch.
    if (StringUtils.isBlank(value)) {
      logger.log(userId(), "Unable to send email with OTP since no email address is available.");
      return Optional.empty();
    }
    // An empty Optional here means the value failed EmailAddress parsing; it is logged and
    // returned empty.
    Optional<EmailAddress> address = EmailAddress.emailAddress(value);
    if (address.isEmpty()) {
      logger.log(userId(), "Unable to send email with OTP since the email address is not valid: " + value);
    }
    return address;
  }

  private void sendEmail(EmailAddress recipient, Otp otp) {
    String subject = messageProvider.get().generateSubject();
    // The same HTML flag drives both body generation and sending, so the body's format matches the
    // declared content type.
    String body = messageProvider.get().generateBody(Optional.of(otp), settings.get().messageTemplateIsHtml());
    try {
      emailService.get().sendEmail(recipient, subject, body, settings.get().messageTemplateIsHtml());
    } catch (EmailServiceException e) {
      // A mail failure is wrapped as FailureException, so it aborts the call rather than returning
      // a step result.
      throw new FailureException("Failed to send email", e);
    }
  }

  @Override
  public AuthenticationStepResult checkOtp(UnverifiedOtp otp) {
    EmailOtpAuthenticationStepSession session = stepSession.get();
    // The ignoreCase setting chooses the equality strategy, and the switch handles each of the
    // three verification outcomes.
    return switch (session.getOtp().orElseThrow()
        .verify(otp, OtpEqualityStrategy.equalityStrategy(settings.get().ignoreCase()))) {
      case EXPIRED -> expiredOtp();
      case WRONG_VALUE -> incorrectOtp(session);
      case SUCCESS -> correctOtp();
    };
  }

  private AuthenticationStepResult expiredOtp() {
    logger.log(userId(), "Email OTP has expired.");
    // Expiry fails at once without counting an attempt and without offering a retry.
    return stepResultFactory().fail(GenericOtpCheckingStep.GenericOtpStepErrors.OTP_EXPIRED).build();
  }

  private AuthenticationStepResult incorrectOtp(EmailOtpAuthenticationStepSession session) {
    // The count rises before the comparison. With maxRetries 2, wrong attempts 1 and 2 get
    // failRetry, and attempt 3 (3 > 2) is a final OTP_WRONG failure.
    session.increaseFailedAttempts();
    if (session.getFailedAttempts() > settings.get().maxRetries()) {
      logger.log(userId(), "Failed to verify email OTP, no further attempts left");
      return stepResultFactory().fail(GenericOtpCheckingStep.GenericOtpStepErrors.OTP_WRONG).build();
    } else {
      logger.log(userId(), "Failed to verify email OTP");
      return addAdditionalAttributes(
          stepResultFactory()
              .failRetry(
                  GenericOtpCheckingStep.GenericOtpStepErrors.OTP_WRONG,
                  EmailOtpCheckingStep.EmailOtpStepActions.EMAIL_OTP_CHECK_REQUIRED));
    }
  }

  private AuthenticationStepResult correctOtp() {
    logger.log(userId(), "Successfully verified email OTP");
    // The address comes from the session, which initialize filled; the attribute is put or merged
    // into the flow attributes.
    flowAttributeRepository.get().putOrMergeAttribute(
        getAuthTokenIdAsFlowAttribute(stepSession.get().getEmailAddress().orElseThrow()));
    return stepResultFactory().success().build();
  }

  private AuthTokenIdFlowSessionAttribute getAuthTokenIdAsFlowAttribute(EmailAddress emailAddress) {
    // The attribute value is the string form of UsedEmailInfo built from the verified address.
    return AuthTokenIdFlowSessionAttribute.authTokenIdFlowSessionAttribute(
        UsedEmailInfo.of(emailAddress).toString());
  }

  @Override
  public AuthenticationStepResult resend() {
    EmailOtpAuthenticationStepSession session = stepSession.get();
    // A refused resend keeps the user on the check action, and isFailedFactor(false) marks it as
    // not a failed factor.
    if (!isResendPossible()) {
      logger.log(userId(), "Resending of email OTP is not allowed");
      return addAdditionalAttributes(
          stepResultFactory()
              .failRetry(
                  EmailOtpCheckingStep.EmailOtpStepErrors.EMAIL_OTP_RESEND_REFUSED,
                  EmailOtpCheckingStep.EmailOtpStepActions.EMAIL_OTP_CHECK_REQUIRED)
              .isFailedFactor(false));
    } else {
      logger.log(userId(), "Requested resending of email OTP");
      // handleResend receives the OTP with renewed validity, and the OTP then read back from the
      // session is the one mailed.
      session.handleResend(session.getOtp().orElseThrow().renewValidity());
      sendEmail(session.getEmailAddress().orElseThrow(), session.getOtp().orElseThrow().value());
      return addAdditionalAttributes(
          stepResultFactory().stay(EmailOtpCheckingStep.EmailOtpStepActions.EMAIL_OTP_CHECK_REQUIRED));
    }
  }

  private AuthenticationStepResult addAdditionalAttributes(AuthenticationStepResultBuilder stepResult) {
    // This requires an address in the session. The failure path in initialize builds its result
    // directly because no address is stored there.
    return stepResult
        .addAdditionalAttribute(
            EMAIL_ADDRESS_ATTRIBUTE, mask(stepSession.get().getEmailAddress().orElseThrow()))
        .addAdditionalAttribute("resendPossible", isResendPossible())
        .build();
  }

  private boolean isResendPossible() {
    // With maxResends 3, resend counts 0, 1 and 2 allow a resend, and at 3 it is refused.
    return stepSession.get().getResends() < settings.get().maxResends();
  }

  private String mask(EmailAddress emailAddress) {
    String address = emailAddress.value();
    // The masker is applied if present, otherwise the raw address is returned.
    return masking.get().map(m -> m.mask(address)).orElse(address);
  }

  private UserId userId() {
    // Throws FailureException when the principal has no known identity.
    return user.get().getKnownIdentity().orElseThrow(() -> new FailureException("User identity must be known"))
        .id();
  }

  public String getDescription() {
    return "Email OTP Authentication Step";
  }

  @Override
  public AuthenticationMethod getAuthenticationMethod() {
    return authMethod.get();
  }

  @Override
  public AuthenticationStepResultFactory stepResultFactory() {
    // Every result built in this step is tagged with the OTP_EMAIL factor detail.
    return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.OTP_EMAIL);
  }
}
