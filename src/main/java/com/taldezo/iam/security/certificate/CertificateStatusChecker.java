/*
 * Contract for revocation checks; implementations throw the checked exception instead of answering
 * when the status is unknown.
 */
package com.taldezo.iam.security.certificate;

import java.security.cert.X509Certificate;

/**
 * Tells whether a certificate has been revoked, e.g. by a CRL or OCSP.
 */
public interface CertificateStatusChecker {

    boolean isRevoked(X509Certificate certificate) throws CertificateStatusCheckerException;
}
