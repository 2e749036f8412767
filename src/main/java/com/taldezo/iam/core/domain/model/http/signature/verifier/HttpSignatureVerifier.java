/*
 * Checks an HTTP signature against the request it arrived with, returning true only when the
 * signature holds.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.signature.HttpSignature;

@FunctionalInterface
public interface HttpSignatureVerifier {

  boolean verify(HttpRequest request, HttpSignature httpSignature);
}
