/*
 * Matches a device only when the given list holds exactly one entry and that entry's ID equals the
 * device's ID, so the result depends on the list passed in.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.Airlock2FASingleDevicePredicateConfig;

import jakarta.inject.Inject;

import java.util.List;

/**
 * This predicate only matches the device if the user has exactly one 2FA device
 */
@LogicForConfig(Airlock2FASingleDevicePredicateConfig.class)
public final class Airlock2FASingleDevicePredicate implements Airlock2FADevicePredicate {

    @Inject
    public Airlock2FASingleDevicePredicate() {
    }

    @Override
    public boolean deviceMatchesCriteria(final Airlock2FADeviceInformation device, final List<Airlock2FADeviceInformation> allDevices) {
        final List<Airlock2FADeviceId> allDeviceIds = allDevices.stream().map(Airlock2FADeviceInformation::getId).toList();
        // Example: list [A] with device A gives true; [A, B] gives false for both; an empty list
        // gives false because its size is 0.
        return allDeviceIds.size() == 1 && allDeviceIds.contains(device.getId());
    }

}
