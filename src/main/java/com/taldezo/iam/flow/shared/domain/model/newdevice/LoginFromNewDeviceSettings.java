package com.taldezo.iam.flow.shared.domain.model.newdevice;

import lombok.NonNull;

/**
 * Represents the configuration values required for the Login from a new Device functionality.
 */
public record LoginFromNewDeviceSettings(
    @NonNull LoginFromNewDeviceCookieName cookieName,
    @NonNull LoginFromNewDeviceValidity validity,
    @NonNull LoginFromNewDeviceEncryptionKey encryptionKey) {

}
