/*
 * Matches a device only when its ID equals the device ID in the authentication device attribute
 * loaded through the flow session attributes service, without looking at the user's other devices.
 * The service is resolved and queried on each call.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.Airlock2FADeviceUsedForLoginPredicateConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAAuthDeviceAttribute;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAFlowSessionAttributesService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * This predicate only matches the device that was used for the last successful authentication
 */
@LogicForConfig(Airlock2FADeviceUsedForLoginPredicateConfig.class)
public final class Airlock2FADeviceUsedForLoginPredicate implements Airlock2FADeviceWithoutContextPredicate {

    /**
     * Resolved lazily so that the session attribute is loaded when a device is evaluated, not when
     * the predicate is built.
     */
    private final Provider<Airlock2FAFlowSessionAttributesService> attributes;

    @Inject
    public Airlock2FADeviceUsedForLoginPredicate(Provider<Airlock2FAFlowSessionAttributesService> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean deviceWithoutContextMatchesCriteria(final Airlock2FADeviceInformation device) {
        // When loadAuthDevice returns an empty Optional, the chain ends in orElse(false) and no
        // device matches; otherwise only an equal device ID gives true.
        return attributes.get()
                .loadAuthDevice()
                .map(Airlock2FAAuthDeviceAttribute::deviceId)
                .map(id -> id.equals(device.getId()))
                .orElse(false);
    }

}
