/*
 * Holds how long a recovery flow binding token stays valid.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import java.time.Duration;

public record Airlock2FARecoveryFlowBindingSettings(Duration flowBindingTokenValidity) {}
