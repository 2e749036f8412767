package com.taldezo.iam.common.domain.model.request;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.cert.X509Certificate;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * Client TLS certificate of a request: either a valid certificate or the reason why the certificate
 * validation failed. Both are exposed as {@link Optional}s.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class ClientTlsCertificate {

    @Nullable
    private final X509Certificate x509Certificate;
    @Nullable
    private final String failure;

    /**
     * Exactly one of the two fields is non-null in every instance, because the constructor is
     * private and only these factories call it.
     */
    public static ClientTlsCertificate validClientTlsCertificate(@Nonnull X509Certificate x509Certificate) {
        return new ClientTlsCertificate(x509Certificate, null);
    }

    public static ClientTlsCertificate invalidClientTlsCertificate(@Nonnull String failure) {
        return new ClientTlsCertificate(null, failure);
    }

    /**
     * Empty exactly when getFailure is present, and the reverse.
     */
    public Optional<X509Certificate> getX509Certificate() {
        return Optional.ofNullable(x509Certificate);
    }

    public Optional<String> getFailure() {
        return Optional.ofNullable(failure);
    }

}
