/*
 * Converts a list of device responses into EmptyDeviceRenameData entries, keeping only each
 * device's ID and its type wrapped in an Optional.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.factor.domain.model.airlock2fa.EmptyDeviceRenameData;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiDeviceResponse;

import java.util.List;
import java.util.Optional;

public final class DevicesWithInvalidName {
    private final List<EmptyDeviceRenameData> devicesWithInvalidName;

    public DevicesWithInvalidName(List<FuturaeAuthApiDeviceResponse> devicesWithInvalidName) {
        // Stream.toList makes the stored list unmodifiable, and a null type becomes
        // Optional.empty.
        this.devicesWithInvalidName = devicesWithInvalidName.stream()
                .map(d -> new EmptyDeviceRenameData(d.getDeviceId(), Optional.ofNullable(d.getType())))
                .toList();
    }

    public List<EmptyDeviceRenameData> devicesWithInvalidName() {
        return devicesWithInvalidName;
    }
}
