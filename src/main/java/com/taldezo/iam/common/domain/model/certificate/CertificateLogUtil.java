/*
 * Formats a certificate's serial number and issuer into a short string for log lines, using
 * placeholders when either is missing.
 */
package com.taldezo.iam.common.domain.model.certificate;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public final class CertificateLogUtil {

    private CertificateLogUtil() {
    }

    public static String certificateLogString(X509Certificate certificate) {
        // The leading space lets the result be appended straight to a message, as in " SN=ff
        // Issuer: CN=Example".
        return " SN=" + serial(certificate)
               + " Issuer: " + issuer(certificate);
    }

    private static String issuer(X509Certificate certificate) {
        final X500Principal issuer = certificate.getIssuerX500Principal();
        return issuer == null ? "<no issuer in certificate>" : issuer.getName();
    }

    private static String serial(X509Certificate certificate) {
        final BigInteger serialNumber = certificate.getSerialNumber();
        // Serial in lowercase hexadecimal, e.g. 255 becomes ff.
        return serialNumber == null ? "<no serial in certificate>" : serialNumber.toString(16);
    }
}
