package com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.Airlock2FADeviceLogicalOrPredicateConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

/**
 * Performs a logical OR on all given predicates
 *
 * A Device is returned if at least one of the predicates match so the result is the union of the predicates
 */
@LogicForConfig(Airlock2FADeviceLogicalOrPredicateConfig.class)
public final class Airlock2FADeviceLogicalOrPredicate implements Airlock2FADevicePredicate {

    private final Provider<List<Airlock2FADevicePredicate>> predicates;

    @Inject
    public Airlock2FADeviceLogicalOrPredicate(Provider<List<Airlock2FADevicePredicate>> predicates) {
        this.predicates = predicates;
    }

    @Override
    public boolean deviceMatchesCriteria(final Airlock2FADeviceInformation device, final List<Airlock2FADeviceInformation> allUserDevices) {
        // An empty predicate list yields false, so no device matches. Once a predicate returns
        // true, the accumulator short-circuits and the later predicates are not called for this
        // device. The combiner is used only on a parallel stream.
        return predicates.get().stream()
                .reduce(
                        false,
                        (result, predicate) -> result || predicate.deviceMatchesCriteria(device, allUserDevices),
                        Boolean::logicalOr);
    }

}
