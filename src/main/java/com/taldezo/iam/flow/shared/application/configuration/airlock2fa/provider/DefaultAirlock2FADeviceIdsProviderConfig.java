/*
 * Extends the Airlock 2FA device ids provider config with a preconfigured customizable provider
 * config that implementations supply.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

import com.taldezo.iam.airlock2fa.api.application.configuration.Airlock2FADeviceIdsProviderConfig;

public interface DefaultAirlock2FADeviceIdsProviderConfig extends Airlock2FADeviceIdsProviderConfig {
  CustomizableAirlock2FADeviceIdsProviderConfig getPreconfiguredProviderConfig();
}
