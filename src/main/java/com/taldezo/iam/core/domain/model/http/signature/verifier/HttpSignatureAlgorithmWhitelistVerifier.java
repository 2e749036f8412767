/*
 * Allows a signature algorithm only when its identifier matches an entry of a fixed collection.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import java.util.Collection;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(staticName = "httpSignatureAlgorithmWhitelistVerifier")
public final class HttpSignatureAlgorithmWhitelistVerifier implements HttpSignatureAlgorithmVerifier {

  @NonNull private final Collection<SignatureAlgorithmIdentifier> allowedSignatureAlgorithms;

  @Override
  public boolean verify(final SignatureAlgorithm signatureAlgorithm) {
    // anyMatch is false on an empty collection, so an empty whitelist refuses every algorithm;
    // identifier() is read once, when the method reference is built.
    return allowedSignatureAlgorithms.stream().anyMatch(signatureAlgorithm.identifier()::matches);
  }
}
