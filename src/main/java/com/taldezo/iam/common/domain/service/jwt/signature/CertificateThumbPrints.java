/*
 * Computes the JOSE certificate thumbprints for one certificate. Each public method hashes the
 * certificate's encoded form with one digest: SHA-1 for the x5t value and SHA-256 for x5t#S256.
 * The result is base64url-encoded.
 */
package com.taldezo.iam.common.domain.service.jwt.signature;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.nimbusds.jose.util.Base64URL;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@RequiredArgsConstructor
@FieldDefaults(makeFinal = true, level = PRIVATE)
@SuppressWarnings("PMD.AvoidLiteralsInIfCondition")
public final class CertificateThumbPrints {
    private static final String SHA_1 = "SHA-1";
    private static final String SHA_256 = "SHA-256";

    Certificate certificate;

    public Base64URL computeX5tThumbprint() {
        return getThumbPrint(certificate, SHA_1);
    }

    public Base64URL computeX5tS256Thumbprint() {
        return getThumbPrint(certificate, SHA_256);
    }

    /**
     * A fresh MessageDigest is created on each call, so no digest state is shared between calls.
     * Both a missing algorithm and a certificate that cannot be encoded are rethrown as the
     * unchecked FailureException.
     */
    private Base64URL getThumbPrint(Certificate cert, String alg) {
        try {
            MessageDigest md = MessageDigest.getInstance(alg);
            md.update(cert.getEncoded());
            byte[] digest = md.digest();
            return Base64URL.encode(digest);
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new FailureException("Failed to compute certificate thumbprint", e);
        }
    }

    public static CertificateThumbPrints thumbPrints(Certificate certificate) {
        return new CertificateThumbPrints(certificate);
    }
}
