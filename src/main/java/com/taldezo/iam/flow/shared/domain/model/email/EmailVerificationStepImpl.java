/*
 * Runs the email verification step of an authentication flow. initialize checks that the user is
 * unique, creates a one-time password, stores it in the step session and mails it, and
 * verifyEmailOtp later checks a submitted code against that stored password. Both paths build
 * results for the email OTP factor detail and expose the masked recipient address. With stealth
 * mode on, a user whose only conflicts are hidden gets a simulated password and no mail, yet sees
 * the same outcome as a real send. A failed-attempt counter in the session limits wrong entries.
 */
package com.taldezo.iam.flow.shared.domain.model.email;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.otp.OtpEqualityStrategy;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.common.domain.model.masking.StringMasking;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.UserIdentityLogs;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.api.domain.model.message.EmailMessageProvider;
import com.taldezo.iam.flow.shared.api.domain.model.validation.UniquenessValidationService;
import com.taldezo.iam.flow.shared.application.configuration.step.email.EmailVerificationStepConfigBase;
import com.taldezo.iam.flow.shared.domain.model.step.email.EmailVerificationStepSession;
import com.taldezo.iam.flow.shared.domain.model.step.email.EmailVerificationStepSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail.OTP_EMAIL;
import static com.taldezo.iam.flow.shared.api.domain.model.validation.UniquenessValidationService.ValidationMode.REPORT_ALL;
import static com.taldezo.iam.flow.shared.api.domain.model.validation.UniquenessValidationService.ValidationMode.REPORT_CONSIDERING_STEALTH;
import static com.taldezo.iam.flow.shared.domain.model.email.EmailVerificationStep.EmailVerificationStepAction.EMAIL_OTP_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.email.EmailVerificationStep.EmailVerificationStepError.EMAIL_OTP_EXPIRED;
import static com.taldezo.iam.flow.shared.domain.model.email.EmailVerificationStep.EmailVerificationStepError.EMAIL_OTP_WRONG;

@LogicForConfig(EmailVerificationStepConfigBase.class)
public class EmailVerificationStepImpl implements EmailVerificationStep {

   private static final ELogger LOG = ELoggerFactory.getLogger(EmailVerificationStepImpl.class);

   /**
    * Per-request collaborators are held as providers and resolved with get() on each use rather
    * than once at construction.
    */
   private final Provider<EmailVerificationStepSession> session;
   private final Provider<User> user;
   private final Provider<PrincipalInfo> principalInfo;
   private final Provider<UniquenessValidationService> uniquenessValidationService;
   private final Provider<EmailMessageProvider> messageProvider;
   private final Provider<Optional<StringMasking>> masking;
   private final Provider<OneTimePasswordFactory> otpFactory;
   private final Optional<AuthenticationMethod> authMethod;
   private final EmailService emailService;
   private final EmailVerificationStepSettings settings;

   @Inject
   public EmailVerificationStepImpl(Provider<EmailVerificationStepSession> session,
      Provider<User> user, Provider<PrincipalInfo> principalInfo,
      Provider<UniquenessValidationService> uniquenessValidationService,
      Provider<EmailMessageProvider> messageProvider, Provider<Optional<StringMasking>> masking,
      Provider<OneTimePasswordFactory> otpFactory, Optional<AuthenticationMethod> authMethod,
      EmailService emailService, EmailVerificationStepSettings settings) {
      this.session = session;
      this.user = user;
      this.principalInfo = principalInfo;
      this.uniquenessValidationService = uniquenessValidationService;
      this.messageProvider = messageProvider;
      this.masking = masking;
      this.otpFactory = otpFactory;
      this.authMethod = authMethod;
      this.emailService = emailService;
      this.settings = settings;
   }

   /**
    * Gives each flow a fresh, empty session; initialize must run before verifyEmailOtp so the
    * session holds a password.
    */
   public Optional<StepSession> createSession() {
      return Optional.of(new EmailVerificationStepSession());
   }

   @Override
   public AuthenticationStepResult initialize() {
      // The first check reports every uniqueness conflict; only a fully valid user gets a real
      // password and an email.
      ValidationResult validationResult = uniquenessValidationService.get()
            .validateUniqueness(user.get(), REPORT_ALL);
      if (validationResult.isValid()) {
         OneTimePassword otp = otpFactory.get().createOneTimePassword();
         // The password is stored before sending, so a send failure surfaces as a FailureException
         // after the session already holds it.
         session.get().setOtp(otp);
         sendEmail(otp);
         LOG.info("Sent email with OTP to user " + quotedName());
         return emailOtpRequired();
      }
      else if (hasOnlyConflictsThatAreHiddenByStealthMode()) {
         // A simulated password is stored and no email is sent, yet the same result is returned as
         // for a real send.
         OneTimePassword otp = otpFactory.get().createSimulatedOneTimePassword();
         session.get().setOtp(otp);
         LOG.info("Stealth Mode simulation: Channel verification email is not sent because a user with this email address already exists.");
         return emailOtpRequired();
      }
      else {
         // Any conflict still visible under stealth rules, or any conflict at all with stealth
         // mode off, aborts the flow.
         throw new FailureException(String.format(
            "Channel verification of self-registering user %s aborted due to uniqueness constraint violation: %s",
            quotedName(), validationResult));
      }
   }

   private AuthenticationStepResult emailOtpRequired() {
      // Keeps the flow on this step asking for the code and tells the client the masked address it
      // went to.
      return stepResultFactory().stay(EMAIL_OTP_REQUIRED)
            .addAdditionalAttribute(EMAIL_ADDRESS_ATTRIBUTE, maskedEmailAddress()).build();
   }

   private void sendEmail(OneTimePassword otp) {
      try {
         // Sends to the single configured recipient with two empty address lists; the HTML setting
         // drives both body generation and the send call, and service errors become a
         // FailureException naming the user.
         emailService.sendEmail(determineToAddress(), List.of(), List.of(),
            messageProvider.get().generateSubject(),
            messageProvider.get().generateBody(Optional.of(otp.value()), settings.isSendAsHtml()),
            settings.isSendAsHtml());
      } catch (EmailServiceException e) {
         throw new FailureException(
            String.format("Error while sending verification email for user %s", quotedName()), e);
      }
   }

   private boolean hasOnlyConflictsThatAreHiddenByStealthMode() {
      // Short-circuits, so the second uniqueness query runs only when stealth mode is enabled.
      return settings.isStealthModeEnabled() && uniquenessValidationService.get()
            .validateUniqueness(user.get(), REPORT_CONSIDERING_STEALTH).isValid();
   }

   private List<InternetAddress> determineToAddress() {
      try {
         // The address comes from settings, not the user; a null value or one jakarta.mail cannot
         // parse both become a FailureException.
         String emailAddress = Optional.ofNullable(settings.getEmailAddress().getValue())
               .orElseThrow(() -> new FailureException("No e-mail address provided"));
         return List.of(new InternetAddress(emailAddress));
      } catch (AddressException e) {
         throw new FailureException(e);
      }
   }

   @Override
   public AuthenticationStepResult verifyEmailOtp(UnverifiedOtp otp) {
      // Guards against verification before initialize has stored a password in this session.
      if (!session.get().hasOtp()) {
         return stepResultFactory().failDueToUnexpectedCall("no OTP").build();
      }
      // The equality strategy gets the inverse of the case-sensitivity setting; the switch maps
      // each of the three verification outcomes to a helper.
      return switch (session.get().getOtp().orElseThrow()
         .verify(otp, OtpEqualityStrategy.equalityStrategy(!settings.isOtpCaseSensitive()))) {
         case EXPIRED -> expiredOtp();
         case WRONG_VALUE -> incorrectOtp();
         case SUCCESS -> correctOtp();
      };
   }

   /**
    * An expired code ends the step without touching the failed-attempt counter.
    */
   private AuthenticationStepResult expiredOtp() {
      // expired => fail
      return stepResultFactory().fail(EMAIL_OTP_EXPIRED).build();
   }

   private AuthenticationStepResult incorrectOtp() {
      // incorrect OTP entered => retry while attempts are left, otherwise fail
      session.get().increaseFailedAttempts();
      // The counter is raised first, so with a maximum of 3 the first three wrong codes retry,
      // logging 3, 2 and 1 remaining, and the fourth fails the step.
      if (session.get().getFailedAttempts() > settings.getMaxFailedAttempts()) {
         LOG.info("User " + quotedName() + " failed to verify email address, no further attempts left");
         return stepResultFactory().fail(EMAIL_OTP_WRONG).build();
      }

      LOG.info("User " + quotedName() + " failed to verify email address, remaining attempts: " +
         (settings.getMaxFailedAttempts() - session.get().getFailedAttempts() + 1));
      // A retry reports the wrong-code error while asking for the code again and repeats the
      // masked address.
      return stepResultFactory().failRetry(EMAIL_OTP_WRONG, EMAIL_OTP_REQUIRED)
            .addAdditionalAttribute(EMAIL_ADDRESS_ATTRIBUTE, maskedEmailAddress()).build();
   }

   private AuthenticationStepResult correctOtp() {
      LOG.info("User " + quotedName() + " successfully verified email address");
      return stepResultFactory().success().build();
   }

   private String maskedEmailAddress() {
      // Resolves the same configured address used for sending; without a masking component it is
      // returned unmasked.
      String address = determineToAddress().getFirst().getAddress();
      return masking.get().map(m -> m.mask(address)).orElse(address);
   }

   @Override
   public AuthenticationStepResultFactory stepResultFactory() {
      // Every result of this step is tagged with the email OTP factor detail.
      return AuthenticationStepResultFactory.forFactorDetail(OTP_EMAIL);
   }

   public String getDescription() {
      return "Email Verification Step";
   }

   private String quotedName() {
      // Falls back through UserIdentityLogs when the principal has no known identity, then quotes
      // the value for logging.
      return logSafeQuote(UserIdentityLogs.orElseNotAvailable(principalInfo.get().getKnownIdentity()));
   }

   @Override
   public AuthenticationMethod getAuthenticationMethod() {
      // Fails the flow instead of returning null when no authentication method was injected.
      return authMethod.orElseThrow(() -> new FailureException("no authentication method"));
   }

}
