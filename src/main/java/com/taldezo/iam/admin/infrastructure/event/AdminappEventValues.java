/*
 * Holds functions that turn FIDO and Airlock 2FA deletion events into logging-context entries
 * keyed under "event.data.".
 */
package com.taldezo.iam.admin.infrastructure.event;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceDeleted;
import com.taldezo.iam.fido.api.domain.model.event.FidoCredentialDeleted;

import java.util.Map;
import java.util.function.Function;

/**
 * Event value providers for admin ui specific events.
 */
public final class AdminappEventValues {

    /**
     * Map.of rejects null values, so a credential id whose asString() returns null makes this
     * throw.
     */
    public static final Function<FidoCredentialDeleted, Map<String, Object>> FIDO_CREDENTIAL_DELETED_VALUES =
            event -> Map.of(
                    "event.data.fidoCredentialId",
                    event.credentialId().asString()
            );

    /**
     * Yields two entries, the account id and the device id, each taken from getId().
     */
    public static final Function<Airlock2FADeviceDeleted, Map<String, Object>> AIRLOCK_2FA_DEVICE_DELETED_VALUES =
            event -> Map.of(
                    "event.data.airlock2FAAccountId",
                    event.accountId().getId(),
                    "event.data.airlock2FADeviceId",
                    event.deviceId().getId()
            );

    private AdminappEventValues() {
        // Prevent instantiation
    }

}
