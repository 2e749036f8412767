/*
 * Builds a signature headers verifier for one request, whose conditions may read it.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import com.taldezo.iam.core.domain.model.http.HttpRequest;

@FunctionalInterface
public interface HttpSignatureHeadersVerifierFactory {

  HttpSignatureHeadersVerifier create(HttpRequest request);
}
