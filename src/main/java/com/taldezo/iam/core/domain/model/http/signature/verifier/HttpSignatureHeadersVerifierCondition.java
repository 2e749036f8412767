/*
 * Decides, without arguments, whether a signature header check applies.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

@FunctionalInterface
public interface HttpSignatureHeadersVerifierCondition {

  boolean evaluate();
}
