/*
 * Exposes device IDs by delegating each call to the customizable provider, adding only its own
 * description built from the injected settings. The settings are read just for that description
 * and are not consulted when device IDs are produced.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceIdsProvider;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceIdsProviderSettings;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.DefaultAirlock2FADeviceIdsProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

@LogicForConfig(DefaultAirlock2FADeviceIdsProviderConfig.class)
public final class DefaultAirlock2FADeviceIdsProvider implements Airlock2FADeviceIdsProvider {

    private final Provider<CustomizableAirlock2FADeviceIdsProvider> deviceIdProvider;
    private final Provider<Airlock2FADeviceIdsProviderSettings> settings;

    @Inject
    DefaultAirlock2FADeviceIdsProvider(
            Provider<CustomizableAirlock2FADeviceIdsProvider> deviceIdProvider,
            Provider<Airlock2FADeviceIdsProviderSettings> settings
    ) {
        this.deviceIdProvider = deviceIdProvider;
        this.settings = settings;
    }

    @Override
    public List<Airlock2FADeviceId> deviceIds() {
        // A new delegate is obtained from the Provider on each call, so its predicates and user
        // lookup reflect the current context.
        return deviceIdProvider.get().deviceIds();
    }

    @Override
    public String description() {
        // Example: a settings description "X" with the cooldown flag set gives "X with Respect
        // Cooldown Period = true".
        return String.format(
                "%s with %s = %s",
                settings.get().description(),
                "Respect Cooldown Period",
                settings.get().respectCooldownPeriod()
        );
    }
}
