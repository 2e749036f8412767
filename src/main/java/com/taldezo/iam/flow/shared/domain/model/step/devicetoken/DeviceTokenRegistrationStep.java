/*
 * Flow step contract for registering a device token from an optional serial and label plus a
 * public key given as string pairs.
 */
package com.taldezo.iam.flow.shared.domain.model.step.devicetoken;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import java.util.Map;
import java.util.Optional;

public interface DeviceTokenRegistrationStep extends FlowStep {

  StepResult registerDeviceToken(Optional<String> serial, Optional<String> label, Map<String, String> publicKey);
}
