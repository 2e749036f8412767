/*
 * Converts a set of remaining second factors and devices to and from a MapifiedValues map, and
 * back again. It stores factors as a list of names and each device as the map produced by
 * Airlock2FAAuthDeviceMapifier. The two static methods share the three key constants, so both
 * directions stay in step.
 */
package com.taldezo.iam.flow.shared.domain.model.mapification;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDeviceMapifier;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADevices;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorPriority;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FARemainingFactorsAndDevices;

public class Airlock2FARemainingFactorsAndDevicesMapifier {

    /**
     * These keys are the field names in stored maps, so renaming one stops demapify from reading
     * values written under the old name.
     */
    private static final String FACTORS_KEY = "factors";
    private static final String REMAINING_DEVICES_KEY = "remainingDevices";
    private static final String DEVICES_IN_COOLDOWN_KEY = "devicesInCooldown";

    /**
     * Empty collections are left out of the map entirely, so demapify must accept missing keys.
     * Factors are stored by enum constant name.
     */
    public static MapifiedValues mapify(Airlock2FARemainingFactorsAndDevices remainingFactorsAndDevices) {

        // Each list is built with toList in stream order, so a priority of two factors is stored
        // as a two-name list in that same order, and demapify rebuilds the same order.
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfNotEmpty(FACTORS_KEY, remainingFactorsAndDevices.factors().stream()
                        .map(Enum::name)
                        .toList())
                .putIfNotEmpty(REMAINING_DEVICES_KEY, remainingFactorsAndDevices.remainingDevices().stream()
                        .map(Airlock2FAAuthDeviceMapifier::mapifyAirlock2FAAuthDevice)
                        .toList())
                .putIfNotEmpty(DEVICES_IN_COOLDOWN_KEY,
                        remainingFactorsAndDevices.devicesInCooldown().stream()
                                .map(Airlock2FAAuthDeviceMapifier::mapifyAirlock2FAAuthDevice)
                                .toList())
                .build();
    }

    /**
     * Reverses mapify key by key, passing the same device mapper's demapify function for both the
     * remaining devices and the devices in cooldown.
     */
    public static Airlock2FARemainingFactorsAndDevices demapify(MapifiedValues values) {

        // Airlock2FAFactor.valueOf throws on a name with no matching constant, so renaming or
        // removing a factor breaks reading previously stored values.
        return Airlock2FARemainingFactorsAndDevices.remainingFactorsAndDevices(
                Airlock2FAFactorPriority.of(values.<String>getList(FACTORS_KEY).stream()
                        .map(Airlock2FAFactor::valueOf)
                        .toList()),
                Airlock2FADevices.of(values.demapifyList(REMAINING_DEVICES_KEY,
                        Airlock2FAAuthDeviceMapifier::demapifyAirlock2FAAuthDevice)),
                Airlock2FADevices.of(values.demapifyList(DEVICES_IN_COOLDOWN_KEY,
                        Airlock2FAAuthDeviceMapifier::demapifyAirlock2FAAuthDevice)));
    }
}
