/*
 * Holds a device id and type; the Optional constructor defaults an absent type to "Airlock 2FA".
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import java.util.Optional;

public record EmptyDeviceRenameData(String deviceId, String type) {

    public EmptyDeviceRenameData(final String deviceId, final Optional<String> type) {
        this(deviceId, type.orElse("Airlock 2FA"));
    }
}
