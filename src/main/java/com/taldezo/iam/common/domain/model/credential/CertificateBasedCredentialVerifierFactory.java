/*
 * Builds a credential verifier bound to the given X.509 certificate.
 */
package com.taldezo.iam.common.domain.model.credential;

import java.security.cert.X509Certificate;

@FunctionalInterface
public interface CertificateBasedCredentialVerifierFactory {

	CredentialVerifier create(X509Certificate certificate);

}
