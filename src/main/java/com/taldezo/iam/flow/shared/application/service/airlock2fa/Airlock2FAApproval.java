/*
 * Maps each Airlock 2FA approval call onto the matching Airlock2FAApprovalStep method. The public
 * methods differ only in the function they build: calls with arguments capture them in lambdas,
 * and the rest use method references. All of them go through executeStepMethod, which gets the
 * current or a new flow and runs the function for Airlock2FAApprovalStep. The class holds no state
 * except the provider, so the order of OTP, polling, device and offline calls is decided by the
 * step.
 */
package com.taldezo.iam.flow.shared.application.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAApprovalStep;

import jakarta.inject.Inject;

import java.util.function.Function;

/**
 * Application service that forwards Airlock 2FA message approval calls to the flow's
 * Airlock2FAApprovalStep.
 */
public final class Airlock2FAApproval {

    private final FlowProvider flowProvider;

    @Inject
    public Airlock2FAApproval(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    /**
     * The OTP is forwarded as given; this class does no format check.
     */
    public FlowResult checkOtp(Airlock2FAOtp otp) {
        return executeStepMethod(step -> step.checkOtp(otp));
    }

    public FlowResult retrieveOfflineQrCode() {
        return executeStepMethod(Airlock2FAApprovalStep::retrieveOfflineQrCode);
    }

    public FlowResult retrieveMobileOnlyChallenge() {
        return executeStepMethod(Airlock2FAApprovalStep::retrieveMobileOnlyChallenge);
    }

    /**
     * queryOnly is forwarded unchanged; what it changes is decided by the step.
     */
    public FlowResult pollOnlineValidation(boolean queryOnly) {
        return executeStepMethod(step -> step.pollOnlineValidation(queryOnly));
    }

    public FlowResult switchToOffline() {
        return executeStepMethod(Airlock2FAApprovalStep::switchToOffline);
    }

    public FlowResult listDevices() {
        return executeStepMethod(Airlock2FAApprovalStep::listDevices);
    }

    /**
     * The device id is forwarded as given; this class does not check that it is among the listed
     * devices.
     */
    public FlowResult selectDevice(Airlock2FADeviceId deviceId) {
        return executeStepMethod(step -> step.selectDevice(deviceId));
    }

    public FlowResult checkPasscode(Airlock2FAPasscode passcode) {
        return executeStepMethod(step -> step.checkPasscode(passcode));
    }

    /**
     * This is the single place where the step type is named, so changing it here affects all eight
     * public calls at once.
     */
    private FlowResult executeStepMethod(Function<Airlock2FAApprovalStep, StepResult> stepMethod) {
        return flowProvider.getCurrentOrStartNew().execute(stepMethod, Airlock2FAApprovalStep.class);
    }
}
