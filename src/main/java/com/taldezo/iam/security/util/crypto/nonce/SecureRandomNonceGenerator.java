/*
 * Produces nonces by filling a fixed 32-byte array from a SecureRandom that each instance obtains
 * once.
 */
package com.taldezo.iam.security.util.crypto.nonce;

import com.taldezo.iam.security.util.SeededSecureRandom;

import java.security.SecureRandom;

public class SecureRandomNonceGenerator implements NonceGenerator {
	
	private final SecureRandom prng = SeededSecureRandom.getInstance();
	
	// Returns a 32-byte nonce from the secure PRNG.
	@Override
	public byte[] generateNonce() {
		// A new array on each call, so returned nonces never share storage.
		final byte[] nextNonce = new byte[32];
		prng.nextBytes(nextNonce);
		return nextNonce;
	}
}
