/*
 * Holds a mobile authentication URI string that prints verbatim, can be rebuilt with a different
 * scheme through IamUriBuilder, and reports its current scheme.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.base.domain.service.uri.IamUriBuilder;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.Optional;

import lombok.NonNull;

/**
 * Value Object containing an Airlock 2FA mobile authentication URI.
 */
public record Airlock2FAMobileAuthUri(@NonNull String uri) {

    @Nonnull
    @Override
    public String toString() {
        return uri;
    }

    public Airlock2FAMobileAuthUri withScheme(Optional<String> scheme) {
        // An empty Optional keeps this instance, so the existing scheme stays.
        return scheme.map(this::withScheme).orElse(this);
    }

    public Airlock2FAMobileAuthUri withScheme(String scheme) {
        return new Airlock2FAMobileAuthUri(
                IamUriBuilder.fromUri(uri())
                        .scheme(scheme)
                        .build()
                        .toString()
        );
    }

    /**
     * A relative URI yields a null scheme.
     */
    public String getUriScheme() {
        return URI.create(uri).getScheme();
    }

}
