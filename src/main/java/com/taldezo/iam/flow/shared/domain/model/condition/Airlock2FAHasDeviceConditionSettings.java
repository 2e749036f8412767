package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceSettings;

/**
 *  Settings used by the Airlock 2FA device condition.
 *
 * @param bypassModeEnabled   whether bypass mode is enabled
 * @param deviceSettings      device settings (cooldown, payload encryption)
 */
public record Airlock2FAHasDeviceConditionSettings(boolean bypassModeEnabled, Airlock2FADeviceSettings deviceSettings) {

}
