/*
 * The session made by createSession holds the phone number, the current OTP, the failed-attempt
 * and resend counters, and the state that decides which calls are accepted. verifyOtp, verifyIak,
 * isResendOtpPossible and resendOtp each check that state first and fail as an unexpected call
 * otherwise, so initialize has to run before them. verifyIak is accepted once the session expects
 * an IAK, which correctOtp arranges through requireIakIfConfigured. All results come from a
 * factory bound to the mTAN OTP factor detail, and every decision is written to the helpdesk log
 * for the known user.
 */
package com.taldezo.iam.flow.shared.domain.model.step.mtan;

import static com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep.MtanAuthStepErrors.MTAN_OTP_EXPIRED;
import static com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep.MtanAuthStepErrors.MTAN_OTP_RESEND_REFUSED;
import static com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep.MtanAuthStepErrors.MTAN_OTP_WRONG;
import static com.taldezo.iam.flow.shared.domain.model.step.mtan.MtanVerificationStep.MtanVerificationStepActions.MTAN_REGISTRATION_IAK_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.step.mtan.MtanVerificationStep.MtanVerificationStepActions.MTAN_REGISTRATION_OTP_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.step.mtan.MtanVerificationStep.MtanVerificationStepError.IAK_WRONG;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.otp.OtpEqualityStrategy;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.misc.impl.authen.mtan.SimpleMtanItem;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.application.configuration.step.MtanVerificationStepConfig;
import com.taldezo.iam.flow.shared.domain.model.mtan.Iak;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep.MtanOtpResendPossible;
import com.taldezo.iam.flow.shared.domain.service.mtan.MtanVerificationIakService;
import com.taldezo.iam.flow.shared.domain.service.mtan.MtanVerificationOtpService;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Verifies the phone number from the configured provider: initialize sends an OTP to it by SMS,
 * verifyOtp checks the entered value and, if configured, verifyIak then checks the IAK from the
 * letter. The OTP errors are those of the mTAN authentication step.
 */
@LogicForConfig(MtanVerificationStepConfig.class)
public final class MtanVerificationStepImpl implements MtanVerificationStep {

    /**
     * Used only for the info line after an SMS is sent; all other messages go to the helpdesk
     * logger.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(MtanVerificationStepImpl.class);

    /**
     * Every collaborator except settings and the helpdesk logger is a provider, resolved on each
     * use rather than at construction.
     */
    private final Provider<MtanVerificationStepSession> session;
    /**
     * The number to verify. Only initialize reads it; later calls use the number stored in the
     * session.
     */
    private final Provider<ValueProvider<String>> phoneNumber;
    private final Provider<OneTimePasswordFactory> otpFactory;
    private final Provider<MtanVerificationOtpService> otpService;
    private final Provider<MtanVerificationIakService> iakService;
    private final Provider<PrincipalInfo> user;
    private final Provider<AuthenticationMethod> authMethod;
    /**
     * Holds the OTP case sensitivity, the resend mode and how many phone digits stay visible when
     * masked. It is also handed to each new session.
     */
    private final MtanVerificationSettings settings;
    private final HelpdeskLogger helpdeskLogger;

    @SuppressWarnings("ParameterNumber")
    @Inject
    public MtanVerificationStepImpl(Provider<MtanVerificationStepSession> session,
                                    Provider<ValueProvider<String>> phoneNumber,
                                    Provider<OneTimePasswordFactory> otpFactory,
                                    Provider<MtanVerificationOtpService> otpService,
                                    Provider<MtanVerificationIakService> iakService,
                                    Provider<PrincipalInfo> user,
                                    Provider<AuthenticationMethod> authMethod,
                                    MtanVerificationSettings settings,
                                    HelpdeskLogger helpdeskLogger) {
        this.session = session;
        this.phoneNumber = phoneNumber;
        this.otpFactory = otpFactory;
        this.otpService = otpService;
        this.iakService = iakService;
        this.user = user;
        this.authMethod = authMethod;
        this.settings = settings;
        this.helpdeskLogger = helpdeskLogger;
    }

    @Override
    public Optional<StepSession> createSession() {
        // A fresh session is built from the settings on every call; the step's progress lives only
        // in the session.
        return Optional.of(new MtanVerificationStepSession(settings));
    }

    @Override
    public AuthenticationStepResult initialize() {
        // isBlank also covers null, so a missing number and an empty one take the same path.
        String number = phoneNumber.get().getValue();
        // Without a number or, when required, without an IAK the verification cannot be
        // completed, so no SMS is sent and the step fails without counting as a failed factor.
        if (StringUtils.isBlank(number)) {
            log("Unable to send mTAN verification OTP since no mobile number is available.");
            return noValidToken();
        }
        if (iakService.get().isIakMissing()) {
            log("Unable to start mTAN verification since no IAK is available.");
            return noValidToken();
        }

        // The OTP is stored before sending, so the session holds it even if sending throws.
        OneTimePassword otp = otpFactory.get().createOneTimePassword();
        // Also records the number, which resendOtp and maskedPhoneNumber later read back with
        // orElseThrow.
        session.get().startOtpVerification(number, otp);
        sendSms(number, otp);
        // otpRequired reads the masked number from the session, which is why startOtpVerification
        // must come before it.
        return otpRequired(stepResultFactory().stay(MTAN_REGISTRATION_OTP_REQUIRED));
    }

    @Override
    public AuthenticationStepResult verifyOtp(UnverifiedOtp unverifiedOtp) {
        // Guards against calls made before initialize or outside the OTP stage. The OTP is then
        // read with orElseThrow, relying on the session holding one whenever the check is
        // expected.
        if (!session.get().isOtpCheckExpected()) {
            return stepResultFactory().failDueToUnexpectedCall("mTAN verification OTP check not expected").build();
        }
        // The flag passed to the equality strategy is the negation of isOtpCaseSensitive. The
        // switch has no default, so every verification outcome must be listed here.
        return switch (session.get().getOtp().orElseThrow()
                .verify(unverifiedOtp, OtpEqualityStrategy.equalityStrategy(!settings.isOtpCaseSensitive()))) {
            case SUCCESS -> correctOtp();
            case WRONG_VALUE -> incorrectOtp();
            case EXPIRED -> expiredOtp();
        };
    }

    private AuthenticationStepResult correctOtp() {
        log("mTAN verification OTP for mobile number %s was correct", maskedPhoneNumber());
        // Without IAK verification the state stays OTP_REQUIRED and the step is done.
        session.get().requireIakIfConfigured();
        // When an IAK is required, the step stays and asks for it. otpRequired is not used, so
        // neither the resend nor the number attribute is added.
        if (session.get().isIakCheckExpected()) {
            return stepResultFactory().stay(MTAN_REGISTRATION_IAK_REQUIRED).build();
        }
        return stepResultFactory().success().build();
    }

    private AuthenticationStepResult incorrectOtp() {
        // The attempt is counted before the check, as in the mTAN authentication step.
        session.get().increaseFailedAttempts();
        // Example: if the session allows three attempts, the third wrong entry raises the count to
        // three. If hasMoreOtpAttempts is then false, the step ends with a final MTAN_OTP_WRONG
        // instead of a retry.
        if (!session.get().hasMoreOtpAttempts()) {
            log("mTAN verification OTP was incorrect - no retry allowed");
            return stepResultFactory().fail(MTAN_OTP_WRONG).build();
        }
        log("mTAN verification OTP was incorrect - allowing retry");
        // The retry adds the resend possibility and the masked number again, so the OTP page has
        // what it showed before.
        return otpRequired(stepResultFactory().failRetry(MTAN_OTP_WRONG, MTAN_REGISTRATION_OTP_REQUIRED));
    }

    /**
     * Expiry ends the step without counting a failed attempt.
     */
    private AuthenticationStepResult expiredOtp() {
        log("mTAN verification OTP has expired");
        return stepResultFactory().fail(MTAN_OTP_EXPIRED).build();
    }

    @Override
    public AuthenticationStepResult verifyIak(Iak iak) {
        // Refused unless the session expects an IAK check, which includes every call made before a
        // correct OTP.
        if (!session.get().isIakCheckExpected()) {
            return stepResultFactory().failDueToUnexpectedCall("IAK check not expected").build();
        }
        if (iakService.get().checkIak(iak)) {
            log("IAK for mTAN verification was correct");
            return stepResultFactory().success().build();
        }
        // Wrong IAKs use the same failed-attempt count as wrong OTPs.
        session.get().increaseFailedAttempts();
        // OTP and IAK mistakes use up the same budget: two wrong OTPs and then one wrong IAK count
        // as three failed attempts.
        if (!session.get().hasMoreOtpAttempts()) {
            log("IAK for mTAN verification was incorrect - no retry allowed");
            return stepResultFactory().fail(IAK_WRONG).build();
        }
        log("IAK for mTAN verification was incorrect - allowing retry");
        // Built directly, without the resend and number attributes that otpRequired adds to OTP
        // results.
        return stepResultFactory().failRetry(IAK_WRONG, MTAN_REGISTRATION_IAK_REQUIRED).build();
    }

    @Override
    public AuthenticationStepResult isResendOtpPossible() {
        if (!session.get().isOtpCheckExpected()) {
            return stepResultFactory().failDueToUnexpectedCall("no mTAN verification OTP to resend").build();
        }
        // Only reports whether a resend is possible. It stays on the OTP page and changes no
        // counter.
        return stepResultFactory().stay(MTAN_REGISTRATION_OTP_REQUIRED)
                .resultData(MtanOtpResendPossible.of(session.get().isResendPossible()))
                .build();
    }

    @Override
    public AuthenticationStepResult resendOtp() {
        if (!session.get().isOtpCheckExpected()) {
            return stepResultFactory().failDueToUnexpectedCall("no mTAN verification OTP to resend").build();
        }
        // The limit is checked before the counter is raised, so a refused resend leaves the
        // count and the current OTP unchanged.
        if (!session.get().isResendPossible()) {
            log("Not resending mTAN verification OTP because max number of resends reached");
            return otpRequired(stepResultFactory().failRetry(MTAN_OTP_RESEND_REFUSED, MTAN_REGISTRATION_OTP_REQUIRED));
        }
        // The counter is raised first, then the new OTP replaces the old one in the session before
        // sending, so the session holds the OTP that was sent.
        session.get().increaseNumResends();
        OneTimePassword otp = renewOtp(session.get().getOtp().orElseThrow());
        session.get().replaceOtp(otp);
        // The number comes from the session, not from the provider, so a resend goes to the number
        // stored when the first SMS was sent.
        sendSms(session.get().getNumber().orElseThrow(), otp);
        return otpRequired(stepResultFactory().stay(MTAN_REGISTRATION_OTP_REQUIRED));
    }

    /**
     * With resendSameOtp the current value is sent again with a fresh validity, otherwise a new
     * value replaces it.
     */
    private OneTimePassword renewOtp(OneTimePassword currentOtp) {
        if (settings.isResendSameOtp()) {
            return currentOtp.renewValidity();
        }
        return otpFactory.get().createOneTimePassword();
    }

    private void sendSms(String number, OneTimePassword otp) {
        // The helpdesk log gets only the masked number; the info log below names the user but not
        // the number.
        log("Sending mTAN verification OTP to mobile number %s", PhoneUtils.maskPhoneNumber(number,
                settings.getVisiblePhoneNumberDigits()));
        // Only the OTP value is passed on to the SMS service, wrapped with the number as an mTAN
        // item.
        otpService.get().sendVerificationSms(otp.value(), SimpleMtanItem.fromNumber(number));
        LOG.info("Sent SMS with mTAN verification OTP to user " + LogUtil.logSafeQuote(userId().getValue()));
    }

    /**
     * Adds whether a resend is possible and the masked number the OTP was sent to.
     */
    private AuthenticationStepResult otpRequired(AuthenticationStepResultBuilder builder) {
        // Both attributes read the session, so this must only run after startOtpVerification has
        // stored a number; maskedPhoneNumber throws otherwise.
        return builder
                .addAdditionalAttribute(RESEND_POSSIBLE_ATTRIBUTE, session.get().isResendPossible())
                .addAdditionalAttribute(PHONE_NUMBER_ATTRIBUTE, maskedPhoneNumber())
                .build();
    }

    private AuthenticationStepResult noValidToken() {
        // Used for both a missing number and a missing IAK, so the caller sees the same
        // NO_VALID_TOKEN error in either case.
        return stepResultFactory()
                .fail(AuthenticationFlowStep.GeneralAuthenticationStepError.NO_VALID_TOKEN)
                .isFailedFactor(false)
                .build();
    }

    private String maskedPhoneNumber() {
        // orElseThrow makes a call before the session holds a number throw NoSuchElementException.
        // The second argument sets how many digits stay readable.
        return PhoneUtils.maskPhoneNumber(session.get().getNumber().orElseThrow(),
                settings.getVisiblePhoneNumberDigits());
    }

    private void log(String message, Object... args) {
        // Every helpdesk entry carries the user id, so any log call fails with FailureException
        // while the identity is unknown.
        helpdeskLogger.log(userId(), message, args);
    }

    private UserId userId() {
        return user.get().getKnownIdentity()
                .orElseThrow(() -> new FailureException("User identity must be known"))
                .id();
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }

    @Override
    public String getDescription() {
        return "mTAN Verification Step";
    }

    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // A new factory is made on every call, always for the OTP_MTAN factor detail, so every
        // result of this step is attributed to that factor.
        return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.OTP_MTAN);
    }
}
