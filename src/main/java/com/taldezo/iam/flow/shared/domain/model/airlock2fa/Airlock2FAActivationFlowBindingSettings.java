/*
 * Settings holding how long an activation flow binding token stays valid.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import java.time.Duration;

public record Airlock2FAActivationFlowBindingSettings(Duration flowBindingTokenValidity) {


}
