/*
 * Matches a device only if it is the entry with the latest enrolment time in the given list. The
 * list is sorted on every call, and the device itself is not required to be part of the list.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.Airlock2FAMostRecentlyRegisteredDevicePredicateConfig;

import jakarta.inject.Inject;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * This predicate only matches the most recently registered device
 */
@LogicForConfig(Airlock2FAMostRecentlyRegisteredDevicePredicateConfig.class)
public class Airlock2FAMostRecentlyRegisteredDevicePredicate implements Airlock2FADevicePredicate {

    @Inject
    public Airlock2FAMostRecentlyRegisteredDevicePredicate() {
    }

    @Override
    public boolean deviceMatchesCriteria(final Airlock2FADeviceInformation device, final List<Airlock2FADeviceInformation> allUserDevices) {
        // sorted list with most recently enrolled devices first
        final Optional<Airlock2FADeviceId> latestRegisteredDeviceId = allUserDevices.stream()
                .sorted(Comparator.comparing(Airlock2FADeviceInformation::getEnrolledAt).reversed())
                .map(Airlock2FADeviceInformation::getId)
                .findFirst();
        // An empty list gives an empty Optional and false. Example: A enrolled at time 1 and B at
        // time 2 puts B's ID first, so B matches and A does not; with equal times, the stable sort
        // keeps list order, so the earlier entry wins.
        return latestRegisteredDeviceId.map(latestId -> latestId.equals(device.getId())).orElse(false);
    }

}
