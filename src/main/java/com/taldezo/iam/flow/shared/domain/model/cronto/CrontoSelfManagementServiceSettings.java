/*
 * Holds two self-management flags: whether all devices may be disabled and whether a deactivation
 * challenge is provided.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class CrontoSelfManagementServiceSettings {
	boolean userCanDisableAllDevices;
	boolean provideDeactivationChallenge;
}
