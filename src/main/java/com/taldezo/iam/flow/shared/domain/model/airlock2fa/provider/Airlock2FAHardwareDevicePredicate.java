/*
 * Matches a device exactly when its type is the HARDWARE constant, without looking at the user's
 * other devices; it holds no state and is built through its injectable no-argument constructor.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceType;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.Airlock2FAHardwareDevicePredicateConfig;

import jakarta.inject.Inject;

/**
 * Airlock2FADevicePredicate to exclude app devices
 */
@LogicForConfig(Airlock2FAHardwareDevicePredicateConfig.class)
public final class Airlock2FAHardwareDevicePredicate implements Airlock2FADeviceWithoutContextPredicate {

    @Inject
    public Airlock2FAHardwareDevicePredicate() {
    }

    @Override
    public boolean deviceWithoutContextMatchesCriteria(final Airlock2FADeviceInformation device) {
        // Identity comparison fits enum constants; a device with a null type simply yields false
        // instead of throwing.
        return device.getDeviceType() == Airlock2FADeviceType.HARDWARE;
    }
}
