/*
 * Lists nine signature algorithms, three hash sizes each for RSA, DSA and ECDSA, by their standard
 * Java Cryptography Architecture names. Each constant pairs its identifier with the provider from
 * SecurityProvider.getProvider, and signature hands both to CertificateBasedSignature. The name is
 * resolved against the provider only when a check runs.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import static com.taldezo.iam.core.domain.model.http.signature.verifier.SignatureAlgorithmIdentifier.signatureAlgorithmIdentifier;
import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.security.util.SecurityProvider;

import java.security.Provider;
import java.security.cert.X509Certificate;

import lombok.RequiredArgsConstructor;

/**
 * List of known algorithms for creating the header signature.
 */
@RequiredArgsConstructor(access = PRIVATE)
public enum KnownSignatureAlgorithms implements SignatureAlgorithm {
  SHA256_WITH_RSA(signatureAlgorithmIdentifier("SHA256withRSA")),
  SHA384_WITH_RSA(signatureAlgorithmIdentifier("SHA384withRSA")),
  SHA512_WITH_RSA(signatureAlgorithmIdentifier("SHA512withRSA")),
  SHA256_WITH_DSA(signatureAlgorithmIdentifier("SHA256withDSA")),
  SHA384_WITH_DSA(signatureAlgorithmIdentifier("SHA384withDSA")),
  SHA512_WITH_DSA(signatureAlgorithmIdentifier("SHA512withDSA")),
  SHA256_WITH_ECDSA(signatureAlgorithmIdentifier("SHA256withECDSA")),
  SHA384_WITH_ECDSA(signatureAlgorithmIdentifier("SHA384withECDSA")),
  SHA512_WITH_ECDSA(signatureAlgorithmIdentifier("SHA512withECDSA"));

  /**
   * Has an initializer, so the Lombok constructor takes only the identifier; each constant reads
   * the provider once, when the enum is initialised.
   */
  private final Provider provider = SecurityProvider.getProvider();
  private final SignatureAlgorithmIdentifier identifier;

  @Override
  public CertificateBasedSignature signature(
      final SignatureData signatureData, final X509Certificate signingCertificate) {
    return CertificateBasedSignature.certificateBasedSignature(
        signatureData, signingCertificate, provider, identifier);
  }

  @Override
  public String toString() {
    return "[provider=" + provider + ", identifier='" + identifier.identifier() + "']";
  }

  @Override
  public SignatureAlgorithmIdentifier identifier() {
    return identifier;
  }
}
