/*
 * Runs one mTAN authentication step by turning outcomes from the mTAN checking service into step
 * results that stay on a prompt, ask for a retry, fail or succeed. initialize checks whether the
 * principal can use mTAN and whether a phone number must be chosen first. After that,
 * selectMtanToken, checkOtp, resendOtp and the query methods work against the per-step session,
 * which records whether an OTP exists and which number was chosen. Number choice is refused once
 * an OTP exists or a number is already selected, and OTP checks and resend queries are refused
 * before an OTP exists. Every result comes from a factory tagged with the mTAN OTP factor detail.
 */
package com.taldezo.iam.flow.shared.domain.model.mtan;

import static com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep.MtanAuthStepActions.MTAN_OTP_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep.MtanAuthStepActions.MTAN_TOKEN_CHOICE_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep.MtanAuthStepErrors.MTAN_OTP_EXPIRED;
import static com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep.MtanAuthStepErrors.MTAN_OTP_RESEND_REFUSED;
import static com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep.MtanAuthStepErrors.MTAN_OTP_WRONG;
import static com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep.MtanAuthStepErrors.MTAN_TOKEN_CHOICE_FAILED;
import static com.taldezo.iam.flow.shared.domain.service.mtan.MtanOtpCheckingServiceImpl.CheckOtpResult.OTP_EXPIRED;
import static com.taldezo.iam.flow.shared.domain.service.mtan.MtanOtpCheckingServiceImpl.CheckOtpResult.OTP_WRONG_RETRY;
import static com.taldezo.iam.flow.shared.domain.service.mtan.MtanOtpCheckingServiceImpl.CheckOtpResult.SUCCESS;
import static com.taldezo.iam.flow.shared.domain.service.mtan.MtanOtpCheckingServiceImpl.NewMtanAuthentication.SELECT_MTAN_TOKEN;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.MtanChoiceToken;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.application.configuration.mtan.CommonMtanApprovalStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.mtan.MtanOtpCheckConfigSpec;
import com.taldezo.iam.flow.shared.domain.service.mtan.MtanOtpCheckingService;
import com.taldezo.iam.flow.shared.domain.service.mtan.MtanOtpCheckingServiceImpl.CheckOtpResult;
import com.taldezo.iam.flow.shared.domain.service.mtan.MtanOtpCheckingServiceImpl.NewMtanAuthentication;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The {@link MtanOtpCheckingStep} implementation.
 */
@Builder
@LogicForConfig(CommonMtanApprovalStepConfig.class)
public class MtanOtpCheckingStepImpl implements MtanOtpCheckingStep {

    /**
     * Keys of the additional attributes that describe each offered phone number to the client;
     * toChoiceMap writes one map per choice using them.
     */
    private static final String NUMBER_CHOICES_ATTRIBUTE = "numberChoices";
    private static final String CHOICE_ID_KEY = "id";
    private static final String CHOICE_NUMBER_KEY = "number";
    private static final String CHOICE_LABEL_KEY = "label";
    private static final String CHOICE_DEFAULT_DEVICE_KEY = "defaultNumber";

    /**
     * Collaborators are held as Providers and fetched through get() on each use rather than
     * resolved once at construction.
     */
    private final Provider<MtanOtpCheckingService> service;
    private final Provider<MtanOtpCheckConfigSpec> mtanAuthenticationConfig;
    private final Provider<MtanOtpCheckingSession> stepSession;
    private final Provider<AuthenticationMethod> authMethod;

    @Inject
    public MtanOtpCheckingStepImpl(Provider<MtanOtpCheckingService> service,
                                   Provider<MtanOtpCheckConfigSpec> mtanAuthenticationConfig,
                                   Provider<MtanOtpCheckingSession> stepSession,
                                   Provider<AuthenticationMethod> authMethod) {
        this.service = service;
        this.mtanAuthenticationConfig = mtanAuthenticationConfig;
        this.stepSession = stepSession;
        this.authMethod = authMethod;
    }

    /**
     * Derives the session limits from config: maxAttempts is one above the configured wrong-check
     * count (3 allowed wrong checks give 4), while the resend limit is copied unchanged.
     */
    public Optional<StepSession> createSession() {
        return Optional.of(MtanOtpCheckingSession.builder()
                .maxAttempts(mtanAuthenticationConfig.get().getMaxWrongOtpChecks() + 1)
                .maxRetransmissions(mtanAuthenticationConfig.get().getMaxOtpResends())
                .build());
    }

    @Override
    public AuthenticationStepResult initialize() {
        // A principal without usable mTAN fails with NO_VALID_TOKEN, but isFailedFactor(false)
        // keeps this from being recorded as a failed factor.
        if (!service.get().isApplicableForPrincipal()) {
            return stepResultFactory()
                    .fail(AuthenticationFlowStep.GeneralAuthenticationStepError.NO_VALID_TOKEN)
                    .isFailedFactor(false)
                    .build();
        }

        // Only SELECT_MTAN_TOKEN leads to the number-choice prompt; any other outcome goes
        // straight to the OTP prompt.
        NewMtanAuthentication newAuthentication = service.get().startMtanAuthentication();
        if (newAuthentication == SELECT_MTAN_TOKEN) {
            // Stays on the step awaiting a choice and attaches the choices as plain maps built by
            // toAdditionalAttribute.
            return stepResultFactory().stay(MTAN_TOKEN_CHOICE_REQUIRED)
                    .addAdditionalAttribute(NUMBER_CHOICES_ATTRIBUTE, toAdditionalAttribute(service.get().getMtanChoices()))
                    .build();
        }
        return mtanOtpRequired();
    }

    @Override
    public AuthenticationStepResult checkOtp(UnverifiedOtp otp) {
        // Without a sent OTP there is nothing to compare, so the call is treated as out of order.
        if (!stepSession.get().hasOtp()) {
            return stepResultFactory()
                    .failDueToUnexpectedCall("mTAN OTP check not possible, no OTP sent")
                    .build();
        }

        // OTP_WRONG_RETRY keeps the user on the prompt with MTAN_OTP_WRONG, and SUCCESS completes
        // the step; any other result ends the step, reported as MTAN_OTP_EXPIRED for OTP_EXPIRED
        // and as MTAN_OTP_WRONG otherwise.
        CheckOtpResult result = service.get().checkOtp(otp);
        if (result == OTP_WRONG_RETRY) {
            return mtanOtpRequired(MTAN_OTP_WRONG);
        } else if (result == SUCCESS) {
            return stepResultFactory().success().build();
        }

        return stepResultFactory()
                .fail(result == OTP_EXPIRED ? MTAN_OTP_EXPIRED : MTAN_OTP_WRONG)
                .build();
    }

    @Override
    public AuthenticationStepResult getNumberChoice() {
        // The choices can be listed only before an OTP exists, because an OTP is tied to the
        // number it was sent to.
        if (stepSession.get().hasOtp()) {
            return stepResultFactory()
                    .failDueToUnexpectedCall("mTAN number choice not possible, OTP already sent")
                    .build();
        }

        List<MtanChoiceToken> mtanChoices = service.get().getMtanChoices();

        // Unlike initialize, this returns the choices as typed result data (MtanNumberChoices)
        // rather than as additional attributes.
        return stepResultFactory()
                .stay(MTAN_TOKEN_CHOICE_REQUIRED)
                .resultData(new MtanNumberChoices(mtanChoices))
                .build();
    }

    @Override
    public AuthenticationStepResult selectMtanToken(String mtanTokenId) {
        // Refused when the session offers no choices or already holds a selection, so a number can
        // be picked only once.
        if (stepSession.get().getMtanChoices().isEmpty() || stepSession.get().getSelectedChoice().isPresent()) {
            return stepResultFactory()
                    .failDueToUnexpectedCall("mTAN number choice unexpected")
                    .build();
        }

        // A successful selection moves on to the OTP prompt. A failed one uses failRetry to stay
        // in the choice state and sends the list again so that the client can retry.
        boolean selectionSuccessful = service.get().selectMtanToken(mtanTokenId);
        if (selectionSuccessful) {
            return mtanOtpRequired();
        } else {
            return stepResultFactory()
                    .failRetry(MTAN_TOKEN_CHOICE_FAILED, MTAN_TOKEN_CHOICE_REQUIRED)
                    .addAdditionalAttribute(NUMBER_CHOICES_ATTRIBUTE, toAdditionalAttribute(service.get().getMtanChoices()))
                    .build();
        }
    }

    @Override
    public AuthenticationStepResult resendOtp() {
        // A refused resend does not end the step; the user stays on the OTP prompt, flagged with
        // MTAN_OTP_RESEND_REFUSED.
        boolean resendSuccessful = service.get().resendOtp();
        if (resendSuccessful) {
            return mtanOtpRequired();
        } else {
            return mtanOtpRequired(MTAN_OTP_RESEND_REFUSED);
        }
    }

    @Override
    public AuthenticationStepResult resendOtpPossible() {
        // Asking about a resend only makes sense once an OTP was sent.
        if (!stepSession.get().hasOtp()) {
            return stepResultFactory().failDueToUnexpectedCall("no OTP to resend").build();
        }
        return stepResultFactory()
                .stay(MTAN_OTP_REQUIRED)
                .resultData(resendPossible())
                .build();
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }

    public String getDescription() {
        return "mTAN Authentication Step";
    }

    /**
     * Builds the shared OTP prompt with the resend flag and the masked target number; it requires
     * a selected choice in the session, otherwise maskedPhoneNumber throws NoSuchElementException.
     */
    private AuthenticationStepResult mtanOtpRequired() {
        return stepResultFactory().stay(MTAN_OTP_REQUIRED)
                .addAdditionalAttribute("resendPossible", service.get().resendOtpPossible())
                .addAdditionalAttribute("phoneNumber", maskedPhoneNumber())
                .build();
    }

    /**
     * Carries the same attributes as the plain prompt, but as failRetry with the given error, so
     * the client shows the OTP prompt again together with the error.
     */
    private AuthenticationStepResult mtanOtpRequired(MtanAuthStepErrors error) {
        return stepResultFactory().failRetry(error, MTAN_OTP_REQUIRED)
                .addAdditionalAttribute("resendPossible", service.get().resendOtpPossible())
                .addAdditionalAttribute("phoneNumber", maskedPhoneNumber())
                .build();
    }

    private static List<Map<String, Object>> toAdditionalAttribute(List<MtanChoiceToken> choices) {
        return choices.stream()
                .map(MtanOtpCheckingStepImpl::toChoiceMap)
                .toList();
    }

    /**
     * Produces, for example, {id, number: masked phone, label, defaultNumber: true}; the label key
     * is left out entirely when the token has no label.
     */
    private static Map<String, Object> toChoiceMap(MtanChoiceToken choice) {
        Map<String, Object> map = new HashMap<>();
        map.put(CHOICE_ID_KEY, choice.getId());
        map.put(CHOICE_NUMBER_KEY, choice.getMaskedPhoneNumber());
        choice.getLabel().ifPresent(label -> map.put(CHOICE_LABEL_KEY, label));
        map.put(CHOICE_DEFAULT_DEVICE_KEY, choice.isPreSelected());
        return map;
    }

    /**
     * orElseThrow makes a missing selected choice fail loudly instead of sending an empty number.
     */
    private String maskedPhoneNumber() {
        return stepSession.get().getSelectedChoice().orElseThrow().getMaskedPhoneNumber();
    }

    private MtanOtpResendPossible resendPossible() {
        return MtanOtpResendPossible.of(service.get().resendOtpPossible());
    }

    /**
     * Every result of this step is tagged with the OTP_MTAN factor detail.
     */
    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.OTP_MTAN);
    }
}
