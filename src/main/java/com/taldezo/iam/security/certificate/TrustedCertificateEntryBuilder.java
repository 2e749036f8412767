/*
 * Builds a trusted-certificate KeyStore entry from an alias and a certificate set through chained
 * setters; build() returns the certificate after a null check, and addTo stores it in a KeyStore
 * under the alias.
 */
package com.taldezo.iam.security.certificate;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Objects;

public class TrustedCertificateEntryBuilder implements KeyStoreEntryBuilder<Certificate> {

    private String alias;
    private Certificate certificate;

    @Override
    public Certificate build() {
        Objects.requireNonNull(certificate);
        return certificate;
    }

    @Override
    public void addTo(KeyStore keyStore) throws KeyStoreException {
        // Passes the fields straight to the key store without calling build(), so the null check
        // in build() does not apply here.
        keyStore.setCertificateEntry(alias, certificate);
    }

    @SuppressFBWarnings(justification = "generated code")
    public String alias() {
        return this.alias;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Certificate certificate() {
        return this.certificate;
    }

    @SuppressFBWarnings(justification = "generated code")
    public TrustedCertificateEntryBuilder alias(String alias) {
        this.alias = alias;
        return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public TrustedCertificateEntryBuilder certificate(Certificate certificate) {
        this.certificate = certificate;
        return this;
    }
}
