/*
 * Matches a device when its type equals the type of any entry in Airlock2FAAppDeviceType, without
 * looking at the user's other devices. It holds no state, and its no-argument constructor lets
 * injection create it.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAppDeviceType;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceType;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.Airlock2FAAppDevicePredicateConfig;

import jakarta.inject.Inject;

import java.util.Arrays;

/**
 * Airlock2FADevicePredicate to exclude hardware devices
 */
@LogicForConfig(Airlock2FAAppDevicePredicateConfig.class)
public final class Airlock2FAAppDevicePredicate implements Airlock2FADeviceWithoutContextPredicate {

    @Inject
    public Airlock2FAAppDevicePredicate() {
    }

    @Override
    public boolean deviceWithoutContextMatchesCriteria(final Airlock2FADeviceInformation device) {
        Airlock2FADeviceType deviceType = device.getDeviceType();
        // Uses identity comparison on the type each entry maps to, so a device type that no entry
        // maps to yields false.
        return Arrays.stream(Airlock2FAAppDeviceType.values()).anyMatch(d -> d.getType() == deviceType);
    }

}
