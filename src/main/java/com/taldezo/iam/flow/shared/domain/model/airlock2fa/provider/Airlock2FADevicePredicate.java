package com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.Airlock2FADevicePredicateConfig;

import java.util.List;

/**
 * Predicate used to filter the Airlock 2FA devices of a user
 */
@LogicForConfig(Airlock2FADevicePredicateConfig.class)
public interface Airlock2FADevicePredicate {

    /**
     * This method is called by the {@link CustomizableAirlock2FADeviceIdsProvider} to filter a list of devices to only those
     * matching the predicate.
     * @param device that possibly matches the predicate
     * @param allUserDevices list of devices of that same user to search within. Always check if device is contained within this list.
     * @return true if device matches the predicate otherwise false
     */
    boolean deviceMatchesCriteria(final Airlock2FADeviceInformation device, final List<Airlock2FADeviceInformation> allUserDevices);

}
