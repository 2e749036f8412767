/*
 * Cronto authentication step that shows a simulated challenge but never accepts a response:
 * checkOtp ignores the submitted value and only counts tries, failing for good once the session
 * says so. createSession builds the session from the settings' retry limit and a simulated
 * challenge from the Cronto handler. initialize and retrieveChallenge keep the flow on the
 * OTP-required action, and retrieveChallenge also returns the session's challenge mapped to a
 * client payload. The push, online-validation and offline-switch calls each end in an
 * unexpected-call failure. Every result comes from a factory tagged with the CRAM_CRONTO factor
 * detail.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.cronto.CrontoCheckingSettings;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.misc.impl.cronto.SimulatedCrontoChallenge;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoAuthChallenge;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoCheckingStep;
import com.taldezo.iam.publicselfservice.application.configuration.steps.CrontoPublicSelfServiceApprovalStealthStepConfig;
import com.taldezo.iam.publicselfservice.domain.model.flow.session.CrontoApprovalStealthStepSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Collections;
import java.util.Optional;

@LogicForConfig(CrontoPublicSelfServiceApprovalStealthStepConfig.class)
@Builder
public class CrontoApprovalStealthStep implements CrontoCheckingStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoApprovalStealthStep.class);

    private final CrontoCheckingSettings settings;
    private final Provider<AuthenticationMethod> authMethod;
    /**
     * The try count and current challenge live in this session and are read through the provider
     * on each call, so they persist across separate step calls.
     */
    private final Provider<CrontoApprovalStealthStepSession> stepSession;

    @Inject
    public CrontoApprovalStealthStep(CrontoCheckingSettings settings,
                                     Provider<AuthenticationMethod> authMethod,
                                     Provider<CrontoApprovalStealthStepSession> stepSession) {
        this.settings = settings;
        this.authMethod = authMethod;
        this.stepSession = stepSession;
    }

    public Optional<StepSession> createSession() {
        // The retry budget is taken from the settings, and the simulated challenge is generated
        // here when the session is created, not on each retrieveChallenge call.
        return Optional.of(new CrontoApprovalStealthStepSession(settings.getMaxResponseRetries(),
                                                                settings.getCrontoHandler().createSimulatedChallenge()));
    }

    @Override
    public AuthenticationStepResult initialize() {
        // Only signals that an OTP is needed; the cryptogram the user must see is delivered
        // separately by retrieveChallenge.
        return stepResultFactory().stay(CrontoAuthStepActions.CRONTO_OTP_REQUIRED).build();
    }

    @Override
    public AuthenticationStepResult checkOtp(CrontoOtp otp) {
        // The try is counted before the check, so the attempt just submitted already counts toward
        // the limit; the OTP itself is never compared.
        stepSession.get().increaseNumberOfTries();
        if (stepSession.get().isFailedDefinitely()) {
            // A final failure ends the step; otherwise failRetry reports the same wrong-OTP error
            // while asking again for an OTP, so the user sees no difference until the limit is
            // hit.
            return stepResultFactory().fail(CrontoAuthStepErrors.CRONTO_OTP_WRONG).build();
        } else {
            return stepResultFactory().failRetry(CrontoAuthStepErrors.CRONTO_OTP_WRONG,
                                                 CrontoAuthStepActions.CRONTO_OTP_REQUIRED).build();
        }
    }

    @Override
    public AuthenticationStepResult retrieveChallenge() {
        return stepResultFactory().stay(CrontoAuthStepActions.CRONTO_OTP_REQUIRED)
                                  .resultData(mapSimulatedChallengeToAuthChallenge(stepSession.get().getCurrentChallenge()))
                                  .build();
    }

    @Override
    public AuthenticationStepResult pollOnlineValidation(boolean queryOnly) {
        // Every challenge this step hands out has online validation set to false (see the mapping
        // below), so a poll is treated as an unexpected call.
        return stepResultFactory().failDueToUnexpectedCall("Online Validation impossible, since push is always disabled in the " +
                "Cronto factor stealth step.").build();
    }

    @Override
    public AuthenticationStepResult getPushDeviceChoices() {
        return stepResultFactory().failDueToUnexpectedCall("Push device choice impossible, as push is always disabled in the Cronto " +
                                                                   "factor stealth step.")
                                  .build();
    }

    @Override
    public AuthenticationStepResult selectPushDevice(String id) {
        return stepResultFactory().failDueToUnexpectedCall("Push device selection impossible, as push is always disabled in the " +
                                                                   "Cronto factor stealth step.")
                                  .build();
    }

    @Override
    public AuthenticationStepResult selectOfflineAuthentication() {
        // The step only ever runs offline, so there is nothing to switch away from.
        return stepResultFactory().failDueToUnexpectedCall("Switch to offline impossible, as the Cronto factor stealth step should " +
                "never allow online authentication.").build();
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }


    public String getDescription() {
        return "Cronto Factor Stealth Step";
    }

    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // All results built by this step pass through here, which tags them with the CRAM_CRONTO
        // factor detail.
        return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.CRAM_CRONTO);
    }

    /**
     * Copies only the screen cryptogram and the raw challenge string; push and online validation
     * are switched off and the push device list is empty, which matches the methods above that
     * reject those actions.
     */
    private static CrontoAuthChallenge mapSimulatedChallengeToAuthChallenge(SimulatedCrontoChallenge challenge) {
        return CrontoAuthChallenge.builder()
                                  .base64Cryptogram(challenge.getCryptogramForScreen().base64image())
                                  .secureChannelChallenge(challenge.getRawChallengeString())
                                  .onlineValidation(false)
                                  .pushed(false)
                                  .pushLoginId(Optional.empty())
                                  .pushDevices(Collections.emptyList())
                                  .build();
    }

}
