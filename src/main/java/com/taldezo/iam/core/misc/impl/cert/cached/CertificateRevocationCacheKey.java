/*
 * Cache key that identifies a certificate by its serial number and DER-encoded issuer name, which
 * is the pair a revocation status depends on. It keeps the certificate itself so that the loader
 * can pass it to the wrapped checker, but equality ignores the certificate.
 */
package com.taldezo.iam.core.misc.impl.cert.cached;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@EqualsAndHashCode
@Accessors(fluent = true)
@SuppressWarnings({"PMD.AvoidFinalLocalVariable", "PMD.ArrayIsStoredDirectly", "EqualsAndHashCode"})
final class CertificateRevocationCacheKey {

    @Getter(AccessLevel.PACKAGE)
    private final BigInteger serialNumber;
    // Lombok compares this array by content with Arrays.equals, so equal issuers match even though
    // each key holds its own array.
    private final byte[] issuer;

    // kept only for delegation but not included in equals/hashCode because there is already the information it
    // contains in the fields above
    @EqualsAndHashCode.Exclude
    @Getter(AccessLevel.PACKAGE)
    private final X509Certificate certificate;

    public static CertificateRevocationCacheKey certificateRevocationCacheKey(X509Certificate certificate) {
        return new CertificateRevocationCacheKey(certificate);
    }

    // Reads both identity fields once at construction, so hashing and equality never touch the
    // certificate again.
    private CertificateRevocationCacheKey(X509Certificate certificate) {
        this.serialNumber = certificate.getSerialNumber();
        this.issuer = certificate.getIssuerX500Principal().getEncoded();
        this.certificate = certificate;
    }
}
