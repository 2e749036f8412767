package com.taldezo.iam.common.domain.model.certificate;

import java.security.cert.X509Certificate;
import java.util.Optional;

/**
 * The caller in this package rejects the certificate whenever any description is returned.
 */
public interface CertificateValidityChecker {

    /**
     * Check if the client certificate is valid at this point in time.
     * @return Optional containing a description of the violation if the certificate is not valid or Optional.empty
     * if the certificate is valid.
     */
    Optional<String> getViolation(X509Certificate certificate);
}
