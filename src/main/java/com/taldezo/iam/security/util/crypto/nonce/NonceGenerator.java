/*
 * Contract for producing a nonce as a byte array, taking no input.
 */
package com.taldezo.iam.security.util.crypto.nonce;

public interface NonceGenerator {
	byte[] generateNonce();
}
