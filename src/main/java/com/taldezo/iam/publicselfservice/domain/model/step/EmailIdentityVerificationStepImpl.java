/*
 * Checks a user's identity with an OTP sent by email. `initialize` creates an OTP and stores it in
 * the step session, then emails it, but only when the user may do public self-service and has a
 * resolvable email address. Otherwise it stores a simulated OTP and returns the same stay result.
 * `verifyEmailOtp` compares the submitted value with the session's OTP, counts wrong attempts
 * against the maximum from the settings, and on a match checks the public self-service permission
 * again. `initialize` must run before `verifyEmailOtp`, which without a stored OTP fails as an
 * unexpected call.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.common.api.domain.model.otp.OtpEqualityStrategy;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.common.domain.model.email.EmailAddressResolver;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.service.email.EmailSenderService;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;
import com.taldezo.iam.publicselfservice.application.configuration.steps.EmailIdentityVerificationStepConfig;
import com.taldezo.iam.publicselfservice.domain.model.flow.session.OtpIdentityVerificationStepSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Verify a user identity by an OTP sent to the user's email address.
 */
@LogicForConfig(EmailIdentityVerificationStepConfig.class)
public final class EmailIdentityVerificationStepImpl implements EmailIdentityVerificationStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(EmailIdentityVerificationStepImpl.class);

    /**
     * The session holds the OTP and the failed attempt count that bounds retries.
     */
    private final Provider<OtpIdentityVerificationStepSession> session;
    private final Provider<PublicSelfServiceUser> user;
    private final Provider<UserPrincipal> userPrincipal;
    private final Provider<Locale> language;
    private final Provider<OneTimePasswordFactory> otpFactory;
    private final EmailIdentityVerificationStepSettings settings;
    private final EmailSenderService emailSender;
    private final TimeProvider timeProvider;

    @Inject
    public EmailIdentityVerificationStepImpl(Provider<OtpIdentityVerificationStepSession> session,
                                             Provider<PublicSelfServiceUser> user,
                                             Provider<UserPrincipal> userPrincipal,
                                             Provider<Locale> language,
                                             Provider<OneTimePasswordFactory> otpFactory,
                                             EmailIdentityVerificationStepSettings settings,
                                             EmailSenderService emailSender,
                                             TimeProvider timeProvider) {

        this.session = session;
        this.user = user;
        this.userPrincipal = userPrincipal;
        this.language = language;
        this.otpFactory = otpFactory;
        this.settings = settings;
        this.emailSender = emailSender;
        this.timeProvider = timeProvider;
    }

    public Optional<StepSession> createSession() {
        // The retry limit is fixed from the settings when the session is created.
        return Optional.of(new OtpIdentityVerificationStepSession(settings.getMaxFailedAttempts()));
    }

    @Override
    public AuthenticationStepResult initialize() {
        // The log and the result are the same whether the user is missing or restricted, and the
        // simulated path keeps the client response identical to a real send.
        if (!user.get().isPublicSelfServiceAllowed()) {
            LOG.info("Not sending email because user " + quotedName() + " doesn't exist or is not allowed to do public " +
                "self-service.");
            return simulateEmailVerification();
        }

        Optional<EmailAddress> emailAddress = emailAddress();
        if (emailAddress.isEmpty()) {
            LOG.info("Not sending email because user " + quotedName() + " doesn't have a valid email address.");
            return simulateEmailVerification();
        }

        // The OTP is stored in the session before the email goes out, so it is already there when
        // the user submits a value.
        OneTimePassword otp = otpFactory.get().createOneTimePassword();
        session.get().setOtp(otp);
        emailSender.sendEmail(emailAddress.get(), language.get(), collectVariables(otp.value()));
        LOG.info("Sent email with OTP to user " + quotedName());
        return stepResultFactory().stay(EmailOtpStepAction.EMAIL_OTP_REQUIRED).build();
    }

    private Optional<EmailAddress> emailAddress() {
        // Looks up the configured email item in the authentication user's context data, also
        // passing the principal name, and yields an empty `Optional` when no usable address
        // results.
        return EmailAddressResolver.resolveEmailAddress(settings.getEmailItem(),
            userPrincipal.get().user().getContextData(), userPrincipal.get().getName());
    }

    private Map<String, Object> collectVariables(Otp otp) {
        // Copying the context data into a new `HashMap` keeps the following puts out of the user's
        // own map. `USERNAME`, `TOKEN` and `Now` replace any context entries with the same keys.
        Map<String, Object> variables = new HashMap<>(userPrincipal.get().user().getContextData()); // The context data of the authentication user
        // The email shows the username as the user typed it, while the log lines use the identity
        // id.
        variables.put("USERNAME", user.get().getIdentity().providedUsername().getValue());
        variables.put("TOKEN", otp.rawValue());
        variables.put("Now", timeProvider.getCurrentTime());
        return variables;
    }

    @Override
    public AuthenticationStepResult verifyEmailOtp(UnverifiedOtp otp) {
        if (!(session.get().hasOtp())) {
            return stepResultFactory().failDueToUnexpectedCall("no OTP").build();
        }

        // Case handling comes from passing the negated case-sensitivity setting to the equality
        // strategy. The switch covers all three outcomes of `verify`.
        return switch (session.get().getOtp().orElseThrow().verify(otp, OtpEqualityStrategy.equalityStrategy(!settings.isOtpCaseSensitive()))) {
            case EXPIRED -> expiredOtp();
            case WRONG_VALUE -> incorrectOtp();
            case SUCCESS -> correctOtp();
        };
    }

    /**
     * An expired OTP neither counts as a failed attempt nor offers a retry, so the flow has to
     * start over for a new OTP.
     */
    private AuthenticationStepResult expiredOtp() {
        return stepResultFactory().fail(EmailOtpStepError.EMAIL_OTP_EXPIRED).build();
    }

    private AuthenticationStepResult incorrectOtp() {
        // The count is raised before the retry check, so the attempt just made already counts
        // against the limit.
        session.get().increaseFailedAttempts();
        if (!session.get().isRetryPossible()) {
            LOG.info("User " + quotedName() + " failed to verify OTP, no further attempts left");
            return stepResultFactory().fail(EmailOtpStepError.EMAIL_OTP_WRONG).build();
        }

        LOG.info("User " + quotedName() + " failed to verify OTP, remaining attempts: " + session.get().getRemainingAttempts());
        // `failRetry` reports the wrong value but keeps the step waiting for another OTP.
        return stepResultFactory().failRetry(EmailOtpStepError.EMAIL_OTP_WRONG, EmailOtpStepAction.EMAIL_OTP_REQUIRED).build();
    }

    private AuthenticationStepResult correctOtp() {
        // Check again whether public self-service is still allowed for the user.
        if (user.get().isPublicSelfServiceAllowed()) {
            return stepResultFactory().success().build();
        } else {
            LOG.info("Email identity verification failed for user " + quotedName() + " because the public self-service is no longer allowed");
            return stepResultFactory().fail(EmailOtpStepError.EMAIL_OTP_WRONG).build();
        }
    }

    /**
     * Behaves as if an email had been sent, so that the response does not reveal whether the user exists
     * or has a valid email address.
     */
    private AuthenticationStepResult simulateEmailVerification() {
        // Storing a simulated OTP lets `verifyEmailOtp` run its usual checks instead of failing
        // early as an unexpected call.
        session.get().setOtp(otpFactory.get().createSimulatedOneTimePassword());
        return stepResultFactory().stay(EmailOtpStepAction.EMAIL_OTP_REQUIRED).build();
    }

    public String getDescription() {
        return "Email Identity Verification Step";
    }

    private String quotedName() {
        return LogUtil.logSafeQuote(user.get().getIdentity().id());
    }

    public AuthenticationMethod getAuthenticationMethod() {
        // Unlike the device token step, the authentication method comes from the settings, not
        // from a provider.
        return settings.getAuthMethodId();
    }

    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // Every result of this step is tagged with the `OTP_EMAIL` factor detail.
        return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.OTP_EMAIL);
    }
}
