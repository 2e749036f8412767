package com.taldezo.iam.flow.shared.domain.model.newdevice;

import java.util.Optional;

import lombok.NonNull;

/**
 * Represents an HTTP user agent by its browser, operating system and device.
 */
public record LoginFromNewDeviceUserAgent(
    @NonNull Optional<String> browser,
    @NonNull Optional<String> operatingSystem,
    @NonNull Optional<String> device) {

}
