/*
 * Creates an HttpSignatureVerifier bound to one signing certificate; a lambda can implement it.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import java.security.cert.X509Certificate;

@FunctionalInterface
public interface CertificateBasedHttpSignatureVerifierFactory {
  HttpSignatureVerifier create(final X509Certificate signingCertificate);
}
