/*
 * Inverts the result of one injected device predicate and passes the device and the full list
 * through unchanged, so inner predicates that depend on the list still see the same context.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.Airlock2FADeviceLogicalNotPredicateConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

/**
 * Performs a logical NOT on the given predicate
 */
@LogicForConfig(Airlock2FADeviceLogicalNotPredicateConfig.class)
public final class Airlock2FADeviceLogicalNotPredicate implements Airlock2FADevicePredicate {

    private final Provider<Airlock2FADevicePredicate> predicate;

    @Inject
    public Airlock2FADeviceLogicalNotPredicate(Provider<Airlock2FADevicePredicate> predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean deviceMatchesCriteria(final Airlock2FADeviceInformation device, final List<Airlock2FADeviceInformation> allUserDevices) {
        // Example: wrapping the hardware predicate turns a HARDWARE device's true into false and
        // every other type's false into true, so the wrapped check excludes what the inner
        // predicate accepts.
        return !predicate.get().deviceMatchesCriteria(device, allUserDevices);
    }

}
