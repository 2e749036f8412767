package com.taldezo.iam.core.domain.model.http.signature.verifier;

/**
 * Decides whether a mapped algorithm may be used. When it returns false, the certificate based
 * verifier rejects the signature.
 */
@FunctionalInterface
public interface HttpSignatureAlgorithmVerifier {

  /**
   * Verifies if the given algorithm is valid.
   *
   * @param signatureAlgorithm A signature algorithm
   * @return {@code true} if and only if the signature algorithm is considered to be valid,
   *     {@code false} otherwise
   */
  boolean verify(final SignatureAlgorithm signatureAlgorithm);
}
