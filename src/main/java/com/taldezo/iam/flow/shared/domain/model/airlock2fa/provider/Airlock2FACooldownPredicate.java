/*
 * Matches a device only when a cooldown duration is configured and the device reports being in its
 * cooldown period for that duration; the user's other devices are ignored.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.Airlock2FACooldownPredicateConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(Airlock2FACooldownPredicateConfig.class)
public final class Airlock2FACooldownPredicate implements Airlock2FADeviceWithoutContextPredicate {

    /**
     * Settings come through a Provider that is read on every evaluation, so the configuration
     * current at call time is used.
     */
    private final Provider<Airlock2FASettings> settings;

    @Inject
    public Airlock2FACooldownPredicate(Provider<Airlock2FASettings> settings) {
        this.settings = settings;
    }

    @Override
    public boolean deviceWithoutContextMatchesCriteria(Airlock2FADeviceInformation device) {
        // With no cooldown duration set, the Optional stays empty and the result is false, so no
        // device matches.
        return settings.get()
                .getCooldownDuration()
                .map(device::isInCooldownPeriod)
                .orElse(false);
    }
}
