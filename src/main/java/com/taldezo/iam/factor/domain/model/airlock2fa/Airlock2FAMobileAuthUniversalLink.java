/*
 * Wraps a universal-link URI string that prints verbatim; getDomain parses it and returns its
 * authority, the host plus any port.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import jakarta.annotation.Nonnull;

import java.net.URI;

import lombok.NonNull;

public record Airlock2FAMobileAuthUniversalLink(@NonNull String uri) {

    @Nonnull
    @Override
    public String toString() {
        return uri;
    }

    public String getDomain() {
        return URI.create(uri).getAuthority();
    }

}
