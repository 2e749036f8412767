package com.taldezo.iam.selfservice.application.configuration.step;

import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;

/**
 * Marks the steps that select the Airlock 2FA device a protected self-service flow works on (the
 * delete and edit initiation steps). A flow that deletes a device or changes its display name must
 * start with such a step.
 */
public interface Airlock2FADeviceSelectStep extends StepConfigForSelfServiceFlows {
}
