/*
 * Matches a device when its ID appears in the enrolled-device IDs held by a flow attribute; the
 * user's other devices play no part. The repository comes through a Provider that is resolved on
 * each call, so the attribute is read again for every device checked, and a change to it within
 * the flow affects later checks.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.Airlock2FADeviceRegisteredInFlowPredicateConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.activation.Airlock2FAEnrolledDevicesFlowAttribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.List;

/**
 * This predicate only matches devices that were registered in the current flow
 */
@LogicForConfig(Airlock2FADeviceRegisteredInFlowPredicateConfig.class)
public final class Airlock2FADeviceRegisteredInFlowPredicate implements Airlock2FADeviceWithoutContextPredicate {

    private final Provider<FlowAttributeRepository> flowAttributeRepository;

    @Inject
    public Airlock2FADeviceRegisteredInFlowPredicate(Provider<FlowAttributeRepository> flowAttributeRepository) {
        this.flowAttributeRepository = flowAttributeRepository;
    }

    @Override
    public boolean deviceWithoutContextMatchesCriteria(final Airlock2FADeviceInformation device) {
        // A flow without this attribute is treated as an empty ID list rather than an error, so
        // every device then fails to match.
        List<Airlock2FADeviceId> devicesRegisteredInFlow = flowAttributeRepository.get()
                .tryGetAttribute(Airlock2FAEnrolledDevicesFlowAttribute.class)
                .map(Airlock2FAEnrolledDevicesFlowAttribute::getDeviceIds)
                .orElse(Collections.emptyList());

        // Membership relies on the ID's equals; a device whose ID was never added to the attribute
        // gives false.
        return devicesRegisteredInFlow.contains(device.getId());
    }

}
