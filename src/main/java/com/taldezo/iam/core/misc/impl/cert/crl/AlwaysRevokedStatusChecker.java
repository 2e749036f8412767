/*
 * Status checker that reports every certificate as revoked, whatever its content, and never
 * throws.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;

import java.security.cert.X509Certificate;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * A status checker that returns revoked for all certificates.
 */
@Plugin(description = "A status checker that returns revoked for all certificates.")
@Builder
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "ClientCertificate")
public class AlwaysRevokedStatusChecker implements CertificateStatusChecker {
    @Override
    public boolean isRevoked(X509Certificate certificate) {
        // The certificate is not inspected, so even null gives true.
        return true;
    }
}
