package com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.Airlock2FADeviceLogicalAndPredicateConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

/**
 * Performs a logical AND on all given predicates
 *
 * A Device is returned if all of the predicates match so the result is the intersection of the predicates
 */
@LogicForConfig(Airlock2FADeviceLogicalAndPredicateConfig.class)
public final class Airlock2FADeviceLogicalAndPredicate implements Airlock2FADevicePredicate {

    private final Provider<List<Airlock2FADevicePredicate>> predicates;

    @Inject
    public Airlock2FADeviceLogicalAndPredicate(Provider<List<Airlock2FADevicePredicate>> predicates) {
        this.predicates = predicates;
    }

    @Override
    public boolean deviceMatchesCriteria(final Airlock2FADeviceInformation device, final List<Airlock2FADeviceInformation> allUserDevices) {
        // An empty predicate list yields true, so every device matches. Once a predicate returns
        // false, the accumulator short-circuits and the later predicates are not called for this
        // device. The combiner is used only on a parallel stream.
        return predicates.get().stream()
                .reduce(
                        true,
                        (result, predicate) -> result && predicate.deviceMatchesCriteria(device, allUserDevices),
                        Boolean::logicalAnd);
    }

}
