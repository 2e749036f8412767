/*
 * Declares a flow step whose selectDevice action takes an Airlock 2FA device ID and returns the
 * resulting step outcome.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Selects an Airlock 2FA device.
 */
public interface Airlock2FADeviceSelectionStep extends FlowStep {

	StepResult selectDevice(Airlock2FADeviceId deviceId);
}
