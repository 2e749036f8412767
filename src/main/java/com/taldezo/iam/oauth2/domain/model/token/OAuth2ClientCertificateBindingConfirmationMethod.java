/*
 * Maps an x5t#-prefixed certificate confirmation method name to the fingerprint algorithm used for
 * a client certificate binding.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.common.api.domain.model.certificate.ClientCertificate;

import java.util.Optional;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum OAuth2ClientCertificateBindingConfirmationMethod {
    SHA_256("S256", ClientCertificate.FingerprintAlgorithm.SHA_256);

    /*
     * Prefix of the X.509 certificate confirmation method: x5t#
     */
    private static final String X509_CERTIFICATE_PREFIX = "x5t#";

    /**
     * Stored without the prefix; getMethod adds it back.
     */
    private final String method;

    @Getter
    private final ClientCertificate.FingerprintAlgorithm algorithm;

    /**
     * Input without the x5t# prefix returns empty at once; otherwise each constant's prefixed name
     * is compared, so "x5t#S256" yields SHA_256 and "x5t#S512" yields empty.
     */
    public static Optional<OAuth2ClientCertificateBindingConfirmationMethod> method(final String method) {
        if (!method.startsWith(X509_CERTIFICATE_PREFIX)) {
            return Optional.empty();
        }
        return Stream.of(values())
                .filter(m -> m.getMethod().equals(method))
                .findFirst();
    }

    public String getMethod() {
        return X509_CERTIFICATE_PREFIX + method;
    }
}
