/*
 * Verifies a user's identity by a one-time password sent by SMS within the public self-service
 * flow. initialize either sends a real OTP to the user's mTAN device or stores a simulated OTP. It
 * stores the simulated one when the user is not allowed public self-service or has no mTAN item.
 * The caller gets the same "stay, OTP required" result on every path. verifyMtanOtp then compares
 * the entered value with the OTP in the step session and counts wrong attempts there. initialize
 * must therefore run first. Collaborators are held as Providers and resolved on each get() call.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.otp.OtpEqualityStrategy;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.publicselfservice.application.configuration.steps.SmsIdentityVerificationStepConfig;
import com.taldezo.iam.publicselfservice.domain.model.flow.session.OtpIdentityVerificationStepSession;
import com.taldezo.iam.publicselfservice.domain.model.mtan.PublicSelfServiceUserWithMtan;
import com.taldezo.iam.publicselfservice.domain.service.SmsIdentityVerificationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(SmsIdentityVerificationStepConfig.class)
public final class SmsIdentityVerificationStepImpl implements MtanIdentityVerificationStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(SmsIdentityVerificationStepImpl.class);

    /**
     * Per-flow session holding the OTP and the failed-attempt counter that initialize and
     * verifyMtanOtp share.
     */
    private final Provider<OtpIdentityVerificationStepSession> session;
    private final Provider<PublicSelfServiceUserWithMtan> user;
    private final Provider<OneTimePasswordFactory> otpFactory;
    private final SmsIdentityVerificationStepSettings settings;
    private final Provider<SmsIdentityVerificationService> service;

    @Inject
    public SmsIdentityVerificationStepImpl(Provider<OtpIdentityVerificationStepSession> session,
                                           Provider<PublicSelfServiceUserWithMtan> user,
                                           Provider<OneTimePasswordFactory> otpFactory,
                                           SmsIdentityVerificationStepSettings settings,
                                           Provider<SmsIdentityVerificationService> service) {
        this.session = session;
        this.user = user;
        this.otpFactory = otpFactory;
        this.settings = settings;
        this.service = service;
    }

    @Override
    public Optional<StepSession> createSession() {
        // Each new session starts its own failure counter, bounded by the configured maximum of
        // failed attempts.
        return Optional.of(new OtpIdentityVerificationStepSession(settings.getMaxFailedAttempts()));
    }

    @Override
    public AuthenticationStepResult initialize() {
        // A rejected user gets a simulated OTP instead of an early failure, so the returned result
        // matches a real send.
        if (!user.get().isPublicSelfServiceAllowed()) {
            LOG.info("Not sending SMS because user " + quotedName() + " doesn't exist or is not allowed to do " +
                    "public self-service.");
            return simulateMtanVerification();
        }

        Optional<MtanItem> mtanItem = user.get().getMtanItem();
        if (mtanItem.isEmpty()) {
            LOG.info("Not sending SMS because user " + quotedName() + " doesn't have a valid mobile device.");
            return simulateMtanVerification();
        }

        // The OTP is stored in the session before the SMS goes out, so a later verifyMtanOtp call
        // can find it.
        OneTimePassword otp = otpFactory.get().createOneTimePassword();
        session.get().setOtp(otp);
        service.get().sendSms(mtanItem.get(), otp.value());
        LOG.info("Sent SMS with OTP to user " + quotedName());
        return stepResultFactory().stay(MtanOtpStepAction.MTAN_OTP_REQUIRED).build();
    }

    @Override
    public AuthenticationStepResult verifyMtanOtp(UnverifiedOtp otp) {
        // No OTP exists when initialize has not run for this session, so there is nothing to
        // compare against.
        if (!session.get().hasOtp()) {
            return stepResultFactory().failDueToUnexpectedCall("no OTP").build();
        }

        // The case-sensitivity setting is negated before it is passed, so the argument is true
        // exactly when otpCaseSensitive is false. The switch covers all three verification
        // outcomes.
        return switch (session.get().getOtp().orElseThrow()
                .verify(otp, OtpEqualityStrategy.equalityStrategy(!settings.isOtpCaseSensitive()))) {
            case SUCCESS -> correctOtp();
            case WRONG_VALUE -> incorrectOtp();
            case EXPIRED -> expiredOtp();
        };
    }

    /**
     * An expired OTP fails without touching the failed-attempt counter, unlike a wrong value.
     */
    private AuthenticationStepResult expiredOtp() {
        return stepResultFactory().fail(MtanOtpStepError.MTAN_OTP_EXPIRED).build();
    }

    /**
     * The counter is raised before the retry check, so the attempt that reaches the limit ends in
     * a final fail rather than a retry. Otherwise failRetry keeps the OTP-required action so the
     * user can try again.
     */
    private AuthenticationStepResult incorrectOtp() {
        session.get().increaseFailedAttempts();
        if (!session.get().isRetryPossible()) {
            LOG.info("User " + quotedName() + " failed to verify OTP, no further attempts left");
            return stepResultFactory().fail(MtanOtpStepError.MTAN_OTP_WRONG).build();
        }

        LOG.info("User " + quotedName() + " failed to verify OTP, remaining attempts: " + session.get().getRemainingAttempts());
        return stepResultFactory().failRetry(MtanOtpStepError.MTAN_OTP_WRONG, MtanOtpStepAction.MTAN_OTP_REQUIRED).build();
    }

    /**
     * Permission is checked again here, so a correct value never yields success for a user who is
     * not allowed public self-service. That failure is marked as not a failed factor.
     */
    private AuthenticationStepResult correctOtp() {
        if (user.get().isPublicSelfServiceAllowed()) {
            return stepResultFactory().success().build();
        } else {
            LOG.info("SMS identity verification failed for user " + quotedName() + " because the public self-service is not allowed");
            return stepResultFactory().fail(MtanOtpStepError.MTAN_OTP_WRONG).isFailedFactor(false).build();
        }
    }

    @Override
    public String getDescription() {
        return "SMS Identity Verification Step";
    }

    /**
     * The identity id is quoted through LogUtil before it is concatenated into log messages.
     */
    private String quotedName() {
        return LogUtil.logSafeQuote(user.get().getIdentity().id());
    }

    /**
     * Storing a simulated OTP makes hasOtp true. A later verifyMtanOtp call then goes through
     * verify rather than the unexpected-call failure.
     */
    private AuthenticationStepResult simulateMtanVerification() {
        session.get().setOtp(otpFactory.get().createSimulatedOneTimePassword());
        return stepResultFactory().stay(MtanOtpStepAction.MTAN_OTP_REQUIRED).build();
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return settings.getAuthMethodId();
    }

    /**
     * Every result this step builds carries the OTP_MTAN factor detail.
     */
    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.OTP_MTAN);
    }
}
