/*
 * Immutable health-check settings: which remote IP addresses are allowed, and an optional port.
 */
package com.taldezo.iam.application.parameters.domain.model;

import lombok.Value;
import lombok.experimental.Accessors;

import java.util.Objects;
import java.util.Optional;

@Value
@Accessors(fluent = true)
public class HealthCheckParameters {
    private String allowedRemoteIpAddresses;

    private Optional<Integer> port;

    /**
     * Only the address string is null-checked; the port Optional is stored as passed.
     */
    public HealthCheckParameters(String allowedRemoteIpAddresses, Optional<Integer> port) {
        this.allowedRemoteIpAddresses = Objects.requireNonNull(allowedRemoteIpAddresses);
        this.port = port;
    }
}
