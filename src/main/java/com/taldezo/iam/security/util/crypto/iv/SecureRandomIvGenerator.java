package com.taldezo.iam.security.util.crypto.iv;

import com.taldezo.iam.security.util.SeededSecureRandom;

import java.security.SecureRandom;

public final class SecureRandomIvGenerator implements IvGenerator {

	private final SecureRandom random = SeededSecureRandom.getInstance();

	/*
	 * Fills an IV of the requested size with bytes from the secure PRNG.
	 */
	@Override
	public byte[] generateIv(final int SIZE) {
		// A negative SIZE throws NegativeArraySizeException; zero gives an empty IV.
		final byte[] iv = new byte[SIZE];
		random.nextBytes(iv);
		return iv;
	}
}
