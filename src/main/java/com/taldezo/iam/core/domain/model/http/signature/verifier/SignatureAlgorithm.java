/*
 * Pairs an algorithm identifier with a way to build a CertificateBasedSignature from signature
 * bytes and a signing certificate.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import java.security.cert.X509Certificate;

public interface SignatureAlgorithm {
  CertificateBasedSignature signature(
      SignatureData signatureData, X509Certificate signingCertificate);

  SignatureAlgorithmIdentifier identifier();
}
