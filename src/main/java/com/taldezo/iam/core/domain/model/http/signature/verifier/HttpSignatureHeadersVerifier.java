/*
 * Judges a signature's set of signed headers, returning true when they pass.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import com.taldezo.iam.core.domain.model.http.signature.HttpSignatureHeaders;

@FunctionalInterface
public interface HttpSignatureHeadersVerifier {

  boolean verify(HttpSignatureHeaders signatureHeaders);
}
