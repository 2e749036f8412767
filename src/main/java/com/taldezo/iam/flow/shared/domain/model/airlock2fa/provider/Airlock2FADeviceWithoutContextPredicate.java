package com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider;

import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;

import java.util.List;

/**
 * A Airlock 2FA device predicate that does not use contextual information about the list of other devices.
 */
public interface Airlock2FADeviceWithoutContextPredicate extends Airlock2FADevicePredicate {

    /**
     * The device list is ignored. A device's match cannot depend on the user's other devices.
     */
    @Override
    default boolean deviceMatchesCriteria(Airlock2FADeviceInformation device, List<Airlock2FADeviceInformation> allDevices) {
        return deviceWithoutContextMatchesCriteria(device);
    }

    boolean deviceWithoutContextMatchesCriteria(Airlock2FADeviceInformation device);
}
