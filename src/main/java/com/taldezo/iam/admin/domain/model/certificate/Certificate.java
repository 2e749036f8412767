/*
 * Holds an X.509 certificate together with its serial number, issuer, subject, alternative names
 * and import time. Metadata is either extracted from a live certificate or supplied field by field
 * through the builder. The PEM form and the validity window are derived on demand from the held
 * certificate, which may be absent. It can be replaced later without touching the stored metadata.
 */
package com.taldezo.iam.admin.domain.model.certificate;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.core.misc.util.crypto.CertUtils;
import com.taldezo.iam.security.certificate.CertificateIO;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;

@Getter
public class Certificate implements Entity<Certificate> {
    private final Identity<Certificate> id;
    private final Optional<String> serialNumber;
    private final Optional<String> issuer;
    private final Optional<String> subject;
    private final List<String> subjectAlternativeNames;
    private final Optional<Date> importedAt;
    private Optional<X509Certificate> certificate;

    /**
     * The serial number is rendered in decimal by BigInteger.toString, the import time is the
     * current moment, and the id stays null.
     */
    public Certificate(final X509Certificate pCertificate) {
        this(
                null,
                pCertificate.getSerialNumber().toString(),
                pCertificate.getIssuerDN().getName(),
                pCertificate.getSubjectDN().getName(),
                CertUtils.getAlternativeSubjectNames(pCertificate),
                new Date(),
                pCertificate);
    }

    @Builder
    public Certificate(
            final Identity<Certificate> id,
            final String serialNumber,
            final String issuer,
            final String subject,
            final List<String> subjectAlternativeNames,
            final Date importedAt,
            final X509Certificate certificate) {
        // Null arguments become empty Optionals and a null name list becomes an empty list, so
        // only getId can return null.
        this.id = id;
        this.serialNumber = Optional.ofNullable(serialNumber);
        this.issuer = Optional.ofNullable(issuer);
        this.subject = Optional.ofNullable(subject);
        this.subjectAlternativeNames =
                subjectAlternativeNames != null ? subjectAlternativeNames : Collections.emptyList();
        this.importedAt = Optional.ofNullable(importedAt);
        this.certificate = Optional.ofNullable(certificate);
    }

    @Override
    public Identity<Certificate> getId() {
        return id;
    }

    /**
     * Empty when no certificate is held; otherwise whatever the PEM conversion yields, which may
     * itself be empty.
     */
    public Optional<String> getPemEncoded() {
        if (certificate.isPresent()) {
            return CertificateIO.asPemEncodedString(certificate.get());
        }
        return Optional.empty();
    }

    public CertificateValidity getValidity() {
        // Without a certificate both bounds are empty, which CertificateValidity.isValid treats as
        // valid.
        final var notBefore = certificate.map(X509Certificate::getNotBefore);
        final var notAfter = certificate.map(X509Certificate::getNotAfter);
        return new CertificateValidity(notBefore, notAfter);
    }

    public void setX509Certificate(final X509Certificate pX509Certificate) {
        // Passing null clears the certificate, so PEM output becomes empty while the serial,
        // issuer and subject metadata stay unchanged.
        certificate = Optional.ofNullable(pX509Certificate);
    }
}
