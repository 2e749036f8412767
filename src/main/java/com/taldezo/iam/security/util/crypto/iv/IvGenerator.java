package com.taldezo.iam.security.util.crypto.iv;

/**
 * Random IV Generator for symmetric encryption of sensitive data.<br>
 * All implementing classes must make sure that for each IV, a cryptographically
 * strong PRNG must be used to avoid collisions.
 */
@FunctionalInterface
public interface IvGenerator {

	/**
	 * Each call returns a new array of SIZE random bytes.
	 */
	byte[] generateIv(final int SIZE);

}
