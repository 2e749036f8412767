/*
 * Wraps a universal-link URI string and extracts its authority part.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.activation;

import jakarta.annotation.Nonnull;

import java.net.URI;

import lombok.NonNull;

public record Airlock2FAActivationUniversalLink(@NonNull String uri)
{
    @Nonnull
    @Override
    public String toString()
    {
        return this.uri;
    }

    public String getDomain()
    {
        // URI.create throws IllegalArgumentException for malformed strings. The authority can
        // include a port or user info, not only the host.
        return URI.create(this.uri).getAuthority();
    }
}
